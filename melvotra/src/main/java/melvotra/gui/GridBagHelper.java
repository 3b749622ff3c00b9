package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/**
 * Lays a container out in rows: a label or checkbox in the first column, its field in the second,
 * and a trailing label in the third. A weight is the share of spare width that the field takes; a
 * gap is the space above the row, in pixels.
 */
public class GridBagHelper {
    public enum Anchor {
        WEST(GridBagConstraints.WEST),
        CENTER(GridBagConstraints.CENTER);

        private final int d_anchor;

        Anchor(int anchor) {
            d_anchor = anchor;
        }
    }

    private final Container d_container;
    private int d_row;
    private boolean d_filled;

    public GridBagHelper(Container container) {
        d_container = container;
        container.setLayout(new GridBagLayout());
    }

    /** Components side by side in one row */
    public void add(Component... components) {
        for (int col = 0; col < components.length; col++) {
            place(components[col], col, 1, 0.0, Anchor.WEST, 0);
        }
        d_row++;
    }

    public void addRow(Component label, Component field) {
        addRow(label, field, 0.0);
    }

    public void addRow(Component label, Component field, double weight) {
        place(label, 0, 1, 0.0, Anchor.WEST, 0);
        place(field, 1, GridBagConstraints.REMAINDER, weight, Anchor.WEST, 0);
        d_row++;
    }

    public void addRow(Component label, Component field, double weight, Component trailer) {
        place(label, 0, 1, 0.0, Anchor.WEST, 0);
        place(field, 1, 1, weight, Anchor.WEST, 0);
        place(trailer, 2, 1, 0.0, Anchor.WEST, 0);
        d_row++;
    }

    public void addRow(String label, Component field, double weight, int gap) {
        place(new guiLabel(label), 0, 1, 0.0, Anchor.WEST, gap);
        place(field, 1, GridBagConstraints.REMAINDER, weight, Anchor.WEST, gap);
        d_row++;
    }

    /** A component across the whole row */
    public void addRow(Component component, double weight, int gap) {
        addRow(component, Anchor.WEST, weight, gap);
    }

    public void addRow(Component component, Anchor anchor, double weight, int gap) {
        place(component, 0, GridBagConstraints.REMAINDER, weight, anchor, gap);
        d_row++;
    }

    /** A component across the whole row that also takes the spare height */
    public void addFilledRow(Component component) {
        GridBagConstraints c = constraints(0, GridBagConstraints.REMAINDER, 1.0, Anchor.WEST, 0);
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        d_container.add(component, c);
        d_filled = true;
        d_row++;
    }

    /** Ends the rows; with no filled row, the spare height goes below them */
    public void finalizeRows() {
        if (!d_filled) {
            GridBagConstraints c = constraints(0, GridBagConstraints.REMAINDER, 0.0, Anchor.WEST, 0);
            c.weighty = 1.0;
            d_container.add(Box.createGlue(), c);
        }
    }

    private void place(Component component, int col, int width, double weight, Anchor anchor, int gap) {
        d_container.add(component, constraints(col, width, weight, anchor, gap));
    }

    private GridBagConstraints constraints(int col, int width, double weight, Anchor anchor, int gap) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = col;
        c.gridy = d_row;
        c.gridwidth = width;
        c.weightx = weight;
        c.anchor = anchor.d_anchor;
        c.fill = weight > 0.0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        c.insets = new Insets(2 + gap, 2, 2, 2);
        return c;
    }
}
