package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/** A panel whose components can be enabled together, by group or all at once */
public class guiPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final Map<Object, List<Component>> d_groups = new HashMap<>();

    /** Put the components in the group under key */
    public void group(Object key, Component... components) {
        d_groups.computeIfAbsent(key, k -> new ArrayList<>()).addAll(List.of(components));
    }

    public void setGroupEnabled(Object key, boolean enabled) {
        for (Component c : d_groups.getOrDefault(key, List.of())) {
            c.setEnabled(enabled);
        }
    }

    /** What the panel holds follows it, also inside containers that don't pass it on */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setContentsEnabled(this, enabled);
    }

    private static void setContentsEnabled(Container container, boolean enabled) {
        for (Component c : container.getComponents()) {
            c.setEnabled(enabled);
            //a guiPanel passes it on itself
            if (c instanceof Container && !(c instanceof guiPanel)) {
                setContentsEnabled((Container)c, enabled);
            }
        }
    }
}
