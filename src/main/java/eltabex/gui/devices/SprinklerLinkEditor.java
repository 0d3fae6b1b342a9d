/*
 * Edits sprinkler link devices, whose only data is a sprinkler link model chosen from the
 * project's list. SprinklerLinkEditor creates new links at a free-point location and copies the
 * model between the device and SprinklerLinkDataPanel on load and save. The panel's edit button
 * opens the link model editor and restores a selection afterwards. Its validateData rejects a
 * missing model.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

public class SprinklerLinkEditor extends ADevcEditor<SprinklerLink>
{
    
	/**
	 * Built once in the constructor, so load and save always work on the same combo.
	 */
	private final SprinklerLinkDataPanel d_dataPanel;
	
    public SprinklerLinkEditor(PyroMod pyMod) {
        this.d_dataPanel = new SprinklerLinkDataPanel(pyMod);
    }
    
    public String getDesc() {return Intl.intl("Sprinkler Link");}
    public String getDefName() {return Intl.intl("SLINK");}

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new FreePointGeomEditor();
    }

    public guiPanel getDataPanel() {return this.d_dataPanel;}

    /**
     * Always accepts at this level; the check for a missing model is done by
     * SprinklerLinkDataPanel.validateData.
     */
    public boolean validateData(Component parent, SprinklerLink loadedObj, boolean showWarn, boolean allowModify) {
        return true;
    }

    public SprinklerLink create() {
        // A new link gets an empty name, the model currently selected in the panel (null if
        // nothing is selected) and a fresh free-point location.
        return new SprinklerLink("", d_dataPanel.getSprinklerLinkModel(), new FreePointLoc());
    }
    
    public void load(SprinklerLink sl) {
        d_dataPanel.setSprinklerLinkModel(sl.getModel());
    }

    public void save(SprinklerLink link) {
        link.setModel(d_dataPanel.getSprinklerLinkModel());
    }

    public static class SprinklerLinkDataPanel extends guiPanel {
        
    	private static final long serialVersionUID = 7485619082615631763L;
    	
    	/* Controls */
        private final guiComboBox<SprinklerLinkModel> d_typeCombo;
        
        public SprinklerLinkDataPanel(PyroMod pyMod) {
            setLayout(new GridBagLayout());
            
            /* Controls */
            this.d_typeCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());
            // Pinning the minimum size to the preferred size keeps GridBagLayout from shrinking
            // the combo below its content when space is short.
            this.d_typeCombo.setMinimumSize(this.d_typeCombo.getPreferredSize());
            
            JButton d_editSprinkLink;
            
            /* Edit button */
            d_editSprinkLink = new JButton(Intl.intl("Edit") + "...");
            d_editSprinkLink.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt) {
                    Actions.editSprinklerLinkModels(d_typeCombo.getSelectedItem());
                    // If editing removed the selected model, the first remaining one is chosen; an
                    // empty list keeps no selection.
                    if (d_typeCombo.getSelectedItem() == null && d_typeCombo.getItemCount() > 0) {
                        d_typeCombo.setSelectedIndex(0);
                    }
                }
            });
            
            /* Lay it out */
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Type:"), this.d_typeCombo, d_editSprinkLink, 0);
            gb.finalizeRows();
        }
        
        public SprinklerLinkModel getSprinklerLinkModel() {return this.d_typeCombo.getSelectedItem();}
        public void setSprinklerLinkModel(SprinklerLinkModel spl) {this.d_typeCombo.setSelectedItem(spl);}
        
        /**
         * A null selection fails validation; showWarn decides whether the message is shown and
         * allowModify whether focus moves to the combo.
         */
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (super.validateData(showWarn, allowModify) == false) {
                return false;
            }
            /* Check type control */
            if (this.d_typeCombo.getSelectedItem() == null) {
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a type."));
                }
                if (allowModify) {
                    this.d_typeCombo.requestFocus();
                }
                return false;
            }

            return true;
        }
    }
}
