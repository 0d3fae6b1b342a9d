package eltabex.legacy_2012_1.thunderheadeng.gui;

/**
 * Implements DlgListener by forwarding each button press to dialogActionPerformed
 * with a status code. Subclasses can override dialogActionPerformed to receive
 * events for only the buttons in which they are interested.
 */
public class DDlgListener implements DlgListener {

	/**
	 * Status codes are distinct powers of two, so callers may test them as bit flags.
	 */
	public void okPressed()    { dialogActionPerformed(1);  }
	public void applyPressed() { dialogActionPerformed(2);  }
	public void resetPressed() { dialogActionPerformed(4);  }
	public void cancelPressed(){ dialogActionPerformed(8);  }
	public void closePressed() { dialogActionPerformed(16); }
	public void helpPressed()  { dialogActionPerformed(32); }
	
	/**
	 * Does nothing by default; subclasses override it to react to the codes above.
	 */
	public void dialogActionPerformed(int status) {}
}
