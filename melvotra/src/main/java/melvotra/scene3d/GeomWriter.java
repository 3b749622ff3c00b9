/*
 * Walks a geometry tree twice: first to count nodes and leaves for the header, then depth-first to
 * write each leaf's geometry with the composed transform applied to every point. Surfaces come
 * from IPropsSrc by primitive index: 0 for line strips and polygons, the quad's index for quads,
 * the triangle's index for meshes. Each record's style is written with the colour that IPropsSrc
 * gives for that surface.
 */
package melvotra.scene3d;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.GeneralPoly;
import melvotra.geometry.objs.LineStrip;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.QuadArray;
import melvotra.geometry.objs.node.GeomNodeLeaf;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.node.Transform;
import melvotra.scene3d.geom.IPropsSrc;

/**
 * Writes a geometry tree as the renderer's primitive records: four header ints (magic, format,
 * node count, leaf count), one record a primitive with the local transforms applied, then
 * GT_END. Each record's style holds its colour and opacity and, written with writeObject, its
 * surface.
 */
public class GeomWriter {
    /**
     * Record codes written before each primitive; GT_TRIANGLE appears only inside a mesh record,
     * as its primitive kind.
     */
    public static final int GT_END = 0;
    public static final int GT_LINE_STRIP = 2;
    public static final int GT_TRIANGLE = 4;
    public static final int GT_QUAD = 5;
    public static final int GT_POLYGON = 6;
    public static final int GT_MESH = 7;
    private static final int MAGIC = 0x47454F4D;
    // this layout: a style names a texture coordinate set, and a polygon or mesh lists its sets
    private static final int FORMAT = 2;

    private final ObjectOutput d_out;
    private final IPropsSrc d_props;
    /**
     * Distance below which consecutive loop points merge, and the area that a quad, polygon or
     * hole must exceed to be written.
     */
    private final double d_tolerance, d_minArea;

    private GeomWriter(ObjectOutput out, IPropsSrc props, double tolerance, double minArea) {
        d_out = out;
        d_props = props;
        d_tolerance = tolerance;
        d_minArea = minArea;
    }

    /**
     * In a polygon's loops, points within tolerance of the one before are dropped; quads,
     * polygons and holes of minArea or less are left out.
     */
    public static void write(ObjectOutput out, IGeomNode root, IPropsSrc props, double tolerance, double minArea) throws IOException {
        // The node and leaf totals go in the header, so the whole tree is walked once before
        // anything is written.
        int[] counts = new int[2];
        count(root, counts);
        out.writeInt(MAGIC);
        out.writeInt(FORMAT);
        out.writeInt(counts[0]);
        out.writeInt(counts[1]);
        new GeomWriter(out, props, tolerance, minArea).writeNode(root, new Transform());
        out.writeInt(GT_END);
    }

    /**
     * counts[0] counts every node and counts[1] only leaves; a root holding two leaves gives 3 and
     * 2.
     */
    private static void count(IGeomNode node, int[] counts) {
        counts[0]++;
        if (node instanceof GeomNodeLeaf) {
            counts[1]++;
        }
        for (IGeomNode child : node.getChildren()) {
            count(child, counts);
        }
    }

    private void writeNode(IGeomNode node, Transform outer) throws IOException {
        // Each node's local transform is composed with its parents'; a leaf is written before any
        // children it holds, in the same order that count visits them.
        Transform t = node.getLocalTransform().within(outer);
        if (node instanceof GeomNodeLeaf) {
            writeLeaf((GeomNodeLeaf)node, t);
        }
        for (IGeomNode child : node.getChildren()) {
            writeNode(child, t);
        }
    }

    private void writeLeaf(GeomNodeLeaf leaf, Transform t) throws IOException {
        if (leaf.geom instanceof LineStrip) {
            d_out.writeInt(GT_LINE_STRIP);
            writeStyle(d_props.getSurface(leaf, 0));
            writePointArray(apply(((LineStrip)leaf.geom).getPoints(), t));
        } else if (leaf.geom instanceof QuadArray) {
            List<Point3d> corners = apply(((QuadArray)leaf.geom).getCorners(), t);
            // Corners are taken four at a time; with 10 corners, quads start at 0 and 4 and the
            // last two corners are ignored.
            for (int q = 0; q + 4 <= corners.size(); q += 4) {
                List<Point3d> quad = corners.subList(q, q + 4);
                if (area(quad) > d_minArea) {
                    d_out.writeInt(GT_QUAD);
                    // q / 4 is the quad's index among all quads, skipped ones included, so a
                    // dropped quad does not shift the surfaces of later quads.
                    writePolyStyle(d_props.getSurface(leaf, q / 4));
                    writePoints(quad);
                }
            }
        } else if (leaf.geom instanceof GeneralPoly) {
            writePolygon(leaf, ((GeneralPoly)leaf.geom).getLoops(), t);
        } else if (leaf.geom instanceof Mesh) {
            writeMesh(leaf, (Mesh)leaf.geom, t);
        } else {
            // Any other geometry ends the write with an IOException after earlier records have
            // already gone out.
            throw new IOException("GeomWriter can't write " + leaf.geom);
        }
    }

    private void writePolygon(GeomNodeLeaf leaf, Point3d[][] loops, Transform t) throws IOException {
        List<List<Point3d>> kept = new ArrayList<>();
        for (Point3d[] loop : loops) {
            List<Point3d> points = GeneralPoly.loopPoints(apply(loop, t).toArray(new Point3d[0]), d_tolerance);
            // The first loop is the outline: if it has fewer than three points or too little area,
            // the whole polygon is left out, while a later loop that fails, a hole, is only
            // dropped.
            if (points.size() >= 3 && area(points) > d_minArea) {
                kept.add(points);
            } else if (kept.isEmpty()) {
                //no outline, no polygon
                return;
            }
        }
        d_out.writeInt(GT_POLYGON);
        writePolyStyle(d_props.getSurface(leaf, 0));
        // Loop count, then each loop as its point count and points.
        d_out.writeInt(kept.size());
        for (List<Point3d> points : kept) {
            writePointArray(points);
        }
    }

    private void writeMesh(GeomNodeLeaf leaf, Mesh mesh, Transform t) throws IOException {
        //indexed triangles, with no texture coordinates, normals or flags of their own
        d_out.writeInt(GT_MESH);
        d_out.writeBoolean(true);
        d_out.writeInt(GT_TRIANGLE);
        writePointArray(apply(mesh.vertices, t));
        d_out.writeInt(mesh.indices.length);
        for (int index : mesh.indices) {
            d_out.writeInt(index);
        }
        d_out.writeInt(0);
        d_out.writeBoolean(false);
        d_out.writeBoolean(false);
        d_out.writeBoolean(false);
        //a style a surface, then runs of triangles (count, style) that cover every triangle
        List<Object> surfaces = new ArrayList<>();
        List<int[]> runs = new ArrayList<>();
        // Only whole triangles get a surface; with 10 indices there are 3 triangles, and the tenth
        // index is written but not styled.
        int triangles = mesh.indices.length / 3;
        for (int prim = 0; prim < triangles; prim++) {
            Object surface = d_props.getSurface(leaf, prim);
            // Surfaces are matched by equals and numbered in first-seen order, so style numbers
            // index the list written below.
            if (!surfaces.contains(surface)) {
                surfaces.add(surface);
            }
            int style = surfaces.indexOf(surface);
            // Neighbouring triangles with the same style extend one run: surfaces A, A, B, A give
            // styles A, B and runs (2, 0), (1, 1), (1, 0).
            if (!runs.isEmpty() && runs.get(runs.size() - 1)[1] == style) {
                runs.get(runs.size() - 1)[0]++;
            } else {
                runs.add(new int[] {1, style});
            }
        }
        d_out.writeInt(surfaces.size());
        for (Object surface : surfaces) {
            writeStyle(surface);
        }
        // The triangle total stands before the runs in place of a run count; the runs' counts add
        // up to it.
        d_out.writeInt(triangles);
        for (int[] run : runs) {
            d_out.writeInt(run[0]);
            d_out.writeInt(run[1]);
        }
    }

    private void writePolyStyle(Object surface) throws IOException {
        //no texture coordinate sets, normals or edge flags; counter-clockwise
        d_out.writeInt(0);
        d_out.writeInt(0);
        d_out.writeInt(0);
        d_out.writeBoolean(true);
        writeStyle(surface);
    }

    private void writeStyle(Object surface) throws IOException {
        // Red, green, blue and alpha as floats from 0 to 1, four floats before the surface object.
        for (float c : d_props.getColor(surface).getRGBComponents(null)) {
            d_out.writeFloat(c);
        }
        // On an ObjectOutputStream the surface must be Serializable, or the write fails.
        d_out.writeObject(surface);
        //line width, solid line, point size, no texture coordinate set, no flags
        d_out.writeFloat(1f);
        d_out.writeInt(0);
        d_out.writeFloat(1f);
        d_out.writeInt(-1);
        d_out.writeInt(0);
    }

    /**
     * Count first, then the points; quads use writePoints alone, since a quad always has four.
     */
    private void writePointArray(List<Point3d> points) throws IOException {
        d_out.writeInt(points.size());
        writePoints(points);
    }

    private void writePoints(List<Point3d> points) throws IOException {
        for (Point3d p : points) {
            // Coordinates are narrowed to float, which keeps about seven significant digits.
            d_out.writeFloat((float)p.x);
            d_out.writeFloat((float)p.y);
            d_out.writeFloat((float)p.z);
        }
    }

    private static List<Point3d> apply(Point3d[] points, Transform t) {
        List<Point3d> result = new ArrayList<>();
        for (Point3d p : points) {
            result.add(t.apply(p));
        }
        return result;
    }

    /**
     * Half the length of the loop's normal from GeneralPoly.normal, the same measure that
     * GeneralPolyTest sums as triangle area.
     */
    private static double area(List<Point3d> loop) {
        return GeneralPoly.normal(loop.toArray(new Point3d[0])).length() / 2;
    }
}
