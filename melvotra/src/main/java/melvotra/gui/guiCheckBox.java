/*
 * A Swing checkbox showing the given text. It adds nothing to JCheckBox.
 */
package melvotra.gui;

import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox {
    private static final long serialVersionUID = 1L;

    public guiCheckBox(String text) {
        super(text);
    }
}
