package melvotra.image;

import java.io.IOException;
import java.io.InputStream;

/** An image, and where its encoded bytes come from */
public interface IImage {
    /** Where an image's encoded bytes come from */
    interface ISource {
        /** The encoded bytes of the frame, from its first */
        InputStream open(int frame) throws IOException;
    }

    ISource getSource();

    String getFilename();

    int getWidth();

    int getHeight();
}
