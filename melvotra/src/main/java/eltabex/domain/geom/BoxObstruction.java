/*
 * Describes an axis-aligned box by two corners in any length unit and hands it to the geometry
 * layer as six quads in meters. Each quad is wound so its normal points out of the box, provided
 * every coordinate of min is below that of max. The box is its own display-properties source:
 * getSurface picks the top surface for quad 1 and the side surface for every other quad, and
 * getColor reads the colour from whichever Surface that was.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.domain.Surface;
import melvotra.geometry.objs.QuadArray;
import melvotra.geometry.objs.node.GeomNodeLeaf;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.units.UnitPoint3D;

/** A box between two corners, with one surface on its top and another on its other faces */
public class BoxObstruction implements IObstruction, IPropsSrc, Serializable {
    private static final long serialVersionUID = 1L;
    private final String d_name;
    /**
     * Corners are kept in their saved units; getGeom converts them to meters on each call.
     */
    private final UnitPoint3D d_min, d_max;
    private final Surface d_sideSurface, d_topSurface;

    public BoxObstruction(String name, UnitPoint3D min, UnitPoint3D max, Surface sideSurface, Surface topSurface) {
        d_name = name;
        d_min = min;
        d_max = max;
        d_sideSurface = sideSurface;
        d_topSurface = topSurface;
    }

    public String getName() {
        return d_name;
    }

    /** Its six faces as quads, in meters: bottom, top, then front, back, left and right */
    @Override
    public IGeomNode getGeom() {
        // For a wall from (0,0,0) to (2,0.1,3) m, a is (0,0,0) and b is (2,0.1,3), so the top
        // quad, prim 1, lies at z = 3.
        Point3d a = d_min.get(SI.METER), b = d_max.get(SI.METER);
        return new GeomNodeLeaf(new QuadArray(
                new Point3d(a.x, a.y, a.z), new Point3d(a.x, b.y, a.z), new Point3d(b.x, b.y, a.z), new Point3d(b.x, a.y, a.z),
                new Point3d(a.x, a.y, b.z), new Point3d(b.x, a.y, b.z), new Point3d(b.x, b.y, b.z), new Point3d(a.x, b.y, b.z),
                new Point3d(a.x, a.y, a.z), new Point3d(b.x, a.y, a.z), new Point3d(b.x, a.y, b.z), new Point3d(a.x, a.y, b.z),
                new Point3d(a.x, b.y, a.z), new Point3d(a.x, b.y, b.z), new Point3d(b.x, b.y, b.z), new Point3d(b.x, b.y, a.z),
                new Point3d(a.x, a.y, a.z), new Point3d(a.x, a.y, b.z), new Point3d(a.x, b.y, b.z), new Point3d(a.x, b.y, a.z),
                new Point3d(b.x, a.y, a.z), new Point3d(b.x, b.y, a.z), new Point3d(b.x, b.y, b.z), new Point3d(b.x, a.y, b.z)));
    }

    @Override
    public IPropsSrc getDisplayProps() {
        return this;
    }

    @Override
    public List<Surface> getSurfaces() {
        // A surface used on both top and sides is listed once; the check is ==, so it matches only
        // the same instance.
        return d_topSurface == d_sideSurface ? List.of(d_sideSurface) : List.of(d_sideSurface, d_topSurface);
    }

    @Override
    public Object getSurface(GeomNodeLeaf leaf, int prim) {
        // prim is the quad's place in getGeom's list, so 1 is the top, 0 is the bottom and 2 to 5
        // are the walls.
        return prim == 1 ? d_topSurface : d_sideSurface;
    }

    @Override
    public Color getColor(Object surface) {
        // The argument must be a Surface, as getSurface returns; anything else throws
        // ClassCastException.
        return ((Surface)surface).getColor();
    }
}
