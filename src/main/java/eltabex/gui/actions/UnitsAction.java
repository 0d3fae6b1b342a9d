package eltabex.gui.actions;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.MutuallyExclusiveAction;

/**
 * Chooses the unit system the values are shown and entered in. The two actions are shown as a
 * mutually exclusive group (View -> Units and the toolbar).
 */
public class UnitsAction extends MutuallyExclusiveAction {
	private static final long serialVersionUID = -4391180285513374902L;

	/**
	 * Both actions are built when the class loads, so their first selection reflects the unit
	 * system at that moment.
	 */
	public static final UnitsAction SI_ACTION = new UnitsAction(SIUS.getInstance());
	public static final UnitsAction NON_SI_UNITS_ACTION = new UnitsAction(EnglishUS.getInstance());

	private final UnitSystem d_system;

	private UnitsAction(UnitSystem system) {
		super(system.getSystemName(), isCurrent(system));
		d_system = system;
	}

	/** SI is the current system while the program's choice is not known. */
	private static boolean isCurrent(UnitSystem system) {
		UnitSystem current = Util.getUnitSystemSafe();
		// Compared by identity, so the current system must be the very instance getInstance
		// returns.
		return system == (current != null ? current : SIUS.getInstance());
	}

	@Override
	protected void stateChanged() {
		EltaBex app = EltaBex.getApp();
		// The action that is deselected has nothing to do.
		if (!isSelected() || app == null || app.getUnitSystem() == d_system)
			return;
		// Returning early when the system is already current avoids setting it again and firing a
		// second change event.
		app.setUnitSystem(d_system);
		PyroMod mod = app.getMediator();
		// Without a model the unit system still changes, but no event is sent.
		if (mod != null)
			mod.changedEvt(PyroMod.EVT_UNITSYSTEM_CHANGED);
	}
}
