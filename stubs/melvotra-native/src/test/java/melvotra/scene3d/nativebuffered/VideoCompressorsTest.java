/*
 * Checks the AVI descriptions in the order returned, a WMV compressor's default, supported
 * settings and About dialog, and that a set quality is read back through a fresh VideoCompressors.
 */
package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;
import melvotra.video.IVideoCompressor;
import melvotra.video.IVideoCompressors;

// Through NativeManager and the native stand-in, on the list in src/test/resources
class VideoCompressorsTest {
    @Test
    void listsTheNativeCompressorsOfAType() {
        List<IVideoCompressor> avi = new VideoCompressors().getCompressors(IVideoCompressors.Type.AVI);
        assertEquals(List.of("Zeta Codec", "alpha codec", "Mid Codec"),
                avi.stream().map(c -> c.get(IVideoCompressor.DESCRIPTION)).collect(Collectors.toList()));
        IVideoCompressor wmv = new VideoCompressors().getCompressors(IVideoCompressors.Type.WMV).get(0);
        assertEquals("Stream Video", wmv.get(IVideoCompressor.DESCRIPTION));
        assertEquals(0.85, wmv.getDefault(IVideoCompressor.QUALITY).get(Unit.ONE), 1e-9);
        assertTrue(wmv.isSupported(IVideoCompressor.QUALITY));
        assertFalse(wmv.isSupported(IVideoCompressor.DATARATE));
        assertTrue(wmv.hasAboutDlg(null));
        // the native side keeps what is set
        wmv.set(IVideoCompressor.QUALITY, new UnitDouble(0.4, Unit.ONE));
        IVideoCompressor again = new VideoCompressors().getCompressors(IVideoCompressors.Type.WMV).get(0);
        assertEquals(0.4, again.get(IVideoCompressor.QUALITY).get(Unit.ONE), 1e-9);
    }
}
