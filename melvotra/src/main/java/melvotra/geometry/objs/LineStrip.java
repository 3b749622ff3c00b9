/*
 * Holds the points of one polyline in the order the line passes through them, for storing with the
 * geometry.
 */
package melvotra.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** A line through the points, in order */
public class LineStrip implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Point3d[] d_points;

    public LineStrip(Point3d... points) {
        // The varargs array is stored as given, not copied, so the caller and getPoints share it.
        d_points = points;
    }

    public Point3d[] getPoints() {
        return d_points;
    }
}
