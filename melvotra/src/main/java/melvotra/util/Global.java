/*
 * Formats a UnitDouble as text, with the unit's label after a space unless that label is empty.
 */
package melvotra.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import melvotra.units.UnitDouble;

public class Global {
    /** The number and the unit's label, e.g. 75 % */
    public static String format(UnitDouble value) {
        // Locale.ROOT keeps a period as the decimal separator; 1234.56789 shows as 1234.568.
        String number = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value.getRawValue());
        String label = value.getUnit().toString();
        return label.isEmpty() ? number : number + " " + label;
    }
}
