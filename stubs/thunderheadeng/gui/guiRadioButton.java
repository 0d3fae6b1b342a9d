// Stand-in for the maker's thunderheadeng library (not available): guiRadioButton, a radio button
// that tracks whether its selection changed since setModified(false).
package thunderheadeng.gui;

import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JRadioButton;

/**
 * Radio button that tracks whether its selection state has changed since setModified(false).
 */
public class guiRadioButton extends JRadioButton implements Modifiable
{
	private static final long serialVersionUID = -7587698413891883842L;
	private boolean d_modified = false;

	public guiRadioButton()
	{
		setMargin(new Insets(0, -2, 0, 0));
	}

	public guiRadioButton(String label)
	{
		super(label);
		setMargin(new Insets(0, -2, 0, 0));
	}

	public guiRadioButton(String label, boolean selected)
	{
		super(label, selected);
		setMargin(new Insets(0, -2, 0, 0));
	}

	/** Any item state change marks this button modified, including one made from code. */
	@Override
	protected void fireItemStateChanged(ItemEvent event)
	{
		d_modified = true;
		super.fireItemStateChanged(event);
	}

	public boolean isModified() { return d_modified; }
	public void setModified(boolean modified) { d_modified = modified; }
}
