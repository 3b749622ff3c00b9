/*
 * A lower bound on UnitDouble values, exclusive or inclusive, that tests a value after converting
 * it to the bound's unit.
 */
package melvotra.units;

import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

/** Valid range of a UnitDouble */
public class UnitDoubleVR implements Predicate<UnitDouble> {
    private final double d_min;
    private final Unit d_unit;
    private final boolean d_inclusive;

    private UnitDoubleVR(double min, Unit unit, boolean inclusive) {
        d_min = min;
        d_unit = unit;
        d_inclusive = inclusive;
    }

    /** Values above min in unit, and min itself when inclusive */
    public static UnitDoubleVR above(double min, Unit unit, boolean inclusive) {
        return new UnitDoubleVR(min, unit, inclusive);
    }

    @Override
    public boolean test(UnitDouble value) {
        if (value == null) {
            return false;
        }
        // With an exclusive bound of 0 b/s, 0.3 Kb/s converts to 300 and passes, while 0 fails.
        double v = value.get(d_unit);
        return d_inclusive ? v >= d_min : v > d_min;
    }
}
