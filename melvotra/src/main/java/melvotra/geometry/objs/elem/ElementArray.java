package melvotra.geometry.objs.elem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One value for each vertex of each triangle, in the triangles' order */
public class ElementArray<T extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ArrayList<T> d_values;

    public ElementArray(List<T> values) {
        d_values = new ArrayList<>(values);
    }

    public T getPrimVertElement(int prim, int vert) {
        return d_values.get(prim * 3 + vert);
    }
}
