/*
 * Turns a proxy call into a request byte array, hands it to the first native library that
 * ServiceLoader finds, and keeps the returned bytes as the current reply. The request holds the
 * class name, the target's handle, the method name, the argument count, and each argument as a tag
 * byte followed by its value. Every read method draws from that one reply stream, so a get
 * function must read the fields in the order the reply holds them.
 */
package melvotra.io.nativexfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * Marshals each proxy call to the native side and reads its reply. One call runs at a time, and
 * its reply is read by the get function handed to exec before the next call starts.
 */
public class NativeManager {
    private INativeLib d_lib;
    /**
     * Reply of the most recent call; each exec replaces it, so anything left unread is dropped.
     */
    private DataInputStream d_reply;

    /**
     * Synchronized so no other thread can swap d_reply between sending a call and its get reading
     * the reply; with a null get the reply is never read and exec returns null.
     */
    public synchronized <T> T exec(Class cls, ANativeObject target, Enum<?> method, Function<NativeManager, T> get, Object... args) {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(request)) {
            out.writeUTF(cls.getName());
            out.writeLong(target.d_handle);
            out.writeUTF(method.name());
            out.writeInt(args.length);
            for (Object arg : args) {
                writeArg(out, arg);
            }
            d_reply = new DataInputStream(new ByteArrayInputStream(lib().call(request.toByteArray())));
        } catch (IOException e) {
            // Also covers encoding failures, such as a String argument whose writeUTF form passes
            // 65535 bytes.
            throw new UncheckedIOException("Native call " + cls.getSimpleName() + "." + method + " failed", e);
        }
        return get == null ? null : get.apply(this);
    }

    /**
     * Only Integer, Double, Boolean and String can be passed; null, Long or any other type throws
     * IllegalArgumentException before the library is called.
     */
    private static void writeArg(DataOutputStream out, Object arg) throws IOException {
        if (arg instanceof Integer) {
            out.writeByte('I');
            out.writeInt((Integer)arg);
        } else if (arg instanceof Double) {
            out.writeByte('D');
            out.writeDouble((Double)arg);
        } else if (arg instanceof Boolean) {
            out.writeByte('Z');
            out.writeBoolean((Boolean)arg);
        } else if (arg instanceof String) {
            out.writeByte('S');
            out.writeUTF((String)arg);
        } else {
            throw new IllegalArgumentException("Can't pass " + arg + " to the native side");
        }
    }

    private INativeLib lib() {
        if (d_lib == null) {
            // Found once and cached; while no provider is present, each call repeats the lookup
            // and throws.
            d_lib = ServiceLoader.load(INativeLib.class).findFirst().orElseThrow(
                    () -> new IllegalStateException("melvotra's native library is not on the class path"));
        }
        return d_lib;
    }

    private interface IReader<T> {
        T read(DataInputStream in) throws IOException;
    }

    private <T> T read(IReader<T> reader) {
        try {
            return reader.read(d_reply);
        } catch (IOException e) {
            throw new UncheckedIOException("Short reply from the native side", e);
        }
    }

    public int readInt() {
        return read(DataInputStream::readInt);
    }

    public double readDouble() {
        return read(DataInputStream::readDouble);
    }

    public boolean readBoolean() {
        return read(DataInputStream::readBoolean);
    }

    public String readString() {
        // A lambda, since DataInputStream::readUTF would match both the instance method and the
        // static readUTF(DataInput).
        return read(in -> in.readUTF());
    }

    /** Proxies for the next count native objects of the reply, each named by its handle */
    @SuppressWarnings("unchecked")
    public <T> T[] readArray(Class<T[]> type, int count) {
        T[] result = (T[])Array.newInstance(type.getComponentType(), count);
        try {
            for (int i = 0; i < count; i++) {
                ANativeObject proxy = (ANativeObject)type.getComponentType().getConstructor().newInstance();
                // Each element reads one long handle; a count of zero reads nothing and gives an
                // empty array.
                proxy.d_handle = read(DataInputStream::readLong);
                result[i] = (T)proxy;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't make a proxy of " + type.getComponentType(), e);
        }
        return result;
    }
}
