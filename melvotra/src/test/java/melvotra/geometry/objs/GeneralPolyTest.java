package melvotra.geometry.objs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.util.Pair;

class GeneralPolyTest {
    // a 4 x 4 square in the x = 1 plane, outline closed by repeating its first point, with a 2 x 2 hole
    private static final GeneralPoly SQUARE_WITH_HOLE = new GeneralPoly(new Point3d[][] {
        {new Point3d(1, 0, 0), new Point3d(1, 4, 0), new Point3d(1, 4, 4), new Point3d(1, 0, 4), new Point3d(1, 0, 0.0001)},
        {new Point3d(1, 1, 1), new Point3d(1, 1, 3), new Point3d(1, 3, 3), new Point3d(1, 3, 1)},
    });

    private static Vector3d[] facings(Mesh mesh) {
        Vector3d[] result = new Vector3d[mesh.indices.length / 3];
        for (int i = 0; i < result.length; i++) {
            result[i] = GeneralPoly.normal(new Point3d[] {
                mesh.vertices[mesh.indices[i * 3]], mesh.vertices[mesh.indices[i * 3 + 1]], mesh.vertices[mesh.indices[i * 3 + 2]]});
        }
        return result;
    }

    @Test
    void triangulatesAroundTheHoleFacingAsTheOutline() {
        Pair<Mesh, int[]> result = SQUARE_WITH_HOLE.triangulate(0.001, true);
        // the closing point is within tolerance of the first: 4 outline points, then the hole's
        assertEquals(8, result.v1.vertices.length);
        assertArrayEquals(new int[] {4}, result.v2);
        double area = 0;
        for (Vector3d facing : facings(result.v1)) {
            // the outline turns counter-clockwise seen from +x
            assertTrue(facing.x > 0);
            area += facing.length() / 2;
        }
        assertEquals(16 - 4, area, 1e-9);
    }

    @Test
    void clockwiseTrianglesFaceTheOtherWay() {
        for (Vector3d facing : facings(SQUARE_WITH_HOLE.triangulate(0.001, false).v1)) {
            assertTrue(facing.x < 0);
        }
    }
}
