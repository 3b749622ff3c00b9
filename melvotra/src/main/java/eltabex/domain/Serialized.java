/*
 * Holds the saved model's name, surfaces and members as one Serializable value. The constructor
 * copies both lists into new ArrayLists. The getters hand back those same lists, so changes made
 * through them change the model.
 */
package eltabex.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The model as it is saved: its surfaces and its objects */
public class Serialized implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String d_name;
    private final ArrayList<Surface> d_surfaces;
    /**
     * ArrayList is Serializable, while the List interface is not.
     */
    private final ArrayList<Serializable> d_members;

    public Serialized(String name, List<Surface> surfaces, List<? extends Serializable> members) {
        d_name = name;
        d_surfaces = new ArrayList<>(surfaces);
        d_members = new ArrayList<>(members);
    }

    public String getName() {
        return d_name;
    }

    public List<Surface> getSurfaces() {
        return d_surfaces;
    }

    public List<Serializable> getMembers() {
        return d_members;
    }
}
