/*
 * Tests Swing helpers. A field linked to a checkbox stays enabled only while its box is ticked and
 * its group is enabled, whichever order the group lists them in. Disabling a panel also reaches a
 * list inside a scroll pane. Value fields keep their last good value when given text that won't
 * parse or falls outside their range.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JList;
import javax.swing.JScrollPane;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IntVR;

class guiControlsTest {
    @Test
    void linkedFieldFollowsItsCheckboxWhateverOrderAGroupEnablesThemIn() {
        guiPanel pnl = new guiPanel();
        guiCheckBox cb = new guiCheckBox("Keyframe interval:");
        ValueField<Integer> fld = ValueFields.intFld(IntVR.above(1, true));
        pnl.group("kf", cb, fld);
        guiUtil.link(cb, fld);
        assertFalse(fld.isEnabled());
        pnl.setGroupEnabled("kf", true);
        assertFalse(fld.isEnabled());
        cb.setSelected(true);
        assertTrue(fld.isEnabled());
        pnl.setGroupEnabled("kf", false);
        assertFalse(fld.isEnabled());
        // The same pair in a second group, field first, so the group enables the field before the
        // box.
        pnl.group("kf2", fld, cb);
        pnl.setGroupEnabled("kf2", true);
        assertTrue(fld.isEnabled());
        cb.setSelected(false);
        assertFalse(fld.isEnabled());
    }

    @Test
    void disablingAPanelDisablesWhatItHolds() {
        guiPanel pnl = new guiPanel();
        JList<String> list = new JList<>(new String[] {"a"});
        pnl.add(new JScrollPane(list));
        pnl.setEnabled(false);
        assertFalse(list.isEnabled());
    }

    @Test
    void valueFieldsRefuseTextThatDoesNotParseOrIsOutOfRange() {
        ValueField<Integer> kf = ValueFields.intFld(IntVR.above(1, true));
        kf.setValue(15);
        // 0 is below the inclusive bound of 1, so both value and text return to 15.
        kf.setText("0");
        assertEquals(15, kf.getValue());
        assertEquals("15", kf.getText());
        kf.setText("abc");
        assertEquals(15, kf.getValue());
        kf.setText("1");
        assertEquals(1, kf.getValue());

        // Gives kilobits the label Kb, which the expected text 300 Kb/s depends on.
        SI.KILO(SI.BIT).label("Kb");
        ValueField<UnitDouble> rate = ValueFields.udFld(() -> SI.KILO(SI.BIT).divide(SI.SECOND),
                UnitDoubleVR.above(0.0, SI.BIT.divide(SI.SECOND), false));
        rate.setValue(new UnitDouble(300000, SI.BIT.divide(SI.SECOND)));
        assertEquals("300 Kb/s", rate.getText());
        // The range excludes 0 b/s, so the value stays 300000 b/s.
        rate.setText("0");
        assertEquals(300000, rate.getValue().get(SI.BIT.divide(SI.SECOND)), 1e-6);
        rate.setText("750 Kb/s");
        assertEquals(750000, rate.getValue().get(SI.BIT.divide(SI.SECOND)), 1e-6);
    }
}
