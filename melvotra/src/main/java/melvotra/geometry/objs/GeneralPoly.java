package melvotra.geometry.objs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import earcut4j.Earcut;

import melvotra.util.Pair;

/** A flat polygon: the first loop is its outline, the others are holes in it */
public class GeneralPoly implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Point3d[][] d_loops;

    public GeneralPoly(Point3d[][] loops) {
        d_loops = loops;
    }

    public Point3d[][] getLoops() {
        return d_loops;
    }

    /**
     * The polygon as triangles over fresh vertices: the outline's, then each hole's, as
     * loopPoints keeps them. The second value is where each hole starts
     * among the vertices. With counterClockwise, each triangle turns the way the outline does, so
     * it faces where the outline faces; without it, each turns the other way.
     */
    public Pair<Mesh, int[]> triangulate(double tolerance, boolean counterClockwise) {
        List<Point3d> vertices = new ArrayList<>();
        List<Integer> holeStarts = new ArrayList<>();
        for (int i = 0; i < d_loops.length; i++) {
            if (i > 0) {
                holeStarts.add(vertices.size());
            }
            vertices.addAll(loopPoints(d_loops[i], tolerance));
        }
        Vector3d normal = normal(d_loops[0]);
        //earcut works in the plane that the polygon shows most of itself to
        int axis = Math.abs(normal.x) > Math.abs(normal.y)
                ? (Math.abs(normal.x) > Math.abs(normal.z) ? 0 : 2)
                : (Math.abs(normal.y) > Math.abs(normal.z) ? 1 : 2);
        double[] flat = new double[vertices.size() * 2];
        for (int i = 0; i < vertices.size(); i++) {
            double[] p = {vertices.get(i).x, vertices.get(i).y, vertices.get(i).z};
            flat[i * 2] = p[(axis + 1) % 3];
            flat[i * 2 + 1] = p[(axis + 2) % 3];
        }
        List<Integer> triangles = Earcut.earcut(flat, holeStarts.stream().mapToInt(Integer::intValue).toArray(), 2);
        int[] indices = triangles.stream().mapToInt(Integer::intValue).toArray();
        for (int i = 0; i < indices.length; i += 3) {
            Vector3d facing = normal(new Point3d[] {vertices.get(indices[i]), vertices.get(indices[i + 1]), vertices.get(indices[i + 2])});
            if (facing.dot(normal) < 0 == counterClockwise) {
                int swap = indices[i + 1];
                indices[i + 1] = indices[i + 2];
                indices[i + 2] = swap;
            }
        }
        Mesh mesh = new Mesh(vertices.toArray(new Point3d[0]), indices);
        return new Pair<>(mesh, holeStarts.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * The loop's points, less each that lies within tolerance of the one kept before it, and less
     * a last one that comes back to the first
     */
    public static List<Point3d> loopPoints(Point3d[] loop, double tolerance) {
        List<Point3d> kept = new ArrayList<>();
        for (Point3d p : loop) {
            if (kept.isEmpty() || kept.get(kept.size() - 1).distance(p) > tolerance) {
                kept.add(p);
            }
        }
        if (kept.size() > 1 && kept.get(0).distance(kept.get(kept.size() - 1)) <= tolerance) {
            kept.remove(kept.size() - 1);
        }
        return kept;
    }

    /** Newell's normal of a loop; its length is twice the loop's area */
    public static Vector3d normal(Point3d[] loop) {
        Vector3d n = new Vector3d();
        for (int i = 0; i < loop.length; i++) {
            Point3d a = loop[i], b = loop[(i + 1) % loop.length];
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        return n;
    }
}
