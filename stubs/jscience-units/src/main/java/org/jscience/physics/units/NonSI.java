package org.jscience.physics.units;

/** Stand-in for org.jscience.physics.units.NonSI: the non-SI units of JScience 4.3.1. */
public final class NonSI {
    public static final Unit BYTE = Unit.of(javax.measure.unit.NonSI.BYTE);
    public static final Unit PERCENT = Unit.of(javax.measure.unit.NonSI.PERCENT);

    private NonSI() {
    }
}
