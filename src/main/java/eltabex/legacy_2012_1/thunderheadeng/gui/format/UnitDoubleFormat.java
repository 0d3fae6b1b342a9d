/*
 * Formats and parses UnitDouble values using an IUnitType's current unit, and passes that unit
 * type's changes on to its own observers. Parsing always reads text in the unit type's current
 * unit. Formatting uses that unit when d_formatWithUnit is set, and the value's own unit
 * otherwise. The object observes the unit type from construction on. On any update it only marks
 * its ObservableProxy as changed.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.format;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.units.IUnitType;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Global;
import eltabex.legacy_2012_1.thunderheadeng.util.IObservable;
import eltabex.legacy_2012_1.thunderheadeng.util.IObserver;
import eltabex.legacy_2012_1.thunderheadeng.util.ObservableProxy;

public class UnitDoubleFormat extends AFormat<UnitDouble> implements IObserver, IObservable {
	private static final long serialVersionUID = -4714104436022336354L;
	private final IUnitType d_unit;
	private final boolean d_formatWithUnit;
	private final ObservableProxy d_observableHelper;
	
	public UnitDoubleFormat(IUnitType unit) {
		this(unit, true);
	}

	public UnitDoubleFormat(IUnitType compabilityUnit, boolean displayOnlyCompabilityUnit) {
		d_unit = compabilityUnit;
		// Registering here means a later change of the unit type reaches update below.
		d_unit.addObserver(this, true);
		
		d_formatWithUnit = displayOnlyCompabilityUnit;
		d_observableHelper = new ObservableProxy(this);
	}

	@Override
	protected UnitDouble parse(String s) throws ParseException {
		Unit unit = d_unit.getUnit();
		return Global.parseUnitDouble(s, unit);
	}

	@Override
	protected String toString(UnitDouble val) {
		// E.g. a value of 2 m while the unit type is set to feet shows in feet when the flag is
		// true, and as 2 m when it is false.
		Unit displayUnit = d_formatWithUnit && d_unit != null ? d_unit.getUnit() : val.getUnit();
		return Global.format(val.getValue(displayUnit), displayUnit);
	}

	@Override
	public void update(IObservable obj, Object arg) {
		d_observableHelper.setChanged(true);
	}

	@Override
	public void addObserver(IObserver o, boolean mayUnref) {
		d_observableHelper.addObserver(o, mayUnref);
	}

	@Override
	public void deleteObserver(IObserver o) {
		d_observableHelper.deleteObserver(o);
	}
}
