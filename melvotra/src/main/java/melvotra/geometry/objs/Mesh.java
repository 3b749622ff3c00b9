package melvotra.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** Triangles: each three indices name the vertices of one triangle */
public class Mesh implements Serializable {
    private static final long serialVersionUID = 1L;
    public final Point3d[] vertices;
    public final int[] indices;

    public Mesh(Point3d[] vertices, int[] indices) {
        this.vertices = vertices;
        this.indices = indices;
    }
}
