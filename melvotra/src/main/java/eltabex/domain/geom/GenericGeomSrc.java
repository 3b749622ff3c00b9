/*
 * Wraps a named geometry tree with one Surface and acts as its own display-properties source.
 * Every leaf and primitive of the tree therefore gets that surface and its colour.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;

import eltabex.domain.Surface;
import melvotra.geometry.objs.node.GeomNodeLeaf;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.IPropsSrc;

/** Geometry of any shape, such as imported geometry, drawn with one surface */
public class GenericGeomSrc implements IPropsSrc, Serializable {
    private static final long serialVersionUID = 1L;
    private final String d_name;
    private final IGeomNode d_geom;
    private final Surface d_surface;

    public GenericGeomSrc(String name, IGeomNode geom, Surface surface) {
        d_name = name;
        d_geom = geom;
        d_surface = surface;
    }

    public String getName() {
        return d_name;
    }

    public IGeomNode getGeom() {
        return d_geom;
    }

    public IPropsSrc getDisplayProps() {
        return this;
    }

    /**
     * A one-element list, which PyroMod checks against the model's surfaces.
     */
    public List<Surface> getSurfaces() {
        return List.of(d_surface);
    }

    @Override
    public Object getSurface(GeomNodeLeaf leaf, int prim) {
        // leaf and prim are ignored, since one surface covers the whole tree.
        return d_surface;
    }

    @Override
    public Color getColor(Object surface) {
        return ((Surface)surface).getColor();
    }
}
