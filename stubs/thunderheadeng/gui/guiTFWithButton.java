// Stand-in for the maker's thunderheadeng library (not available): guiTFWithButton, a text field
// with a command button on its right (e.g. a browse button that fills in a chosen path).
package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.UIManager;


/**
 * Text field with an optional command button on its right; the modified and validation state are
 * the text field's.
 */
public class guiTFWithButton extends guiPanel
{
	private static final long serialVersionUID = -2208971231613252686L;

	private final guiTextField d_tf;
	private JButton d_btn;

	public guiTFWithButton()
	{
		this(new guiTextField());
	}

	public guiTFWithButton(guiTextField textField)
	{
		super(new GridBagLayout());
		d_tf = textField;
		GridBagUtil.add(this, d_tf, 0, 0, 1, 1, 0, 0, 0, 0,
				GridBagConstraints.HORIZONTAL, 1.0, 1.0, GridBagConstraints.WEST);
	}

	public guiTextField getTextField()
	{
		return d_tf;
	}

	/** Puts a square button running the action on the right of the field (replacing any other). */
	public void setButtonCommand(Action cmd)
	{
		if(d_btn != null)
			remove(d_btn);
		d_btn = new JButton(cmd);
		int h = (int) d_tf.getPreferredSize().getHeight();
		d_btn.setPreferredSize(new Dimension(h + 4, h + 4));
		GridBagUtil.add(this, d_btn, 1, 0, 1, 1, 0, 6, 0, 0,
				GridBagConstraints.NONE, 0, 1.0, GridBagConstraints.EAST);
		revalidate();
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return d_tf.validateData(showWarn, allowModify);
	}

	@Override
	public boolean isModified()
	{
		return d_tf.isModified();
	}

	@Override
	public void setModified(boolean modified)
	{
		d_tf.setModified(modified);
	}

	/** Lets the user choose a file or folder, and puts its path in the text field. */
	public static class BrowseFileCmd extends guiAction
	{
		private static final long serialVersionUID = 5011580245335209374L;

		protected final guiTextField d_target;
		protected final JFileChooser d_chooser;

		public BrowseFileCmd(guiTextField target)
		{
			super("", UIManager.getIcon("FileView.directoryIcon"));
			if(getValue(SMALL_ICON) == null)
				putValue(NAME, "...");
			putValue(SHORT_DESCRIPTION, "Browse for file");
			d_target = target;
			d_chooser = new JFileChooser();
			d_chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			String text = d_target.getText().trim();
			if(!text.isEmpty())
				d_chooser.setSelectedFile(new File(text));
			if(d_chooser.showOpenDialog(d_target) == JFileChooser.APPROVE_OPTION)
				commitFilename();
		}

		/** Puts the chosen path in the text field. */
		public void commitFilename()
		{
			File f = d_chooser.getSelectedFile();
			if(f != null)
				d_target.setText(f.getAbsolutePath());
		}
	}
}
