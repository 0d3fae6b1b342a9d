package eltabex.legacy_2012_1.thunderheadeng.io.nativexfer;

/**
 * Base of the objects whose data is mirrored by their native peer: marking one dirty sends its
 * data to the peer, at once or, while updates are paused, when they resume.
 */
public abstract class ANativelyMirrored extends ANativeObject implements INativelyMirrored
{
	/**
	 * Pause state is transient: a deserialized object starts unpaused with nothing pending.
	 */
	static final long serialVersionUID = 1L;

	/** Nesting depth of pauseUpdates calls. */
	private transient int t_pauseCount;
	/** Set when the object was marked dirty while updates were paused. */
	private transient boolean t_updatePending;

	@Override
	protected NativeObjectHelper createHelper()
	{
		return new NativelyMirroredHelper(this);
	}

	@Override
	public void markNativeDirty()
	{
		// While paused, only a flag is set, so many changes send the data once, at the last
		// resumeUpdates.
		if (t_pauseCount > 0)
			t_updatePending = true;
		else
			forceUpdate();
	}

	/** Sends the data to the native peer now. */
	protected void forceUpdate()
	{
		super.markNativeDirty();
	}

	/** Holds back updates until the matching resumeUpdates, so several changes go as one. */
	public void pauseUpdates()
	{
		t_pauseCount++;
	}

	/** Ends a pauseUpdates; the last one sends any change made meanwhile. */
	public void resumeUpdates()
	{
		// A resumeUpdates without a matching pause is ignored, so the count never goes below zero.
		if (t_pauseCount > 0 && --t_pauseCount == 0 && t_updatePending) {
			t_updatePending = false;
			forceUpdate();
		}
	}
}
