package eltabex.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import eltabex.domain.Serialized;

/**
 * Reads a model file (.psm): a Java object stream holding the version (int), the revision (UTF)
 * and then the eltabex.domain.Serialized model.
 */
public class EltaBexObjectInputStream extends ObjectInputStream {
    // the version this reader writes and reads
    public static final int CURR_VERSION = 12;
    // the oldest version it upgrades
    public static final int OLDEST_VERSION = 9;
    // the TECI version that this reader is built with
    public static final int TECI_VERSION = 2;

    private final boolean d_upgrade;
    private final String d_source;
    private final int d_version;
    private final String d_revision;
    private final List<String> d_warnings = new ArrayList<>();

    /**
     * Reads the header. With upgrade, a file of a version from OLDEST_VERSION up is read as the
     * current one; the file, where known, names the source in warnings.
     */
    public EltaBexObjectInputStream(InputStream in, boolean upgrade, Optional<File> file) throws IOException {
        super(in);
        d_upgrade = upgrade;
        d_source = file.map(File::getName).orElse("model");
        d_version = readInt();
        d_revision = readUTF();
    }

    public int getVersion() {
        return d_version;
    }

    public String getRevision() {
        return d_revision;
    }

    public boolean isNewer() {
        return d_version > CURR_VERSION;
    }

    public boolean canOpenVersion() {
        return d_version == CURR_VERSION || (d_upgrade && d_version >= OLDEST_VERSION && d_version < CURR_VERSION);
    }

    public Serialized readModel() throws IOException {
        if (!canOpenVersion()) {
            throw new IOException(d_source + " has PSM version " + d_version + ", which this reader can't open");
        }
        if (d_version < CURR_VERSION) {
            d_warnings.add(d_source + " was saved with PSM version " + d_version + " and is upgraded to version " + CURR_VERSION);
        }
        try {
            return (Serialized)readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(d_source + " does not hold a model", e);
        }
    }

    /** What reading found */
    public List<String> getWarnings() {
        return d_warnings;
    }
}
