/*
 * Keyed helper that ties a Java object to its peer in native code through the shared
 * Native.manager. createPeer queues a create command for the base object's native class under this
 * helper's key. Finalization queues a delete for the base object, and deserialization queues a new
 * create. A dirty flag records whether data must be sent again, and nativeConstructed sets it only
 * when the given class equals the base object's native class.
 */
package eltabex.legacy_2012_1.thunderheadeng.io.nativexfer;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.legacy_2012_1.thunderheadeng.util.KeyableObject;

public class NativeObjectHelper extends KeyableObject 
{

	private static final long serialVersionUID = -2072751119891279627L;

	private boolean d_nativeDirty = false;
	private INativeObject d_baseObject;
			
	
	public NativeObjectHelper (INativeObject baseObj)
	{
		d_baseObject = baseObj;
	}
	
	public void nativeConstructed (Class <?> clazz)
	{
		if (clazz.equals (d_baseObject.resolveNativeClass()))
			markNativeDirty ();		
	}
	
	public void createPeer ()
	{		
		Native.manager.createPeer (d_baseObject.resolveNativeClass(), getKey());
	}
	
	protected void finalize () throws Throwable 
	{				
		Native.manager.deletePeer (d_baseObject);

		super.finalize();
	}
	
	protected INativeObject getBaseObject ()
	{
		return d_baseObject;
	}
	
	private void readObject (ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		
		// Fields are restored first so that the base object is set before createPeer asks it for
		// its native class.
		createPeer ();
	}
	
	/**
	 * The clone gets its own key, base object, peer and dirty state, so its data is sent again.
	 */
	public Object clone (INativeObject baseObj)
	{
		NativeObjectHelper clone = (NativeObjectHelper) super.clone();
		
		clone.d_baseObject = baseObj;		
		
		clone.createPeer();
		clone.markNativeDirty();
		
		return clone;
	}
	
	public void markNativeDirty ()
	{
		d_nativeDirty = true;
	}
	
	public void markNativeClean ()
	{
		d_nativeDirty = false;		
	}

	public final boolean isNativeDirty () 
	{
		return d_nativeDirty;
	}	
	
	
}
