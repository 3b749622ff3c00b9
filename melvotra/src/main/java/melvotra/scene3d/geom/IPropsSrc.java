package melvotra.scene3d.geom;

import java.awt.Color;

import melvotra.geometry.objs.node.GeomNodeLeaf;

/** How the primitives of a geometry tree look */
public interface IPropsSrc {
    /** The surface that primitive prim of the leaf is drawn with */
    Object getSurface(GeomNodeLeaf leaf, int prim);

    /** The surface's colour; its alpha is the opacity */
    Color getColor(Object surface);
}
