package eltabex.legacy_2006_2.thunderheadeng.io.nativexfer;

/**
 * Defines an interface that stores its own data and has a native counterpart
 */
public interface INativelyMirrored extends INativeObject
{
	/**
	 * Write the data in this object to the stream
	 */
	public void writeNativeData( INativeStream stream );
	
	/**
	 * Marks this object as not needing to be read back in from a stream of native data.
	 * For example, if the data of an object changes, we mark it dirty and write the new
	 * version to the native side.  The native side may read the instance back in, but this
	 * information is unneeded and may be ignored, so the instance can be marked as clean
	 * again.  
	 */
	public void markNativeClean();
}
