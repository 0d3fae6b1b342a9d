/*
 * Base for natively mirrored objects that refuses to be marked dirty.
 */
package eltabex.legacy_2006_2.thunderheadeng.io.nativexfer;

public abstract class ANativelyMirrored extends ANativeObject implements INativelyMirrored
{
	/** For versioning */
	static final long serialVersionUID = 1L;

	/**
	 * @see eltabex.legacy_2006_2.thunderheadeng.io.nativexfer.ANativeObject#markNativeDirty()
	 */
	public void markNativeDirty()
	{
		// nativeConstructed also reaches this when its class matches resolveNativeClass, so that
		// call throws too.
		throw new UnsupportedOperationException();
	}
}
