package eltabex.legacy_2012_1.domain.particle;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
 * Pyrolysis of fuel droplets: they always evaporate, and the vapor burns with the given heat of
 * combustion.
 */
public class FuelPyrolysis extends Pyrolysis {
	static final long serialVersionUID = 1L;

	public final UnitDouble d_heatOfCombustion;

	/**
	 * The default pyrolysis with a heat of combustion of 44,000 kJ/kg.
	 */
	public FuelPyrolysis() {
		this(new Pyrolysis(), SIUS.newud(44000., UnitSystem.HEAT_OF_COMBUSTION));
	}

	private FuelPyrolysis(Pyrolysis py, UnitDouble heatOfCombustion) {
		// The melting temperature, vaporization temperature and heat of vaporization are taken
		// from a default Pyrolysis, so fuel defaults follow the generic ones.
		this(py.d_meltingTemp, py.d_vapTemp, py.d_heatOfVap, heatOfCombustion);
	}

	public FuelPyrolysis(UnitDouble meltingTemp,
						 UnitDouble vapTemp,
						 UnitDouble heatOfVap,
						 UnitDouble heatOfCombustion) {
		// The fixed true and null arguments are the same for every fuel pyrolysis. Only the
		// temperatures and heats come from the caller.
		super(meltingTemp, true, vapTemp, heatOfVap, null);
		d_heatOfCombustion = heatOfCombustion;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FuelPyrolysis
				&& super.equals(obj)
				&& theUtil.equal(d_heatOfCombustion, ((FuelPyrolysis) obj).d_heatOfCombustion);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + theUtil.hashCode(d_heatOfCombustion);
	}
}
