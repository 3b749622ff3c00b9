package melvotra.geometry.objs.node;

import java.io.Serializable;
import java.util.List;

/** A node of a geometry tree */
public interface IGeomNode extends Serializable {
    Transform getLocalTransform();

    List<IGeomNode> getChildren();
}
