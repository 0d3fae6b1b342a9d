package eltabex.legacy_2012_1.thunderheadeng.io.nativexfer;

import java.io.Serializable;

/**
 * Base of the objects with a native peer: the key, the peer and the dirty flag are kept by a
 * {@link NativeObjectHelper}.
 */
public abstract class ANativeObject implements INativeObject, Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	private NativeObjectHelper d_nativeHelper;

	protected ANativeObject()
	{
		// Runs in the base constructor, before subclass fields are initialized, so a createHelper
		// override must not rely on its own class's fields.
		d_nativeHelper = createHelper();
		d_nativeHelper.createPeer();
	}

	/** The helper for this object; mirrored objects use one that sends their data when dirty. */
	protected NativeObjectHelper createHelper()
	{
		return new NativeObjectHelper(this);
	}

	/**
	 * Called by each constructor with its own class: the object is marked dirty when the
	 * constructor of its native class has run.
	 */
	protected void nativeConstructed(Class<?> clazz)
	{
		d_nativeHelper.nativeConstructed(clazz);
	}

	@Override
	public Integer getKey()
	{
		return d_nativeHelper.getKey();
	}

	/** Marks as needing an update. */
	public void markNativeDirty()
	{
		d_nativeHelper.markNativeDirty();
	}

	/** Marks as not needing an update. */
	public void markNativeClean()
	{
		d_nativeHelper.markNativeClean();
	}

	/** Does this object need to be updated? */
	public final boolean isNativeDirty()
	{
		return d_nativeHelper.isNativeDirty();
	}

	/** Called when the object is no longer needed and will not be accessed or updated any more. */
	public void dispose()
	{
	}

	/** The clone gets its own helper and peer, marked dirty so its data is sent. */
	@Override
	public Object clone()
	{
		try {
			ANativeObject clone = (ANativeObject) super.clone();
			// super.clone copies the helper reference; without a new helper the clone would share
			// the original's key and peer.
			clone.d_nativeHelper = (NativeObjectHelper) d_nativeHelper.clone(clone);
			return clone;
		} catch (CloneNotSupportedException e) {
			// Cloneable is implemented, so this is not reached.
			throw new InternalError(e);
		}
	}
}
