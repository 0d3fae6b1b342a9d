package eltabex.legacy_2012_1.thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Label used in place of a JLabel throughout the GUI.
 */
public class guiLabel extends JLabel
{
	/**
	 * A fixed serial version keeps serialized labels readable after the class changes.
	 */
	private static final long serialVersionUID = -432481684636786649L;

	public guiLabel(String text)
	{
		super(text);
	}

	public guiLabel(Icon icon)
	{
		super(icon);
	}
}
