package eltabex.domain.geom;

import java.util.List;

import eltabex.domain.Surface;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.IPropsSrc;

/** A solid object in the model */
public interface IObstruction {
    /** Its display geometry */
    IGeomNode getGeom();

    /** How the primitives of its geometry look */
    IPropsSrc getDisplayProps();

    /** The surfaces its faces are drawn with */
    List<Surface> getSurfaces();
}
