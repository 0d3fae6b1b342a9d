/*
 * Edits sprinkler devices by copying values between a Sprinkler and one data panel that the editor
 * builds once and returns from every getDataPanel call. create builds a new sprinkler from the
 * current controls, load pushes a sprinkler's spray model, link model and dry pipe into them, and
 * save writes the controls back. SprinklerDataPanel holds the spray model and dry pipe combos plus
 * a nested LinkModelPanel. That nested panel picks between a temperature link model and a measured
 * quantity compared with a setpoint. The sprinkler's link model is never edited in place: every
 * save and create receives a freshly built link model object.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JButton;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.DryPipeComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

public class SprinklerEditor extends ADevcEditor<Sprinkler>
{
	/**
	 * Created once in the constructor, so load, save and create all read and write the controls of
	 * this same panel instance.
	 */
	private final SprinklerDataPanel d_sprinklerDataPanel;
	
    public SprinklerEditor(PyroMod pyMod) {
        this.d_sprinklerDataPanel = new SprinklerDataPanel(pyMod);
    }
    
    @Override
    public String getDesc() {return Intl.intl("Sprinkler");}

    @Override
    public String getDefName() {return Intl.intl("SPRK");}

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new FreePointGeomEditor();
    }

    @Override
    public guiPanel getDataPanel() {return d_sprinklerDataPanel;}

    /**
     * Accepts every sprinkler without checks at this level; the missing spray model check is in
     * SprinklerDataPanel.validateData.
     */
    @Override
    public boolean validateData(Component parent, Sprinkler loadedObj, boolean showWarn, boolean allowModify) {
        return true;
    }
    
    @Override
    public Set<String> getFDSPreviewTypes() {
    	// The inherited set is copied into a new HashSet before PROP and CTRL are added, so the
    	// superclass's set is not changed.
    	Set<String> types = new HashSet<>(super.getFDSPreviewTypes());
    	types.add("PROP");
    	types.add("CTRL");
    	return types;
    }

    /**
     * The new sprinkler gets an empty name and a fresh free-point location, and its spray and link
     * models come from the panel's current controls.
     */
    public Sprinkler create() {
        return new Sprinkler("",
                              d_sprinklerDataPanel.getSprayModel(),
                              d_sprinklerDataPanel.getLinkModel(),
                              new FreePointLoc());
        
    }
    
    public void load(Sprinkler sprinkler) {
        // The spray model, link model and dry pipe are set independently, and the link model call
        // also switches the radio buttons to match the model's kind.
        d_sprinklerDataPanel.setSprayModel(sprinkler.getSprayModel());
        d_sprinklerDataPanel.setLinkModel(sprinkler.getLinkModel());
        d_sprinklerDataPanel.setPipe(sprinkler.getDryPipe());
    }

    public void save(Sprinkler sprk) {
        UnitSystem us = EltaBex.getApp().getUnitSystem();
    	Sprinkler.LinkModel newLinkModel = d_sprinklerDataPanel.getLinkModel();
    	// The unit handed over with the link model is looked up by the unit type of the model's
    	// output quantity, so a quantity model measuring temperature gets the unit system's
    	// temperature unit.
    	sprk.setLinkModel(newLinkModel, us.getUnit(newLinkModel.getOutputQuantity().get().unitType));
    	sprk.setSprayModel(d_sprinklerDataPanel.getSprayModel());
    	sprk.setDryPipe(d_sprinklerDataPanel.getPipe());
    }
    
    /**
     * Offers two mutually exclusive activator modes in one panel: a temperature link model picked
     * from the project's list, or a measured quantity compared with a setpoint. The trigger-once
     * and initially-activated boxes apply to either mode.
     */
    public static class LinkModelPanel extends guiPanel {
        
    	private static final long serialVersionUID = 1109286038572904723L;

    	/* The link type group */
        private final guiRadioButton
            d_tradRB,
            d_quantRB;
        private final guiComboBox<SprinklerLinkModel> d_linkCombo;
        
        /**
         * Lists only quantities accepted by Sprinkler.QuantityModel's filter; a new selection
         * replaces the setpoint field's unit source.
         */
        private final guiComboBox<IQuantity> d_msrCombo;
        private final ValueField<UnitDouble> d_setpointFld;
        
        private final guiCheckBox
            d_triggerOnceCB = new guiCheckBox(Intl.intl("Trigger Only Once")),
            d_initOnCB = new guiCheckBox(Intl.intl("Initially Activated"));
        
        public LinkModelPanel(PyroMod pyMod) {
            super(new GridBagLayout());
            
            this.d_tradRB = new guiRadioButton(Intl.intl("Temperature Link:"));
            this.d_linkCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());
            
            final JButton editLinkBtn = new JButton(Intl.intl("Edit..."));
            editLinkBtn.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    Actions.editSprinklerLinkModels(d_linkCombo.getSelectedItem());
                    // After the link model editor returns, the previous selection may no longer be
                    // in the list, so the first remaining model is chosen to keep a valid choice;
                    // an empty list leaves nothing selected.
                    if (d_linkCombo.getSelectedItem() == null && d_linkCombo.getItemCount() > 0) {
                        d_linkCombo.setSelectedIndex(0);
                    }
                }
             });
            
            LinkStatus.link(this.d_tradRB, this.d_linkCombo, editLinkBtn);
            
            this.d_quantRB = new guiRadioButton(Intl.intl("Quantity:"));
            Predicate<Quantity> filter = Sprinkler.QuantityModel.getQuantityFilter();
            this.d_msrCombo = new QuantityComboBox(filter);
            // Starts unitless; the item listener below swaps in the selected quantity's unit
            // source.
            this.d_setpointFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.UNITLESS));
            this.d_msrCombo.addItemListener(new ItemListener(){
				@Override
				public void itemStateChanged(ItemEvent e) {
			    	// A combo selection change fires a DESELECTED event for the old item and a
			    	// SELECTED event for the new one, so only SELECTED is handled; the setpoint
			    	// field then shows the new quantity's units.
			    	if (e.getStateChange() == ItemEvent.SELECTED) {
			    		IQuantity m = d_msrCombo.getSelectedItem();
			    		IUnitSrc u = UnitSystem.getSource(m.get().unitType);
			    		ValueFields.setUnitSource(d_setpointFld, u);
			    	}
				}});
            LinkStatus.link(this.d_quantRB, this.d_msrCombo, this.d_setpointFld);
            
            // Grouping makes the two radio buttons exclusive, which lets save decide the mode from
            // d_tradRB alone.
            ButtonGroup bg = new ButtonGroup();
            bg.add(this.d_tradRB);
            bg.add(this.d_quantRB);
            
            /* Lay it out */
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(this.d_tradRB   , this.d_linkCombo  , 1., editLinkBtn, 0);
            gb.addRow(this.d_quantRB  , this.d_msrCombo   , 1., this.d_setpointFld    , 0);
            gb.addRow(this.d_triggerOnceCB, 0);
            gb.addRow(this.d_initOnCB , 0);
            gb.finalizeRows();
            
            // Defaults for a new sprinkler are temperature link mode, latching on and a 74 °C
            // setpoint. The quantity is selected after the listener is attached and before the
            // setpoint is set, so a change of selection gives the field its units first.
            this.d_tradRB.setSelected(true);
            this.d_msrCombo.setSelectedItem(Quantity.TEMPERATURE.create());
            this.d_setpointFld.setValue(new UnitDouble(74., SI.CELSIUS));
            this.d_triggerOnceCB.setSelected(true);
        }
        
        public void load(Sprinkler.LinkModel model) {
            // Any model that is not a TraditionalModel is cast to QuantityModel, so this requires
            // the link model to be one of those two kinds.
            if (model instanceof Sprinkler.TraditionalModel) {
                this.d_tradRB.setSelected(true);
                this.d_linkCombo.setSelectedItem(((Sprinkler.TraditionalModel) model).d_link);
            }
            else  {
                Sprinkler.QuantityModel qmodel = (Sprinkler.QuantityModel) model;
                this.d_quantRB.setSelected(true);
                // The quantity is set before the setpoint so that the listener has already
                // switched the field to that quantity's units when the stored value is shown.
                this.d_msrCombo.setSelectedItem(qmodel.d_quantity);
                this.d_setpointFld.setValue(qmodel.d_setPoint);

            }
            // Both flags are restored for either mode, since both model kinds carry them.
            this.d_initOnCB.setSelected(model.d_initState);
            this.d_triggerOnceCB.setSelected(model.d_latch);
        }
        
        /**
         * Builds a new model object on every call from whichever radio button is selected; the
         * controls of the other mode keep their values but are ignored.
         */
        public Sprinkler.LinkModel save() {
            boolean initOn = d_initOnCB.isSelected();
            boolean latch = d_triggerOnceCB.isSelected();
            if (d_tradRB.isSelected()) {
                return new Sprinkler.TraditionalModel(this.d_linkCombo.getSelectedItem(), initOn, latch);
            }
            else {
                return new Sprinkler.QuantityModel(this.d_msrCombo.getSelectedItem(),
                                                       this.d_setpointFld.getValue(),
                                                       initOn, latch);
            }
        }
        
        /**
         * Only temperature mode is checked, for a missing link model; showWarn decides whether a
         * message appears and allowModify whether focus moves to the combo.
         */
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (super.validateData(showWarn, allowModify) == false) {
                return false;
            }
            if (this.d_tradRB.isSelected() && this.d_linkCombo.getSelectedItem() == null) {
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a link model."));
                }
                if (allowModify) {
                    this.d_linkCombo.requestFocus();
                }
                return false;
            }
            return true;
        }
    }
    
    /**
     * Lays out the spray model, dry pipe and activator rows in a three-column grid; its getters
     * and setters read and write the combos and forward link model calls to the nested
     * LinkModelPanel.
     */
    public static class SprinklerDataPanel extends guiPanel {
        
        private static final long serialVersionUID = -555686495219689805L;

		private UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
        
        /* Spray model controls */

        private final SprayModelComboBox d_sprayCombo;
        /* Dry pipe controls */
        private final guiComboBox<DryPipe> d_dryPipeCombo;
        /** The link panel */
        private final LinkModelPanel d_linkModPnl;
        
        public SprinklerDataPanel(PyroMod pyMod) {
            setLayout(new GridBagLayout());
            int row = 0;
            /* Spray controls */
            guiLabel sprayLab = new guiLabel(Intl.intl("Spray Model") + ":");
            this.d_sprayCombo = new SprayModelComboBox(pyMod.getSprayModels());
            JButton d_editSpray = new JButton(Intl.intl("Edit") + "...");
            d_editSpray.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt) {
                    Actions.editSprayModel(d_sprayCombo.getSelectedItem());
                    // If the edit left no spray model selected while some remain, the default
                    // choice is applied again instead of simply taking the first item.
                    if (d_sprayCombo.getSelectedItem() == null && d_sprayCombo.getItemCount() > 0) {
                        selectDefault(pyMod);
                    }
                }
            });
            // Selects a spray model up front so that a sprinkler created without further input
            // already has one.
            selectDefault(pyMod);
            
            /* Pipe controls */
            guiLabel pipeLbl = new guiLabel(Intl.intl("Dry Pipe:"));
            d_dryPipeCombo = new DryPipeComboBox(pyMod.getDevices());
            JButton newPipeBtn = new JButton(Intl.intl("New..."));
            newPipeBtn.addActionListener(Actions.NEW_DRY_PIPE_ACTION);
            
            
            /* Linking */
            TitleSeparator linkTitle = new TitleSeparator(Intl.intl("Activator"));
            d_linkModPnl = new LinkModelPanel(pyMod);
            // row is incremented before its first use, so the grid starts at row 1; the spray and
            // pipe rows each put a label, a control and a button in columns 0 to 2.
            row++; 
            GridBagUtil.add(this, sprayLab, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
            GridBagUtil.add(this, d_sprayCombo, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
            GridBagUtil.add(this, d_editSpray, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
            
            row++;
            GridBagUtil.add(this, pipeLbl, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
            GridBagUtil.add(this, d_dryPipeCombo, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
            GridBagUtil.add(this, newPipeBtn, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
            
            row++;
            // The title spans all three columns and stretches with weight 1; the link panel below
            // it also spans three columns but keeps its preferred size.
            GridBagUtil.add(this, linkTitle, 0, row, 3, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1., 0., GridBagConstraints.WEST);
            GridBagUtil.add(this, d_linkModPnl, 0, ++row, 3, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
        }
        
        /**
         * Prefers the project's default water spray, resolved against its particle list; when
         * there is none, the first spray model of liquid particle type is selected.
         */
        private void selectDefault(PyroMod pyMod) {
            SprayModel defSpray = pyMod.getSprayModels().getDefaultWaterSpray(pyMod.getPartList());
            if (defSpray != null) {
                d_sprayCombo.setSelectedItem(defSpray);
            }
            /* Otherwise fall back to the first liquid spray model */
            else {
                d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);
            }
        }
        
        public SprayModel getSprayModel() {return this.d_sprayCombo.getSelectedItem();}
        public void setSprayModel(SprayModel spray) {this.d_sprayCombo.setSelectedItem(spray);}
        public DryPipe getPipe() {return this.d_dryPipeCombo.getSelectedItem();}
        public void setPipe(DryPipe pipe) {this.d_dryPipeCombo.setSelectedItem(pipe);}
        /**
         * Returns a newly built link model on each call instead of a stored one.
         */
        public Sprinkler.LinkModel getLinkModel() {return this.d_linkModPnl.save();}
        public void setLinkModel(Sprinkler.LinkModel spkLink) {this.d_linkModPnl.load(spkLink);}
        
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (super.validateData(showWarn, allowModify) == false) {
                return false;
            }
            if (this.d_sprayCombo.getSelectedItem() == null) {
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Please choose a spray model."));
                }
                if (allowModify) {
                    this.d_sprayCombo.requestFocus();
                }
                return false;
            }
            
            return true;
        }
    }
}
