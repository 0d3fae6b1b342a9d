package eltabex.legacy_2012_1.thunderheadeng.io.nativexfer;

import eltabex.legacy_2012_1.thunderheadeng.util.Keyable;

/**
 * An object that has a peer in the native library, found there by its key.
 */
public interface INativeObject extends Keyable
{
	/** The native class this object's peer is made of. */
	public Class resolveNativeClass();
}
