package eltabex.legacy_2012_1.domain.particle;

/**
 * Fuel droplets: droplets whose vapor burns (see {@link FuelPyrolysis}).
 */
public class FuelPartDesc extends GenericPartDesc {
	static final long serialVersionUID = 1L;

	public FuelPartDesc() {
		this(new ThermalProps(), new FuelPyrolysis(), new SizeDistribution(), new Output(10), null, -1);
	}

	public FuelPartDesc(ThermalProps thermalProps,
						FuelPyrolysis pyrolysis,
						SizeDistribution sizeDist,
						Output output,
						IColoring coloring,
						int dropsPerSec) {
		super(thermalProps, pyrolysis, sizeDist, output, coloring, dropsPerSec);
	}

	@Override
	public boolean equals(Object obj) {
		// Only another FuelPartDesc matches. Fuel and water descriptions with the same fields stay
		// distinct.
		return obj instanceof FuelPartDesc && super.equals(obj);
	}

	@Override
	public int hashCode() {
		// The added 1 keeps this hash apart from other GenericPartDesc subclasses with equal
		// fields. WaterPartDesc adds 2.
		return 31 * super.hashCode() + 1;
	}

	/**
	 * Burning fuel vapor calls for the mixture fraction combustion model.
	 */
	@Override
	public boolean invokesMixFrac() {
		return true;
	}
}
