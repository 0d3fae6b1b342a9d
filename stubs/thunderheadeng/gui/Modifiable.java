// Stand-in for the maker's thunderheadeng library (not available): an object that keeps track of
// whether it has been modified.
package thunderheadeng.gui;

public interface Modifiable
{
	/** @return true if the object has been modified */
	boolean isModified();

	/** Sets the modified state of the object. */
	public void setModified(boolean b);
}
