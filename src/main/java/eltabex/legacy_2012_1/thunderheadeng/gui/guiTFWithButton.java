/*
 * Wraps a text field in a panel with an optional command button to its right, and passes
 * validation and the modified state through to the field. The nested commands copy, paste, or
 * browse for a file name and write it into a target field.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JFileChooser;

public class guiTFWithButton extends guiPanel {
	public guiTFWithButton() {
		this(new guiTextField());
	}
	
	public guiTFWithButton(String text) {
		this(new guiTextField(text));
	}
	
	public guiTFWithButton(guiTextField textField) {
		d_tf = textField;
		setLayout(new GridBagLayout());
		GridBagUtil.add(this, d_tf, 0, 0, 1, 1, 1, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 1.0, GridBagConstraints.WEST);
	}

	public guiTextField getTextField() { return d_tf; }
	
	/**
	 * A field that opts out of validation counts as valid.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if ( d_tf.shouldValidate() ) 
			return d_tf.validateData(showWarn, allowModify);
		else
			return true;
	}
	
	public boolean isModified() { return d_tf.isModified(); }
	public void setModified(boolean modified) { d_tf.setModified(modified); }
	
	/**
	 * The field's preferred size is pinned to its current value before the button is added. The
	 * button is a square 2 pixels taller than the field, so a 20-pixel field gets a 22 by 22
	 * button in column 1.
	 */
	public void setButtonCommand(Command cmd) { 
		d_btn = new CmdButton(cmd);
		int h = (int)d_tf.getPreferredSize().getHeight();
		d_tf.setPreferredSize(new Dimension((int)d_tf.getPreferredSize().getWidth(), h));
		d_btn.setPreferredSize(new Dimension(h + 2, h + 2));
		GridBagUtil.add(this, d_btn, 1, 0, 1, 1, 1, 6, 0, 0, GridBagConstraints.NONE, 0, 1.0, GridBagConstraints.EAST);
	}
	
	private static final long serialVersionUID = -2208971231613252686L;
	
	public static class CopyCmd extends AbstractCommand {
		public CopyCmd(guiTextField target) { 
			super("", "graphics/Copy16.gif");
			d_target = target; 
		}
		
		public String helpText() { return "Copy to clipboard"; }
		public void execute() { d_target.copy(); }
		private guiTextField d_target;
	}
	
	public static class PasteCmd extends AbstractCommand {
		public PasteCmd(guiTextField target) { 
			super("", "graphics/Paste16.gif");
			d_target = target; 
		}
		
		public String helpText() { return "Paste from clipboard"; }
		public void execute() { d_target.paste(); }
		private guiTextField d_target;
	}
	
	public static class BrowseFileCmd extends AbstractCommand {
		public BrowseFileCmd(guiTextField target, guiFileChooser fileChooser) { 
			super("", "/eltabex.legacy_2012_1.thunderheadeng/gui/graphics/Open16.gif");
			d_target = target; 
			d_chooser = fileChooser;
		}
		
		public String helpText() { return "Browse for file"; }
		public void execute() { 
			// Non-empty field text preselects that file, so the chooser opens on it.
			if ( !d_target.getText().isEmpty() )
				d_chooser.setSelectedFile(new File(d_target.getText()));
			// The text is only replaced on approve.
			if ( d_chooser.showDialog(d_target.getParent(), d_chooser.getApproveButtonText()) == JFileChooser.APPROVE_OPTION )
				commitFilename();
		}
		
		/**
		 * Writes the chooser's current file name into the target field. execute calls it only on
		 * approve.
		 */
		public void commitFilename() { d_target.setText(d_chooser.getFilename()); }
		
		protected guiTextField d_target;
		protected guiFileChooser d_chooser;
	}
	
	private guiTextField d_tf;
	private CmdButton d_btn;
}
