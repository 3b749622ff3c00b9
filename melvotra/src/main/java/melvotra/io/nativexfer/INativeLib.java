package melvotra.io.nativexfer;

import java.io.IOException;

/**
 * melvotra's native library, as NativeManager finds it with ServiceLoader: it runs one marshalled
 * call and answers with the marshalled reply.
 */
public interface INativeLib {
    /**
     * The call is the class name (UTF), the target's handle (long), the method name (UTF), the
     * argument count (int) and each argument as a tag byte and its value: 'I' int, 'D' double,
     * 'Z' boolean, 'S' UTF. The reply is what the proxy reads back.
     */
    byte[] call(byte[] request) throws IOException;
}
