package eltabex.legacy_2012_1.thunderheadeng.io.nativexfer;

/**
 * Interface for Java objects that have data that must be mirrored by
 * other related objects within native (C++) code.
 */
public interface INativelyMirrored extends INativeObject 
{
	/**
	 * Writes the object's mirrored state; NativeManager calls this between the start and end of an
	 * update command.
	 */
	public void writeNativeData (INativeStream stream);
	/**
	 * Called after the update command is written, so that later changes mark the object dirty
	 * again.
	 */
	public void markNativeClean ();
}
