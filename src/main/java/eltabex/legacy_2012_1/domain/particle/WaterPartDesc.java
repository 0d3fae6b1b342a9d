package eltabex.legacy_2012_1.domain.particle;

import java.awt.Color;

/**
 * Water droplets. The defaults of the generic description (melting at 0 C, evaporating at 100 C
 * with the heat of vaporization of water) are those of water.
 */
public class WaterPartDesc extends GenericPartDesc {
	static final long serialVersionUID = 1L;

	public WaterPartDesc() {
		this(new ThermalProps(), new Pyrolysis(), new SizeDistribution(), new Output(10), null, -1);
	}

	public WaterPartDesc(ThermalProps thermalProps,
						 Pyrolysis pyrolysis,
						 SizeDistribution sizeDist,
						 Output output,
						 IColoring coloring,
						 int dropsPerSec) {
		super(thermalProps, pyrolysis, sizeDist, output, coloring, dropsPerSec);
	}

	@Override
	public boolean equals(Object obj) {
		// Only another WaterPartDesc matches, so a FuelPartDesc with equal fields is never equal.
		return obj instanceof WaterPartDesc && super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Adding 2 keeps this hash apart from FuelPartDesc, which adds 1 for otherwise equal
		// fields.
		return 31 * super.hashCode() + 2;
	}

	/**
	 * Water droplets without a constant color are drawn blue.
	 */
	@Override
	public Color getColor() {
		// Only a ConstColoring supplies a color. A null or any other coloring falls back to blue.
		return d_coloring instanceof ConstColoring ? ((ConstColoring) d_coloring).d_color : Color.BLUE;
	}
}
