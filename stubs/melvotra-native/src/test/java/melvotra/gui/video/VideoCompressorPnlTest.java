package melvotra.gui.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import melvotra.scene3d.nativebuffered.VideoCompressors;
import melvotra.video.IVideoCompressor;
import melvotra.video.IVideoCompressors;

// The panel as a program joins it: filled from the native stand-in's compressors
class VideoCompressorPnlTest {
    private static final Unit BPS = SI.BIT.divide(SI.SECOND);

    private static VideoCompressorPnl panel() {
        return new VideoCompressorPnl(IVideoCompressors.Type.AVI,
                new VideoCompressors().getCompressors(IVideoCompressors.Type.AVI), () -> SI.KILO(SI.BIT).divide(SI.SECOND));
    }

    private static <T extends Component> List<T> find(Container c, Class<T> type, Predicate<T> which) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && which.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container)child, type, which));
            }
        }
        return found;
    }

    private static <T extends Component> T one(Container c, Class<T> type, Predicate<T> which) {
        return find(c, type, which).get(0);
    }

    private static AbstractButton button(Container c, String text) {
        return one(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    @SuppressWarnings("unchecked")
    private static JList<IVideoCompressor> list(Container c) {
        return one(c, JList.class, l -> true);
    }

    @Test
    void listsSortedAndFillsFromTheSelectedCompressor() {
        VideoCompressorPnl pnl = panel();
        JList<IVideoCompressor> list = list(pnl);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            names.add(list.getModel().getElementAt(i).get(IVideoCompressor.DESCRIPTION));
        }
        assertEquals(List.of("alpha codec", "Mid Codec", "Zeta Codec"), names);
        // alpha: quality and keyframe interval, no data rate
        assertEquals(25, one(pnl, JSlider.class, s -> true).getValue());
        assertEquals(1, find(pnl, JLabel.class, l -> "75 %".equals(l.getText())).size());
        assertTrue(button(pnl, "Keyframe interval:").isSelected());
        assertFalse(button(pnl, "Specify target data rate:").isEnabled());
        assertEquals(1, find(pnl, JLabel.class, l -> "10".equals(l.getText())).size());

        // the Configure... and About... buttons follow the compressor once the panel is shown
        pnl.addNotify();
        assertTrue(button(pnl, "About...").isEnabled());
        assertFalse(button(pnl, "Configure...").isEnabled());
        list.setSelectedIndex(2);
        assertFalse(button(pnl, "About...").isEnabled());
        assertTrue(button(pnl, "Configure...").isEnabled());
    }

    @Test
    void anUncheckedOptionIsSavedNegatedAndReadBackWithItsSign() {
        VideoCompressorPnl pnl = panel();
        JList<IVideoCompressor> list = list(pnl);
        IVideoCompressor zeta = list.getModel().getElementAt(2);
        pnl.load(zeta);
        AbstractButton rateCB = button(pnl, "Specify target data rate:");
        AbstractButton kfCB = button(pnl, "Keyframe interval:");
        List<JTextField> fields = find(pnl, JTextField.class, f -> true);
        // -500000 bit/s and -30: unchecked, with the magnitude in the field
        assertFalse(rateCB.isSelected());
        assertFalse(fields.get(0).isEnabled());
        assertEquals("500 Kb/s", fields.get(0).getText());
        assertFalse(kfCB.isSelected());
        assertEquals("30", fields.get(1).getText());

        rateCB.setSelected(true);
        fields.get(0).setText("640");
        fields.get(1).setText("45");
        assertEquals(zeta, pnl.save());
        // 640 in the supplier's kilobit-per-second unit converts to 640000 bit/s.
        assertEquals(640000, zeta.get(IVideoCompressor.DATARATE).get(BPS), 1e-6);
        assertEquals(-45, zeta.get(IVideoCompressor.KEYFRAME_INTERVAL));
        assertEquals(0.5, zeta.get(IVideoCompressor.QUALITY).get(Unit.ONE), 1e-6);

        // switching away saves the outgoing compressor
        rateCB.setSelected(false);
        list.setSelectedIndex(0);
        assertEquals(-640000, zeta.get(IVideoCompressor.DATARATE).get(BPS), 1e-6);
    }

    @Test
    void withNoCompressorsThePanelIsDisabled() {
        VideoCompressorPnl pnl = new VideoCompressorPnl(IVideoCompressors.Type.AVI, List.of(), () -> BPS);
        assertFalse(list(pnl).isEnabled());
        assertFalse(button(pnl, "Keyframe interval:").isEnabled());
        assertEquals(null, pnl.save());
    }
}
