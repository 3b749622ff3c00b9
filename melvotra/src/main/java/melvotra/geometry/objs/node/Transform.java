/*
 * Wraps a 4x4 matrix that maps a node's coordinates into its parent's. An instance never changes,
 * because both constructors copy the matrix and within returns a new one.
 */
package melvotra.geometry.objs.node;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/** Where a node's coordinates go in its parent's */
public class Transform implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Matrix4d d_matrix;

    public Transform() {
        d_matrix = new Matrix4d();
        d_matrix.setIdentity();
    }

    public Transform(Matrix4d matrix) {
        d_matrix = new Matrix4d(matrix);
    }

    public boolean isIdentity() {
        // An exact comparison with a fresh identity matrix, so a matrix off only by rounding does
        // not count as identity.
        return d_matrix.equals(new Transform().d_matrix);
    }

    /** This transform after the given outer one */
    public Transform within(Transform outer) {
        Matrix4d m = new Matrix4d(outer.d_matrix);
        // The product is outer times this, so a point is moved by this transform first and then by
        // outer.
        m.mul(d_matrix);
        return new Transform(m);
    }

    public Point3d apply(Point3d p) {
        Point3d result = new Point3d(p);
        d_matrix.transform(result);
        return result;
    }
}
