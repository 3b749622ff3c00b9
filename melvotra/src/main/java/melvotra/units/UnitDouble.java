package melvotra.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import melvotra.util.Global;

/** A number in a unit */
public class UnitDouble implements Serializable {
    private static final long serialVersionUID = 1L;
    private final double d_value;
    private final Unit d_unit;

    public UnitDouble(double value, Unit unit) {
        d_value = value;
        d_unit = unit;
    }

    /** The number in this value's own unit */
    public double getRawValue() {
        return d_value;
    }

    /** The number in this value's own unit */
    public double getValueNoUnit() {
        return d_value;
    }

    public Unit getUnit() {
        return d_unit;
    }

    /** The number in the given unit */
    public double get(Unit unit) {
        return d_unit.getConverterTo(unit).convert(d_value);
    }

    public UnitDouble convert(Unit unit) {
        return new UnitDouble(get(unit), unit);
    }

    public UnitDouble abs() {
        return new UnitDouble(Math.abs(d_value), d_unit);
    }

    public UnitDouble negate() {
        return new UnitDouble(-d_value, d_unit);
    }

    @Override
    public String toString() {
        return Global.format(this);
    }
}
