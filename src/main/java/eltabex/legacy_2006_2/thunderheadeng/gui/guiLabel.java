package eltabex.legacy_2006_2.thunderheadeng.gui;

import javax.swing.JLabel;

/**
 *	GUI JLabel replacement.  Currently does nothing but
 *	inherit from JLabel.
 */
public class guiLabel extends JLabel {
    /**
     * Label used in place of a JLabel throughout the GUI.
     */
    private static final long serialVersionUID = -432481684636786649L;

    public guiLabel() {
        // Starts with empty text.
        this("");
    }

    public guiLabel(String text) {
        super(text);
    }
}
