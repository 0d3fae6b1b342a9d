package eltabex.legacy_2012_1.domain.quantity;

import eltabex.Intl;

/**
 * How the sign of the velocity magnitude is chosen when velocity is output.
 */
public enum VelocitySign {
	/** U, V, and W will always be positive */
	ALWAYS_POSITIVE(Intl.intl("Always Positive")),
	/** velocity component will match sign of U component */
	MATCH_U(Intl.intl("Match U Sign")),
	/** velocity component will match sign of V component */
	MATCH_V(Intl.intl("Match V Sign")),
	/** velocity component will match sign of W component */
	MATCH_W(Intl.intl("Match W Sign"));

	private final String d_name;

	VelocitySign(String name) {
		d_name = name;
	}

	@Override
	public String toString() {
		// Returns the display label, not the constant name. Use name() where the constant itself
		// has to be identified.
		return d_name;
	}
}
