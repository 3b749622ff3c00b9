package eltabex;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.Serialized;
import eltabex.domain.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IObstruction;

/** The live model, built from a saved one */
public class PyroMod {
    private final String d_name;
    private final List<Surface> d_surfaces;
    private final List<Object> d_members;

    /**
     * A live object is drawn with the model's own surfaces, so a saved object whose surface the
     * model does not hold can't be made live.
     */
    public PyroMod(Serialized model) {
        for (Object member : model.getMembers()) {
            List<Surface> surfaces = member instanceof IObstruction ? ((IObstruction)member).getSurfaces()
                    : member instanceof GenericGeomSrc ? ((GenericGeomSrc)member).getSurfaces() : List.of();
            for (Surface surface : surfaces) {
                if (!model.getSurfaces().contains(surface)) {
                    throw new IllegalArgumentException("Surface " + surface.getName() + " is not in model " + model.getName());
                }
            }
        }
        d_name = model.getName();
        d_surfaces = new ArrayList<>(model.getSurfaces());
        d_members = new ArrayList<>(model.getMembers());
    }

    public String getName() {
        return d_name;
    }

    public List<Object> getMembers() {
        return d_members;
    }
}
