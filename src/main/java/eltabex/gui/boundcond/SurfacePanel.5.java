package eltabex.gui.boundcond;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

@SuppressWarnings("serial")
public class SurfacePanel extends guiPanel implements IEditor<Surface> {
	private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();	
	
	
	/** Panel holding fluid injection (custom species) settings */
	private class SpecInjPanel extends guiPanel {
		private final guiTable d_table; // contains all the table data
		private final guiRadioButton d_massFracRB, d_massFluxRB;
		private final String DEFAULT = TimeFunctionEditor.STR_DEFAULT,
			TANH = TimeFunctionEditor.STR_TANH, TSQUARED = TimeFunctionEditor.STR_TSQUARED,
			CUSTOM = TimeFunctionEditor.STR_CUSTOM;
		private final String MASSFRAC = Intl.intl("Mass Fraction"), 
			MASSFLUX = Intl.intl("Mass Flux");
		            	
		public SpecInjList saveData() {
			// extract data from the table, convert each row to an injection object, add them to
			// the spec inject list
			ArrayList<SpeciesInjection> specsInjs = new ArrayList<SpeciesInjection>(d_table.getRowCount());
			
			int type = 0;
			// Type is 1 only when the mass fraction button is selected; any other state is treated
			// as mass flux.
			if (d_massFracRB.isSelected()) type = 1;  // 0: mass flux fluid inject., 1: mass frac inject.
			
			// if user wants mass-flux-type injection, grab those units
			Unit massFluxUnit = d_currentUS.getUnit(45);
			
			for (int index = 0; index < d_table.getRowCount(); index++) {
				// Column 1 is unboxed directly, so a null cell there throws instead of being
				// skipped.
				double dval = (Double) d_table.getValueAt(index, 1);  // the current row's mass frac or flux value
				Object val = d_table.getValueAt(index, 3);
				
				// create the appropriate time function
				TimeFunction tf;
				if (val instanceof Ramp) { // custom
					tf = new TimeFunction.Custom( (Ramp)val );
					
				} else if (val instanceof UnitDouble) { 
					Object stype = d_table.getValueAt(index, 2);  // the current row's ramp type selection
					if (TSQUARED.equals(stype))
						tf = new TimeFunction.TSquared( (UnitDouble)val );
					else if (TANH.equals(stype))
						tf = new TimeFunction.TanH( (UnitDouble)val );
					else
						tf = TimeFunction.newDefault(); // constant
					
				} else { // any other value, the row is skipped
					continue;
				}
				
				// don't save back values that won't have any effect
				if (dval == 0 && tf.equals(TimeFunction.newDefault()))
					continue;
				
				// add the current row's info, converting the mass flux into UnitDoubles if necessary
				ExSpec species = (ExSpec) d_table.getValueAt(index, 0);
				// Flux mode wraps the value in the unit system's mass flux unit; fraction mode
				// stores the bare double, so the stored type depends on the list type.
				Object ival = (type == 0) ? new UnitDouble(dval, massFluxUnit) : dval;
				specsInjs.add( new SpeciesInjection(species, ival, tf) );
			}
			
			// return null instead of an empty list
			return specsInjs.isEmpty() ? null : new SpecInjList(type, specsInjs);
		}

		/** Determines if every ramp has had at least one point defined. */
		public boolean isRampTableSet() {
			for (int i = 0; i < d_table.getRowCount(); i++) {
				Object obj = d_table.getValueAt(i, 3);
				if (obj instanceof Ramp) {
					Ramp r = (Ramp) obj;
					if (r.getRecords().isEmpty())
						return false;
				}
				else if (CUSTOM.equals(d_table.getValueAt(i, 2)) && obj == null)
					return false;
			}
			return true;
		}
		
		/** Only applies in mass fraction mode, checks that sum <= 1. */
		public boolean isMassFracOK() {
			if (d_massFracRB.isSelected()) { // only for mass frac mode						
				double sum = 0;
				for (int row = 0; row < d_table.getRowCount(); row++)
					sum += (Double) d_table.getValueAt(row, 1);
				// The tolerances absorb floating-point rounding in the sum, so rows such as 0.3,
				// 0.3 and 0.4 still pass although their double sum may differ slightly from 1.
				if (sum < 0.00000001)
					// zero is always ok
					return true;
				else if (sum > 1.00000001)
					// too high a sum
					return false;
			}
			// In mass flux mode there is no upper bound to check, so it always passes.
			return true;
		}
		
		private class SpecInjTable extends guiDefaultTableModel {
			private static final long serialVersionUID = -6046344371348853951L;

			@Override
			public String getColumnName(int col) {
				switch (col) {
				case 0: return Intl.intl("Species");
				// The header unit follows the selected radio button, so the header must be
				// refreshed when the mode changes.
				case 1:
					if (d_massFluxRB.isSelected())
						return MASSFLUX + " (" + d_currentUS.getMLRPUA().toString() + ")";
					else
						return MASSFRAC + " (" + d_currentUS.getMassFractionUnit() + ")";
				case 2: return Intl.intl("Ramp-Up Type");
				case 3: return Intl.intl("Ramp Value");
				default: return null;
				}
			}


			@Override
			public Class getColumnClass(int c) {
				switch(c) {
				case 0: return ExSpec.class;
				case 1: return Double.class;
				case 2: return String.class;
				case 3: return Object.class;
				// The model has exactly four columns; any other index is a programming error.
				default: assert(false); return null;
				}
			}


			@Override
			public int getColumnCount() {
				return 4;
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				if (column == 0)
					return false; // species not editable
				
				if (column == 3) { // The ramp value column is only editable if a non-default ramp-up type is selected
					String selection = (String) d_table.getValueAt(row,2);
					// Null, empty or default ramp-up types have no parameter, so the value cell
					// stays locked.
					if (selection == null || selection.equals(DEFAULT) || selection.equals(""))
						return false;					
				}
				return true;
			}
		}
		
		/** Returns representation for display by table. */
		private String renderUD(JTable table, int row, int col, UnitDouble value, Unit u) {
			if (value != null)
				return "" + value.getValue(u);
			else
				return "";
		}
		
		/** Parses the string and returns a UnitDouble, or null on error. */
		private UnitDouble parseUD(String text, Unit u) {
			try {
				double value = Global.parseDouble(text);
				return new UnitDouble(value, u);
			} catch (ParseException e) {
				return null;
			}
		}
		
		private class ExSpecRenderer extends DefaultTableCellRenderer {
			private static final long serialVersionUID = -9106653071693324395L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Cells in column 0 are assumed to be non-null ExSpec objects; other values would
				// throw here.
				this.setText(((ExSpec)value).getName());
				return comp;
			}
		}
		
		/** Extracts the value from the time function and returns it, or null. */
		private UnitDouble getUDVal(TimeFunction value) {
			UnitDouble udVal = null;
			if (value instanceof TimeFunction.TanH)
				udVal = ((TimeFunction.TanH) value).val;
			else if (value instanceof TimeFunction.TSquared)
				udVal = ((TimeFunction.TSquared) value).val;
			return udVal;
		}
		
		/** Always returns a new object. */
		private TimeFunction getDefaultValue(String type) {
			// Custom gets a fresh empty time ramp so the user can add points; unrecognised types
			// fall back to the default constant function.
			if (type.equals(CUSTOM))
				return new TimeFunction.Custom(new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28));
			else if (type.equals(TSQUARED))
				return new TimeFunction.TSquared();
			else if (type.equals(TANH))
				return new TimeFunction.TanH();
			else
				return TimeFunction.newDefault();
		}
		
		/** Used as the editor and renderer for the ramp table cell. */
		private class RampTableCell extends DefaultCellEditor implements TableCellEditor, TableCellRenderer {			
			private static final long serialVersionUID = -8038458482938900162L;
			private final TimeFunctionEditor.RampAction d_rampAction;
			private final JButton d_editButton = new JButton(Intl.intl("Edit Values...")); 
			private final DefaultTableCellRenderer d_defRend = new DefaultTableCellRenderer();
			private final JButton d_renderButton = new JButton(Intl.intl("Edit Values..."));

			public RampTableCell(Modifiable parent) {
				// dummy field as container
				super(new JTextField());
				
				d_rampAction = new TimeFunctionEditor.RampAction(parent) {
					@Override
					protected void rampEdited(boolean committed) {
						super.rampEdited(committed);
						// Closing the ramp dialog must end table editing either way, or the cell
						// would stay in edit mode with the button showing.
						if (committed)
							RampTableCell.this.stopCellEditing();
						else
							RampTableCell.this.cancelCellEditing();										
					}
				};
				d_editButton.addActionListener(d_rampAction);
			}

			@Override
			public boolean isCellEditable(EventObject anEvent) {
				// Any event, including a single click, starts editing so the button responds at
				// once.
				return true;
			}
			
			@Override
			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {
				Component defComp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
				
				Ramp ramp = (Ramp)value;
				// An empty cell gets a new empty time ramp, so the dialog always has a ramp to
				// edit and getCellEditorValue never returns null after this call.
				if (ramp == null)
					ramp = new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28);
				d_rampAction.setRamp(ramp);
				
				// The background comes from the default component so the button matches the row's
				// selection colour.
				d_editButton.setBackground(defComp.getBackground());
				return d_editButton;
			}
			
			@Override
			public Object getCellEditorValue() {
				return d_rampAction.getRamp();
			}
			
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				Component defComp = d_defRend.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
				d_renderButton.setBackground(defComp.getBackground());
				return d_renderButton;
			}			
		}
		
	}
	
	/** Panel controlling particle insertion settings. */
	private class PartInjPanel extends guiPanel {
		private static final long serialVersionUID = 1785549285173004487L;
		
		private guiCheckBox d_emitPartCB;
		private ValueField<Integer> d_nppc;
		private final ValueField<UnitDouble> d_dtInsert;
		private final guiLabel d_massFluxLab;
		private final ValueField<UnitDouble> d_massFlux;
		private final TimeFunctionEditor d_mfFuncEditor;
		
		private final ParticleComboBox d_particleCombo;
		
		public PartInjPanel() {
			setLayout(new GridBagLayout());
			
			int row = 0;
			
			d_emitPartCB = new guiCheckBox(Intl.intl("Emit Particles"));
			guiLabel partTypeLab = new guiLabel(Intl.intl("Particle Type") + ":");
			d_particleCombo = new ParticleComboBox(EltaBex.getApp().getMediator().getPartList(), null, null);
			JButton editParticles = new JButton(Intl.intl("Edit Particles") + "...");
			guiLabel nppcLab = new guiLabel(Intl.intl("Number of Particles Per Cell") + ":");
			d_nppc = ValueFields.intFld(1);
			guiLabel dtInsertLab = new guiLabel(Intl.intl("Insertion Interval:") );
			d_dtInsert = ValueFields.udFld(0.01, SI.SECOND, UnitSystem.getSource(2));
			
			d_mfFuncEditor = newTimeFuncEditor();
			d_massFluxLab = new guiLabel(Intl.intl("Mass Flux") + ":");
			d_massFluxLab.setToolTipText("PARTICLE_MASS_FLUX");
			d_massFlux = ValueFields.udFld(UnitSystem.getSource(44));
			d_massFluxLab.setEnabled(false);
			d_massFlux.setEnabled(false);
			
			ActionListener massAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// if the edit button was clicked, launch the particle edit dialog
					if (arg0.getSource() instanceof JButton) {
						Actions.editParticles((Particle) d_particleCombo.getSelectedItem());
						
						// The edit dialog can leave nothing selected, for example if the chosen
						// particle was removed; the first entry is picked so the panel keeps a
						// particle.
						if (d_particleCombo.getSelectedItem() == null && d_particleCombo.getItemCount() > 0)
							d_particleCombo.setSelectedIndex(0);
					}
					
					updateMassFluxStatus();
				}
			};
			
			GridBagUtil.add(this, d_emitPartCB, 0, row++, 2, 1, 12, 12, 6, 12, 0, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, partTypeLab, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_particleCombo, 2, row, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);
			GridBagUtil.add(this, editParticles, 3, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, nppcLab, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_nppc, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, dtInsertLab, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_dtInsert, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, d_massFluxLab, 0, row, 2, 1, 0, 30, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_massFlux, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0, 0.0, 17);
			
			d_mfFuncEditor.addToPanel(this, 0, row++, 0, 48, 6, 12);
			
			GridBagUtil.addGlue(this);
			
			// link it all
			LinkStatus.link(d_emitPartCB, 
					new Component[] { partTypeLab, d_particleCombo, editParticles, nppcLab, d_nppc, 
							dtInsertLab, d_dtInsert, d_massFluxLab, d_massFlux });
			LinkStatus.link(d_emitPartCB, d_mfFuncEditor.getComponents());
			
			// listen to changes
			d_emitPartCB.addActionListener(massAction);
			d_particleCombo.addActionListener(massAction);
			editParticles.addActionListener(massAction);
		}

		private void updateMassFluxStatus() {
			// the mass flux component should only be enabled when particles are set to be emitted AND
			// when the particle type is not a tracer
			Particle part = (Particle) d_particleCombo.getSelectedItem();
			// Tracer particles have no mass flux, so the field is enabled only when emitting a
			// non-tracer particle.
			boolean enabled = d_emitPartCB.isSelected() && part != null && !part.isType(Particle.Type.TRACER);
			
			// set enables
			d_massFluxLab.setEnabled(enabled);
			d_massFlux.setEnabled(enabled);
			// The time function components follow the mass flux field so their enabled state never
			// differs from it.
			for (Component c : d_mfFuncEditor.getComponents())
				c.setEnabled(enabled);
		}
		
		public void loadData(ParticleInjection pInj) {			
			
			// set a default mass flux
			d_nppc.setValue(new ParticleInjection().d_numPartsPerCell );				
			TimeBasedValue<UnitDouble> defMF = new ParticleInjection().getMassFlux();
			d_massFlux.setValue(defMF != null ? defMF.val : null);
			d_mfFuncEditor.loadFunction(defMF != null ? defMF.func : TimeFunction.newDefault() );
			
			// With no injection or no particle, emitting is off and a tracer is preselected so the
			// combo is not empty if the user turns emitting on.
			if (pInj == null || pInj.getParticle() == null) {
				d_emitPartCB.setSelected(false);
				// set to a tracer type, just to have something in there
				for (int m = 0; m < d_particleCombo.getItemCount(); m++)
					if ( ((Particle)d_particleCombo.getItemAt(m)).isType(Particle.Type.TRACER) ) {
						d_particleCombo.setSelectedIndex(m);
						break;
					}
			} else {
				d_emitPartCB.setSelected(true);
				d_particleCombo.setSelectedItem(pInj.getParticle());
				d_nppc.setValue(pInj.d_numPartsPerCell);
				d_dtInsert.setValue(pInj.d_dtInsert);
				TimeBasedValue<UnitDouble> mf = pInj.getMassFlux();
				if (mf != null) {
					d_massFlux.setValue(mf.val);
					d_mfFuncEditor.loadFunction(mf.func);
				}
				
				// Mass flux enablement is refreshed only in this branch; when emitting is off the
				// check box link is expected to disable the fields.
				updateMassFluxStatus();
			}
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// The time function editor is validated on its own, since the base validation may not
			// reach its components.
			return super.validateData(showWarn, allowModify) && d_mfFuncEditor.validateData(showWarn, allowModify);
		}

		public ParticleInjection saveData() {
			if (d_emitPartCB.isSelected()) {
				TimeBasedValue<UnitDouble> massFlux = null;
				// Mass flux is saved only when the field is enabled, so tracer particles are saved
				// with a null mass flux.
				if (d_massFlux.isEnabled()) {
					UnitDouble mf = d_massFlux.getValue();
					massFlux = new TimeBasedValue<UnitDouble>(mf, d_mfFuncEditor.saveFunction());
				}
				
				return new ParticleInjection((Particle) d_particleCombo.getSelectedItem(), 
						d_nppc.getValue(), massFlux, d_dtInsert.getValue() );
			}

			// Null means no particle injection.
			return null;
		}
		
	}
	
}
