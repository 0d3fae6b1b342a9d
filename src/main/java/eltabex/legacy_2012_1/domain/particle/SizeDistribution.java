/*
 * Describes a particle size distribution as a median diameter plus a distribution type. The type
 * is either the stateless Constant or a Rosin-Rammler shape with its own parameters. All fields
 * are final, and equality and hashing go field by field.
 */
package eltabex.legacy_2012_1.domain.particle;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class SizeDistribution implements Serializable {
	static final long serialVersionUID = 1L;

	public final UnitDouble d_medianDiameter;
	public final Type		d_type;

	// === Construction =========================================================

	public SizeDistribution() {
		// The default is a median of 500 micrometres with the default Rosin-Rammler type.
		this(new UnitDouble(500, SI.MICRO(SI.METER)), new RosinRammler());
	}

	public SizeDistribution(UnitDouble medianDiameter, Type type) {
		d_medianDiameter = medianDiameter;
		d_type = type;
	}

	// === Equality =============================================================

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SizeDistribution)) {
			return false;
		}

		final SizeDistribution dist = (SizeDistribution) obj;
		// Both fields must be non-null here, because equals is called on them directly.
		return d_medianDiameter.equals(dist.d_medianDiameter) && d_type.equals(dist.d_type);
	}

	@Override
	public int hashCode() {
		return 1665355757 + d_medianDiameter.hashCode() + d_type.hashCode();
	}

	// === Subclasses ===========================================================

	public interface Type extends Serializable {
	}

	public static class Constant implements Type {
		static final long serialVersionUID = 1L;

		@Override
		public boolean equals(Object obj) {
			// Constant has no state, so every Constant equals every other Constant and all share
			// one fixed hash.
			return obj == this || obj instanceof Constant;
		}

		@Override
		public int hashCode() {
			return -2110521542;
		}
	}

	public static class RosinRammler implements Type {
		static final long serialVersionUID = 1L;

		public final double		d_gammaD;
		public final UnitDouble d_minDiameter;
		public final UnitDouble d_maxDiameter;
		/**
		 * A nullable Double, left null by the shorter constructors, and compared through
		 * theUtil.equal.
		 */
		public final Double		d_sigma;

		public RosinRammler() {
			// Chains to a gamma of 2.4, a minimum of 20 micrometres, an infinite maximum and no
			// sigma.
			this(2.4);
		}

		public RosinRammler(double gammaD) {
			this(gammaD, new UnitDouble(20, SI.MICRO(SI.METER)), new UnitDouble(Double.POSITIVE_INFINITY, SI.MICRO(SI.METER)), null);
		}

		public RosinRammler(double gammaD, UnitDouble minDiameter, UnitDouble maxDiameter, Double sigma) {
			d_gammaD = gammaD;
			d_minDiameter = minDiameter;
			d_maxDiameter = maxDiameter;
			d_sigma = sigma;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof RosinRammler)) {
				return false;
			}

			final RosinRammler type = (RosinRammler) obj;
			// gammaD is compared with ==, so two instances must hold exactly the same double to be
			// equal.
			return d_gammaD == type.d_gammaD &&
					d_minDiameter.equals(type.d_minDiameter) &&
					d_maxDiameter.equals(type.d_maxDiameter) &&
					theUtil.equal(d_sigma, type.d_sigma); }

		@Override
		public int hashCode() {
			return 593801012 + theUtil.hashCode(d_gammaD) + d_minDiameter.hashCode() + d_maxDiameter.hashCode() + theUtil.hashCode(d_sigma);
		}
	}
}
