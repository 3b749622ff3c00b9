/*
 * Units and prefixes come from javax.measure, each wrapped in a Unit by Unit.of.
 */
package org.jscience.physics.units;

/** Stand-in for org.jscience.physics.units.SI: the SI units and prefixes of JScience 4.3.1. */
public final class SI {
    public static final Unit BIT = Unit.of(javax.measure.unit.SI.BIT);
    public static final Unit SECOND = Unit.of(javax.measure.unit.SI.SECOND);
    public static final Unit METER = Unit.of(javax.measure.unit.SI.METER);

    private SI() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Unit GIGA(Unit unit) {
        return Unit.of(javax.measure.unit.SI.GIGA((javax.measure.unit.Unit) unit.d_unit));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Unit MEGA(Unit unit) {
        return Unit.of(javax.measure.unit.SI.MEGA((javax.measure.unit.Unit) unit.d_unit));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Unit KILO(Unit unit) {
        return Unit.of(javax.measure.unit.SI.KILO((javax.measure.unit.Unit) unit.d_unit));
    }
}
