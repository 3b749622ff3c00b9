/*
 * Holds three coordinates and the unit they are in, and on request converts the point to another
 * unit as a Point3d.
 */
package melvotra.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

/** A point whose coordinates are in a unit */
public class UnitPoint3D implements Serializable {
    private static final long serialVersionUID = 1L;
    private final double d_x, d_y, d_z;
    private final Unit d_unit;

    public UnitPoint3D(double x, double y, double z, Unit unit) {
        d_x = x;
        d_y = y;
        d_z = z;
        d_unit = unit;
    }

    public double x() {
        return d_x;
    }

    public double y() {
        return d_y;
    }

    public double z() {
        return d_z;
    }

    public Unit getUnit() {
        return d_unit;
    }

    /** The point with its coordinates in the given unit */
    public Point3d get(Unit unit) {
        // One converter serves all three coordinates, so a point (1, 2, 3) in kilometres comes
        // back as (1000, 2000, 3000) in metres.
        UnitConverter c = d_unit.getConverterTo(unit);
        return new Point3d(c.convert(d_x), c.convert(d_y), c.convert(d_z));
    }
}
