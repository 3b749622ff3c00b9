package melvotra.geometry.objs.node;

import java.io.Serializable;
import java.util.List;

import melvotra.geometry.objs.elem.Elements;

/** A geometry (a Mesh, GeneralPoly, QuadArray or LineStrip) with its per-vertex elements */
public class GeomNodeLeaf implements IGeomNode {
    private static final long serialVersionUID = 1L;
    // declared before elements: readers take the geometry first
    public final Serializable geom;
    public final Elements elements;

    public GeomNodeLeaf(Serializable geom) {
        this(geom, new Elements());
    }

    public GeomNodeLeaf(Serializable geom, Elements elements) {
        this.geom = geom;
        this.elements = elements;
    }

    @Override
    public Transform getLocalTransform() {
        return new Transform();
    }

    @Override
    public List<IGeomNode> getChildren() {
        return List.of();
    }
}
