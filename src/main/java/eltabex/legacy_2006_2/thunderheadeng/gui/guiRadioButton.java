/*
 * Radio button that tracks whether its selection has changed: an item listener sets a flag, and
 * guiPanel's recursive isModified and setModified read and reset it as a Modifiable child.
 */
package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton implements Modifiable {
    private static final long serialVersionUID = 7639690625139179467L;
    private boolean d_modified = false;

    public guiRadioButton() {
        setMargin(new Insets(0, -2, 0, 0));
        addModificationListener();
    }
    public guiRadioButton(String label) {
        super(label);
        setMargin(new Insets(0, -2, 0, 0));
        addModificationListener();
    }
    public guiRadioButton(String label, boolean selected) {
        super(label, selected);
        setMargin(new Insets(0, -2, 0, 0));
        addModificationListener();
    }

    /**
     * Each constructor calls this once, so every instance gets one listener; any selection change,
     * including a programmatic setSelected, marks the button modified until setModified(false).
     */
    private void addModificationListener() {
        addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                guiRadioButton.this.d_modified = true;
            }
        });
    }

    public boolean isModified() { return d_modified; }
    public void setModified(boolean modified) { d_modified = modified; }
}
