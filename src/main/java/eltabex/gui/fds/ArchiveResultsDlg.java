/*
 * A modal dialog that asks for an archive name, whether to keep the current FDS results, and
 * whether to compress them into a ZIP file. `doModal` restores both check boxes from stored
 * preferences before showing, and saves them back only if the user confirms with OK.
 * `validateData` rejects a blank name. Once the dialog closes, the caller reads the name, archive
 * method, compression options and retain flag through the getters.
 */
package eltabex.gui.fds;

import java.awt.Window;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.ResultsArchive;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.TypedProp;

public class ArchiveResultsDlg extends guiDialog
{
	private static final long serialVersionUID = -3281200301754176316L;
	
	// -- PREFS --
	public static final TypedProp<Boolean> PREF_RETAIN = new TypedProp<Boolean>(
			"ArchiveResultsDlg.retainResults", true
	);
	
	/**
	 * Stored as 0 for a plain directory and 2 for compressed. `loadPrefs` treats any nonzero value
	 * as compressed.
	 */
	public static final TypedProp<Integer> PREF_METHOD = new TypedProp<Integer>(
			"ArchiveResultsDlg.method", 0
	);
	
	/**
	 * Stored one higher than the level used; `getOptions` subtracts 1.
	 */
	public static final TypedProp<Integer> PREF_COMPRESSION = new TypedProp<Integer>(
			"ArchiveResultsDlg.compression", 10
	);
	
	
	// -- MEMBERS --
	private final guiTextField d_nameFld;
	private final guiCheckBox d_retainOldCB;
	private final guiCheckBox d_compressCB;
	
	public ArchiveResultsDlg(Window parent)
	{
		super(parent, Intl.intl("Archive FDS Results"), 9);
		
		d_nameFld = new guiTextField();
		d_nameFld.setColumns(30);
		d_retainOldCB = new guiCheckBox(Intl.intl("Retain current results"), true);
		d_compressCB = new guiCheckBox(Intl.intl("Compress to a ZIP file"), true);
		
		
		GridBagHelper gb = new GridBagHelper(this.getDialogPane());
		gb.addRow(Intl.intl("Archive name:"), d_nameFld, 1., 0);
		gb.addRow(d_retainOldCB, 0);
		gb.addRow(d_compressCB, 0);
		gb.finalizeRows();
	}
	
	@Override
	public int doModal()
	{
		loadPrefs();
		// Cancelling leaves the stored preferences as they were.
		int result = super.doModal();
		if (result == guiDialog.OK)
			savePrefs();
		return result;
	}
	
	private void loadPrefs()
	{
		d_retainOldCB.setSelected(PyroPrefs.getBoolean(PREF_RETAIN));
		int selMethod = PyroPrefs.getInt(PREF_METHOD);
		d_compressCB.setSelected(selMethod != 0);
	}
	
	private void savePrefs()
	{
		PyroPrefs.set(PREF_RETAIN, d_retainOldCB.isSelected(), false);
		PyroPrefs.set(PREF_METHOD, 
				d_compressCB.isSelected() ? 2 : 0, 
				true
		);
	}
	
	@Override public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if(!super.validateData(showWarn, allowModify))
			return false;
		
		// The name is trimmed first, so a name of only spaces is rejected too.
		if (d_nameFld.getText().trim().isEmpty())
			return invalidateFld(showWarn, allowModify, d_nameFld,
					Intl.intl("You must specify an archive name.")
				);
		
		return true;
	}
	
	/**
	 * The component's name is redirected to the text field, so callers set and read the archive
	 * name through the standard `setName`/`getName`.
	 */
	@Override
	public void setName(String name)
	{ d_nameFld.setText(name); }
	
	@Override
	public String getName()
	{ return d_nameFld.getText(); }
	
	public ResultsArchive.IMethod getMethod()
	{ 
		return d_compressCB.isSelected() ? 
				ResultsArchive.COMPRESSED : 
				ResultsArchive.DIRECTORY;
	}
	
	public Object getOptions()
	{
		// The default of 10 gives level 9. A stored 0 gives -1 and 15 gives 14; both fall outside
		// 0–9 and become 9.
		int compression = PyroPrefs.getInt(PREF_COMPRESSION) - 1;
		if (compression < 0 || compression > 9)
			compression = 9;
		
		 // Options are null when not compressing, matching the `DIRECTORY` method returned by
		 // `getMethod`.
		 return d_compressCB.isSelected() ? 
				new ResultsArchive.CompressedOptions(compression) :
				null;
	}
	
	public boolean getRetainCurrentResults()
	{ return d_retainOldCB.isSelected(); }
}
