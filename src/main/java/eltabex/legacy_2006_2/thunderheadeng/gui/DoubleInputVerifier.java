package eltabex.legacy_2006_2.thunderheadeng.gui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/** double input verifier */
class DoubleInputVerifier extends InputVerifier
{
    /** returns true if input contents can be reduced to a valid double, false otherwise */
    public boolean verify(JComponent input)
    {
	// Any component that is not a JTextField causes a ClassCastException here instead of returning
	// false.
	try
	{
	    JTextField tf = (JTextField)input;
	    // The text is parsed as Double.parseDouble reads it, so "NaN", "Infinity" and values with
	    // leading or trailing spaces all pass.
	    Double.parseDouble( tf.getText() );
	    return true;
	}
	catch ( NumberFormatException e )
	{
	    return false;
	}
    }
}
