/*
 * Creates the native-side counterpart of an Image. The constructor flushes pending messages, then
 * uses Native.invokeAndWait to attach either the cached buffer or the file name to this object's
 * key. Finally it sends the file name as a method call.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.nio.ByteBuffer;

import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

public class NativeImage extends ANativelyMirrored
{
	static final long serialVersionUID = 1;
	private final Image d_baseImage;
	
	private static final int method_setFilename = 1;
	
	protected NativeImage(final Image baseImage)
	{
		d_baseImage = baseImage;
		
		//make sure all old messages are cleared before associating buffer or
		//filename
		Native.manager.flush();
		Native.invokeAndWait(new Runnable(){ public void run()
		{
			if(baseImage.isCached()) associateBuffer(getKey(),baseImage.getBuffer());
			else associateFilename(getKey(),baseImage.getFilename());
		}});
		
		Native.manager.execMethod
		(
			NativeImage.class,this,method_setFilename,
			baseImage.getFilename()
		);
	}
	
	/**
	 * Nothing is serialized here; image data reaches the native side only through the associate
	 * calls in the constructor.
	 */
	@Override public void writeNativeData(INativeStream writer){}
	
	@Override public Class resolveNativeClass(){ return NativeImage.class; }
	
	public Image getBaseImage(){ return d_baseImage; }

	private native void associateBuffer(int key, ByteBuffer buffer);
	private native void associateFilename(int key, String filename);
}
