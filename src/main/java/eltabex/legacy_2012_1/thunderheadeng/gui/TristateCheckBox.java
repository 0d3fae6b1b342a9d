package eltabex.legacy_2012_1.thunderheadeng.gui;

import javax.swing.JCheckBox;

/**
 * A check box that can also show "don't care" (neither selected nor not selected), drawn as an
 * armed, pressed check.
 */
public class TristateCheckBox extends JCheckBox
{
	private static final long serialVersionUID = 1L;

	/** The states of the box. */
	public static enum State
	{
		NOT_SELECTED,
		SELECTED,
		DONT_CARE
	}

	public static final State NOT_SELECTED = State.NOT_SELECTED;
	public static final State SELECTED = State.SELECTED;
	public static final State DONT_CARE = State.DONT_CARE;

	public TristateCheckBox(String text, State initial)
	{
		super(text);
		setState(initial);
	}

	public void setState(State state)
	{
		// Don't care is stored as armed, pressed and selected together, so isSelected is also true
		// for it. getState reports it only while all three hold.
		getModel().setArmed(state == DONT_CARE);
		getModel().setPressed(state == DONT_CARE);
		getModel().setSelected(state != NOT_SELECTED);
	}

	public State getState()
	{
		if (getModel().isArmed() && getModel().isPressed() && getModel().isSelected())
			return DONT_CARE;
		return getModel().isSelected() ? SELECTED : NOT_SELECTED;
	}
}
