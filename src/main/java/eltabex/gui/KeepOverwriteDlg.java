/*
 * Asks whether a pasted material or reaction whose name clashes with one in the model should be
 * kept, overwritten or pasted under a new name. The type code only picks the wording and which
 * model collection is checked. Each radio button change is recorded in d_choice, and the name
 * field is enabled only for Rename. validateData refuses a Rename whose name already exists in the
 * model. After the modal run the caller reads getChoice and, for Rename, getName.
 */
package eltabex.gui;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;

/** A Keep/Overwrite/Rename dialog used when a pasted material or reaction
    has the same name as one in the model. */
public class KeepOverwriteDlg extends guiDialog {
    private static final long serialVersionUID = -4831590492032909584L;
    
    /**
     * Only TYPE_MATERIAL gets material wording; any other value gets reaction wording.
     */
    public static final int TYPE_MATERIAL = 0;
    public static final int TYPE_REACTION = 1;
    
    /** User Selections */
    public static final int KEEP = 0;
    /**
     * Values returned by getChoice.
     */
    public static final int OVERWRITE = 1;
    public static final int RENAME = 2;
    
    /** The caller can query the user's current choice */
    private int d_choice = KEEP;

    private guiTextField d_name;
    
    private guiRadioButton d_keepRB;
    private guiRadioButton d_overRB;
    private guiRadioButton d_nameRB;
    
    private String d_origName;
    private int d_type;

    public KeepOverwriteDlg(JFrame owner, String name, int type) {
	super(owner, "", 1);
        // For example, TYPE_MATERIAL gives "Duplicate " plus the localized "Surface" plus " Name";
        // the reaction title word is not localized.
        String ucaseType = "";
        if (type == TYPE_MATERIAL) {
            ucaseType = Intl.intl("Surface");
        }
        else {
            ucaseType = "Reaction";
        }
        String title = "Duplicate " + ucaseType + " Name";
        setTitle(title);

        d_type = type;
	d_origName = name;
	
	// The field starts with the clashing name and stays disabled until Rename is chosen.
	d_name = new guiTextField(d_origName);
        d_name.setEnabled(false);
	
	guiPanel pane = getDialogPane();
        
        MultiLineLabel msg;
        if (type == TYPE_MATERIAL) {
            msg = new MultiLineLabel("A material being pasted has the same name as a material existing in the model, but the two have different properties. Obstructions on the clipboard may reference the clipboard version of the material. What would you like to do?");
            
            // Keep starts selected to match the KEEP default of d_choice, since the listener fires
            // only on changes.
            d_keepRB = new guiRadioButton("<html><B>Keep</B> model version (change clipboard references)", true);
            d_overRB = new guiRadioButton("<html><B>Overwrite</B> model version with material on the clipboard", false);
            d_nameRB = new guiRadioButton("<html><B>Rename</B> and paste the clipboard material:");
        }
        else {
            msg = new MultiLineLabel("A reaction being pasted has the same name as a reaction existing in the model, but the two have different properties. What would you like to do?");
            
            d_keepRB = new guiRadioButton("<html><B>Keep</B> model version", true);
            d_overRB = new guiRadioButton("<html><B>Overwrite</B> model version with reaction on the clipboard", false);
            d_nameRB = new guiRadioButton("<html><B>Rename</B> and paste the clipboard reaction:");
        }
        
	ButtonGroup bg = new ButtonGroup();
	bg.add(d_keepRB);
	bg.add(d_overRB);
	bg.add(d_nameRB);
        
        // One listener serves all three buttons; it ignores the event state because on a switch
        // Swing fires the deselected button's event before the newly selected one's, so the last
        // write wins.
        RBListen rbl = new RBListen();
        d_keepRB.addItemListener(rbl);
        d_overRB.addItemListener(rbl);
	d_nameRB.addItemListener(rbl);
	
	pane.setLayout(new GridBagLayout());
	GridBagUtil.add(pane, msg,
		0, 0, 2, 1, 0, 0, 
		6, 0);
	    
	GridBagUtil.add(pane, d_keepRB,
		0, 1, 2, 1, 0, 0, 
		6, 0);
	   
	GridBagUtil.add(pane, d_overRB,
		0, 2, 2, 1, 0, 0, 
		6, 0);
		
	GridBagUtil.add(pane, d_nameRB,
		0, 3, 1, 1, 0, 0, 
		6, 12);
	    
	GridBagUtil.add(pane, d_name,
		1, 3, 1, 1, 0, 0, 
		0, 0);
		
	pack();
    }
    
    /**
     * Keep and Overwrite pass once the base checks pass; only Rename is checked, by looking the
     * typed name up among the model's surfaces or reactions and rejecting a match.
     */
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }
            
        if (d_nameRB.isSelected()) {
            // The model is reached through the running application.
            PyroMod med = ((EltaBex) Application.getApp()).getMediator();
            if (d_type == TYPE_MATERIAL && 
                med.getSurfaceMgr().get(d_name.getValue()) != null) {
                
		JOptionPane.showMessageDialog(this, 
                    Intl.intl("Please enter a unique name for the new material or choose another option."), 
                    Intl.intl("Illegal Name"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            else if (d_type == TYPE_REACTION &&
                med.getReactions().get(d_name.getValue()) != null) {
                
		JOptionPane.showMessageDialog(this, 
                    Intl.intl("Please enter a unique name for the new reaction or choose another option."), 
                    Intl.intl("Illegal Name"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        
        return true;
    }
    
     /** Gets the choice selected by the user. */
    public int getChoice() {
	return d_choice;
    }
    
    /**
     * Returns the field text, which is still the original name unless the user edited it under
     * Rename.
     */
    public String getName() {
	return d_name.getValue();
    }
    
    private class RBListen implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (e.getSource() == d_keepRB) {
		d_choice = KEEP;
		d_name.setEnabled(false);
	    }
	    else if (e.getSource() == d_overRB) {
		d_choice = OVERWRITE;
		d_name.setEnabled(false);
	    }
	    else if (e.getSource() == d_nameRB) {
		d_choice = RENAME;
		d_name.setEnabled(true);
	    }
        }
    }
    
    public static void main(String[] args) {
        // Opens a sample material dialog for a manual look at the layout.
        new KeepOverwriteDlg(null, "Jordan", TYPE_MATERIAL).doModal();
    }
}
