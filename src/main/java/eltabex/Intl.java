package eltabex;

/**
 * The text shown to the user. The program ships in one language, so each text is shown as given.
 */
public final class Intl {

	private Intl() {
	}

	public static String intl(String text) {
		// Every text shown to the user goes through this call. It is returned unchanged.
		return text;
	}
}
