// Stand-in for the maker's CAD import/export library (thunderheadeng.cad, not available): reads only
// Wavefront OBJ files; BIMType is the building-element type an imported object is tagged with.
package thunderheadeng.cad.bim;

/**
 * Building-element type of an imported object. Saved with the objects of a model (as enum
 * constant names). Files without building information (such as OBJ) give UNKNOWN.
 */
public enum BIMType
{
	/** No building-element type known. */
	UNKNOWN,
	/** A room or other bounded volume of air. */
	Space;

	/**
	 * True if this is the given type or one of its subtypes (none of the types here has
	 * subtypes).
	 */
	public boolean isDescendentOf(BIMType type)
	{
		return this == type;
	}
}
