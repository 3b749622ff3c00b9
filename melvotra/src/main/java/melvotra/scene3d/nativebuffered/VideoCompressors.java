/*
 * Lists the video compressors that the native transfer layer offers for a given compressor type.
 * getCompressors forwards the type to Native.manager and decodes the reply into a list of
 * VideoCompressor objects.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;
import melvotra.video.IVideoCompressor;
import melvotra.video.IVideoCompressors;

public class VideoCompressors extends ANativeObject implements IVideoCompressors {
    private static final long serialVersionUID = -2329468400974425775L;

    // METHODS
    private enum Methods {
        getCompressors,
    }

    /**
     * Resolve the class which proxies this object
     *
     * @return the class which proxies this object
     */
    @Override
    public Class resolveNativeClass() {
        return VideoCompressors.class;
    }

    /**
     * Sends each call of this proxy through the shared native manager, tagged with this class,
     * this instance and the method constant. The get function then decodes the reply.
     */
    private <T> T exec(Methods method, Function<NativeManager, T> get, Object... args) {
        return Native.manager.exec(VideoCompressors.class, this, method, get, args);
    }

    public List<IVideoCompressor> getCompressors(IVideoCompressors.Type type) {
        // The type travels as its enum ordinal, so reordering the IVideoCompressors.Type constants
        // changes which type the native side receives.
        return exec(Methods.getCompressors, m -> {
            // The reply begins with the element count, so it has to be read before the array that
            // uses it as its length.
            int count = m.readInt();
            return Arrays.asList(m.readArray(VideoCompressor[].class,count));
        }, type.ordinal());
    }
}
