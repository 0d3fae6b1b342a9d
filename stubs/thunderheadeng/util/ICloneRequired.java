// Stand-in for the maker's thunderheadeng library (not available): marks objects that must offer a public clone().
package thunderheadeng.util;

/**
 * Cloneable with a public clone, so callers can clone through this interface.
 */
public interface ICloneRequired extends Cloneable
{
	public Object clone();
}
