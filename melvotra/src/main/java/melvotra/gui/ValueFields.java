package melvotra.gui;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Global;
import melvotra.util.IntVR;

/** Value fields of common types */
public class ValueFields {
    /** Shows and reads the value in the unit source's unit, with the unit's label */
    public static ValueField<UnitDouble> udFld(IUnitSrc unitSrc, UnitDoubleVR range) {
        return new ValueField<>(text -> {
            Unit unit = unitSrc.getUnit();
            String label = unit.toString();
            //the label may be typed or left out
            if (!label.isEmpty() && text.endsWith(label)) {
                text = text.substring(0, text.length() - label.length()).trim();
            }
            return new UnitDouble(Double.parseDouble(text), unit);
        }, value -> Global.format(value.convert(unitSrc.getUnit())), range);
    }

    public static ValueField<Integer> intFld(IntVR range) {
        return new ValueField<>(Integer::valueOf, String::valueOf, range);
    }
}
