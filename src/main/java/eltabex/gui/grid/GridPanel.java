package eltabex.gui.grid;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.beans.PropertyChangeListener;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * A panel that allows the user to create a grid (by various methods) and outputs
 * the grid that is created.
 */
public class GridPanel extends CreateGridPanel {
	
	private static final long serialVersionUID = -8187637114237843941L;
	
	/** The various ways of creating a grid */
	private GridCreator[] d_creators;
	
	/** These values are always needed, no matter how it's created */
	ValueField<UnitDouble> d_minX;
	ValueField<UnitDouble> d_minY;
	ValueField<UnitDouble> d_minZ;
	ValueField<UnitDouble> d_maxX;
	ValueField<UnitDouble> d_maxY;
	ValueField<UnitDouble> d_maxZ;
	
	/**
	 * Creates a grid panel, allowing the user to pick from 1 or more creation methods.
	 * @param creators the creation methods to allow; at least 1 is needed; 
	 * 0 is the regular creator, 1 the non-uniform (meshmaker) creator
	 */
	public GridPanel(Integer... creators) {
		assert creators != null && creators.length > 0;

		d_minX = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
		d_minY = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
		d_minZ = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
		d_maxX = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
		d_maxY = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
		d_maxZ = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
		
		// Creator order follows the varargs order, so a creator's index is the panel selection
		// index used by validateData, getGrid and setValues; an unknown code leaves a null slot
		// when assertions are off.
		d_creators = new GridCreator[creators.length];
		for(int i=0; i<creators.length; ++i) {
			switch(creators[i]) {
			case 0: 
				d_creators[i] = new RegularGridCreator(this);
				break;
			case 1:
				d_creators[i] = new MeshmakerGridCreatorFDS(this);
				break;
			default: assert false;
			}
		}

		guiPanel[] panels = new guiPanel[creators.length];
		String[] names = new String[creators.length];
		for(int i=0; i<creators.length; ++i) {
			panels[i] = d_creators[i].getPanel();
			names[i] = d_creators[i].getPanelName();
		}
		// The header with the six bound fields is shared by every creator page, so bounds survive
		// switching between creation methods.
		this.setPanels(panels, getHeaderPanel(), names);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Base checks run first; the bound checks only run once the fields themselves hold
		// parseable values.
		if(!super.validateData(showWarn, allowModify)) return false;
		
		// check X bounds
		if(d_minX.getValue().ge(d_maxX.getValue(), 1e-06)) {
			return PyroGuiUtil.invalidateFld(this, 
				showWarn, allowModify, d_minX, 
				Intl.intl("Min X must be less than Max X."));
		}

		// check Y bounds
		if(d_minY.getValue().ge(d_maxY.getValue(), 1e-06)) {
			return PyroGuiUtil.invalidateFld(this, 
				showWarn, allowModify, d_minY, 
				Intl.intl("Min Y must be less than Max Y."));
		}

		// check Z bounds
		if(d_minZ.getValue().ge(d_maxZ.getValue(), 1e-06)) {
			return PyroGuiUtil.invalidateFld(this,
				showWarn, allowModify, d_minZ, 
				Intl.intl("Min Z must be less than Max Z."));
		}
		
		// Only the selected creator is validated; the others may hold stale or empty tables
		// without blocking.
		return d_creators[super.getSelection()].validateData(showWarn, allowModify);
	}
	
	/**
	 * Gets the grid that has been created, if valid. If it's not valid,
	 * it should be checked beforehand!
	 */
	public Grid getGrid() {
		// Min and Max points
		UnitPoint3D minPt = new UnitPoint3D(
				d_minX.getValue(), 
				d_minY.getValue(), 
				d_minZ.getValue());
		UnitPoint3D maxPt = new UnitPoint3D(
				d_maxX.getValue(), d_maxY.getValue(), d_maxZ.getValue());
		
		// Validate first: this builds the grid without checking order of bounds or creator input.
		return d_creators[super.getSelection()].createGrid(minPt, maxPt);
	}
	
	/**
	 * Sets the values in the panel according to the given grid
	 */
	public void setValues(Grid g) {
		if(g != null) {
			// Selection index 0 or 1 is assumed to match the creator at that slot, which only
			// holds when the panel was built with creators 0 and 1 in that order.
			if(RegularGridCreator.isGridRegular(g)) {
				super.setSelection(0);
			} else {
				super.setSelection(1);
			}
			
			// bounds
			d_minX.setValue(g.getMinPoint().xu());
			d_minY.setValue(g.getMinPoint().yu());
			d_minZ.setValue(g.getMinPoint().zu());
			d_maxX.setValue(g.getMaxPoint().xu());
			d_maxY.setValue(g.getMaxPoint().yu());
			d_maxZ.setValue(g.getMaxPoint().zu());
		} else {
			// With no grid, the panel resets to a unit cube from 0 to 1 in the source unit, which
			// passes the bound checks.
			Unit u = UnitSystem.getSource(UnitSystem.LENGTH).getUnit();
			super.setSelection(0);
			d_minX.setValue(new UnitDouble(0, u));
			d_minY.setValue(new UnitDouble(0, u));
			d_minZ.setValue(new UnitDouble(0, u));
			d_maxX.setValue(new UnitDouble(1, u));
			d_maxY.setValue(new UnitDouble(1, u));
			d_maxZ.setValue(new UnitDouble(1, u));
		}
		
		// The selected creator gets the real grid, possibly null; every other creator is cleared
		// so it cannot show data from an earlier grid.
		d_creators[super.getSelection()].setValues(g);
		
		// reset the other ones that weren't selected
		for(int m = 0; m < d_creators.length; m++) {
			if(m != super.getSelection()) {
				d_creators[m].setValues(null);
			}
		}
	}
	
	/**
	 * Adds a value change listener to get all value changes from this panel.
	 */
	public void addBoundsValueChangeListener(PropertyChangeListener listener) {
		d_minX.addValueChangeListener(listener);
		d_minY.addValueChangeListener(listener);
		d_minZ.addValueChangeListener(listener);
		d_maxX.addValueChangeListener(listener);
		d_maxY.addValueChangeListener(listener);
		d_maxZ.addValueChangeListener(listener);
	}
	
	/**
	 * Gets the panel that goes at the top of this one.
	 */
	private guiPanel getHeaderPanel() {
		guiPanel panel = new guiPanel(new MigLayout("insets 0, gapx 12, gapy 6"));
		
		// The custom policy walks min/max pairs per axis (min X, max X, min Y, ...) instead of the
		// row-by-row layout order.
		panel.setFocusTraversalPolicy(new CoordsFocusTP());
		panel.setFocusTraversalPolicyProvider(true);
		
		// mesh boundary
		panel.add(new guiLabel(Intl.intl("Mesh Boundary:")), "span, wrap 12");

		// mesh min
		panel.add(Box.createHorizontalGlue());
		panel.add(new guiLabel(Intl.intl("Min X") + ":"));
		panel.add(d_minX);
		panel.add(new guiLabel(Intl.intl("Min Y") + ":"));
		panel.add(d_minY);
		panel.add(new guiLabel(Intl.intl("Min Z") + ":"));
		// The glue at each row start plus the wrap lays the min and max fields out as a two-row,
		// six-column block.
		panel.add(d_minZ, "wrap");
		// mesh max
		panel.add(Box.createHorizontalGlue());
		panel.add(new guiLabel(Intl.intl("Max X") + ":"));
		panel.add(d_maxX);
		panel.add(new guiLabel(Intl.intl("Max Y") + ":"));
		panel.add(d_maxY);
		panel.add(new guiLabel(Intl.intl("Max Z") + ":"));
		panel.add(d_maxZ, "wrap");

		return panel;
	}
	
	/**
	 * Focus traversal policy just for the coordinates on the panel.
	 */
	private class CoordsFocusTP extends FocusTraversalPolicy {
		@Override
		public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
			if(aComponent.equals(d_minX)) return d_maxX;
			if(aComponent.equals(d_maxX)) return d_minY;
			if(aComponent.equals(d_minY)) return d_maxY;
			if(aComponent.equals(d_maxY)) return d_minZ;
			if(aComponent.equals(d_minZ)) return d_maxZ;
			// Returning null at the ends hands traversal on to the enclosing container's policy.
			if(aComponent.equals(d_maxZ)) return null;
			return d_minX;		// any unrecognized comp results in us going back to the start
		}

		@Override
		public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
			if(aComponent.equals(d_minX)) return null;
			if(aComponent.equals(d_maxX)) return d_minX;
			if(aComponent.equals(d_minY)) return d_maxX;
			if(aComponent.equals(d_maxY)) return d_minY;
			if(aComponent.equals(d_minZ)) return d_maxY;
			if(aComponent.equals(d_maxZ)) return d_minZ;
			return d_minX;		// any unrecognized comp results in us going back to the start
		}

		@Override
		public Component getDefaultComponent(Container focusCycleRoot) {
			return d_minX;
		}

		@Override
		public Component getLastComponent(Container focusCycleRoot) {
			return d_maxZ;
		}

		@Override
		public Component getFirstComponent(Container focusCycleRoot) {
			return d_minX;
		}
	}
	
	/**
	 * Gets the current unit for this panel
	 */
	public Unit getUnit() {
		return EltaBex.getApp().getUnitSystem().getLengthUnit();
	}
	
	/** Attempts to get a value from the given value field, returns
	 * <tt>null</tt> on error. */
	private UnitDouble tryGetVal(ValueField<UnitDouble> field) {
		// Validation runs silently and without changing the field, so these getters can be polled
		// while the user types.
		if(!field.validateData(false, false)) return null;
		return field.getValue();
	}
	
	/** Attempts to get the min X value, returns <tt>null</tt> on error. */
	public UnitDouble tryGetMinX() { return tryGetVal(d_minX); }

	/** Attempts to get the min Y value, returns <tt>null</tt> on error. */
	public UnitDouble tryGetMinY() { return tryGetVal(d_minY); }

	/** Attempts to get the min Z value, returns <tt>null</tt> on error. */
	public UnitDouble tryGetMinZ() { return tryGetVal(d_minZ); }

	/** Attempts to get the max X value, returns <tt>null</tt> on error. */
	public UnitDouble tryGetMaxX() { return tryGetVal(d_maxX); }

	/** Attempts to get the max Y value, returns <tt>null</tt> on error. */
	public UnitDouble tryGetMaxY() { return tryGetVal(d_maxY); }

	/** Attempts to get the max Z value, returns <tt>null</tt> on error. */
	public UnitDouble tryGetMaxZ() { return tryGetVal(d_maxZ); }
	
	public static final int X = 0;
	public static final int Y = 1;
	public static final int Z = 2;
	
	/**
	 * An unknown axis gives +infinity for min and -infinity for max, so the length max - min is
	 * -infinity and can never match a positive cell total.
	 */
	public UnitDouble getMin(int axis) {
		switch(axis) {
		case X: return d_minX.getValue();
		case Y: return d_minY.getValue();
		case Z: return d_minZ.getValue();
		default: return new UnitDouble(Double.POSITIVE_INFINITY, UnitSystem.getSource(UnitSystem.LENGTH).getUnit());
		}
	}

	public UnitDouble getMax(int axis) {
		switch(axis) {
		case X: return d_maxX.getValue();
		case Y: return d_maxY.getValue();
		case Z: return d_maxZ.getValue();
		default: return new UnitDouble(Double.NEGATIVE_INFINITY, UnitSystem.getSource(UnitSystem.LENGTH).getUnit());
		}
	}
	
	/**
	 * Forces this panel to request focus somewhere reasonable.
	 */
	public void giveFocus() {
		d_minX.requestFocusInWindow();
	}
}
