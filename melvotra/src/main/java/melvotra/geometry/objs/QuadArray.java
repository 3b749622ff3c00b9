package melvotra.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** Quadrilaterals: each four corners, counter-clockwise seen from the front, make one quad */
public class QuadArray implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Point3d[] d_corners;

    public QuadArray(Point3d... corners) {
        d_corners = corners;
    }

    public Point3d[] getCorners() {
        return d_corners;
    }
}
