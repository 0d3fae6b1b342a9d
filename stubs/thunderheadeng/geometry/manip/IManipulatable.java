// Stand-in for the maker's thunderheadeng geometry library (not available): geometry that offers drag handles for interactive editing.
package thunderheadeng.geometry.manip;

import java.util.function.Consumer;

/**
 * Implemented by geometry that can produce drag handles for interactive editing.
 */
public interface IManipulatable
{
	public void generateManipHandles( Consumer<? super IHandle> handles );
}
