/*
 * Edits the initial-environment properties of one or more InitRegion objects inside a
 * ModelObjectDialog: temperature, density, and per-species fractions given either as mass or as
 * volume fractions. load reads each property across all the regions. A property whose values
 * differ shows as an indeterminate checkbox, a blank field, blank table cells or no radio button
 * selected. save writes back only the properties the user left determinate. The table rows follow
 * the name-sorted species list d_specs by index, so load, save and validateData all map row m to
 * d_specs.get(m).
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.SimParams;
import eltabex.domain.geom.InitRegion;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.NamedSorter;

import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.SortCache;

public class InitEditor implements ModelObjectDialog.IEditor<InitRegion> {
	/**
	 * Column titles used when a radio-button change rewrites the fraction column header together
	 * with its unit.
	 */
	private static final String MASS_FRAC_TITLE = Intl.intl("Mass Fraction");
	private static final String VOL_FRAC_TITLE = Intl.intl("Volume Fraction");
	
	private final guiMultiStateCheckBox d_tempCB;
	private final ValueField<UnitDouble> d_tempFld;
	private final guiMultiStateCheckBox d_densityCB;
	private final ValueField<UnitDouble> d_densityFld;
	
	private final guiButtonGroup d_specFracGroup;
	private final guiRadioButton d_massFracRB;
	private final guiRadioButton d_volFracRB;
	private final guiTable d_specTbl;
	
	/**
	 * Flattened and sorted species list; its order fixes the table's row order.
	 */
	private final SortCache<ExSpec> d_specs;
	
	public InitEditor(PyroMod domain) {
		d_tempCB = new guiMultiStateCheckBox(Intl.intl("Temperature:"));
		d_tempFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
		// Ticking a checkbox moves focus to its value field so the user can type right away.
		d_tempCB.addActionListener(e -> d_tempFld.requestFocusInWindow());
		// Null must be allowed: the field is blank for mixed values, and density has no default.
		d_tempFld.setNullAllowed(true);
		LinkStatus.link(d_tempCB, new Component[]{d_tempFld});
		
		d_densityCB = new guiMultiStateCheckBox(Intl.intl("Density:"));
		d_densityFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.DENSITY));
		d_densityCB.addActionListener(e -> d_densityFld.requestFocusInWindow());
		d_densityFld.setNullAllowed(true);
		LinkStatus.link(d_densityCB, new Component[]{d_densityFld});
		
		// The species must be sorted before the table is built, because the table takes its rows
		// and their order from d_specs.
		d_specs = sortSpecs(domain);
		d_specTbl = prepareSpecTbl(d_specs);
		
		d_massFracRB = new guiRadioButton(Intl.intl("Species as Mass Fraction"));
		d_volFracRB = new guiRadioButton(Intl.intl("Species as Volume Fraction"));
		d_specFracGroup = new guiButtonGroup(new AbstractButton[]{d_massFracRB, d_volFracRB});
		// Rewrites column 1's header with the selected fraction type and its current unit, and
		// re-enables the table that loadExSpec disables for mixed types. The header stays empty if
		// neither button is selected.
		ItemListener tableUpdater = e -> {
			String newHeader = "";
			UnitSystem us = EltaBex.getApp().getUnitSystem();
			if(d_massFracRB.isSelected()) {
	    		newHeader = MASS_FRAC_TITLE + " (" + us.getMassFractionUnit().toString() + ")";
	    	}
			if(d_volFracRB.isSelected()) {
	    		newHeader = VOL_FRAC_TITLE + " (" + us.getVolumeFractionUnit().toString() + ")";
	    	}
	    	d_specTbl.getColumnModel().getColumn(1).setHeaderValue(newHeader);
	    	d_specTbl.setEnabled(true);
	    	d_specTbl.updateUI();
		};
		// Mass fraction is selected before the listeners are attached, so the first header comes
		// from prepareSpecTbl and not from the listener.
		d_massFracRB.setSelected(true);
    	d_massFracRB.addItemListener(tableUpdater);
    	d_volFracRB.addItemListener(tableUpdater);
	}
	
	@Override
	public boolean isControllable(InitRegion obj) {
		return obj.isControllable();
	}

	private SortCache<ExSpec> sortSpecs(PyroMod domain) {
		ExSpecList exSpecs = domain.getExSpecList();
		return new SortCache<ExSpec>(exSpecs.flatten(), new NamedSorter());
	}

	private static guiTable prepareSpecTbl(SortCache<ExSpec> specs) {
		UnitSystem us = EltaBex.getApp().getUnitSystem();
		// Column 0 holds species names as String and column 1 holds fractions as Double; the
		// initial header assumes mass fractions.
		guiTable specTbl = guiTableUtil.fixedColumnTable(new String[]{Intl.intl("Species"), 
				String.format(Intl.intl("Mass Fraction (%s)"), us.getMassFractionUnit())}, 
				new Class[]{String.class, Double.class}, specs.size(), specs.size(), 0);
		for(int m = 0; m < specs.size(); m++) {
			specTbl.setValueAt(specs.get(m).getName(), m, 0);
		}
		// Only the fraction column can be edited; names come from d_specs.
		specTbl.setColumnEditable(0, false);
		return specTbl;
	}

	@Override
	public String getDialogTitle() {
		return Intl.intl("Initial Region Properties");
	}

	@Override
	public Class<InitRegion> getType() {
		return InitRegion.class;
	}

	@Override
	public List<Pair<String, guiPanel>> getExtraTabs() {
		return Collections.emptyList();
	}

	@Override
	public void add(ModelObjectDialog dlg, guiPanel basePanel) {
		add(basePanel);
	}

	public void add(guiPanel basePanel) {
		TitleSeparator title = new TitleSeparator(Intl.intl("Initial Environment Properties"));
		
		JScrollPane specSP = new JScrollPane(d_specTbl);
		// Width comes from the auto-sized columns; the height is fixed at 100 so the table
		// scrolls.
		int width = d_specTbl.autoSizeColumns();
		specSP.setPreferredSize(new Dimension(width, 100));
		String indent = "gapleft 18";
		
		basePanel.add(title, "span, grow, wrap");
		basePanel.add(d_tempCB, indent);
		basePanel.add(d_tempFld, "grow 0, wrap");
		
		basePanel.add(d_densityCB, indent);
		basePanel.add(d_densityFld, "grow 0, wrap");
		
		basePanel.add(d_massFracRB, indent + ", wrap");
		basePanel.add(d_volFracRB, indent + ", wrap");
	
		//	add scroll pane
		basePanel.add(specSP, indent + ", span, grow");
	}
	
	@Override
	public boolean validateData(Component parent, Collection<? extends InitRegion> objs, boolean showWarn, boolean allowModify) {
		
        // Only the row holding the predefined AIR species is checked; other species pass
        // unchecked.
        for(int m = 0; m < d_specs.size(); m++) {
        	ExSpec spec = d_specs.get(m);
        	if(ExSpecList.Predefined.AIR.spec.equals(spec)) {
            	Double dv =  (Double)d_specTbl.getValueAt(m, 1);
            	// A null or zero AIR value passes silently; any other value asks for confirmation,
            	// and Cancel or closing the prompt fails validation.
            	if(dv != null && dv != 0) {
            		// warn the user.
            		guiLabel bgMsg = new guiLabel(PyroGuiUtil.encodeToHtmlLabel(
            				Intl.intl("AIR is usually the background species and should be set to 0. It will\n" +
            						"automatically account for any unspecified mass fraction. If you have\n" + 
            						"defined a custom background species other than AIR, click OK to ignore\n" + 
            						"this warning.")));
            		
            		int option = JOptionPane.showConfirmDialog(parent, bgMsg, Intl.intl("Warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            		if(option != JOptionPane.OK_OPTION)
            			return false;
            	}
            }
        }
		return true;
	}

	@Override
	public void load(PyroMod domain, Collection<? extends InitRegion> objs) {
		// Ambient temperature from the simulation environment becomes the field default when the
		// regions have no temperature; density gets no default.
		SimParams.Environment env = domain.getSimParams().getEnvironment();
		loadCB(d_tempCB, d_tempFld, env.getAmbTemp(), InitRegion.tempProp, objs);
		loadCB(d_densityCB, d_densityFld, null, InitRegion.densityProp, objs);
		loadExSpec(InitRegion.specTypeProp, objs);
	}
	
	private static void loadCB(final guiMultiStateCheckBox cb, 
			final ValueField<UnitDouble> fld, final UnitDouble defVal,
			final Composite.IObjectProp<InitRegion, UnitDouble> prop, 
			final Collection<? extends InitRegion> objs) {
		// getProperty returns the NON_UNIFORM sentinel when the regions disagree and null when the
		// property is unset; the sentinel is compared by identity.
		Object val = Composite.getProperty(prop, objs);
		if(val == Composite.NON_UNIFORM) {
			cb.setState(guiMultiStateCheckBox.INDETERMINATE);
			fld.setValue(null);
		} else if(val == null) {
			cb.setSelected(false);
			fld.setValue(defVal);
		} else {
			cb.setSelected(true);
			fld.setValue((UnitDouble)val);
		}
	}

	private void loadExSpec(Composite.IObjectProp<InitRegion, InitRegion.SpecFractionType> typeProp, Collection<? extends InitRegion> objs) {
		// Mixed fraction types across regions clear both radio buttons and disable the table,
		// leaving its cells untouched; saveExSpec then skips all species data.
		Object typeVal = Composite.getProperty(typeProp, objs);
		Unit<?> unit = null;
        if (typeVal == Composite.NON_UNIFORM) {
            d_specFracGroup.clearSelection();
            d_specTbl.setEnabled(false);
            return;
        }

        if (typeVal.equals(InitRegion.SpecFractionType.MASS_FRACTION)) {
            d_massFracRB.setSelected(true);
            unit = EltaBex.getApp().getUnitSystem().getMassFractionUnit();
        } else if (typeVal.equals(InitRegion.SpecFractionType.VOLUME_FRACTION)) {
            d_volFracRB.setSelected(true);
            unit = EltaBex.getApp().getUnitSystem().getVolumeFractionUnit();
        }
        
        // The unit stays null for any other type value, so the table is not filled.
        if (unit != null) {
            // One property object is reused for every row by pointing currSpec at each species in
            // turn.
            InitRegion.SpecFracProp prop = new InitRegion.SpecFracProp();
            for(int m = 0; m < d_specs.size(); m++) {
                ExSpec spec = d_specs.get(m);
                prop.currSpec = spec;
                Object val = Composite.getProperty(prop, objs);
                // Differing values show as a blank cell; otherwise the stored value is converted
                // into the display unit of the selected fraction type.
                if(val == Composite.NON_UNIFORM) {
                	val = null;
                } else {
                	val = ((UnitDouble)val).getValue(unit);
                }
                d_specTbl.setValueAt(val, m, 1);
            }
        }
	}

	@Override
	public void save(PyroMod domain, Collection<? extends InitRegion> objs) {
		// Temperature, density and species are saved independently, so an indeterminate one does
		// not block the others.
		saveCB(d_tempCB, d_tempFld, InitRegion.tempProp, objs);
		saveCB(d_densityCB, d_densityFld, InitRegion.densityProp, objs);
		saveExSpec(InitRegion.specTypeProp, objs);
	}
	
	private static void saveCB(final guiMultiStateCheckBox cb, final ValueField<UnitDouble> fld,	
			final Composite.IObjectProp<InitRegion, UnitDouble> prop, 
			final Collection<? extends InitRegion> objs) {
		
		// An indeterminate checkbox means the regions differ and the user left them alone, so each
		// keeps its own value.
		if(cb.getState() == guiMultiStateCheckBox.INDETERMINATE)
			return;
		
		if(!cb.isSelected()) {
			// An unchecked box clears the property on every region.
			Composite.setProperty(prop, null, objs);
		} else {
			// must have an actual selection of the field from this point onward
			if(fld.getValue() != null)
				Composite.setProperty(prop, fld.getValue(), objs);
		}
	}

	private void saveExSpec(Composite.IObjectProp<InitRegion, InitRegion.SpecFractionType> typeProp, Collection<? extends InitRegion> objs) {
		Unit<?> unit = null;
        InitRegion.SpecFractionType type = null;

        // Neither button selected happens only after a mixed-type load; the species type and
        // fractions are then left as they are.
        if(!d_massFracRB.isSelected() && !d_volFracRB.isSelected())
            return;

        if (d_massFracRB.isSelected()) {
            unit = EltaBex.getApp().getUnitSystem().getMassFractionUnit();
            type = InitRegion.SpecFractionType.MASS_FRACTION;
        } else if (d_volFracRB.isSelected()) {
            unit = EltaBex.getApp().getUnitSystem().getVolumeFractionUnit();
            type = InitRegion.SpecFractionType.VOLUME_FRACTION;
        }
        
        if (unit != null && type != null) {
            // The fraction type is written before the values, so every region ends up with the
            // same type.
            Composite.setProperty(typeProp, type, objs);
            InitRegion.SpecFracProp prop = new InitRegion.SpecFracProp();
            
            for(int m = 0; m < d_specs.size(); m++) {
                ExSpec spec = d_specs.get(m);
                prop.currSpec = spec;
                Double dv = (Double)d_specTbl.getValueAt(m, 1);
                
                // Blank cells are skipped, so those species keep each region's existing value;
                // there is no way to clear a fraction from here.
                if (dv != null) {
                    // The number is tagged with the unit of the selected type, the same unit
                    // loadExSpec used to display it.
                    UnitDouble ud = new UnitDouble(dv, unit);
                    Composite.setProperty(prop, ud, objs);
                }
            }
        }
	}
}
