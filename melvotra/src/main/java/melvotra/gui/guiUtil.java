package melvotra.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.AbstractButton;

public class guiUtil {
    /**
     * The folder itself when it exists, else its nearest existing parent, or null where there is
     * none: JavaFX refuses a missing initial folder.
     */
    public static File getValidInitialFileChooserFolder(File folder) {
        File f = folder.getAbsoluteFile();
        while (f != null && !f.isDirectory()) {
            f = f.getParentFile();
        }
        return f;
    }

    /**
     * The components are enabled only while the checkbox is enabled and selected, also when
     * something else, such as a group, enables them after the checkbox.
     */
    public static void link(AbstractButton checkbox, Component... components) {
        Runnable sync = () -> {
            for (Component c : components) {
                c.setEnabled(checkbox.isEnabled() && checkbox.isSelected());
            }
        };
        checkbox.addItemListener(e -> sync.run());
        checkbox.addPropertyChangeListener("enabled", e -> sync.run());
        for (Component c : components) {
            c.addPropertyChangeListener("enabled", e -> {
                if (c.isEnabled() && !(checkbox.isEnabled() && checkbox.isSelected())) {
                    c.setEnabled(false);
                }
            });
        }
        sync.run();
    }
}
