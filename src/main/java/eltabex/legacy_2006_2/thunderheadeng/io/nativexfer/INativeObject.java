package eltabex.legacy_2006_2.thunderheadeng.io.nativexfer;

import eltabex.legacy_2006_2.thunderheadeng.util.Keyable;

/**
 * Defines an object that can be used with a native library
 */
public interface INativeObject extends Keyable
{
	/**
	 * Return which native class this class should be compared against
	 */
	public Class resolveNativeClass();
}
