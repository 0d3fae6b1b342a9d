// Stand-in for the maker's thunderheadeng library (not available): NativeMirroredHelper, the
// dirty/pause bookkeeping of an INativelyMirrored object, sending its state when it changes.
package thunderheadeng.io.nativexfer;

/**
 * Tracks whether an object's native mirror is out of date and sends the state through
 * Native.manager when it is, unless updates are paused.
 */
public final class NativeMirroredHelper
{
	private final INativelyMirrored d_obj;
	private boolean d_dirty = false;
	private int d_pauseCount = 0;

	public NativeMirroredHelper( INativelyMirrored obj )
	{
		d_obj = obj;
	}

	/**
	 * Marks the mirror out of date and sends the state now, or on the last resumeUpdates().
	 */
	public void markNativeDirty()
	{
		d_dirty = true;
		if( d_pauseCount == 0 )
			Native.manager.update( d_obj );
	}

	public void markNativeClean()
	{
		d_dirty = false;
	}

	public boolean isNativeDirty()
	{
		return d_dirty;
	}

	/**
	 * Holds back updates until the matching resumeUpdates(); pauses nest.
	 */
	public void pauseUpdates()
	{
		d_pauseCount++;
	}

	/**
	 * Ends one pause; at the last one, a pending change is sent.
	 */
	public void resumeUpdates()
	{
		if( d_pauseCount > 0 && --d_pauseCount == 0 && d_dirty )
			Native.manager.update( d_obj );
	}
}
