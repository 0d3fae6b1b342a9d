/*
 * Provides a Swing editor for a spray model: a read-only ID, a description, the ejected particle
 * and four tabs for flow rate, jet streams, particles per second and advanced custom settings.
 * init pushes a model into every subpanel through loadSpray, and preview or commit pull the values
 * back out through saveSprayModel, which asks each subpanel for its part. The jet-stream tab keeps
 * conical, elliptical and table inputs on separate cards and copies shared values when the user
 * switches between the first two. The flow-rate tab offers explicit, pressure-and-K-factor and
 * varying modes, and validation runs from the outer panel through the checks of each subpanel
 * before a model is written.
 */
package eltabex.gui.devices;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.table.TableModel;

import org.jscience.physics.units.NonSI;

import static eltabex.Intl.intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.RampFuncDlg;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiButtonGroup;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Callers are expected to call init with a model before preview or commit; until then the panel
 * holds a blank model and stays disabled.
 */
public class SprayModelPanel extends guiPanel implements IEditor<SprayModel>{
	
	private static final long serialVersionUID = 2985983426945539248L;

	/**
	 * Read once when the panel is built; the table tab's velocity column editor and header take
	 * their velocity unit from it.
	 */
	private final UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
	
	private final SprayModelMgr d_sprayMgr;
	
	/**
	 * Shows the model name only; init sets it and saveSprayModel never writes it back, so the name
	 * cannot be changed here.
	 */
	private final guiTextField d_sprayID;
	private final guiTextField d_fyi;
	private final ParticleComboBox d_particleCombo;
	
	private final FlowRatePanel d_flowRatePanel;
	private final JetStreamPanel d_jetPanel;
	private final MiscPanel d_miscPanel;
	private final CustomFDSPanel d_customPanel;
	
	/**
	 * Used as the owner of the invalid-entry messages shown by validateData here and in the table
	 * tab.
	 */
	private final guiDialog d_parent;
	
	/**
	 * Creates and loads a <code>SprayModelPanel</code>.
	 */
	public SprayModelPanel(guiDialog parent)	{
		d_parent = parent;
		final EltaBex pySim = EltaBex.getApp();
		final PyroMod pyMod = pySim.getMediator();
		d_sprayMgr = pyMod.getSprayModels();
		final guiLabel ejectedPartLab = new guiLabel(intl("Ejected Particle")+":");
		d_sprayID = new guiTextField();
		d_sprayID.setEditable(false);
		final guiLabel fyiLbl = new guiLabel(intl("Description:"));
		d_fyi = new guiTextField();
		d_particleCombo = new ParticleComboBox(EltaBex.getApp().getMediator().getPartList());
		// Restricts which particles the combo offers to those accepted by the spray model's
		// filter.
		d_particleCombo.setFilter(SprayModel.getParticleFilter());
		final JButton editParticles   = new JButton(intl("Edit Particles")+"...");
		// After the particle editor closes, the list may have changed; if nothing is selected but
		// particles remain, the first is selected so the required-particle check has something to
		// accept.
		editParticles .addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Actions.editParticles(d_particleCombo.getSelectedItem());
				if (d_particleCombo.getSelectedItem() == null && d_particleCombo.getItemCount()>0) {
					d_particleCombo.setSelectedIndex(0);
				}
			}
		});
		// Shown on the Advanced tab; it loads from and saves into the whole SprayModel rather than
		// a single value.
		d_customPanel = new CustomFDSPanel(6);
		
		setLayout (new GridBagLayout());
		
		int row = 0;
		GridBagUtil.add(this,new guiLabel(intl("Spray Model ID")+":"),0,row	,1,1,0,0,6,12,0,0.0,0.0,17);
		GridBagUtil.add(this,d_sprayID,1,row++,3,1,0,0,6,1,2,1.0,0.0,17);
		GridBagUtil.add(this,fyiLbl,0,row,1,1,0,0,6,12,0,0.0,0.0,17);
		GridBagUtil.add(this,d_fyi,1,row++,3,1,0,0,6,1,2,1.0,0.0,17);
		
		// The three subpanels must exist before the tabbed pane below adds them.
		d_flowRatePanel = new FlowRatePanel();
		d_jetPanel = new JetStreamPanel();
		d_miscPanel = new MiscPanel();
		
		GridBagUtil.add(this,ejectedPartLab,0,row,1,1,0,0,6,12,0,0.0,0.0,17);
		GridBagUtil.add(this,d_particleCombo,1,row,1,1,0,0,6,12,2,0.0,0.0,17);
		GridBagUtil.add(this,editParticles,2,row++,1,1,0,0,6,12,0,0.0,0.0,17);
	
		// d_tabs is a final field declared at the end of the class and assigned only here.
		d_tabs = new JTabbedPane();
		d_tabs.addTab (intl("Flow Rate"), d_flowRatePanel);
		d_tabs.addTab (intl("Jet Streams"), d_jetPanel);
		d_tabs.addTab (intl("Misc"), d_miscPanel);
		d_tabs.addTab (intl("Advanced"), d_customPanel);
		GridBagUtil.add(this,d_tabs,0,row++,3,1,0,0,0,0,2,1.0,0.0,17);
		
		// Loading a blank model gives every field a default value; the panel then stays disabled
		// and unmodified until init supplies a real model.
		loadSpray (new SprayModel("",null));
		setEnabled(false);
		setModified(false);
	}

	@Override
	public SprayModel preview(SprayModel previewObj) {
		// Writes the current field values straight into the given object on the calling thread and
		// returns that same object.
		saveSprayModel (previewObj);
		return previewObj;
	}

	@Override
	public SprayModel commit(final SprayModel spray) {
		// The save runs as a one-time task handed to the mediator's task manager under the label
		// "Edit Spray Model". The modified flag is cleared as soon as exec returns, and the same
		// spray reference is returned.
		Task t = new AOneTimeTask() {
			@Override
			public void run() {
				saveSprayModel(spray);
			}
		};
		EltaBex.getApp().getMediator().getTaskManager().exec(t,intl("Edit Spray Model"));
		setModified(false);
		return spray;
	}
	
	/**
	 * Reads each subpanel in turn. Jets and offset come from the jet tab's current type, and the
	 * custom panel writes last into the whole model. The name is never set here.
	 */
	private void saveSprayModel (SprayModel spray) {
		spray.setFYI (d_fyi.getText());
		spray.setParticle (d_particleCombo.getSelectedItem());
		spray.setFlowRate (d_flowRatePanel.save());
		spray.setDropsPerSecond (d_miscPanel.getDropsPerSec());
		spray.setJets (d_jetPanel.saveJets());
		spray.setSprayOffset (d_jetPanel.saveOffset());
		d_customPanel.save (spray);
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	/**
	 * Show the data for an existing spray model.
	 *
	 * @param spray The spray model to show. 
	 */
	@Override public void init (SprayModel spray){
		// A null model disables the panel and leaves the previous field contents in place; only a
		// non-null model is loaded and named.
		setEnabled (spray != null);		
		if (spray != null) {
			loadSpray (spray);
			d_sprayID.setText (spray.getName());
		}
		setModified(false);
	}
	
	/**
	 * The particle is only selected when the model has one, so loading the blank model keeps
	 * whatever the combo already shows.
	 */
	public void loadSpray (SprayModel sp) {
		d_fyi.setText(sp.getFYI());
		d_flowRatePanel.load (sp.getFlowRate());
		d_jetPanel.load (sp.getSprayOffset(), sp.getJets());
		d_miscPanel.setDropsPerSec (sp.getDropsPerSecond());
		if (sp.getParticle() != null) {
			d_particleCombo.setSelectedItem(sp.getParticle());
		}
		d_customPanel .load (sp);
	}

	@Override
	public boolean validateData (final boolean showWarn, final boolean allowModify) {
        // The base panel check runs first; then the ejected particle must be present and must not
        // be a tracer. showWarn decides whether a message appears, and allowModify decides whether
        // focus moves to the combo.
        if (!super.validateData (showWarn, allowModify)) {
            return false;
        }
        if (d_particleCombo.getSelectedItem() == null){
            if (showWarn){
                guiDialog.showInvalidEntryMessage (d_parent, intl("An ejected particle is required."));
            }
            if (allowModify){
                d_particleCombo.requestFocus();
            }
            return false;
        }
        // Tracer particles are rejected; the message calls them massless.
        if (d_particleCombo.getSelectedItem().isType(Particle.Type.TRACER)){
            if (showWarn){
                guiDialog.showInvalidEntryMessage (d_parent, intl("The ejected particle cannot be massless."));
            }
            if (allowModify){
                d_particleCombo.requestFocus();
            }
            return false;
        }
        return true;
	}
	
    /**
     * Holds the particles-per-second count, which starts at 1 and whose tooltip notes it does not
     * change the flow rate.
     */
    public class MiscPanel extends guiPanel {
        private static final long serialVersionUID = -7925071800912542524L;        
        private ValueField<Integer> d_fldDropsPerSec;
        
        public MiscPanel() {
            guiLabel lblDropsPerSec = new guiLabel(intl("Particles Per Second:"));
            // The value range is constrained by IntVR.above(0, false).
            d_fldDropsPerSec = ValueFields.intFld(1, IntVR.above(0, false));
            {
                final String tip = intl("PARTICLES_PER_SECOND does not affect flow rate.");
                lblDropsPerSec.setToolTipText(tip);
                d_fldDropsPerSec.setToolTipText(tip);
            } 

            setLayout(new GridBagLayout());
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(lblDropsPerSec, d_fldDropsPerSec);
            gb.finalizeRows();
            setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        }
        public int getDropsPerSec() {
            return d_fldDropsPerSec.getValue();
        }
        public void setDropsPerSec(int dropsPerSec) {
            d_fldDropsPerSec.setValue(dropsPerSec);
        }
    }
	
	/**
	 * Lets the user give a jet offset and choose one of three jet layouts, each on its own card.
	 * d_selected remembers the layout last shown so the combo listener knows which panel it is
	 * leaving.
	 */
	public class JetStreamPanel extends guiPanel	{

		private static final long serialVersionUID = -7944685939417325175L;

		private final CardLayout d_cards;
		private final guiPanel d_cardPanel;
		
		private final ConicalPanel d_conicalPanel;
		private final EllipticalPanel d_ellipticalPanel;
		private final TablePanel d_tablePanel;
		
		private final guiComboBox d_jetTypeCombo;
		
		/**
		 * These localized strings serve as both the combo items and the card names, so equals
		 * comparisons against the combo selection choose the card.
		 */
		public final String CONICAL_SPRAY = intl("Conical");
		public final String ELLIPTICAL_SPRAY = intl("Elliptical");
		public final String TABLE_SPRAY = intl("Spray Table");
		
		private ValueField<UnitDouble> d_offset;		
		private String d_selected;
		
		public JetStreamPanel(){
			
			setLayout (new GridBagLayout());
			
			d_cards = new CardLayout();
			d_cardPanel = new guiPanel(d_cards);
			
			d_conicalPanel = new ConicalPanel();
			d_ellipticalPanel = new EllipticalPanel();
			
			d_tablePanel = new TablePanel();
			
			d_jetTypeCombo = new guiComboBox(new Object[]{CONICAL_SPRAY, ELLIPTICAL_SPRAY, TABLE_SPRAY});
			// JComboBox sends a deselect and then a select event for each change, and both reach
			// this listener with the new item already selected. The first event shows the card and
			// copies data from the panel being left; by the second, d_selected already equals the
			// new item, so no second copy happens.
			d_jetTypeCombo.addItemListener(new ItemListener() {
				@Override public void itemStateChanged(ItemEvent e) {
					
					if (d_jetTypeCombo.getSelectedItem().equals(CONICAL_SPRAY))	{
						
						d_cards.show(d_cardPanel, (String)d_jetTypeCombo.getSelectedItem());
						
						if(d_selected.equals(ELLIPTICAL_SPRAY)){
							
							// Switching from elliptical to conical carries over the velocity or
							// orifice choice and the latitude angles; the conical panel has no
							// longitude fields, so those are dropped.
							d_conicalPanel.loadData (d_ellipticalPanel.getJet());
						}
					}
					
					else if (d_jetTypeCombo.getSelectedItem().equals(ELLIPTICAL_SPRAY))	{
						
						d_cards.show(d_cardPanel, (String)d_jetTypeCombo.getSelectedItem());
						
						if(d_selected.equals(CONICAL_SPRAY)){
							
							// Passing false keeps the elliptical panel's own longitude values,
							// because a jet taken from the conical panel carries none.
							d_ellipticalPanel.loadData (d_conicalPanel.getJet(), false);
						}
					}
					else if (d_jetTypeCombo.getSelectedItem().equals(TABLE_SPRAY))	{
						
						d_cards.show(d_cardPanel, (String)d_jetTypeCombo.getSelectedItem());
					}
					
					d_selected = (String) d_jetTypeCombo.getSelectedItem();
				}
			});
			// Matches the combo's first item, which is its initial selection, so the first switch
			// copies from the right panel.
			d_selected = CONICAL_SPRAY;
			d_cardPanel.add (CONICAL_SPRAY, d_conicalPanel);			
			d_cardPanel.add (ELLIPTICAL_SPRAY, d_ellipticalPanel);			
			d_cardPanel.add (TABLE_SPRAY, d_tablePanel);
			
			final guiLabel typeLab = new guiLabel(intl("Jet Stream Type:"));
			d_offset = ValueFields.udFld (UnitSystem.getSource(UnitSystem.LENGTH));
			final guiLabel jetStreamLab = new guiLabel (intl("Jet Stream Offset:"));
			
			int row = 0;
			GridBagUtil.add(this,jetStreamLab,0,row,1,1,12,12,6,12,0,0.0,0.0,17);
			GridBagUtil.add(this,d_offset,1,row++,1,1,12,0,6,12,0,0.0,0.0,17);
			GridBagUtil.add(this,typeLab,0,row,1,1,0,12,6,12,0,0.0,0.0,17);
			GridBagUtil.add(this,d_jetTypeCombo,1,row++,1,1,0,0,6,12,0,0.0,0.0,17);
			GridBagUtil.add(this,d_cardPanel,0,row++,3,1,0,30,6,12,0,0.0,0.0,17);
			GridBagUtil.addGlue(this);
		}
		
		/**
		 * More than one jet goes to the table card; exactly one goes to the conical or elliptical
		 * card depending on the jet; an empty list only sets the offset and leaves the type and
		 * cards unchanged.
		 */
		public void load(UnitDouble offset, java.util.List<SprayModel.Jet> jets) {

			d_offset.setValue (offset);
			
			if(jets.size() > 1)
			{
				d_tablePanel.loadData(jets);
				d_jetTypeCombo.setSelectedItem(TABLE_SPRAY);
			}
			else if(jets.size() > 0)
			{
				SprayModel.Jet jet = jets.get(0);
				
				if(jet.isConicalSpray()){
					
					// The combo is set before loadData because changing it fires the listener,
					// which may copy the other panel's jet into this one; loading afterwards
					// overwrites that copy with the model's jet.
					d_jetTypeCombo.setSelectedItem(CONICAL_SPRAY);
					d_conicalPanel.loadData(jet);
					// Resetting the unused panel with a default jet and true restores longitudes
					// to 0 and 360 degrees, so switching type later starts from defaults rather
					// than a previous model's values.
					d_ellipticalPanel.loadData(new SprayModel.Jet(), true); // resets the other panel so switching type works correctly
				}
				else{
					
					d_jetTypeCombo.setSelectedItem(ELLIPTICAL_SPRAY);
					d_ellipticalPanel.loadData(jet, true);
					d_conicalPanel.loadData(new SprayModel.Jet());
				}
			}
		}
		
		/**
		 * Conical and elliptical each give a one-element fixed-size list from Arrays.asList; the
		 * table layout returns one jet per row.
		 */
		public java.util.List<SprayModel.Jet> saveJets()	{
			
			if(d_jetTypeCombo.getSelectedItem().equals(CONICAL_SPRAY)){
				
				return Arrays.asList(d_conicalPanel.getJet());
			}
			else if(d_jetTypeCombo.getSelectedItem().equals(ELLIPTICAL_SPRAY)){
				
				return Arrays.asList(d_ellipticalPanel.getJet());
			}

			return d_tablePanel.getJets();
		}
		
		public UnitDouble saveOffset()	{
			return d_offset.getValue();
		}
		
		/**
		 * Describes a single conical jet: either a velocity or an orifice diameter, chosen by
		 * exclusive radio buttons, plus two latitude angles.
		 */
		private class ConicalPanel extends guiPanel	{
			
			private static final long serialVersionUID = 5206652111545452785L;
			
			public ValueField<UnitDouble> d_velocity;
			public ValueField<UnitDouble> d_orificeDiam; 
			public ValueField<UnitDouble> d_latAngle1;
			public ValueField<UnitDouble> d_latAngle2;
			public guiRadioButton d_orificeRB;
			public guiRadioButton d_velocityRb;
			
			public ConicalPanel(){
				
				setLayout(new GridBagLayout());
				
				d_orificeRB = new guiRadioButton(intl("Orifice Diameter:"));
				d_velocityRb = new guiRadioButton(intl("Velocity:"));
				
				d_orificeDiam = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
				d_velocity = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VELOCITY));
				
				// link2 couples each radio button with its value field.
				LinkStatus.link2(d_orificeRB, d_orificeDiam);
				LinkStatus.link2(d_velocityRb, d_velocity);
				
				new guiButtonGroup(d_orificeRB, d_velocityRb);
				
				guiLabel latitude1 = new guiLabel(intl("Latitude Angle 1:"));
				guiLabel latitude2 = new guiLabel(intl("Latitude Angle 2:"));
				
				d_latAngle1 = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ANGLE));
				d_latAngle2 = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ANGLE));
				
				GridBagHelper gbh = new GridBagHelper(this);
				gbh.addRow(d_velocityRb, d_velocity);
				gbh.addRow(d_orificeRB, d_orificeDiam);
				gbh.addRow(latitude1, d_latAngle1, latitude2, d_latAngle2);
				gbh.finalizeRows();
			}
			
			public void loadData(SprayModel.Jet jet)	{
				
				d_latAngle1.setValue(jet.d_lat1);
				d_latAngle2.setValue(jet.d_lat2);
				
				// A velocity takes precedence; without one, the jet is expected to carry an
				// orifice diameter.
				if(jet.d_velocity != null){
					
					d_velocityRb.setSelected(true);
					d_velocity.setValue(jet.d_velocity);
				}
				else{
					
					assert(jet.d_orificeDiam != null);
					
					d_orificeRB.setSelected(true);
					d_orificeDiam.setValue(jet.d_orificeDiam);
				}
			}
			
			/**
			 * Only the field of the selected radio button is passed; the other becomes null. The
			 * third argument, 1.0, is the flow fraction, so a single jet carries the whole flow.
			 */
			public SprayModel.Jet getJet(){
				return new SprayModel.Jet(
						
						d_velocityRb.isSelected() ? d_velocity.getValue() : null,
						d_orificeRB.isSelected() ? d_orificeDiam.getValue() : null,
						1.0,
						d_latAngle1.getValue(),
						d_latAngle2.getValue());
						
			}
		}
		
		/**
		 * Adds two longitude angles to the conical inputs; they start at 0 and 360 degrees.
		 */
		private class EllipticalPanel extends guiPanel	{
		
			private static final long serialVersionUID = 3295190240877198895L;
			
			public ValueField<UnitDouble> d_velocity;
			public ValueField<UnitDouble> d_orificeDiam; 
			public ValueField<UnitDouble> d_latAngle1;
			public ValueField<UnitDouble> d_latAngle2;
			public guiRadioButton d_orificeRB;
			public guiRadioButton d_velocityRB;
			public final ValueField<UnitDouble> d_longAngle1;
			public final ValueField<UnitDouble> d_longAngle2;
			
			public EllipticalPanel(){
				
				setLayout(new GridBagLayout());
				
				d_orificeRB = new guiRadioButton(intl("Orifice Diameter:"));
				d_velocityRB = new guiRadioButton(intl("Velocity:"));
				
				d_orificeDiam = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
				d_velocity = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VELOCITY));
				
				
				LinkStatus.link2(d_orificeRB, d_orificeDiam);
				LinkStatus.link2(d_velocityRB, d_velocity);
				new guiButtonGroup(d_orificeRB, d_velocityRB);
				
				guiLabel latitude1 = new guiLabel(intl("Latitude Angle 1:"));
				guiLabel latitude2 = new guiLabel(intl("Latitude Angle 2:"));
				
				d_latAngle1 = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ANGLE));
				d_latAngle2 = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ANGLE));
				
				guiLabel longitude1 = new guiLabel(intl("Longitude Angle 1:"));
				guiLabel longitude2 = new guiLabel(intl("Longitude Angle 2:"));
				
				d_longAngle1 = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ANGLE));
				d_longAngle2 = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ANGLE));
				d_longAngle1.setValue(new UnitDouble(0.0, NonSI.DEGREE_ANGLE));
				d_longAngle2.setValue(new UnitDouble(360.0, NonSI.DEGREE_ANGLE));
				
				GridBagHelper gbh = new GridBagHelper(this);
				gbh.addRow(d_velocityRB, d_velocity);
				gbh.addRow(d_orificeRB, d_orificeDiam);
				gbh.addRow(latitude1, d_latAngle1, latitude2, d_latAngle2);
				gbh.addRow(longitude1, d_longAngle1, longitude2, d_longAngle2);
				gbh.finalizeRows();
				
			}
			
			/**
			 * isObjectLoad is true when loading from a model: missing longitudes reset to 0 and
			 * 360 degrees. It is false when copying from the conical panel on a type switch:
			 * missing longitudes keep the values already in the fields.
			 */
			public void loadData(SprayModel.Jet jet, boolean isObjectLoad){
				
				d_latAngle1.setValue(jet.d_lat1);
				d_latAngle2.setValue(jet.d_lat2);
				
				if(isObjectLoad){
					d_longAngle1.setValue(jet.d_long1 != null ? jet.d_long1 : new UnitDouble(0.0, NonSI.DEGREE_ANGLE));
					d_longAngle2.setValue(jet.d_long2 != null ? jet.d_long2 : new UnitDouble(360.0, NonSI.DEGREE_ANGLE));
				}
				else{
					if (jet.d_long1 != null){
						d_longAngle1.setValue(jet.d_long1);
					}
					if (jet.d_long2 != null){
						d_longAngle2.setValue(jet.d_long2);
					}
				}
				
				if(jet.d_velocity != null){
					
					d_velocityRB.setSelected(true);
					d_velocity.setValue(jet.d_velocity);
				}
				else{
					
					assert(jet.d_orificeDiam != null);
					
					d_orificeRB.setSelected(true);
					d_orificeDiam.setValue(jet.d_orificeDiam);
				}
			}
			
			/**
			 * Arguments follow the seven-value jet constructor: velocity, orifice diameter, flow
			 * fraction 1.0, longitude 1 and 2, then latitude 1 and 2, the same order the table's
			 * getJets uses.
			 */
			public SprayModel.Jet getJet(){
				return new SprayModel.Jet(
						
						d_velocityRB.isSelected() ? d_velocity.getValue() : null,
						d_orificeRB.isSelected() ? d_orificeDiam.getValue() : null,
						1.0,
						d_longAngle1.getValue(),
						d_longAngle2.getValue(),
						d_latAngle1.getValue(),
						d_latAngle2.getValue());
			}
		}
		
		/**
		 * Edits several jets as table rows: column 0 is the flow fraction, column 1 the velocity,
		 * and columns 2 to 5 latitude 1, latitude 2, longitude 1 and longitude 2 in degrees. There
		 * is no orifice column, so every jet built here has a null orifice diameter.
		 */
		private class TablePanel extends guiPanel {
		private static final long serialVersionUID = -1020186893007446253L;
		private final guiTable d_table;
		public TablePanel () {
			setLayout (new GridBagLayout());
			d_table = new guiTable(new MultipleJetStreamTable(),24);
			// Rejecting empty cells lets getJets and the fraction checks read every cell without
			// null handling.
			d_table .setNullValuesAllowed(false);
			// Set the column editors
			d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(d_currentUS.getVelocityUnit()));
			d_table.getColumnModel().getColumn(2).setCellEditor(new guiTable.UnitDoubleEditor(NonSI.DEGREE_ANGLE));
			d_table.getColumnModel().getColumn(3).setCellEditor(new guiTable.UnitDoubleEditor(NonSI.DEGREE_ANGLE));
			d_table.getColumnModel().getColumn(4).setCellEditor(new guiTable.UnitDoubleEditor(NonSI.DEGREE_ANGLE));
			d_table.getColumnModel().getColumn(5).setCellEditor(new guiTable.UnitDoubleEditor(NonSI.DEGREE_ANGLE));
			d_table.getColumnModel().getColumn(2).setPreferredWidth(25);
			d_table.getColumnModel().getColumn(3).setPreferredWidth(25);
			d_table.getColumnModel().getColumn(4).setPreferredWidth(25);
			d_table.getColumnModel().getColumn(5).setPreferredWidth(25);
			d_table .autoSizeColumns();
			guiTableEditor editor = new guiTableEditor(d_table,0);
			Dimension dim = editor.getPreferredSize();
			// The editor is fixed at 90 pixels high and widened by 15 pixels so the vertical
			// scroll bar does not cover a column.
			dim.height = 90;
			dim .width += 15;	// scroll bar
			editor.setPreferredSize(dim);
			GridBagUtil.add (this, editor, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.addGlue (this);			
		}
		@Override
		public boolean validateData (final boolean showWarn, final boolean allowModify) {
		    if (!super.validateData (showWarn, allowModify)) {
	            return false;
	        }
			TableModel model = d_table.getModel();
			if (model.getRowCount() == 0) {
				if (showWarn) {
					String msg = intl("At least one jet must be entered.");
					guiDialog.showInvalidEntryMessage (d_parent, msg);
				}
				if (allowModify) {
					d_table.requestFocus();
				}
				return false;
			}
			if (fracBad(model)){
				if  (showWarn) {
					String msg = intl("Flow fraction must be > 0 and <= 1.");
					guiDialog.showInvalidEntryMessage (d_parent, msg);
				}
				if (allowModify) {
					d_table.requestFocus();
				}
				return false;
			}
			if (fracSumBad(model)) {
				if  (showWarn) {
					String msg = intl("Fractions must add up to 1 or less.");
					guiDialog.showInvalidEntryMessage (d_parent, msg);
				}
				if (allowModify) {
					d_table.requestFocus();
				}
				return false;
			}
			
			return true;
		}
			
		/**
		 * Every existing row is removed first, then one row per jet is inserted in list order. The
		 * orifice diameter of a loaded jet is not shown and is lost on save.
		 */
		public void loadData (java.util.List<SprayModel.Jet> jets) {
			d_table.selectAll();
			d_table.removeSelectedRows();
			d_table.clearSelection();
			ResizableTableModel mod = (ResizableTableModel)d_table.getModel();
			int i = 0;
			for (SprayModel.Jet j : jets) {
				Object[] row = new Object[6];
				row[0] = j.d_flowFrac;
				row[1] = j.d_velocity;
				row[2] = j.d_lat1;
				row[3] = j.d_lat2;
				row[4] = j.d_long1;
				row[5] = j.d_long2;
				mod.insertRow(i, row);
				i++;
			}
		}
		
		public java.util.List<SprayModel.Jet> getJets () {
			return ((MultipleJetStreamTable)d_table.getModel()).getJets();
		}
		
		/**
		 * Fixes six columns with their headers and classes; getJets turns the rows back into jets.
		 */
		private class MultipleJetStreamTable extends guiDefaultTableModel {
			private static final long serialVersionUID = 6093437583977032163L;
			@Override
			public String getColumnName (int col) {
				switch (col) {
					case 0: return intl("Flow Fraction");
					// The velocity header names the current unit system's unit, so it agrees with
					// the column editor set up in the TablePanel constructor.
					case 1: return String.format(intl("Velocity (%s)"), d_currentUS.getVelocityUnit());
					case 2: return String.format(intl("Lat1 (%s)"), NonSI.DEGREE_ANGLE.toString());
					case 3: return String.format(intl("Lat2 (%s)"), NonSI.DEGREE_ANGLE.toString());
					case 4: return String.format(intl("Long1 (%s)"), NonSI.DEGREE_ANGLE.toString());
					case 5: return String.format(intl("Long2 (%s)"), NonSI.DEGREE_ANGLE.toString());
				}
				return null;
			}
			@Override
			public Class getColumnClass(int c) {
				switch (c) {
					case 0: return Double.class;
					case 1: return UnitDouble.class;
					case 2: return UnitDouble.class;
					case 3: return UnitDouble.class;
					case 4: return UnitDouble.class;
					case 5: return UnitDouble.class;
				}
				// Any column outside 0 to 5 trips the assertion when assertions are on and
				// otherwise yields null.
				assert (false);
				return null;
			}
			@Override
			public int getColumnCount() {
				return 6;
			}
			/**
			 * Builds one jet per row in row order, passing column 0 as the flow fraction and a
			 * null orifice diameter. Casting column 0 to Double relies on the table refusing empty
			 * cells.
			 */
			public java.util.List<SprayModel.Jet> getJets () {
				int numRows = getRowCount();
				ArrayList<SprayModel.Jet> jetsList = new ArrayList<SprayModel.Jet>(numRows);
				for (int i = 0; i < numRows; i++) {
					jetsList.add (new SprayModel.Jet (		
						(UnitDouble)getValueAt(i,1),
						null,
						((Double)getValueAt(i,0)).doubleValue(),
						(UnitDouble)getValueAt(i,4),
						(UnitDouble)getValueAt(i,5),
						(UnitDouble)getValueAt(i,2),
						(UnitDouble)getValueAt(i,3)
					));
				}
				return jetsList;
			}
		}
		
		/**
		 * A fraction must lie in the range from above 0 up to 1 inclusive; 0 or 1.2 makes this
		 * return true at the first such row.
		 */
		private boolean fracBad(TableModel model) {
			int numLines = model.getRowCount();
			for (int i = 0; i < numLines; i++) {
				double frac = guiTableUtil.getDouble(model, i, 0);
				if (frac <= 0 || frac > 1) {
					return true;
				}
			}
			return false;
		}
		
		/**
		* Checks whether the fractions in the table add up to more than 1.
		*/
		private boolean fracSumBad(TableModel model) {
			int numLines = model.getRowCount();
			double frac = 0;
			for (int i = 0; i < numLines; i++) {
				// For example, rows of 0.4 and 0.6 sum to 1.0 and pass, while 0.4, 0.6 and 0.1 sum
				// to 1.1 and fail.
				frac += guiTableUtil.getDouble(model, i, 0);
			}
			return frac > 1;
		}	
	}
		
	}

	
	
	/**
	 * Offers three exclusive ways to define the flow: an explicit rate, a rate calculated from
	 * operating pressure and K factor, or a varying rate driven by a pipe-pressure ramp with at
	 * least two of flow rate, pressure and K factor. The ramp-up time editor at the bottom applies
	 * to all three modes.
	 */
	public class FlowRatePanel extends guiPanel {
	
	private static final long serialVersionUID = 4448634972603632940L;
	
	private final guiRadioButton d_specifyRB;
	private final guiRadioButton d_calculateRB;
	private final guiRadioButton d_varyingRB;
	private final ValueField<UnitDouble> d_pressure;
	private final ValueField<UnitDouble> d_kFactor;
	private final ValueField<UnitDouble> d_flowRate;
	private final JButton d_pressureRampBtn;
	private final guiCheckBox d_varyPressureCB;
	private final ValueField<UnitDouble> d_varyPressure;
	private final guiCheckBox d_varyKFactorCB;
	private final ValueField<UnitDouble> d_varyKFactor;
	private final guiCheckBox d_varyFlowrateCB;
	private final ValueField<UnitDouble> d_varyFlowRate;
	private final guiLabel d_varyCountLbl;
	/**
	 * Set only by load and by the ramp dialog, not by any field; save and validation in the
	 * varying mode depend on it being non-null.
	 */
	private Ramp d_currPressureRamp;
	private final guiLabel d_flowCalcLab;
	private final TimeFunctionEditor d_rampTimeEditor;
	
	public FlowRatePanel () {
		setLayout (new GridBagLayout());
		int row = 0;
		SprayModel.ExplicitFlowRate defaultFlowrate = new SprayModel.ExplicitFlowRate();
		SprayModel.PressurizedFlowRate defaultPressurizedFlowrate = new SprayModel.PressurizedFlowRate();
		d_specifyRB = new guiRadioButton(intl("Specify")+":");
		d_calculateRB = new guiRadioButton(intl("Calculate"));
		d_varyingRB = new guiRadioButton(intl("Varies with the number of active sprinklers tied to ejected particle"));
		// Shows K times the square root of p for the calculate mode; it starts at zero and is
		// refreshed by the listener added below.
		d_flowCalcLab = new guiLabel(String.format(intl("<html> (Flow Rate (K&#8730p) = %g)</html>"), 0.0));
		d_flowRate = ValueFields.udFld(UnitSystem.getSource(UnitSystem.VOLUME_FLOW_RATE));
		d_pressure = ValueFields.udFld(DoubleVR.above(0.0, true),SIUS.unit(UnitSystem.PIPE_PRESSURE), UnitSystem.getSource(UnitSystem.PIPE_PRESSURE));
		d_kFactor = ValueFields.udFld(UnitSystem.getSource(UnitSystem.K_FACTOR));
		guiLabel pressureLab = new guiLabel(intl("Operating Pressure (p)")+":");
		guiLabel kFactorLab = new guiLabel(intl("K Factor (K)")+":");
		d_pressureRampBtn = new JButton(intl("Edit Pressure Ramp..."));
		d_varyFlowrateCB = new guiCheckBox(intl("Flow Rate")+":");
		// The varying fields start from the default explicit and pressurized flow-rate values
		// converted to SI units, so a first switch to the varying mode shows sensible numbers.
		d_varyFlowRate = ValueFields.udFld(defaultFlowrate.d_rate.getValue(SIUS.unit(UnitSystem.VOLUME_FLOW_RATE)), SIUS.unit(UnitSystem.VOLUME_FLOW_RATE), UnitSystem.getSource(UnitSystem.VOLUME_FLOW_RATE));
		d_varyPressureCB = new guiCheckBox(pressureLab.getText());
		d_varyPressure = ValueFields.udFld(defaultPressurizedFlowrate.d_opPressure.getValue(SIUS.unit(UnitSystem.PIPE_PRESSURE)), DoubleVR.above(0.0, true),SIUS.unit(UnitSystem.PIPE_PRESSURE), UnitSystem.getSource(UnitSystem.PIPE_PRESSURE));
		d_varyKFactorCB = new guiCheckBox(kFactorLab.getText());
		d_varyKFactor = ValueFields.udFld(defaultPressurizedFlowrate.d_kFactor.getValue(SIUS.unit(UnitSystem.K_FACTOR)),SIUS.unit(UnitSystem.K_FACTOR), UnitSystem.getSource(UnitSystem.K_FACTOR));
		d_varyCountLbl = new guiLabel();
		
		GridBagUtil.add (this, d_specifyRB, 0, row, 2 , 1, 12, 12,  6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_flowRate, 2, row++, 1 , 1, 12, 0,  6, 0, 2, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_calculateRB, 0, row, 1 , 1, 0, 12,  6, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_flowCalcLab, 1, row++, 3 , 1, 0, 0,  6, 0, 2, 0.0, 0.0, 17);
		GridBagUtil.add (this, pressureLab, 0, row, 2 , 1, 0, 30,  6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_pressure, 2, row++, 1 , 1, 0, 0,  6, 0, 2, 0.0, 0.0, 17);
		GridBagUtil.add (this, kFactorLab, 0, row, 2 , 1, 0, 30,  6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_kFactor, 2, row++, 1 , 1, 0, 0,  6, 0, 2, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_varyingRB, 0, row++, 9 , 1, 0, 12,  6, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_pressureRampBtn, 0, row++, 2 , 1, 0, 30,  6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_varyFlowrateCB, 0, row, 2 , 1, 0, 30,  6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_varyFlowRate, 2, row++, 1 , 1, 0, 0,  6, 0, 2, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_varyPressureCB, 0, row, 2 , 1, 0, 30,  6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_varyPressure, 2, row++, 1 , 1, 0, 0,  6, 0, 2, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_varyKFactorCB, 0, row, 2 , 1, 0, 30,  6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_varyKFactor, 2, row++, 1 , 1, 0, 0,  6, 0, 2, 0.0, 0.0, 17);
		GridBagUtil.add (this, d_varyCountLbl, 0, row++, 2 , 1, 0, 30,  6, 0, 2, 0.0, 0.0, 17);
		d_rampTimeEditor = newTimeFuncEditor();
		d_rampTimeEditor.addToPanel(this, 0, row++, 0, 12, 12, 12);
		GridBagUtil.addGlue (this);
		
		ButtonGroup group = new ButtonGroup();
		group.add (d_specifyRB);
		group.add (d_calculateRB);
		group.add (d_varyingRB);
		LinkStatus.link(d_specifyRB, d_flowRate);
		// Each radio button enables only its own group of inputs, and each varying checkbox
		// enables only its own field.
		LinkStatus.link(d_calculateRB, pressureLab, d_pressure, kFactorLab, d_kFactor);
		LinkStatus.link2(d_varyingRB, d_pressureRampBtn, d_varyFlowrateCB, d_varyFlowRate, 
			d_varyKFactorCB, d_varyKFactor, d_varyPressureCB, d_varyPressure, d_varyCountLbl);
		LinkStatus.link(d_varyFlowrateCB, d_varyFlowRate);
		LinkStatus.link(d_varyKFactorCB, d_varyKFactor);
		LinkStatus.link(d_varyPressureCB, d_varyPressure);
		
		// Recomputes flow rate as K times the square root of p whenever either field changes, then
		// shows it in the source's volume-flow-rate unit; quadrupling p doubles the shown rate.
		// Any failure, such as an empty field, prints the stack trace and shows a question mark
		// instead.
		PropertyChangeListener frCalculator = e -> {
			try {
				UnitDouble p = d_pressure.getValue();
				UnitDouble k = d_kFactor.getValue();
				UnitDouble fr = k.multiply(p.sqrt());
				d_flowCalcLab.setText(String.format(intl("<html> (Flow Rate (K&#8730p) = %s)</html>"), Global.format(fr.convert(UnitSystem.getSource(UnitSystem.VOLUME_FLOW_RATE).getUnit()))));				
			}
			catch (Throwable t) {
				t.printStackTrace();
				d_flowCalcLab.setText(intl("<html> (Flow Rate (K&#8730p) = ?)</html>"));				
			}
		};
		
		d_pressure.addValueChangeListener(frCalculator);
		d_kFactor.addValueChangeListener(frCalculator);
		// Make sure the varying count label gets updated.
		ItemListener varyCountList = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateVaryCountLbl();
			}	
		};
		d_varyFlowrateCB.addItemListener(varyCountList);
		d_varyKFactorCB.addItemListener(varyCountList);
		d_varyPressureCB.addItemListener(varyCountList);
		
		d_pressureRampBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The ramp dialog starts from the varying flow rate's default input, or from the
				// current ramp's input and data when one exists. On OK, the panel is only marked
				// modified if the new ramp differs from the current one.
				IRampInput defRampInput = SprayModel.VaryingFlowRate.DEF_RAMP_INPUT;
				if (d_currPressureRamp != null) {
					defRampInput = d_currPressureRamp.getDefaultInput();
				}
				RampFuncDlg dlg = new RampFuncDlg(defRampInput,UnitSystem.PIPE_PRESSURE, intl("Pipe Pressure"),null);
				if (d_currPressureRamp != null) {
					dlg.loadData(d_currPressureRamp);
				}
				if (dlg.doModal() == guiDialog.OK) {
					Ramp newRamp = dlg.getRamp();
					if (!theUtil.equal(newRamp, d_currPressureRamp)) {
						d_currPressureRamp = dlg.getRamp();
						setModified(true);
					}
				}
			}
		});
		// Loading a default explicit flow rate leaves the specify mode selected and fills every
		// field with defaults.
		load (defaultFlowrate);
	}
	
	/**
	 * Counts the checked varying properties, giving a value from 0 to 3.
	 */
	private int countSelectedVaryingProps() {
		int count = 0;
		if (d_varyFlowrateCB.isSelected()) {
			count++;
		}
		if (d_varyKFactorCB.isSelected()) {
			count++;
		}
		if (d_varyPressureCB.isSelected()) {
			count++;
		}
		return count;
	}
	
	/**
	 * Shows the count against the two required; for example, one checked box reads "1/2" in red,
	 * while two or three read in blue, three showing as "3/2".
	 */
	private void updateVaryCountLbl() {
		int count = countSelectedVaryingProps();
		String msg = String.format(intl("%d/2 properties chosen."), count);
		d_varyCountLbl.setText(msg);
		Color color = count >= 2 ? Color.BLUE : Color.RED;
		d_varyCountLbl.setForeground(color);
	}
	
	/**
	 * The ramp is cleared first so a non-varying mode never keeps a ramp from an earlier model,
	 * and the ramp-up time always comes from fr. For explicit or pressurized input, the unused
	 * mode's fields are reset to defaults; for varying input, those fields keep their earlier
	 * values.
	 */
	public void load (SprayModel.FlowRate fr) {
		d_currPressureRamp = null;
		d_rampTimeEditor.loadFunction(fr.d_ramp);
		if (fr instanceof SprayModel.ExplicitFlowRate) {
			SprayModel.ExplicitFlowRate efr = (SprayModel.ExplicitFlowRate)fr;
			d_specifyRB.setSelected(true);
			d_flowRate.setValue(efr.d_rate);
			d_pressure.setValue(new SprayModel.PressurizedFlowRate().d_opPressure);
			d_kFactor.setValue(new SprayModel.PressurizedFlowRate().d_kFactor);
		}
		else if (fr instanceof SprayModel.PressurizedFlowRate) {
			SprayModel.PressurizedFlowRate pfr = (SprayModel.PressurizedFlowRate)fr;
			d_calculateRB.setSelected(true);
			d_pressure.setValue(pfr.d_opPressure);
			d_kFactor.setValue(pfr.d_kFactor);
			d_flowRate.setValue(new SprayModel.ExplicitFlowRate().d_rate);
		}
		else if (fr instanceof SprayModel.VaryingFlowRate) {
			SprayModel.VaryingFlowRate vfr = (SprayModel.VaryingFlowRate)fr;
			d_varyingRB.setSelected(true);
			loadVaryVal(d_varyFlowrateCB, d_varyFlowRate, vfr.d_rate);
			loadVaryVal(d_varyKFactorCB, d_varyKFactor, vfr.d_kFactor);
			loadVaryVal(d_varyPressureCB, d_varyPressure, vfr.d_opPressure);
			d_currPressureRamp = vfr.d_pressureRamp;
		}
		updateVaryCountLbl();
	}
	
	/**
	 * A null value unchecks the box and leaves the field's previous value in place, so re-checking
	 * it shows that old value.
	 */
	private void loadVaryVal(guiCheckBox cb, ValueField<UnitDouble> fld, UnitDouble val) {
		cb.setSelected(val != null);
		if (val != null) {
			fld.setValue(val);
		}
	}
	
	/**
	 * The selected radio button picks the flow-rate type. The varying branch counts on
	 * validateData having required a ramp, and passes pressure, K factor and flow rate in that
	 * order, each null when its box is unchecked.
	 */
	public SprayModel.FlowRate save() {
		if (d_specifyRB.isSelected()) {
			return new SprayModel.ExplicitFlowRate(d_flowRate.getValue(), d_rampTimeEditor.saveFunction());
		}
		else if (d_calculateRB.isSelected()) {
			return new SprayModel.PressurizedFlowRate(d_pressure.getValue(),
				d_kFactor.getValue(), d_rampTimeEditor.saveFunction());
		}
		else {
			assert(d_currPressureRamp != null);
			return new SprayModel.VaryingFlowRate(
				d_currPressureRamp,
				saveVaryVal(d_varyPressureCB, d_varyPressure),
				saveVaryVal(d_varyKFactorCB, d_varyKFactor),
				saveVaryVal(d_varyFlowrateCB, d_varyFlowRate),
				d_rampTimeEditor.saveFunction());
		}
	}
	
	private UnitDouble saveVaryVal(guiCheckBox cb, ValueField<UnitDouble> fld) {
		return cb.isSelected() ? fld.getValue() :  null;
	}
	
	/**
	 * Base and ramp-up time checks run first; the varying mode then needs at least two checked
	 * properties and a pressure ramp. Focus goes to the first unchecked box in the order flow
	 * rate, pressure, K factor.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		if (!d_rampTimeEditor.validateData(showWarn, allowModify)) {
			return false;
		}
		if (d_varyingRB.isSelected()) {
			if (countSelectedVaryingProps() < 2) {
				if (showWarn) {
					error(intl("You must specify at least two of the flow rate parameters."));
				}
				if (allowModify) {
					if (!d_varyFlowrateCB.isSelected()) {
						d_varyFlowrateCB.requestFocus();
					}
					else if (!d_varyPressureCB.isSelected()) {
						d_varyPressureCB.requestFocus();
					}
					else {
						d_varyKFactorCB.requestFocus();
					}
				}
				return false;
			}
			if (d_currPressureRamp == null) {
				if (showWarn) {
					error(intl("You must specify the pipe pressure ramp."));
				}
				if (allowModify) {
					d_pressureRampBtn.requestFocus();
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Both varying-mode messages use this dialog with the title "Pipe Pressure Error", parented to
	 * this panel rather than the editor dialog.
	 */
	private void error(String msg) {
		JOptionPane.showMessageDialog(this,msg,intl("Pipe Pressure Error"),JOptionPane.ERROR_MESSAGE);
	}
	
	private TimeFunctionEditor newTimeFuncEditor() {
		return newTimeFuncEditor(intl("Ramp-Up Time"));
	}
	
	private TimeFunctionEditor newTimeFuncEditor(String title) {
		int options = 29;
		return new TimeFunctionEditor(title,options);
	}
	}
	
	
	/**
	 * Holds the four tabs built in the constructor: flow rate, jet streams, misc and advanced.
	 */
	private final JTabbedPane d_tabs;
	
	
	
}
