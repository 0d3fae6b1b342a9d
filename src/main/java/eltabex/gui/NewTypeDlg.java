package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
	NewTypeDlg is a modal dialog used to create a new object.  Provides a means to
	specify a name and a particular type for the new object.
	
	<p>
	A name is suggested from the selected type until the user edits the name
	field.  NewTypeDlg ensures that the new name is non-empty; subclasses may
	apply further checks in <code>validateName</code>.
	<p>

*/
public class NewTypeDlg<ObjT extends IPyroObject, TypeT> extends guiDialog
{
	private static final long serialVersionUID = 2559290931720333058L;

	/******************/
	/* ***fields*** */
	/******************/	
	private final Composite<ObjT> d_mgr;
	private final guiTextField 		d_nameFld;
	private final guiComboBox<TypeT>	d_typeCB;
	private final ItemListener d_suggestNameListener;
	private final DocumentListener d_nameListener;
	
	
	/*********************/
	/* ***constructor*** */
	/*********************/
	/** Creates a new dialog for naming an object. */
	public NewTypeDlg(
		Window owner,
		String title,
		Composite<ObjT> mgr,
		String typeLbl,
		guiComboBox<TypeT> typeCB
	) {
	    super(owner,	title, 9 );
		
		d_mgr = mgr;
		d_nameFld = new guiTextField();
		d_typeCB = typeCB;
		// While the dialog is visible, any change of type replaces the name field with a
		// suggestion for that type.
		d_suggestNameListener = new ItemListener(){
			public void itemStateChanged(ItemEvent e) { suggestName(); }
		};
		
		// Once the user edits the name, stop replacing it with suggestions
		d_nameListener = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) { changed(); }
			public void insertUpdate (DocumentEvent e) { changed(); }
			public void removeUpdate (DocumentEvent e) { changed(); }
			
			public void changed() {
				// Both listeners remove themselves on the first user edit, so later type changes
				// never overwrite a name the user typed.
				d_typeCB.removeItemListener(d_suggestNameListener);
				d_nameFld.getDocument().removeDocumentListener(this);
			}
		};
		d_nameFld.getDocument().addDocumentListener(d_nameListener);
		
		guiPanel panel = getDialogPane();
		panel.setLayout(new GridBagLayout());
		
		// Labels and text entry
		guiLabel nameLbl = new guiLabel(Intl.intl("Name:"));
		guiLabel quanLbl = new guiLabel(typeLbl);
		
		GridBagUtil.add(panel, quanLbl, 0, 0, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_typeCB, 1, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, nameLbl, 0, 1, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_nameFld, 1, 1, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);		
	}
	
	/** Returns the <code>Composite<?></code> manager for this type dialog. */
	public Composite<ObjT> getManager() { return d_mgr; }
	
	
	/** Sets the visibility of the dialog. */
	@Override
	public void setVisible(boolean visible) {
		// Suggestions start each time the dialog is shown. Hiding it stops them, so a type change
		// made in code while hidden leaves the name alone.
		if (visible) {
			d_typeCB.addItemListener(d_suggestNameListener);
			suggestName();
		}
		else {
			d_typeCB.removeItemListener(d_suggestNameListener);
		}
		
		super.setVisible(visible);
	}
	
	
	/** Sets the suggested name for the dialog. */
	protected void suggestName() {
		// The document listener is detached while the suggestion is written in; otherwise setText
		// would count as a user edit and switch suggestions off.
		d_nameFld.getDocument().removeDocumentListener(d_nameListener);
		TypeT type = d_typeCB.getSelectedItem();
		String newName = getNameSuggestion( d_mgr.getDomain(), type );
		d_nameFld.setText(newName);
		d_nameFld.getDocument().addDocumentListener(d_nameListener);
	}
	
	/** Finds a suggested name for the dialog. */
	protected String getNameSuggestion( PyroMod domain, TypeT type ) { return type.toString(); }
	
	/** Checks the requested name; throws an exception with a message if it is not acceptable. */
	protected void validateName( PyroMod domain, TypeT type, String name ) throws Exception {}
	
	
	/** Returns the user selected name for this dialog. */
	public String getSelectedName() { return d_nameFld.getText().trim(); }
	
	
	/** Returns the user selected item type for this dialog. */
	public TypeT getSelectedType() { return d_typeCB.getSelectedItem(); }
	
	/** Returns true if the data in the dialog is valid. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) { return false; }
		
		// The empty check uses the untrimmed text while getSelectedName trims. A name of only
		// spaces passes here and is returned as "".
		String reqName = d_nameFld.getText();
		
    	if ( reqName.length() < 1 ){
        	String msg =
        		Intl.intl("A name must be specified.");
        	showMessageBox(msg);
        	
	        requestFocusHack();
    		
        	return false;
        }
    	
    	try {
			validateName( d_mgr.getDomain(), d_typeCB.getSelectedItem(), reqName );
    	} 
    	catch ( Exception e ) {
        	// The exception message is shown to the user as it is, so subclasses should throw with
        	// a readable, localized message.
        	String msg = e.getLocalizedMessage();
        	showMessageBox(msg);
        	
	        requestFocusHack();    			
    		
        	return false;
    	}

    	return true;
	}
    
    /********************/
    /* Scoped Classes */
    /********************/
    
    /** Simple class to throw when name entered in the dialog already exists. */
    protected static class NameInUseException extends Exception {
		private static final long serialVersionUID = -7782920107540813641L;

		public NameInUseException() {
			super(Intl.intl("Name already in use. Each name must be unique."));
		}
    }
}
