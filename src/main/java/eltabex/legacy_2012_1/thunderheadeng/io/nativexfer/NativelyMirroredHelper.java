/*
 * Helper for mirrored objects: the first markNativeDirty since the flag was cleared also queues an
 * update through Native.manager, and later calls made while it is still dirty queue nothing.
 */
package eltabex.legacy_2012_1.thunderheadeng.io.nativexfer;

public final class NativelyMirroredHelper extends NativeObjectHelper 
{

	private static final long serialVersionUID = -5169892897181154893L;
		
	public NativelyMirroredHelper (INativelyMirrored baseObj)
	{
		super (baseObj);
	}	
	
	protected final INativelyMirrored getBaseObject ()
	{
		return (INativelyMirrored) super.getBaseObject();
	}
	
	public void markNativeDirty ()
	{
		if (!isNativeDirty())
		{			
			super.markNativeDirty ();
			
			Native.manager.markPeerDirty (getBaseObject());			
		}
	}	
	
}
