/*
 * Each request is read as a class name, a handle, a method name and a count of tagged arguments.
 * The request is dispatched on the class's simple name joined to the method, and the reply is
 * written with DataOutputStream. The compressor list is read from the file on first need and then
 * kept. A set changes only that in-memory copy; the file is never written. Handles count from 1
 * across the whole list, whatever the type.
 */
package melvotra.nativestub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import melvotra.io.nativexfer.INativeLib;
import melvotra.video.IVideoCompressors;

/**
 * Stand-in for melvotra's native library (its renderer and the platform's video codecs are not
 * rebuilt here). It serves the video compressors listed in the text file that the system property
 * melvotra.native.compressors names, keeps what set changes while the program runs, and shows a
 * plain message for each dialog.
 */
public class NativeLibStandIn implements INativeLib {
    private static final String COMPRESSORS_PROPERTY = "melvotra.native.compressors";

    /** One listed compressor; its handle is its line's place among the compressors, from 1 */
    private static final class Compressor {
        IVideoCompressors.Type d_type;
        String d_description;
        final Map<String, Number> d_values = new HashMap<>();
        final Map<String, Number> d_defaults = new HashMap<>();
        boolean d_about, d_config;
    }

    private List<Compressor> d_compressors;

    @Override
    public synchronized byte[] call(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        String cls = in.readUTF();
        long handle = in.readLong();
        String method = in.readUTF();
        List<Object> args = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            args.add(readArg(in));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        switch (cls.substring(cls.lastIndexOf('.') + 1) + "." + method) {
            case "VideoCompressors.getCompressors" -> {
                List<Compressor> all = compressors();
                List<Integer> handles = new ArrayList<>();
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).d_type.ordinal() == (Integer)args.get(0)) {
                        handles.add(i + 1);
                    }
                }
                out.writeInt(handles.size());
                for (int h : handles) {
                    out.writeLong(h);
                }
            }
            case "VideoCompressor.get" -> writeSetting(out, compressor(handle), compressor(handle).d_values, (String)args.get(0));
            case "VideoCompressor.getDefault" -> writeSetting(out, compressor(handle), compressor(handle).d_defaults, (String)args.get(0));
            case "VideoCompressor.set" -> compressor(handle).d_values.put((String)args.get(0), (Number)args.get(1));
            // A setting counts as supported only when its line gave it a value, so description is
            // supported only if the file lists it as a setting.
            case "VideoCompressor.isSupported" -> out.writeBoolean(compressor(handle).d_values.containsKey((String)args.get(0)));
            case "VideoCompressor.hasAboutDlg" -> out.writeBoolean(compressor(handle).d_about);
            case "VideoCompressor.hasPropsDlg" -> out.writeBoolean(compressor(handle).d_config);
            case "VideoCompressor.showAboutDlg" -> JOptionPane.showMessageDialog(null, compressor(handle).d_description,
                    "About", JOptionPane.INFORMATION_MESSAGE);
            case "VideoCompressor.showPropsDlg" -> JOptionPane.showMessageDialog(null,
                    compressor(handle).d_description + "\n" + compressor(handle).d_values, "Configure", JOptionPane.INFORMATION_MESSAGE);
            default -> throw new IOException("The native side has no " + cls + "." + method);
        }
        out.flush();
        return reply.toByteArray();
    }

    private static Object readArg(DataInputStream in) throws IOException {
        int tag = in.readByte();
        return switch (tag) {
            case 'I' -> in.readInt();
            case 'D' -> in.readDouble();
            case 'Z' -> in.readBoolean();
            case 'S' -> in.readUTF();
            default -> throw new IOException("Unknown argument tag " + tag);
        };
    }

    private static void writeSetting(DataOutputStream out, Compressor c, Map<String, Number> values, String name) throws IOException {
        if (name.equals("description")) {
            out.writeUTF(c.d_description);
        } else if (!values.containsKey(name)) {
            throw new IOException(c.d_description + " has no setting " + name);
        } else if (name.equals("keyframeInterval")) {
            out.writeInt(values.get(name).intValue());
        } else {
            out.writeDouble(values.get(name).doubleValue());
        }
    }

    private Compressor compressor(long handle) throws IOException {
        if (handle < 1 || handle > compressors().size()) {
            throw new IOException("No native compressor " + handle);
        }
        return compressors().get((int)handle - 1);
    }

    /**
     * A line is: type; description; then a setting as name=current/default (quality as a
     * fraction, datarate in bits per second, keyframeInterval in frames), or "about" or "config"
     * for a dialog that the compressor has. Blank lines and lines starting with # are skipped.
     */
    private List<Compressor> compressors() throws IOException {
        if (d_compressors != null) {
            return d_compressors;
        }
        String path = System.getProperty(COMPRESSORS_PROPERTY);
        if (path == null) {
            throw new IOException("Set -D" + COMPRESSORS_PROPERTY + " to the file that lists the video compressors");
        }
        List<Compressor> compressors = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(path), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(";");
            if (fields.length < 2) {
                throw new IOException("Not a compressor: " + line);
            }
            Compressor c = new Compressor();
            c.d_type = IVideoCompressors.Type.valueOf(fields[0].trim());
            c.d_description = fields[1].trim();
            for (int i = 2; i < fields.length; i++) {
                String field = fields[i].trim();
                if (field.equals("about")) {
                    c.d_about = true;
                } else if (field.equals("config")) {
                    c.d_config = true;
                } else {
                    String[] setting = field.split("[=/]");
                    if (setting.length != 3) {
                        throw new IOException("Not a setting: " + field);
                    }
                    // Every value is stored as a Double, so keyframeInterval is truncated by
                    // intValue when read: 12.7 gives 12.
                    c.d_values.put(setting[0], Double.valueOf(setting[1]));
                    c.d_defaults.put(setting[0], Double.valueOf(setting[2]));
                }
            }
            compressors.add(c);
        }
        d_compressors = compressors;
        return compressors;
    }
}
