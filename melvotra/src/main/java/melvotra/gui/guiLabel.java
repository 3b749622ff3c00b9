/*
 * A Swing label showing the given text. It adds nothing to JLabel.
 */
package melvotra.gui;

import javax.swing.JLabel;

public class guiLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public guiLabel(String text) {
        super(text);
    }
}
