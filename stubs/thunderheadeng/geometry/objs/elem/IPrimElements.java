// Stand-in for the maker's thunderheadeng geometry library (not available): the elements of one primitive, as picking hands them out with a hit.
package thunderheadeng.geometry.objs.elem;

import thunderheadeng.util.IPropertySet;

/** The element data of a single primitive. */
public interface IPrimElements
{
	/** For hits on things without element data. */
	public static final IPrimElements NONE = () -> Elements.NONE;

	/** @return the primitive's element set (see {@link Elements}). */
	public IPropertySet getElements();
}
