// Stand-in for the maker's thunderheadeng library (not available): an int bit mask of option flags.
package thunderheadeng.util;

/**
 * Immutable set of option flags kept as the bits of an int.
 */
public class BitOptions
{
	private final int d_bits;

	public BitOptions(int bits)
	{
		d_bits = bits;
	}

	/** True when every bit of the given option (mask) is set. */
	public boolean get(int option)
	{
		return (d_bits & option) == option;
	}

	public int getRaw()
	{
		return d_bits;
	}
}
