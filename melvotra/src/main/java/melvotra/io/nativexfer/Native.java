package melvotra.io.nativexfer;

/** The way to the native side */
public class Native {
    public static final NativeManager manager = new NativeManager();
}
