package org.jscience.physics.units;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.measure.converter.UnitConverter;

/**
 * Stand-in for org.jscience.physics.units.Unit, which no registry serves. Each unit wraps a
 * JScience 4.3.1 javax.measure unit, which does the conversions; this class adds the label that
 * the unit shows. A unit is shared: asking for the same unit again gives the same object, so a
 * label set once holds for the whole program.
 */
public class Unit implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<javax.measure.unit.Unit<?>, Unit> d_units = new HashMap<>();

    public static final Unit ONE = of(javax.measure.unit.Unit.ONE);

    static synchronized Unit of(javax.measure.unit.Unit<?> unit) {
        return d_units.computeIfAbsent(unit, u -> new Unit(u, null, null));
    }

    private Unit(javax.measure.unit.Unit<?> unit, Unit numerator, Unit denominator) {
        d_unit = unit;
        d_numerator = numerator;
        d_denominator = denominator;
    }
    final javax.measure.unit.Unit<?> d_unit;
    // a quotient shows its operands' labels, as they are when it is shown
    private final Unit d_numerator, d_denominator;
    private String d_label;

    public void label(String label) {
        d_label = label;
    }

    public Unit divide(Unit other) {
        synchronized (Unit.class) {
            return d_units.computeIfAbsent(d_unit.divide(other.d_unit), u -> new Unit(u, this, other));
        }
    }

    public UnitConverter getConverterTo(Unit other) {
        return d_unit.getConverterTo(other.d_unit);
    }

    @Override
    public String toString() {
        if (d_label != null) {
            return d_label;
        }
        if (d_numerator != null) {
            return d_numerator + "/" + d_denominator;
        }
        return d_unit.toString();
    }
}
