/*
 * Edits flow-measuring devices by pairing an axis-aligned rectangle geometry editor with a panel
 * of combo boxes. The panel builds a measured quantity from the chosen measurement type, the gas
 * or boundary subtype, the species, and the plane index read from the geometry editor's plane
 * combo. It reads that plane index through a supplier on every quantity build, so the current
 * plane selection is always used. Loading maps a stored quantity back onto combo selections.
 * Saving builds the quantity, looks up its unit in the application's unit system and writes
 * quantity and flow direction to the measurer. Item listeners on the measurement combo show or
 * hide the subtype and species rows and relabel the direction row, and the alarm panel adds its
 * own listeners so its quantity follows the same combos.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.gui.MappedListCellRenderer;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * Delegates load, save and validation to the nested data panel, and shares the rectangle editor's
 * plane combo with both that panel and the alarm panel.
 */
public class FlowMeasurerEditor extends ADevcEditor<FlowMeasurer> {
	/**
	 * Static nested panel, but the outer editor reaches its private combos directly to attach
	 * alarm-panel listeners, so renaming or replacing them affects createAlarmPanel.
	 */
	public static class FlowMeasurerDataPanel extends guiPanel {
		static final long serialVersionUID = 1L;
		//Domain objects
		private final PyroMod d_domain;

		//Display objects
		private final guiComboBox<MeasureType> d_measureCombo;
		/**
		 * At most one of the two subtype combos is visible: the gas subtype for MASS and the solid
		 * subtype for MASS_BOUNDARY.
		 */
		private final guiComboBox<MassGasType> d_massGasSubtypeCombo;
		private final guiComboBox<MassSolidType> d_massSolidSubtypeCombo;
		/**
		 * Holds 0, 1 or 2, and the measurer stores the same integer as its flow direction.
		 */
		private final guiComboBox<Integer> d_directionCombo;
		/**
		 * A null selection is treated by getQuantity as "no species" and yields the NOSPEC
		 * quantity variants.
		 */
		private final guiComboBox<ExSpec> d_specCombo;
		private final guiLabel d_directionLbl;
		private final guiLabel d_massGasLbl;
		private final guiLabel d_massSolidLbl;
		private final guiLabel d_specLbl;
		
		//Shared objects
		private final Supplier<Integer> d_planeLogicInterpreter;
		
		/**
		 * The update calls at the end dereference the measurement combo's selected item, so they
		 * rely on that combo already holding a selection once it is built.
		 */
		public FlowMeasurerDataPanel(final PyroMod pyMod, Supplier<Integer> planeInfoSupplier) {
			//Initialize GUI
			this.setLayout(new GridBagLayout());
			d_domain = pyMod;
			d_planeLogicInterpreter = planeInfoSupplier;
			
			//Initialize components
			d_directionLbl = new guiLabel(Intl.intl("Flow Direction:"));
			d_massGasLbl = new guiLabel(Intl.intl("Component:"));
			d_massSolidLbl = new guiLabel(Intl.intl("Component:"));
			d_specLbl = new guiLabel(Intl.intl("Species:"));
			// The null argument and the "All" label go to ExSpecComboBox; elsewhere in this class
			// a null species selection means a species-free quantity.
			d_specCombo = new ExSpecComboBox(pyMod.getExSpecList(), null, Intl.intl("All"));

			// The item order here is the order shown to the user.
			d_measureCombo = new guiComboBox<>(MeasureType.ENTHALPY, 
					MeasureType.ENTHALPY_BOUNDARY,
					MeasureType.MASS, 
					MeasureType.MASS_BOUNDARY,
					MeasureType.VOLUME, 
					MeasureType.VOLUME_BOUNDARY);
			
			// Shows each enum's localized displayString in place of its constant name; the cast
			// assumes every list value is a MeasureType.
			d_measureCombo.setRenderer(new DefaultListCellRenderer() {
				static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					
					this.setText(((MeasureType)value).displayString);
					return this;
				}
			});
			
			// DEFAULT, TOTAL, ADVECTIVE and DIFFUSIVE each select a separate family of
			// plane-specific mass quantities in getQuantity.
			d_massGasSubtypeCombo = new guiComboBox<>(
					MassGasType.DEFAULT, 
					MassGasType.TOTAL,
					MassGasType.ADVECTIVE, 
					MassGasType.DIFFUSIVE);
			
			d_massGasSubtypeCombo.setRenderer(new DefaultListCellRenderer() {
				static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					
					this.setText(((MassGasType)value).displayString);
					return this;
				}
			});
			
			// These three values pick the boundary mass quantity family, and the plane plays no
			// part in that choice.
			d_massSolidSubtypeCombo = new guiComboBox<>(MassSolidType.DEFAULT, 
					MassSolidType.WALL,
					MassSolidType.TOTAL_WALL);
			
			d_massSolidSubtypeCombo.setRenderer(new DefaultListCellRenderer() {
				static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					
					this.setText(((MassSolidType)value).displayString);
					return this;
				}
			});

			d_directionCombo = new guiComboBox<>(0, 1, 2);
			// Null renders as empty text, 0 as "Positive" and 1 as "Negative". Any other value, in
			// practice 2, depends on the current measure type: "Both" for gas types and "Auto" for
			// boundary types. For example, with MASS_BOUNDARY selected, value 2 shows "Auto".
			d_directionCombo.setRenderer(new MappedListCellRenderer<>(flowDir -> {
				if (flowDir == null) {
					return "";
				}
				switch (flowDir) {
				case 0:
					return Intl.intl("Positive");
				case 1:
					return Intl.intl("Negative");
				default:
					return (d_measureCombo.getSelectedItem().type == QuantityType.GAS) ? Intl.intl("Both") : Intl.intl("Auto");
				}
			}));
			
			//Put the preferred size minimum, but allow it to be shown better.
			d_directionCombo.setMinimumSize(d_directionCombo.getPreferredSize());
			// The default direction is 2, which is the "Both"/"Auto" entry.
			d_directionCombo.setSelectedItem(2);
			// A selection change fires both a DESELECTED and a SELECTED event, so the row refresh
			// and pack run twice; updateDirectionLbl acts only on the SELECTED one.
			d_measureCombo.addItemListener(evt -> {
				updateDirectionLbl(evt);
				updateMassGasElements();
				updateMassSolidElements();
				updateSpecEditor();
				PyroGuiUtil.pack(this);
			});
			
			//Add to container
			GridBagHelper gb = new GridBagHelper(this);
			// The row order fixes the on-screen order: type, species, gas subtype, solid subtype,
			// direction.
			gb.addRow(Intl.intl("Measurement Type:"), d_measureCombo, 0);
			gb.addRow(d_specLbl, d_specCombo, 0);
			gb.addRow(d_massGasLbl, d_massGasSubtypeCombo, 0);
			gb.addRow(d_massSolidLbl, d_massSolidSubtypeCombo, 0);
			gb.addRow(d_directionLbl, d_directionCombo, 0);
			gb.finalizeRows();
			
			//Update GUI
			updateMassSolidElements();
			updateMassGasElements();
			updateSpecEditor();
		}
		
		/**
		 * Gas-phase types label the row "Flow Direction:" and boundary types "Wall Normal:". The
		 * combo is then invalidated because its rendered text for value 2 ("Both" or "Auto") also
		 * changed with the type.
		 */
		private void updateDirectionLbl(ItemEvent evt) {
			if (evt.getStateChange() == ItemEvent.SELECTED) {
				QuantityType qt = d_measureCombo.getSelectedItem().type;
				if (qt == QuantityType.GAS) {
					d_directionLbl.setText(Intl.intl("Flow Direction:"));
				} else {
					d_directionLbl.setText(Intl.intl("Wall Normal:"));
				}
				d_directionCombo.invalidate();
			}
		}
		
		/**
		 * Species applies only to MASS and MASS_BOUNDARY, the only branches of getQuantity that
		 * pass a species to create.
		 */
		private void updateSpecEditor() {
			boolean show = d_measureCombo.getSelectedItem().equals(MeasureType.MASS) || d_measureCombo.getSelectedItem().equals(MeasureType.MASS_BOUNDARY);
			d_specLbl.setVisible(show);
			d_specCombo.setVisible(show);
		}
		
		private void updateMassGasElements() {
			d_massGasLbl.setVisible(d_measureCombo.getSelectedItem().equals(MeasureType.MASS));
			d_massGasSubtypeCombo.setVisible(d_measureCombo.getSelectedItem().equals(MeasureType.MASS));
		}
		
		private void updateMassSolidElements() {
			d_massSolidLbl.setVisible(d_measureCombo.getSelectedItem().equals(MeasureType.MASS_BOUNDARY));
			d_massSolidSubtypeCombo.setVisible(d_measureCombo.getSelectedItem().equals(MeasureType.MASS_BOUNDARY));
		}
		
		/**
		 * Unboxes the selected Integer.
		 */
		public int getFlowDir() {
			return d_directionCombo.getSelectedItem();
		}
		
		/**
		 * Walks measure type, then subtype, then plane, then species. For example, MASS with
		 * TOTAL, plane 1 and no species gives NOSPEC_MASS_FLOW_Y_TOTAL. It returns null when no
		 * branch matches, such as a plane index outside 0..2 for a gas-phase type.
		 */
		public IQuantity getQuantity() {
			IQuantity quant = null;
			// Read once, so every branch in this call sees the same plane.
			int plane = d_planeLogicInterpreter.get();
			// Read even when the species row is hidden, but only the mass branches use it.
			ExSpec spec = d_specCombo.getSelectedItem();

			//Volume measurers
			if (d_measureCombo.getSelectedItem().equals(MeasureType.VOLUME)) {
				if (plane == 0) quant = Quantity.VOLUME_FLOW_X.create();
				else if (plane == 1) quant = Quantity.VOLUME_FLOW_Y.create();
				else if (plane == 2) quant = Quantity.VOLUME_FLOW_Z.create();
				
			} else if (d_measureCombo.getSelectedItem().equals(MeasureType.VOLUME_BOUNDARY)) {
				quant = Quantity.VOLUME_FLOW_BOUNDARY.create();
				
			//Mass flux			
			} else if (d_measureCombo.getSelectedItem().equals(MeasureType.MASS)) {
				if (d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.DEFAULT)) {
					if (plane == 0) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_X.create();
						else quant = Quantity.SPEC_MASS_FLOW_X.create(spec);
					} else if (plane == 1) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_Y.create();
						else quant = Quantity.SPEC_MASS_FLOW_Y.create(spec);
					} else if (plane == 2) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_Z.create();
						else quant = Quantity.SPEC_MASS_FLOW_Z.create(spec);
					}
				} else if (d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.TOTAL)) {
					if (plane == 0) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_X_TOTAL.create();
						else quant = Quantity.SPEC_MASS_FLOW_X_TOTAL.create(spec);
					} else if (plane == 1) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_Y_TOTAL.create();
						else quant = Quantity.SPEC_MASS_FLOW_Y_TOTAL.create(spec);
					} else if (plane == 2) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_Z_TOTAL.create();
						else quant = Quantity.SPEC_MASS_FLOW_Z_TOTAL.create(spec);
					}
				} else if (d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.ADVECTIVE)) {
					if (plane == 0) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_X_ADVECTIVE.create();
						else quant = Quantity.SPEC_MASS_FLOW_X_ADVECTIVE.create(spec);
					} else if (plane == 1) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_Y_ADVECTIVE.create();
						else quant = Quantity.SPEC_MASS_FLOW_Y_ADVECTIVE.create(spec);
					} else if (plane == 2) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_Z_ADVECTIVE.create();
						else quant = Quantity.SPEC_MASS_FLOW_Z_ADVECTIVE.create(spec);
					}
				} else if (d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.DIFFUSIVE)) {
					if (plane == 0) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_X_DIFFUSIVE.create();
						else quant = Quantity.SPEC_MASS_FLOW_X_DIFFUSIVE.create(spec);
					} else if (plane == 1) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_Y_DIFFUSIVE.create();
						else quant = Quantity.SPEC_MASS_FLOW_Y_DIFFUSIVE.create(spec);
					} else if (plane == 2) {
						if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_Z_DIFFUSIVE.create();
						else quant = Quantity.SPEC_MASS_FLOW_Z_DIFFUSIVE.create(spec);
					}
				} 

			} else if (d_measureCombo.getSelectedItem().equals(MeasureType.MASS_BOUNDARY)) {
				if (d_massSolidSubtypeCombo.getSelectedItem().equals(MassSolidType.DEFAULT)) {
					if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW.create();
					else quant = Quantity.SPEC_MASS_FLOW.create(spec);
				} else if (d_massSolidSubtypeCombo.getSelectedItem().equals(MassSolidType.WALL)) {
					if (spec == null) quant = Quantity.NOSPEC_MASS_FLOW_WALL.create();
					else quant = Quantity.SPEC_MASS_FLOW_WALL.create(spec);
				} else if (d_massSolidSubtypeCombo.getSelectedItem().equals(MassSolidType.TOTAL_WALL)) {
					if (spec == null) quant = Quantity.NOSPEC_TOTAL_MASS_FLOW_WALL.create();
					else quant = Quantity.SPEC_TOTAL_MASS_FLOW_WALL.create(spec);
				}

			//Enthalpy flux
			} else if (d_measureCombo.getSelectedItem().equals(MeasureType.ENTHALPY)) {
				if (plane == 0) quant = Quantity.ENTHALPY_FLOW_X.create();
				else if (plane == 1) quant = Quantity.ENTHALPY_FLOW_Y.create();
				else if (plane == 2) quant = Quantity.ENTHALPY_FLOW_Z.create();
				
			} else if (d_measureCombo.getSelectedItem().equals(MeasureType.ENTHALPY_BOUNDARY)) {
				quant = Quantity.ENTHALPY_FLOW_WALL.create();
			}
			return quant;
		}
		
		/**
		 * Inverse of getQuantity, minus the plane, which comes from the geometry editor. quant
		 * must be non-null. Species is cleared first so a species-free quantity leaves the null
		 * "All" selection. Each check is independent, and a quantity matching none leaves the type
		 * combo unchanged.
		 */
		public void loadQuantity(IQuantity quant) {
			d_specCombo.setSelectedItem(null);
			if (quant instanceof ObjectQuantity) {
				// For an ObjectQuantity the first object is taken as the species.
				ExSpec selSpec = (ExSpec)((ObjectQuantity)quant).objects[0];
				d_specCombo.setSelectedItem(selSpec);
			}
			if (quant.get().equals(Quantity.VOLUME_FLOW_X) || quant.get().equals(Quantity.VOLUME_FLOW_Y) || quant.get().equals(Quantity.VOLUME_FLOW_Z)) {
				d_measureCombo.setSelectedItem(MeasureType.VOLUME);
			}
			if (quant.get().equals(Quantity.VOLUME_FLOW_BOUNDARY)) {
				d_measureCombo.setSelectedItem(MeasureType.VOLUME_BOUNDARY);
			}
			if (quant.get().equals(Quantity.NOSPEC_MASS_FLOW_X) || quant.get().equals(Quantity.NOSPEC_MASS_FLOW_Y) || quant.get().equals(Quantity.NOSPEC_MASS_FLOW_Z)||
					quant.get().equals(Quantity.SPEC_MASS_FLOW_X) || quant.get().equals(Quantity.SPEC_MASS_FLOW_Y) || quant.get().equals(Quantity.SPEC_MASS_FLOW_Z)) {
				// Setting the type first fires its listener, which shows the right subtype row
				// before the subtype is set.
				d_measureCombo.setSelectedItem(MeasureType.MASS);
				d_massGasSubtypeCombo.setSelectedItem(MassGasType.DEFAULT);
			}
			if (quant.get().equals(Quantity.NOSPEC_MASS_FLOW_X_TOTAL) || quant.get().equals(Quantity.NOSPEC_MASS_FLOW_Y_TOTAL) || quant.get().equals(Quantity.NOSPEC_MASS_FLOW_Z_TOTAL) ||
					quant.get().equals(Quantity.SPEC_MASS_FLOW_X_TOTAL) || quant.get().equals(Quantity.SPEC_MASS_FLOW_Y_TOTAL) || quant.get().equals(Quantity.SPEC_MASS_FLOW_Z_TOTAL)) {
				d_measureCombo.setSelectedItem(MeasureType.MASS);
				d_massGasSubtypeCombo.setSelectedItem(MassGasType.TOTAL);
			}
			if (quant.get().equals(Quantity.NOSPEC_MASS_FLOW_X_ADVECTIVE) || quant.get().equals(Quantity.NOSPEC_MASS_FLOW_Y_ADVECTIVE) || quant.get().equals(Quantity.NOSPEC_MASS_FLOW_Z_ADVECTIVE) ||
					quant.get().equals(Quantity.SPEC_MASS_FLOW_X_ADVECTIVE) || quant.get().equals(Quantity.SPEC_MASS_FLOW_Y_ADVECTIVE) || quant.get().equals(Quantity.SPEC_MASS_FLOW_Z_ADVECTIVE)) {
				d_measureCombo.setSelectedItem(MeasureType.MASS);
				d_massGasSubtypeCombo.setSelectedItem(MassGasType.ADVECTIVE);
			}
			if (quant.get().equals(Quantity.NOSPEC_MASS_FLOW_X_DIFFUSIVE) || quant.get().equals(Quantity.NOSPEC_MASS_FLOW_Y_DIFFUSIVE) || quant.get().equals(Quantity.NOSPEC_MASS_FLOW_Z_DIFFUSIVE) ||
					quant.get().equals(Quantity.SPEC_MASS_FLOW_X_DIFFUSIVE) || quant.get().equals(Quantity.SPEC_MASS_FLOW_Y_DIFFUSIVE) || quant.get().equals(Quantity.SPEC_MASS_FLOW_Z_DIFFUSIVE)) {
				d_measureCombo.setSelectedItem(MeasureType.MASS);
				d_massGasSubtypeCombo.setSelectedItem(MassGasType.DIFFUSIVE);
			}
			if (quant.get().equals(Quantity.NOSPEC_MASS_FLOW) || quant.get().equals(Quantity.SPEC_MASS_FLOW)) {
				d_measureCombo.setSelectedItem(MeasureType.MASS_BOUNDARY);
				d_massSolidSubtypeCombo.setSelectedItem(MassSolidType.DEFAULT);
			}
			if (quant.get().equals(Quantity.NOSPEC_MASS_FLOW_WALL) || quant.get().equals(Quantity.SPEC_MASS_FLOW_WALL)) {
				d_measureCombo.setSelectedItem(MeasureType.MASS_BOUNDARY);
				d_massSolidSubtypeCombo.setSelectedItem(MassSolidType.WALL);
			}
			if (quant.get().equals(Quantity.NOSPEC_TOTAL_MASS_FLOW_WALL) || quant.get().equals(Quantity.SPEC_TOTAL_MASS_FLOW_WALL)) {
				d_measureCombo.setSelectedItem(MeasureType.MASS_BOUNDARY);
				d_massSolidSubtypeCombo.setSelectedItem(MassSolidType.TOTAL_WALL);
			}
			if (quant.get().equals(Quantity.ENTHALPY_FLOW_X) || quant.get().equals(Quantity.ENTHALPY_FLOW_Y) || quant.get().equals(Quantity.ENTHALPY_FLOW_Z)) {
				d_measureCombo.setSelectedItem(MeasureType.ENTHALPY);
			}
			if (quant.get().equals(Quantity.ENTHALPY_FLOW_WALL)) {
				d_measureCombo.setSelectedItem(MeasureType.ENTHALPY_BOUNDARY);
			}
		}
		
		/**
		 * Loads the quantity before the direction, then enables the measurement combo.
		 */
		public void load(FlowMeasurer fm) {
			//Update combos from measurer
			loadQuantity(fm.getQuantity());
			d_measureCombo.setEnabled(true);

			//Update flow dir
			d_directionCombo.setSelectedItem(fm.getFlowDir());
		}
		/**
		 * getQuantity must return non-null here, because its get() result supplies the unit type
		 * passed to the application's unit system.
		 */
		public void save(FlowMeasurer fm) {
			//Save the quantity
			IQuantity newMsr = getQuantity();
			UnitSystem us = EltaBex.getApp().getUnitSystem();
			Unit newUnit = us.getUnit(newMsr.get().unitType);
			fm.setQuantity(newMsr, newUnit);
			
			//save the flow dir
			fm.setFlowDir(d_directionCombo.getSelectedItem());
		}
		
		/**
		 * The QuantityType decides the direction label and the renderer's text for direction 2:
		 * GAS gives "Flow Direction:" and "Both", SOLID gives "Wall Normal:" and "Auto".
		 */
		private static enum MeasureType {
			VOLUME(Intl.intl("Volume Flow in the Gas Phase"), QuantityType.GAS),
			VOLUME_BOUNDARY(Intl.intl("Volume Flow at a Boundary"), QuantityType.SOLID),
			MASS(Intl.intl("Mass Flow in the Gas Phase"), QuantityType.GAS),
			MASS_BOUNDARY(Intl.intl("Mass Flow at a Boundary"), QuantityType.SOLID),
			ENTHALPY(Intl.intl("Enthalpy Flow in the Gas Phase"), QuantityType.GAS),
			ENTHALPY_BOUNDARY(Intl.intl("Enthalpy Flow at a Boundary"), QuantityType.SOLID);
			
			public final String displayString;
			public final QuantityType type;
			
			private MeasureType(String displayString, QuantityType type) {
				this.displayString = displayString;
				this.type = type;
			}
		}
		
		/**
		 * Gas-phase mass flux subtypes. DEFAULT maps to the plain plane quantities, the rest to
		 * their _TOTAL, _ADVECTIVE and _DIFFUSIVE variants.
		 */
		private static enum MassGasType {
			DEFAULT(Intl.intl("Default")),
			TOTAL(Intl.intl("Total Mass Flux")),
			ADVECTIVE(Intl.intl("Advective Mass Flux")),
			DIFFUSIVE(Intl.intl("Diffusive Mass Flux"));
			
			public final String displayString;
			
			private MassGasType(String displayString) {
				this.displayString = displayString;
			}
		}
		
		/**
		 * Boundary mass flux subtypes, mapped to the plain, _WALL and TOTAL_..._WALL quantities.
		 */
		private static enum MassSolidType {
			DEFAULT(Intl.intl("Default")),
			WALL(Intl.intl("Mass Flux Wall")),
			TOTAL_WALL(Intl.intl("Total Mass Flux Wall"));
			
			public final String displayString;
			
			private MassSolidType(String displayString) {
				this.displayString = displayString;
			}
		}
	}
	
	//GUI components
	private final FlowMeasurerDataPanel d_dataPanel;
	/**
	 * Its plane combo feeds the data panel's plane supplier and is also hooked by the alarm panel.
	 */
	private final AARectangleEditor d_geomEditor  = new AARectangleEditor(false);
	
	/**
	 * The lambda reads d_geomEditor only when called, and the field initializer has already
	 * assigned it before this body runs.
	 */
	public FlowMeasurerEditor(PyroMod pyMod) {
		//Initialize the gui objects
		d_dataPanel = new FlowMeasurerDataPanel(pyMod, () -> d_geomEditor.getPlaneCB().getSelectedIndex());
	}

	@Override
	public String getDesc() {
		return Intl.intl("Flow Measuring Device");
	}

	@Override
	public String getDefName() {
		return Intl.intl("FLOW");
	}
	
	/**
	 * Starts from the current quantity, then one handler recomputes it whenever the type, either
	 * subtype or the plane combo changes. The species combo is not among these, so a species
	 * change reaches the alarm panel only with the next change to one of these four. Each call
	 * attaches another set of listeners.
	 */
	@Override
	public AlarmInfoPanel createAlarmPanel() {
		AlarmInfoPanel alarmPanel = new AlarmInfoPanel(d_dataPanel.getQuantity());
		
    	//Add hook for alarm panel measurer updates
		ItemListener quantChangeHandler = (e -> alarmPanel.setCurrentMsr(d_dataPanel.getQuantity()));
		d_dataPanel.d_measureCombo.addItemListener(quantChangeHandler);
		d_dataPanel.d_massSolidSubtypeCombo.addItemListener(quantChangeHandler);
		d_dataPanel.d_massGasSubtypeCombo.addItemListener(quantChangeHandler);
    	d_geomEditor.getPlaneCB().addItemListener(quantChangeHandler);
    	
		return alarmPanel;
	}
	
	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return d_geomEditor;
	}
	
	/**
	 * Constructs with an empty name and a fresh rectangle, then save() rewrites the quantity
	 * together with its unit-system unit and the direction, since the constructor call itself
	 * passes no unit.
	 */
	@Override
	public FlowMeasurer create() {
		FlowMeasurer result = new FlowMeasurer("",d_dataPanel.getQuantity(), new AARectangle(), d_dataPanel.getFlowDir());
		this.save(result);
		return result;
	}

	@Override
	public void load(FlowMeasurer fm) {
		d_dataPanel.load(fm);
	}

	@Override
	public void save(FlowMeasurer msr) {
		d_dataPanel.save(msr);
	}
	

	/**
	 * Validates the panel's current quantity, not the quantity stored in loadedObj.
	 */
	@Override
	public boolean validateData(Component parent, FlowMeasurer loadedObj, boolean showWarn, boolean allowModify) {
		//Validate based on quantity
		return MsrDeviceEditorUtil.validateData(parent, loadedObj, d_dataPanel.getQuantity(),showWarn,allowModify);
	}

	/**
	 * Returns the same panel instance on each call, so load and save act on what the user sees.
	 */
	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}
}
