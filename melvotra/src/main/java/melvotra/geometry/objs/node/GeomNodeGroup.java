/*
 * Inner node of a geometry tree: one transform places all of its children in the parent's
 * coordinates.
 */
package melvotra.geometry.objs.node;

import java.util.List;

/** Nodes placed together by one transform */
public class GeomNodeGroup implements IGeomNode {
    private static final long serialVersionUID = 1L;
    private final Transform d_transform;
    private final List<IGeomNode> d_children;

    public GeomNodeGroup(Transform transform, IGeomNode... children) {
        d_transform = transform;
        // List.of copies the children into an unmodifiable list and refuses null children.
        d_children = List.of(children);
    }

    @Override
    public Transform getLocalTransform() {
        return d_transform;
    }

    @Override
    public List<IGeomNode> getChildren() {
        return d_children;
    }
}
