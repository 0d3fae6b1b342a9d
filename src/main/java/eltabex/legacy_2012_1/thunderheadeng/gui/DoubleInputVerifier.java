package eltabex.legacy_2012_1.thunderheadeng.gui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * An input verifier class to ensure text contains a double value
 */
class DoubleInputVerifier extends InputVerifier {
    /**
     * Only a JTextField is expected; another component type throws ClassCastException, which is
     * not caught. Empty text fails verification.
     */
    public boolean verify(JComponent input) {
        try {
            JTextField tf = (JTextField) input;
            Double.parseDouble(tf.getText());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
