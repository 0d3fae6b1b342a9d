package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * The velocity boundary condition of a surface: free slip, no slip or a rough wall.
 */
public interface ISlip extends Serializable {

	/**
	 * Shared instances; because these classes compare by type, any new FreeSlip or NoSlip equals
	 * them.
	 */
	public static final FreeSlip FREE_SLIP = new FreeSlip();
	public static final NoSlip NO_SLIP = new NoSlip();
	/**
	 * A smooth wall (zero roughness), the FDS default.
	 */
	public static final RoughSlip DEFAULT = new RoughSlip(new UnitDouble(0.0, SI.METER));

	public static class FreeSlip implements ISlip {
		static final long serialVersionUID = 1L;

		/**
		 * A constant hash, since all FreeSlip instances are equal.
		 */
		@Override public int hashCode() { return 0x3A1F5E21; }

		@Override public boolean equals(Object obj) {
			return obj instanceof FreeSlip;
		}
	}

	public static class NoSlip implements ISlip {
		static final long serialVersionUID = 1L;

		/**
		 * A constant hash, for the same reason as FreeSlip.
		 */
		@Override public int hashCode() { return 0x5C27D0B3; }

		@Override public boolean equals(Object obj) {
			return obj instanceof NoSlip;
		}
	}

	public static class RoughSlip implements ISlip {
		static final long serialVersionUID = 1L;

		/**
		 * Wall roughness as a length; DEFAULT uses 0 m.
		 */
		public final UnitDouble roughness;

		public RoughSlip(UnitDouble roughness) {
			this.roughness = roughness;
		}

		@Override public int hashCode() {
			int hash = 7;
			hash = 31 * hash + theUtil.hashCode(roughness);
			return hash;
		}

		/**
		 * Rough slips compare by their roughness only.
		 */
		@Override public boolean equals(Object obj) {
			if (!(obj instanceof RoughSlip)) return false;
			return theUtil.equal(roughness, ((RoughSlip) obj).roughness);
		}
	}
}
