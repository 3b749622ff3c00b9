package melvotra.video;

import java.util.List;

/** The video compressors that the platform has */
public interface IVideoCompressors {
    /** The video formats, as FileFilters names them */
    enum Type {
        AVI,
        WMV,
    }

    List<IVideoCompressor> getCompressors(Type type);
}
