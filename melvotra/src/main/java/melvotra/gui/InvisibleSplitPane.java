package melvotra.gui;

import java.awt.Component;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/** A split pane with no border, whose divider shows only as a gap */
public class InvisibleSplitPane extends JSplitPane {
    private static final long serialVersionUID = 1L;

    public InvisibleSplitPane(int orientation, Component left, Component right) {
        super(orientation, left, right);
        setBorder(null);
        setDividerSize(8);
        if (getUI() instanceof BasicSplitPaneUI) {
            ((BasicSplitPaneUI)getUI()).getDivider().setBorder(null);
        }
    }
}
