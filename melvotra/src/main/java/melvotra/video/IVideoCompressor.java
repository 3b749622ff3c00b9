package melvotra.video;

import java.awt.Component;

import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;

/**
 * A video compressor and its settings. Quality is a fraction of Unit.ONE. A negative data rate or
 * keyframe interval means the option is off; its magnitude is the value it keeps.
 */
public interface IVideoCompressor extends IPropertySet {
    Prop<String> DESCRIPTION = new Prop<>("description");
    Prop<UnitDouble> QUALITY = new Prop<>("quality");
    Prop<UnitDouble> DATARATE = new Prop<>("datarate");
    Prop<Integer> KEYFRAME_INTERVAL = new Prop<>("keyframeInterval");

    /** Whether this compressor has the setting */
    boolean isSupported(Prop<?> prop);

    /** The compressor's own value of the setting */
    <T> T getDefault(Prop<T> prop);

    boolean hasAboutDlg(Component parent);

    boolean hasPropsDlg(Component parent);

    void showAboutDlg(Component parent);

    void showPropsDlg(Component parent);
}
