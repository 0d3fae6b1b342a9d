// Stand-in for the maker's thunderheadeng library (not available): TitleSeparator, a section title
// in a dialog: the title text followed by a horizontal line over the rest of the width.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A title followed by a horizontal line.
 */
public class TitleSeparator extends JPanel
{
	private static final long serialVersionUID = -2376318734905263524L;

	private final guiLabel d_label;

	public TitleSeparator(String title)
	{
		super(new GridBagLayout());
		d_label = new guiLabel(title);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		add(d_label, gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 6, 0, 0);
		add(new JSeparator(), gbc);
	}

	/** Enables or disables the title and the line. */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		for(Component c : getComponents())
			c.setEnabled(enabled);
	}
}
