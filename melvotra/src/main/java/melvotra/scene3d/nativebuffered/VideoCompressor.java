/*
 * Proxies a native video compressor's settings and dialogs. Each method sends its Methods
 * constant, the property name and any argument through exec, then reads the reply in the shape the
 * property needs. Quality and data rate come back as UnitDouble in the native unit, the keyframe
 * interval as an Integer, and anything else as a String.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Component;
import java.util.function.Function;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;
import melvotra.units.UnitDouble;
import melvotra.video.IVideoCompressor;

/**
 * Proxy for a video compressor that lives on the native side. Each call goes through the native
 * manager, and nothing is kept here between calls. Settings cross as plain numbers: quality as a
 * fraction, data rate in bits per second. The parent of a dialog stays on this side.
 */
public class VideoCompressor extends ANativeObject implements IVideoCompressor {
    private static final long serialVersionUID = 1L;
    private static final Unit BITS_PER_SECOND = SI.BIT.divide(SI.SECOND);

    // METHODS
    private enum Methods {
        /**
         * Each constant's name is the method name that exec sends, so renaming one changes the
         * call the native side receives.
         */
        get,
        getDefault,
        set,
        isSupported,
        hasAboutDlg,
        hasPropsDlg,
        showAboutDlg,
        showPropsDlg,
    }

    @Override
    public Class resolveNativeClass() {
        return VideoCompressor.class;
    }

    private <T> T exec(Methods method, Function<NativeManager, T> get, Object... args) {
        // Sends this proxy's handle as the call's target, together with VideoCompressor's class
        // name.
        return Native.manager.exec(VideoCompressor.class, this, method, get, args);
    }

    @Override
    public <T> T get(Prop<T> prop) {
        return exec(Methods.get, m -> read(prop, m), prop.toString());
    }

    @Override
    public <T> T getDefault(Prop<T> prop) {
        return exec(Methods.getDefault, m -> read(prop, m), prop.toString());
    }

    @Override
    public <T> void set(Prop<T> prop, T value) {
        // A UnitDouble crosses as a plain double in the native unit, so 300 Kb/s becomes 300000.0;
        // Integer and String values pass unchanged, and no reply is read.
        Object arg = value instanceof UnitDouble ? ((UnitDouble)value).get(nativeUnit(prop)) : value;
        exec(Methods.set, null, prop.toString(), arg);
    }

    @Override
    public boolean isSupported(Prop<?> prop) {
        return exec(Methods.isSupported, NativeManager::readBoolean, prop.toString());
    }

    @Override
    public boolean hasAboutDlg(Component parent) {
        return exec(Methods.hasAboutDlg, NativeManager::readBoolean);
    }

    @Override
    public boolean hasPropsDlg(Component parent) {
        return exec(Methods.hasPropsDlg, NativeManager::readBoolean);
    }

    @Override
    public void showAboutDlg(Component parent) {
        exec(Methods.showAboutDlg, null);
    }

    @Override
    public void showPropsDlg(Component parent) {
        exec(Methods.showPropsDlg, null);
    }

    private static Unit nativeUnit(Prop<?> prop) {
        // Only the data rate has a dimension; every other property crosses in Unit.ONE.
        return prop.equals(DATARATE) ? BITS_PER_SECOND : Unit.ONE;
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(Prop<T> prop, NativeManager m) {
        // The reply's shape is chosen from the property; DESCRIPTION and any property not named
        // here are read as a string.
        if (prop.equals(QUALITY) || prop.equals(DATARATE)) {
            return (T)new UnitDouble(m.readDouble(), nativeUnit(prop));
        }
        if (prop.equals(KEYFRAME_INTERVAL)) {
            return (T)Integer.valueOf(m.readInt());
        }
        return (T)m.readString();
    }
}
