// Stand-in for the maker's thunderheadeng library (not available): guiCheckBox, a check box that
// tracks whether its state changed since setModified(false).
package thunderheadeng.gui;

import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;

/** Check box that remembers whether it was changed. */
public class guiCheckBox extends JCheckBox implements Modifiable
{
	private static final long serialVersionUID = -4865710298998314121L;

	private boolean d_modified;

	public guiCheckBox(String text)
	{
		this(text, false);
	}

	public guiCheckBox(String text, boolean selected)
	{
		super(text, selected);
		d_modified = false;
		// The label sits snug against the box.
		setMargin(new Insets(0, -2, 0, 0));
	}

	/** Every item state change marks the box modified, also changes made by setSelected. */
	@Override
	protected void fireItemStateChanged(ItemEvent event)
	{
		d_modified = true;
		super.fireItemStateChanged(event);
	}

	public boolean isModified() { return d_modified; }
	public void setModified(boolean modified) { d_modified = modified; }
}
