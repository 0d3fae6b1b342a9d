// Stand-in for the maker's thunderheadeng library (not available): Intl, the library's lookup of
// the text shown to the user. The program ships in one language, so each text is shown as given.
package thunderheadeng;

public final class Intl
{
	private Intl()
	{
	}

	public static String intl(String text)
	{
		return text;
	}
}
