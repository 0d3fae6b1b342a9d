/*
 * Immutable description of a generic particle type. It bundles thermal, pyrolysis, size, output
 * and coloring settings plus a droplet rate. Changing the output yields a modified shallow copy
 * instead of mutating this instance, and equality compares the five settings objects.
 */
package eltabex.legacy_2012_1.domain.particle;

import java.awt.Color;

import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.util.Util;

public class GenericPartDesc implements IParticleDesc, Cloneable {
	static final long serialVersionUID = 1L;

	public final ThermalProps	d_thermalProps;
	public final Pyrolysis		d_pyrolysis;
	public final SizeDistribution d_sizeDist;
	public final Output			d_output;
	public final IColoring		d_coloring;
	public final int			d_dropsPerSec;

	// === Construction, Equality/Hashcode ======================================
	public GenericPartDesc() {
		// The defaults are an output with sampling factor 10, no coloring (so getColor gives
		// yellow) and a rate of -1.
		this(new ThermalProps(), new Pyrolysis(), new SizeDistribution(), new Output(10), null, -1);
	}

	public GenericPartDesc(	ThermalProps thermalProps,
							Pyrolysis pyrolysis,
							SizeDistribution sizeDist,
							Output output,
							IColoring coloring,
							int dropsPerSec) {
		d_thermalProps = thermalProps;
		d_pyrolysis = pyrolysis;
		d_sizeDist = sizeDist;
		d_output = output;
		d_coloring = coloring;
		d_dropsPerSec = dropsPerSec;
	}

	@Override
	protected GenericPartDesc clone() {
		try {
			// Shallow copy: every component object is shared with the original. Since the class
			// implements Cloneable, Object.clone does not throw here.
			return (GenericPartDesc) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GenericPartDesc)) {
			return false;
		}

		final GenericPartDesc desc = (GenericPartDesc) obj;
		// d_dropsPerSec is left out of both equality and the hash, so descriptions that differ
		// only in rate compare equal.
		return d_thermalProps.equals(desc.d_thermalProps)
				&& d_pyrolysis.equals(desc.d_pyrolysis)
				&& d_sizeDist.equals(desc.d_sizeDist)
				&& d_output.equals(desc.d_output)
				&& theUtil.equal(d_coloring, desc.d_coloring);
	}

	@Override
	public int hashCode() {
		return 36973140 + d_thermalProps.hashCode() + d_pyrolysis.hashCode() + d_sizeDist.hashCode() + d_output.hashCode() + theUtil.hashCode(d_coloring);
	}

	// === Color ================================================================

	@Override
	public Color getColor() {
		// A null coloring fails the instanceof test and falls through to yellow, as does any
		// coloring type other than ConstColoring.
		if (d_coloring instanceof ConstColoring) {
			return ((ConstColoring) d_coloring).d_color;
		} else {
			return Color.YELLOW;
		}
	}

	// === Misc =================================================================

	@Override
	public boolean isMassless() {
		return false;
	}

	@Override
	public boolean invokesMixFrac() {
		return false;
	}

	@Override
	public Output getOutput() {
		return d_output;
	}

	@Override
	public IParticleDesc setOutput(Output output) {
		GenericPartDesc desc = clone();
		try {
			// Writes the final field on the copy only, leaving this instance unchanged. If the
			// write throws, the copy is returned still holding the old output.
			Util.assignFinalField(desc, "d_output", output);
		} catch (Exception e) {
			assert false;
			e.printStackTrace();
		}
		return desc;
	}
}
