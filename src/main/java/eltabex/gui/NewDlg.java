/*
 * A dialog that asks for the name of a new object of type T. It opens with a name produced by the
 * domain's name registry for that type. validateData rejects a name that is empty, already
 * registered for the type, or added earlier through addReservedName, and reports the first failure
 * found. getName hands the entered text back to the caller.
 */
package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class NewDlg<T extends INamed> extends guiDialog
{
    private static final long serialVersionUID = 5381656238273106373L;

    private final IPyroObject d_mgr;
    private final Class<T>    d_type;
    private final guiTextField d_name;
    private final String d_typeDesc;
    
    /**
     * Stays null until the first addReservedName call, so validateData must check for null before
     * calling contains.
     */
    private Set<String> d_reservedNames;
    
    public NewDlg(IPyroObject mgr, Class<T> type, String typeDesc)
    { 
        super (
            Application.getApp().getActiveFrame(),
            String.format(Intl.intl("New %s"), typeDesc),
            9
        );
        
        d_mgr      = mgr;
        d_typeDesc = typeDesc;
        d_type     = type;
        // d_mgr and d_type must already be set here, because generateUniqueName reads both to ask
        // the registry for a starting name.
        d_name     = new guiTextField(generateUniqueName());
        
        guiPanel dlgPanel = getDialogPane();
        dlgPanel.setLayout(new GridBagLayout());
        
        GridBagUtil.add(
            dlgPanel, new guiLabel(Intl.intl("Name") + ":"),
            0, 0, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST
        );
        GridBagUtil.add(
            dlgPanel, d_name, 1, 0, 1, 1, 0, 0, 6, 0
        );
        
    }
    
    /**
     * Takes effect only if called before validateData runs. Because this is a set, adding the same
     * name twice keeps one entry, and matching uses exact, case-sensitive String equality.
     */
    public void addReservedName(String name)
    {
        if (d_reservedNames==null)
            d_reservedNames = new HashSet<String>();
        d_reservedNames.add(name);
    }
    
    @Override
	public boolean validateData(boolean showWarn, boolean allowModify)
    {
    	// The base validation runs first, so when it fails none of the name checks run and no name
    	// message is shown.
    	if (!super.validateData(showWarn, allowModify)){
    		return false;
    	}
    	
    	String reqName = d_name.getText();
    	
       	// Only an empty field fails here; a single space has length 1 and passes on to the
       	// registry check.
       	if (d_name.getText().length() < 1) {
	    	String msg = String.format(
	            Intl.intl("You must name the %s."),
	            d_typeDesc
	        );
	    	showMessageBox(msg);
	    	
	        d_name.requestFocus();
	        d_name.selectAll();
    		
    		return false;
    	}
    	
       	
    	// The lookup uses the untrimmed text, so "Pump " and "Pump" are looked up as different
    	// names.
    	if ( d_mgr.getDomain().getNames(d_type).isRegistered(reqName) ) {
	        String msg =
	            Intl.intl("Name already in use.") + "\n" +
	            String.format(
	                Intl.intl("Each %s must have a unique name."),
	                d_typeDesc
	            );
	        showMessageBox(msg);
	        
	        d_name.requestFocus();
	        d_name.selectAll();
    		
    		return false;
    	}
    		
    	
    	// Reserved names are checked only after the registry check passes, so a name that is both
    	// registered and reserved gets the "already in use" message.
    	if (d_reservedNames != null && d_reservedNames.contains(reqName)){
        	String msg =
        		Intl.intl("This name is reserved.  Please choose another.");
    		showMessageBox(msg);
    		
	        d_name.requestFocus();
	        d_name.selectAll();
    		
        	return false;
        }

    	return true;
    }
    
    
    @Override
    public int doModal()
    {
        return super.doModal();
    }
    
    @Override
    public String getName()
    {
        // Overrides the inherited getName, so callers get the typed name instead of a component
        // name.
        return d_name.getValue();
    }
    
    private String generateUniqueName()
    {
        return d_mgr.getDomain().getNames(d_type).generateName();
    }
    
    private boolean nameInUse(String name)
    {
        return d_mgr.getDomain().getNames(d_type).isRegistered(name);
    }
}
