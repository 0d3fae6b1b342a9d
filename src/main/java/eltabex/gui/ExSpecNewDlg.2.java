package eltabex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.SearchableComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;

/**
 * Create a new species, either predefined or custom
 * 
 */

public class ExSpecNewDlg extends guiDialog {
    
    /** Serialization */
    private static final long serialVersionUID = -4447950882839500308L;
    
    // input fields
    private final PyroMod d_domain;
    private guiRadioButton d_rbPredef;
    private guiRadioButton d_rbCustom;
    private SearchableComboBox<String> d_cbPredef;
    private guiTextField  d_custom;
    private guiRadioButton d_rbPrimitive;
    private guiRadioButton d_rbLumped;
    
    public ExSpecNewDlg(JDialog owner, PyroMod domain) {
        // The 9 is passed to guiDialog as its option flags.
        super(owner, Intl.intl("New Species"), 9);
        d_domain = domain;
        initWidgets(domain);
        addWidgets(getDialogPane());
    }
    
    /** Create widgets */
    private void initWidgets(PyroMod domain) {    	
        // Prefills the custom name with an unregistered generated name.
        String suggName = domain.getNames(ExSpec.class).generateName();

        // Only predefined species not already in the model are offered.
        List<String> preDef = domain.getExSpecList()
                                    .getPredefinedSpeciesNamesFree();

        d_rbPredef = new guiRadioButton(Intl.intl("Predefined:"));
        d_rbCustom = new guiRadioButton(Intl.intl("Custom:"));
        d_cbPredef = 
                new SearchableComboBox<>(preDef::stream, Object::toString);
        d_custom = new guiTextField(suggName);
        d_rbPrimitive = new guiRadioButton(Intl.intl("Primitive"));
        d_rbLumped = new guiRadioButton(Intl.intl("Lumped"));

        //start with no predefined species selected
        d_cbPredef.setSelectedItem(null);
        // The combo starts empty, so the validator rejects Predefined until the user picks a
        // species.
        d_cbPredef.clear();
        //and only validate if the change is originated by a change in radio
        //button selection!
        d_cbPredef.setValidator((showWarn, allowModify) -> 
                            !d_rbPredef.isSelected() ||
                            d_cbPredef.getSelectedItem() != null);
        d_rbPredef.addItemListener(evt -> {
            // Revalidates when Predefined is switched off, so any warning shown on the combo
            // clears.
            if (evt.getStateChange() == ItemEvent.DESELECTED) {
                //make sure we update UI
                d_cbPredef.validate(false, false);
            }
        });
       
        // Linked widgets follow their radio's state, so custom fields are inactive under
        // Predefined and the reverse.
        LinkStatus.link(d_rbPredef, new Component[]{d_cbPredef});
        LinkStatus.link(d_rbCustom, new Component[]{d_custom, d_rbPrimitive, d_rbLumped});
        
        ButtonGroup bg1 = new ButtonGroup();
        bg1.add(d_rbPredef);
        bg1.add(d_rbCustom);
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(d_rbPrimitive);
        bg2.add(d_rbLumped);
        
        // Primitive is the default custom kind.
        d_rbPrimitive.setSelected(true);
        
        // When no predefined species remain, Predefined is disabled and Custom selected, so the
        // dialog can still produce a species.
        if (preDef.size() > 0) {
            d_rbPredef.setSelected(true);
        }
        else {
            // disable these options if no predefined species left
            d_rbPredef.setEnabled(false);
            d_cbPredef.setEnabled(false);
            
            d_rbCustom.setSelected(true);
        }
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }
        
        if (d_rbCustom.isSelected()) {
            // Trimmed here the same way getSpeciesCustom trims it, so the name checked is the name
            // created.
            String customName = d_custom.getText()
                                         .trim();
            
            if (customName.isEmpty()) {
                if (showWarn) {
                    String msg = Intl.intl("Species name cannot be empty.");
                    showMessageBox(msg);
                    requestFocusHack();
                }
                return false;
            }
            else if (d_domain.getNames(ExSpec.class)
                             .isRegistered(customName)) {
                if (showWarn) {
                    String msg = Intl.intl("Species name is already in use.\n"
                                       + "Each species must have a unique name.");
                    showMessageBox(msg);
                    requestFocusHack();
                }
                return false;
            }
        }
        
        // Runs even for Custom, where the validator always passes.
        if (!d_cbPredef.validate(showWarn, allowModify)) {
            if (showWarn) {
                String msg = Intl.intl("Choose a valid FDS Species.");
                showMessageBox(msg);
                requestFocusHack();
            }
            return false;
        }
        
        return true;
    }
    
    /** Add widgets to container */
    private void addWidgets(Container c) {
        c.setLayout(new GridBagLayout());
        // first row
        GridBagUtil.add(c, d_rbPredef, 0, 0, 1, 1, 0, 0, 12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        // Only the input fields stretch horizontally; the radio buttons keep their natural size.
        GridBagUtil.add(c, d_cbPredef, 1, 0, 1, 1, 0, 0, 12, 0,  GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
        // second row
        GridBagUtil.add(c, d_rbCustom, 0, 1, 1, 1, 0, 0, 0,  12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(c, d_custom,   1, 1, 1, 1, 0, 0, 0,  0,  GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
        // third row
        GridBagUtil.add(c, d_rbPrimitive, 0, 2, 2, 1, 12, 18, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        // fourth row
        GridBagUtil.add(c, d_rbLumped,    0, 3, 2, 1, 0, 18, 0,  12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    }
    
    public boolean isPredefined() {
        return d_rbPredef.isSelected();
    }
    
    public boolean isCustom() {
        return d_rbCustom.isSelected();
    }
    
    public String getSpeciesPredef() {
        // May return null if nothing is picked, but validateData blocks that while Predefined is
        // selected.
        return (String) d_cbPredef.getSelectedItem();
    }
    
    public String getSpeciesCustom() {
        return d_custom.getText().trim();
    }
    
    public boolean isPrimitive() {
        return d_rbPrimitive.isSelected();
    }
    
    public boolean isLumped() {
        return d_rbLumped.isSelected();
    }
}
