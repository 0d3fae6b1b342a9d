// Stand-in for the maker's thunderheadeng library (not available): base class doing the reference counting of a Disposable.
package thunderheadeng.util;

/**
 * DisposableObject is a helper abstract class that implements the reference counting
 * neccessary for the Disposable interface. The count starts at 1 for the creator.
 */
public abstract class DisposableObject implements Disposable
{
	private int d_numReferences = 1;

	@Override
	public void acquire()
	{
		++d_numReferences;
	}

	@Override
	public void release()
	{
		--d_numReferences;
		if (d_numReferences <= 0)
			dispose();
	}
}
