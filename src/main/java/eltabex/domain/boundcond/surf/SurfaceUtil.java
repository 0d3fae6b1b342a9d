package eltabex.domain.boundcond.surf;

/**
 * Comparisons of surface descriptions across their kinds.
 */
public final class SurfaceUtil {

	private SurfaceUtil() {}

	/**
	 * True when both descriptions give the same surface. An adiabatic description is compared in
	 * its general form, a constant temperature description with adiabatic regulation.
	 */
	public static boolean surfDescEquals(ISurfDesc a, ISurfDesc b) {
		// The same reference, including both null, counts as equal.
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		return toGeneralForm(a).equals(toGeneralForm(b));
	}

	private static ISurfDesc toGeneralForm(ISurfDesc desc) {
		// Only the adiabatic kind is mapped; every other description is compared as it is.
		return desc instanceof SurfDescStatic.Adiabatic ? SurfDescStatic.Adiabatic.getNonStaticRep() : desc;
	}
}
