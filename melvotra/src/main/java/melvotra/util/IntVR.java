package melvotra.util;

import java.util.function.Predicate;

/** Valid range of an int */
public class IntVR implements Predicate<Integer> {
    private final int d_min;
    private final boolean d_inclusive;

    private IntVR(int min, boolean inclusive) {
        d_min = min;
        d_inclusive = inclusive;
    }

    /** Values above min, and min itself when inclusive */
    public static IntVR above(int min, boolean inclusive) {
        return new IntVR(min, inclusive);
    }

    @Override
    public boolean test(Integer value) {
        return value != null && (d_inclusive ? value >= d_min : value > d_min);
    }
}
