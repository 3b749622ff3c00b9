/*
 * Stores per-vertex data for a mesh under typed Prop keys, in the order the keys were first set.
 */
package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import melvotra.util.IPropertySet;

/** The per-vertex elements of a mesh */
public class Elements implements IPropertySet, Serializable {
    private static final long serialVersionUID = 1L;
    public static final Prop<ElementArray<Vector3d>> NORMAL = new Prop<>("normal");
    // texture coordinates, by the name of their set
    public static final Prop<Map<String, ElementArray<Point2d>>> UV = new Prop<>("uv");

    private final LinkedHashMap<Prop<?>, Object> d_props = new LinkedHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) {
        // The unchecked cast holds because set is the only writer and ties each value's type to
        // its key. A key that was never set gives null.
        return (T)d_props.get(prop);
    }

    @Override
    public <T> void set(Prop<T> prop, T value) {
        d_props.put(prop, value);
    }
}
