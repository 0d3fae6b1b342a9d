package eltabex.legacy_2006_2.thunderheadeng.io.nativexfer;

import eltabex.legacy_2006_2.thunderheadeng.util.KeyableObject;

public abstract class ANativeObject extends KeyableObject implements INativeObject
{
	/** For versioning */
	static final long serialVersionUID = 1L;

	/** Is an update needed? */
	private boolean d_nativeDirty = false;

	/**
	 * This should be called by construction to detect which events should trigger updates.
	 * 
	 */
	protected void nativeConstructed(Class clazz)
	{
		// The object is flagged dirty only when called for the class that resolveNativeClass
		// returns. A superclass constructor that passes its own class therefore does not flag an
		// object of a more derived native class.
		if (clazz.equals(this.resolveNativeClass()))
		{
			this.markNativeDirty();
		}
	}

	/**
	 * This is called when an object can first be interacted with.
	 * 
	 */
	public void createPeer()
	{
		// Subclasses must override this, because clone calls it.
		throw new UnsupportedOperationException();
	}

	/**
	 * Called when an object is no longer needed and will not be accessed/updated any longer.
	 * 
	 */
	public void dispose()
	{
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		// The copy starts with the same dirty flag as the original; createPeer is then called on
		// the copy.
		ANativeObject clone = (ANativeObject) super.clone();
		clone.createPeer();
		return clone;
	}
	
	/**
	 * Marks as needing an update
	 */
	public void markNativeDirty()
	{
		this.d_nativeDirty = true;
	}

	/**
	 * Marks as not needing an update
	 */
	public void markNativeClean()
	{
		this.d_nativeDirty = false;
	}

	/**
	 * Does this object need to be updated?
	 */
	public final boolean isNativeDirty()
	{
		return this.d_nativeDirty;
	}
}
