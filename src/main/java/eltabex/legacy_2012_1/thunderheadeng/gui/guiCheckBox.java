package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Coding standard wrapper for a JCheckBox. */
public class guiCheckBox extends JCheckBox implements Modifiable {

	/** Serialization ID. */
	private static final long serialVersionUID = -4865710298998314121L;

	/** Command handler (null for simple checkbox). */
	private Command d_command;
	
	/** Modification state. */
	private boolean d_modified;
	
	/**
	 * Constructor with a command object. Command encompasses icon and title.
	 */
	public guiCheckBox(Command cmd) {
		// This constructor needs a non-null command, since it is read right away.
		this("");
		d_command = cmd;
		setText(d_command.name());
		setIcon(d_command.icon());
		setSelected(d_command.isSelected());
		setEnabled(d_command.isEnabled());
		addActionListener(new CmdListener());
		addChangeListener(new HelpListener());
	}
	
	/**
	 * Constructor.
	 */
	public guiCheckBox(String text) {
		this(text, false);
	}

	/**
	 * Constructor.
	 */
	public guiCheckBox(String text, boolean bEnabled){
		super(text, bEnabled);
		setFont();
		d_modified = false;

		// Set the left margin to a negative number, since for some
		// reason when using images, the label is not snug against
		// the image, but is offset to the right.
		setMargin(new Insets(0, -2, 0, 0));
	}

	/** {@inheritDoc} */
	@Override
	protected void fireItemStateChanged(ItemEvent event) {
		// Every item state change marks the box modified, including changes made from code through
		// setSelected.
		d_modified = true;
		super.fireItemStateChanged(event);
	}
	
	/**
	 * Inspect modification state.
	 *
	 * @return boolean Return true if modified since
	 * last reset, otherwise false.
	 */
	public boolean isModified(){
		return d_modified;
	}

	/**
	 * Set modification state.
	 */
	public void setModified(boolean modified){
		d_modified = modified;
	}

	/**
	 * Font hook; currently leaves the default font unchanged.
	 */
	private void setFont() {
	}	
	
	/**
	 * Update status from an updating event.
	 */
	public void updateEnabled() {
		// This method needs a command; on a checkbox built from plain text d_command is null.
		d_command.updateStatus();
		setEnabled(d_command.isEnabled());
	}
	
	/**
	 * Invoke command on an action.
	 */
	class CmdListener implements ActionListener {
		/** {@inheritDoc} */
		public void actionPerformed(ActionEvent e) {
			// The source is cast to guiCheckBox because this listener is only added to command
			// checkboxes.
			guiCheckBox item = (guiCheckBox) e.getSource();
			item.d_command.execute();
		}
	}

	/**
	 * Listener for state changes; currently does nothing.
	 */
	class HelpListener implements ChangeListener {
		/** {@inheritDoc} */
		public void stateChanged(ChangeEvent e) {
		}
	}
}
