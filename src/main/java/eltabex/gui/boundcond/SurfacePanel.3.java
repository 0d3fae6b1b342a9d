package eltabex.gui.boundcond;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.appearance.MaterialBtn;
import eltabex.unitsystem.UnitSystem;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;

public class SurfacePanel extends guiPanel implements IEditor<Surface>{
	
	//----------------------------------------------------------------------------------------

	private final guiTextField d_surfID;
	private final guiTextField d_fyi;
	private final ColorButton d_color;
	private final MaterialBtn d_appearance;
	private final guiComboBox<String> d_profileListBox;
	private final JTabbedPane d_tabs;
	
	private final BurnerPanel d_burnerPanel;
	private final SpecInjPanel d_specInjPanel;
	private final PartInjPanel d_partInjPanel;
	private final ThermalPanel d_thermalPanel;
	private final GeomPanel d_geomPanel;
	private final GeomPanelLayered d_GeomPanelLayered;
	private final AirFlowPanel d_airFlowPanel;
	private final ReactionPanel d_reactionPanel;
	private final LayersPanel d_layersPanel;
	private final LayersPropPanel d_layerPropPanel;
	private final LeakPanel d_leakPanel;
	private final CustomFDSPanel d_advancedPanel;
	
	private final guiPanel d_inertDescPanel;
	private final guiPanel d_mirroredDescPanel;
	private final guiPanel d_hvacDescPanel;
	private final guiPanel d_openDescPanel;
	private final guiPanel d_adiabaticDescPanel;
	private final guiPanel d_periodicDescPanel;
	private final guiPanel d_periodicFlowOnlyDescPanel;
	
	
	private Surface d_currentSurf;
	
	public static final String INERT       = Intl.intl("Inert");
	public static final String BASIC       = Intl.intl("Basic");
	public static final String ADIABATIC   = Intl.intl("Adiabatic");
	public static final String MIRROR      = Intl.intl("Mirror");
	public static final String OPEN        = Intl.intl("Open");
	public static final String HVAC        = Intl.intl("HVAC");
	public static final String PERIODIC    = Intl.intl("Periodic");
	public static final String PERIODIC_FLOW_ONLY = Intl.intl("Periodic Flow Only");
	
	public static final String BURNER 	       = Intl.intl("Burner");
	public static final String CONSTANT_TEMP   = Intl.intl("Heater / Cooler");
	public static final String GENERAL         = Intl.intl("General Surface");
	public static final String LAYERED         = Intl.intl("Layered");
	public static final String SUPPLY   	   = Intl.intl("Supply");
	public static final String EXHAUST   	   = Intl.intl("Exhaust");
	public static final String AIR_FLOW        = Intl.intl("Air Flow");
	public static final String LEAK            = Intl.intl("Air Leak");
	public static final String SPECIES_INJECTION = Intl.intl("Species Injection");
	public static final String FUEL_COMPOSITION  = Intl.intl("Fuel Composition");
	public static final String PARTICLE_INJECTION = Intl.intl("Particle Injection");
	public static final String HEAT_RELEASE    = Intl.intl("Heat Release");
	public static final String GEOMETRY        = Intl.intl("Geometry");
	public static final String THERMAL         = Intl.intl("Thermal");
	public static final String LAYERS   	   = Intl.intl("Material Layers");
	
	//----------------------------------------------------------------------------------------
	@Override
	public void init(Surface d) {
		// A null surface leaves the editor disabled and the fields as they were; only the modified
		// flag is reset.
		setEnabled(d != null);
		d_tabs.setEnabled(d != null);
		if(d != null) {
			// Loading rebuilds the tabs and option list first, so the text, color and appearance
			// fields are filled after the panel layout matches the surface type.
			loadSurface(d);
			d_surfID.setText(d.getName());
			d_fyi.setText(d.getFYI());
			d_color.setColor(d.getColor());
			d_appearance.setMaterial(d.getAppearance());
			// Predefined surfaces are shown but the whole panel is disabled, overriding the enable
			// above.
			boolean readOnly = d.isPredefined();
			if(readOnly) {
				setEnabled(false);
			}
		}
		setModified(false);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
	}

	@Override
	public Surface preview(Surface s) {
		// Returns null when validation fails, leaving the passed surface untouched; on success the
		// panel state is written into s and the same object is returned.
		if(!validateData(false, false)) {
			return null;
		}
		// A null mediator is passed here; the air-flow panel receives this null through
		// saveData(m) for the Exhaust, Supply and General choices.
		saveSurface(null, s);
		return s;
	}

	@Override
	public Surface commit(Surface s) {
		// Predefined surfaces are loaded with the panel disabled, so they are never expected to
		// reach commit.
		assert !s.isPredefined();
		final PyroMod m = EltaBex.getApp().getMediator();
		// The save runs as a task through the mediator's task manager under the "Edit Surface"
		// label rather than directly, so it goes through the mediator; preview writes without it
		// by passing a null mediator.
		Task t = new AOneTimeTask() {
			@Override
			public void run() {
				saveSurface(m, s);
			}
		};
		m.getTaskManager().exec(t, Intl.intl("Edit Surface"));
		setModified(false);
		return s;
	}

	public void saveSurface(PyroMod m, Surface surf) {
		surf.setFYI(d_fyi.getText());
		surf.setColor(d_color.getColor());
		surf.setAppearance( (Material) d_appearance.getMaterial() );
		
		String choice = (String) d_profileListBox.getSelectedItem();
		
		// The option strings are compared by reference, so the selected item must be the same
		// constant instance put into the combo box; an equal but distinct string matches no branch
		// and leaves the surface description unchanged.
		if(choice == INERT) {
			surf.setSurfDesc(new SurfDescStatic.Inert());
		} else if(choice == BASIC) {
			surf.setSurfDesc(Surface.newBasicDesc());
		} else if(choice == EXHAUST) {
			surf.setSurfDesc(new InFlowSurfDesc(d_airFlowPanel.saveData(m), d_thermalPanel.saveData() ));
		} else if(choice == LAYERED) {
			  Pair<List<SurfComposition.SurfLayer>, Double> layerData = d_layersPanel.layerData();
			  final SurfComposition sc = new SurfComposition(d_layerPropPanel.tempRampInternal(), d_layerPropPanel.backing(), (Double) layerData.v2, layerData.v1);
			  surf.setSurfDesc(new LayeredSurfDesc(
					  d_GeomPanelLayered.saveData(),
					  d_reactionPanel.saveData(),
					  sc,
					  d_specInjPanel.saveData(), 
					  d_partInjPanel.saveData(), 
					  d_reactionPanel.burnAway(), 
					  d_layerPropPanel.leakPath(), 
					  d_thermalPanel.saveData(),
					  d_layersPanel.ht3d()				  
					  ));
		} else if (choice == LEAK) {
			surf.setSurfDesc(d_leakPanel.save());
		} else if (choice == SUPPLY) {
			surf.setSurfDesc(new BlowerSurfDesc(d_thermalPanel.saveData(), d_airFlowPanel.saveData(m), d_partInjPanel.saveData(), d_geomPanel.saveData()));
		} else if (choice == CONSTANT_TEMP) {
			 surf.setSurfDesc(new ConstantTempSurfDesc(d_thermalPanel.saveData(), d_partInjPanel.saveData(), d_geomPanel.saveData()));
		} else if (choice == GENERAL) {
			surf.setSurfDesc(new GeneralSurfDesc(
					d_thermalPanel.saveData(),
					d_partInjPanel.saveData(),
					d_specInjPanel.saveData(),
					d_burnerPanel.getHeatRelease(),
					d_airFlowPanel.saveData(m),
					d_geomPanel.saveData()
					));
			
		} else if (choice == BURNER) {
			surf.setSurfDesc(new BurnerSurfDesc(
					d_burnerPanel.getHeatRelease(),
					d_partInjPanel.saveData(),
					d_specInjPanel.saveData(),
					d_thermalPanel.saveData(),
					d_geomPanel.saveData()
					));
			
		}
		
		d_advancedPanel.save(Collections.singleton(surf));
	}
	
	private void loadSurface(Surface s) {
		// Remembered before the tabs are removed so the same tab can be reselected if the new
		// surface type still shows it.
		guiPanel selectedPanel = (guiPanel) d_tabs.getSelectedComponent();
		d_tabs.removeAll();
		d_currentSurf = s;
		// Every sub-panel is reset with null data so values from the previously edited surface
		// cannot leak into a surface type that does not load that panel.
		clearPanels();
	
		ISurfDesc surfDesc = s.getSurfDesc();
		// Default option list for non-static surfaces; static descriptions replace it below with
		// the static choices.
		d_profileListBox.setItems(BASIC, BURNER, GENERAL, CONSTANT_TEMP, SUPPLY, EXHAUST, LAYERED, LEAK);

		if(surfDesc instanceof SurfDescStatic) {
			getEmptyPanel();

			if (surfDesc instanceof SurfDescStatic.Adiabatic) {
				final guiPanel d_adiabaticDescPanel2 = d_adiabaticDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_adiabaticDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(ADIABATIC);
			} else if (surfDesc instanceof SurfDescStatic.Hvac) {
				final guiPanel d_hvacDescPanel2 = d_hvacDescPanel;
			    d_tabs.addTab(Intl.intl("Properties"), d_hvacDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(HVAC);
			} else if (surfDesc instanceof SurfDescStatic.Mirror) {
				final guiPanel d_mirroredDescPanel2 = d_mirroredDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_mirroredDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(MIRROR);
			} else if (surfDesc instanceof SurfDescStatic.Open) {
				final guiPanel d_openDescPanel2 = d_openDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_openDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(OPEN);
			} else if (surfDesc instanceof SurfDescStatic.Periodic) {
				final guiPanel d_periodicDescPanel2 = d_periodicDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_periodicDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(PERIODIC);

			} else if (surfDesc instanceof SurfDescStatic.PeriodicFlowOnly) {
				final guiPanel d_periodicFlowOnlyDescPanel2 = d_periodicFlowOnlyDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_periodicFlowOnlyDescPanel2);
				d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
				d_profileListBox.setSelectedItem(PERIODIC_FLOW_ONLY);
			} else {
				
				final guiPanel d_inertDescPanel2 = d_inertDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), d_inertDescPanel2);
				// Only the surface named exactly "INERT" gets the static option list here; every
				// other unmatched static description falls back to the default list.
				if(s.getName().equals("INERT")) {
					d_profileListBox.setItems(ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC, PERIODIC_FLOW_ONLY);
					d_profileListBox.setSelectedItem(INERT);
				}
				// Runs even after INERT was selected, so the selection ends as BASIC when that
				// item exists in the current list.
				d_profileListBox.setSelectedItem(BASIC);
			}
	   } else if (surfDesc instanceof LayeredSurfDesc) {
		   final LayeredSurfDesc desc = (LayeredSurfDesc) surfDesc;
		   final guiPanel d_layersPanel2 = d_layersPanel;
		   d_tabs.addTab(LAYERS, d_layersPanel2);
		   d_layersPanel.loadData(desc);
		   d_layerPropPanel.loadData(desc);

		   final guiPanel d_thermalPanel2 = d_thermalPanel;
		   d_tabs.addTab(THERMAL, d_thermalPanel2);
		   
		   final guiPanel d_reactionPanel2 = d_reactionPanel;
		   d_tabs.addTab(Intl.intl("Reaction"), d_reactionPanel2);
		   // Burn-away is offered only for layered surfaces, so it is enabled here after loading
		   // the reaction data.
		   d_reactionPanel.loadData(desc.d_iReac, desc.d_burnAway);
		   d_reactionPanel.allowBurnAway(true);
		   
		   final guiPanel d_geomPanel2 = d_geomPanel;
		   d_tabs.addTab(GEOMETRY, d_geomPanel2);
		   d_GeomPanelLayered.loadData(desc.d_geometry);
		 
		   final guiPanel d_specInjPanel2 = d_specInjPanel;
		   d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel2);
		   d_specInjPanel.loadData(desc.d_specInj);
		   
		   final guiPanel d_partInjPanel2 = d_partInjPanel;
		   d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel2);
		   d_partInjPanel.loadData(desc.d_partInj);
		   
		   // The profile is selected before the thermal panel is loaded; this same order,
		   // selection then thermal load, is kept in every non-static branch.
		   d_profileListBox.setSelectedItem(LAYERED);
		   d_thermalPanel.loadData(desc.d_temperature);
		   
	   } else if(surfDesc instanceof LeakSurfDesc) {
		   final guiPanel d_leakPanel2 = d_leakPanel;
		   d_tabs.addTab(LEAK, d_leakPanel2);
		   d_leakPanel.loadData( (LeakSurfDesc) surfDesc );
		   d_profileListBox.setSelectedItem(LEAK);
	   } else if( surfDesc instanceof InFlowSurfDesc ) {
		   final guiPanel d_airFlowPanel2 = d_airFlowPanel;
		   d_tabs.add(AIR_FLOW, d_airFlowPanel2);
		   // True is passed for the air-flow panel in the Exhaust and Supply branches, false for
		   // General surfaces; the flag presumably changes how the panel presents the data.
		   d_airFlowPanel.loadData(((InFlowSurfDesc)s.getSurfDesc()).d_airFlow, true);
		   
		   final guiPanel d_thermalPanel2 = d_thermalPanel;
		   d_tabs.add(THERMAL, d_thermalPanel2);
		   d_profileListBox.setSelectedItem(EXHAUST);
		   d_thermalPanel.loadData(((InFlowSurfDesc) s.getSurfDesc()).d_temperature);
	   } else if( surfDesc instanceof BlowerSurfDesc ) {
		   final BlowerSurfDesc sd = (BlowerSurfDesc) surfDesc;
		   
		   final guiPanel d_airFlowPanel2 = d_airFlowPanel;
		   d_tabs.addTab(AIR_FLOW, d_airFlowPanel2);
		   
		   final guiPanel d_thermalPanel2 = d_thermalPanel;
		   d_tabs.addTab(THERMAL, d_thermalPanel2);
		   
		   final guiPanel d_specInjPanel2 = d_specInjPanel;
		   d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel2);
		   
		   final guiPanel d_partInjPanel2 = d_partInjPanel;
		   d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel2);
		   
		   final guiPanel d_geomPanel2 = d_geomPanel;
		   d_tabs.addTab(GEOMETRY, d_geomPanel2);
		   
		  d_partInjPanel.loadData(sd.d_partInj);
		  d_airFlowPanel.loadData(sd.d_airFlow, true);
		  d_profileListBox.setSelectedItem(SUPPLY);
		  d_thermalPanel.loadData(sd.d_tempReg);
		  d_geomPanel.loadData(sd.d_geometry);
		  
	   } else if ( surfDesc instanceof BurnerSurfDesc) {
	     final guiPanel d_burnerPanel2 = d_burnerPanel; 
		 d_tabs.addTab(HEAT_RELEASE, d_burnerPanel2);
		 final BurnerSurfDesc burnerSurf = (BurnerSurfDesc) s.getSurfDesc();
		 d_burnerPanel.loadData(burnerSurf.d_heatRelease);
		   
		 final guiPanel d_thermalPanel2 = d_thermalPanel;
		 d_tabs.addTab(THERMAL, d_thermalPanel2);
		 
		 final guiPanel d_specInjPanel2 = d_specInjPanel;
		 // Burners reuse the species injection panel under the Fuel Composition title and load it
		 // with the fuel components.
		 d_tabs.addTab(FUEL_COMPOSITION, d_specInjPanel2);
		 final guiPanel d_geomPanel2 = d_geomPanel;
		 d_tabs.addTab(GEOMETRY, d_geomPanel2);
		 final guiPanel d_partInjPanel2 = d_partInjPanel;
		 d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel2);
		 d_partInjPanel.loadData(burnerSurf.d_partInj);
		   
	     d_specInjPanel.loadData(burnerSurf.d_fuelComps);
		 d_profileListBox.setSelectedItem(BURNER);
		 d_thermalPanel.loadData(burnerSurf.d_temperature);
		 d_geomPanel.loadData(burnerSurf.d_geometry);
		 
	   } else if (surfDesc instanceof GeneralSurfDesc) {
		   d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
		   d_tabs.addTab(THERMAL, d_thermalPanel);
		   d_tabs.addTab(GEOMETRY, d_geomPanel);
		   d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
		   d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
		   d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
           
		   d_airFlowPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_airflow, false);
		   d_geomPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_geometry);
		   d_specInjPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_specInj);
		   d_partInjPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_partInj);
		   d_burnerPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_heatRelease);
		   d_profileListBox.setSelectedItem(GENERAL);
		   d_thermalPanel.loadData(((GeneralSurfDesc) s.getSurfDesc()).d_tempReg);
	   } else if (surfDesc instanceof ConstantTempSurfDesc) {
		   d_tabs.addTab(THERMAL, d_thermalPanel);
		   d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
		   d_tabs.addTab(GEOMETRY, d_geomPanel);
		   d_partInjPanel.loadData(((ConstantTempSurfDesc) s.getSurfDesc()).d_partInj);
		   d_geomPanel.loadData(((ConstantTempSurfDesc) s.getSurfDesc()).d_geometry);
		   d_profileListBox.setSelectedItem(CONSTANT_TEMP);
		   d_thermalPanel.loadData(((ConstantTempSurfDesc) s.getSurfDesc()).d_tempReg);
	   } else {
		d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
		// Unknown description types fall back to the first item of the default list.
		d_profileListBox.setSelectedIndex(0);
	  }
		
	  final guiPanel advPanel = d_advancedPanel;
	  d_tabs.addTab(Intl.intl("Advanced"), advPanel);
	  d_advancedPanel.clear();
	  // The advanced panel is always the last tab and is reloaded for this single surface with its
	  // force-write flag.
	  d_advancedPanel.load(Collections.singleton(s), new CustomFDSPanel.AdvPropWrapper(s.isForceWrite(), 1));
	  // setSelectedComponent throws IllegalArgumentException when the remembered panel is not
	  // among the new tabs; the previous selection is then simply dropped.
	  try {
	    d_tabs.setSelectedComponent(selectedPanel);
	  } catch(IllegalArgumentException e  ) {
		  // previously selected tab is not shown for this surface type
	  }
	  d_profileListBox.revalidate();
	 }
		
	
	/**
	 * The thermal and layered geometry panels are not reset here; every branch that shows the
	 * thermal panel loads it explicitly.
	 */
	private void clearPanels() {
		d_airFlowPanel.loadData(null, true);
		d_specInjPanel.loadData(null);
		d_partInjPanel.loadData(null);
		d_reactionPanel.loadData(null, false);
		d_layerPropPanel.loadData(null);
		d_layersPanel.loadData(null);
		d_burnerPanel.loadData(null);
		d_leakPanel.loadData(null);
		d_geomPanel.loadData(null);
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
	
	/**
	 * Edits a tangential boundary condition: free slip, no slip, or default slip with a roughness
	 * length.
	 */
	private static class SlipData {
		private final String FREE_SLIP = Intl.intl("Free Slip");
		private final String NO_SLIP = Intl.intl("No Slip");
		private final String ROUGH_SLIP = Intl.intl("Default Slip");
		
		/**
		 * The roughness fields are visible only while the default slip option is selected, and it
		 * is listed first so a new combo box starts on it.
		 */
		private final guiComboBox<String> d_slipCB = new guiComboBox<String>(ROUGH_SLIP, FREE_SLIP, NO_SLIP);
		private final guiLabel d_roughnessLbl = new guiLabel(Intl.intl("Roughness:"));
		private final ValueField<UnitDouble> d_roughnessFld = ValueFields.udFld(UnitSystem.getSource(0));
		
		public SlipData() {
			d_slipCB.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Only the SELECTED event matters; the matching DESELECTED event for the
					// previous item would otherwise recompute visibility twice.
					if(e.getStateChange() == ItemEvent.SELECTED) {
						updateRoughVis();
					}
				}
			});
			// Sets the initial visibility for the default selection, since no item event fires on
			// construction.
			updateRoughVis();
		}
		
		private void updateRoughVis() {
			// Reference comparison against the constant is intended: the combo box holds these
			// exact instances, so identity matches the selected option.
			boolean vis = d_slipCB.getSelectedItem() == ROUGH_SLIP;
			d_roughnessLbl.setVisible(vis);
			d_roughnessFld.setVisible(vis);
		}
		
		public void add(GridBagHelper gb) {
			gb.addRow(Intl.intl("Tangential Boundary Condition:"), d_slipCB, d_roughnessLbl, d_roughnessFld, 1.0);
		}
		
		public void loadData(ISlip slip) {
			// Roughness is reset to 0 m first so free, no-slip and null inputs never keep a stale
			// roughness; for null the slip choice itself is left unchanged.
			d_roughnessFld.setValue(new UnitDouble(0, SI.METER));
			if(slip instanceof ISlip.FreeSlip) {
				d_slipCB.setSelectedItem(FREE_SLIP);
			} else if(slip instanceof ISlip.NoSlip) {
				d_slipCB.setSelectedItem(NO_SLIP);
			} else if(slip instanceof ISlip.RoughSlip) {
				d_slipCB.setSelectedItem(ROUGH_SLIP);
				final ISlip.RoughSlip rs = (ISlip.RoughSlip) slip;
				d_roughnessFld.setValue(rs.roughness);
			}
		}
		
		public ISlip saveData() {
			String selItem = (String) d_slipCB.getSelectedItem();
			// Reference comparison works only because the combo box was built from these same
			// field instances; any other string falls through to the assertion and null.
			if(selItem == FREE_SLIP) {
				return ISlip.FREE_SLIP;
			} else if(selItem == NO_SLIP) {
				return ISlip.NO_SLIP;
			} else if(selItem == ROUGH_SLIP) {
				return new ISlip.RoughSlip(d_roughnessFld.getValue());
			} else {
				// Unreachable while the combo box holds only the three constants; returns null if
				// it is ever reached with assertions disabled.
				assert false;
				return null;
			}
		}
	}
	
}
