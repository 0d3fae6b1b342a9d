package eltabex.legacy_2012_1.legacy.v45.domain.measure;

/**
 * Legacy Measurements.
 */
public class Measurements {
	static final long serialVersionUID = 1L;
	
	public enum VelocitySign {
		/** U, V, and W will always be positive */
		ALWAYS_POSITIVE,
		/** velocity component will match sign of U component */
		MATCH_U,
		/** velocity component will match sign of V component */
		MATCH_V,
		/** velocity component will match sign of W component */
		MATCH_W;

		public eltabex.legacy_2012_1.domain.quantity.VelocitySign fromLegacy() {
			// Mapping is by ordinal, so both enums must declare their constants in the same order
			// and this one must not have more constants.
			return eltabex.legacy_2012_1.domain.quantity.VelocitySign.values()[ordinal()];
		}
	}
}
