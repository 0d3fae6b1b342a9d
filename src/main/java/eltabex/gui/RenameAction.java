/*
 * Renames the item selected in a manager dialog's list. The owner dialog first gets a chance to
 * save pending edits. The user is then prompted again and again until the domain's name
 * validation, and optionally a file-name check, accepts the input. The rename runs as a task
 * through the domain's task manager, after which the dialog's item view and list are refreshed.
 */
package eltabex.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.tasks.SetNameTask;
import eltabex.util.Util;

import thunderheadeng.gui.guiAction;

public class RenameAction<T extends INamed, MgrT extends Composite<T>> extends guiAction {

	private static final long serialVersionUID = -3997701728956750319L;

	private final ManagerDlg<T, MgrT> d_owner;
	private MgrT d_mgr;
	private final String d_desc;
	private final boolean d_checkFilenameSafe;

	public RenameAction(ManagerDlg<T, MgrT> owner, String objDesc) {
		this(owner, objDesc, false);
	}
	
	public RenameAction(ManagerDlg<T, MgrT> owner, String objDesc, boolean checkFilenameSafe) {
		super(Intl.intl("Rename")+"...");
		d_owner = owner;
		d_desc = objDesc;
		d_checkFilenameSafe = checkFilenameSafe;
	}

	/**
	 * Must be called before actionPerformed, which reads the domain from d_mgr.
	 */
	public void init(MgrT mgr) {
		d_mgr = mgr;
	}

	public void actionPerformed(ActionEvent e) {
		// If the owner's preSave reports failure, the rename is abandoned.
		if (!d_owner.preSave())
			return;

	    PyroMod domain = d_mgr.getDomain();
	    int selIx = d_owner.getList().getSelectedIx();

	    // Look up the selected item and ask for its new name until a valid one is given.
	    T rec = d_owner.getList().getItem(selIx);
	    String newName;
	    for (;;) {
	    	newName = JOptionPane.showInputDialog(
	    			d_owner,
	    			Intl.intl("Name")+": ",
				rec.getName());
	    	// A null result means the input dialog was cancelled, so nothing is renamed.
	    	if (newName == null)
	    		return;
	    	try {
	    		// The string returned by validation, not the raw input, becomes the new name.
	    		newName = Util.validateName(domain, rec, newName);
	    		if(d_checkFilenameSafe && !checkIfNameIsFilenameSafe(newName))
	    			throw new Exception(Intl.intl("Invalid character in name."));
	    		break;
	    	} catch (Exception exc) {
	    		// Any failure shows its message, and the loop prompts again.
	    		JOptionPane.showMessageDialog(
	    				d_owner,
	    				exc.getLocalizedMessage(),
	    				Intl.intl("Invalid Entry"),
					JOptionPane.ERROR_MESSAGE);
	    	}
	    }

	    domain.getTaskManager().exec(new SetNameTask(rec, newName), Intl.intl("Rename"));
	    d_owner.initItem(rec);
	    d_owner.getList().updateModelView(d_mgr);
	}

	//Checks that the name can be used as part of a file name.
	private boolean checkIfNameIsFilenameSafe(String name) {
		try {
			// Adds a ".tmp" suffix so the name is tested as part of a file name; Paths.get rejects
			// characters the platform's path syntax forbids, such as a NUL character.
			String fn = new File(name + ".tmp").getPath();	    		
			Paths.get(fn);
		} catch (InvalidPathException ex) {
			return false;
		}
		return true;
	}
}
