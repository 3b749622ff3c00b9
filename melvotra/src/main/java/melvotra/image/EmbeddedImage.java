package melvotra.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/**
 * An image file kept whole inside the model. It has one frame. Its bytes go with the model as a
 * block of their own rather than as a field, so that they stay out of the model's fields.
 */
public class EmbeddedImage implements IImage, IImage.ISource, Serializable {
    private static final long serialVersionUID = 1L;
    private final String d_filename;
    private final int d_width, d_height;
    private transient byte[] d_bytes;

    /** The file's encoded bytes; they must be an image that ImageIO reads */
    public EmbeddedImage(String filename, byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException(filename + " is not an image");
        }
        d_filename = filename;
        d_width = image.getWidth();
        d_height = image.getHeight();
        d_bytes = bytes.clone();
    }

    @Override
    public ISource getSource() {
        return this;
    }

    @Override
    public InputStream open(int frame) throws IOException {
        if (frame != 0) {
            throw new IOException(d_filename + " has no frame " + frame);
        }
        return new ByteArrayInputStream(d_bytes);
    }

    @Override
    public String getFilename() {
        return d_filename;
    }

    @Override
    public int getWidth() {
        return d_width;
    }

    @Override
    public int getHeight() {
        return d_height;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(d_bytes.length);
        out.write(d_bytes);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        d_bytes = new byte[in.readInt()];
        in.readFully(d_bytes);
    }
}
