/*
 * Looks up native images by file name, creating and registering a NativeImage when the native side
 * returns none.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

public class NativeImageMgr
{
	private static final int method_registerResource	= 0;
	private static final int method_unregisterResource1 = 1;
	private static final int method_unregisterResource2 = 2;
	private static final int method_getImage			= 3;
	
	private static final void registerImage(NativeImage image)
	{
		Native.manager.execStaticMethod
		(
			NativeImageMgr.class,method_registerResource,
			image.getBaseImage().getFilename(),
			image
		);
	}
	
	public static final NativeImage getImage(Image baseImage)
	{
		// The getImage request is flushed and its reply read while the write buffer is locked. A
		// null reply leads to a new image that is registered under the same file name.
		Native.manager.lockWriteBuffer();
		Native.manager.execStaticMethod
		(
			NativeImageMgr.class,method_getImage,
			baseImage.getFilename()
		);
		Native.manager.flush();
		NativeImage image = (NativeImage)Native.manager.read();
		Native.manager.unlockWriteBuffer();
		if(image == null)
		{
			image = new NativeImage(baseImage);
			registerImage(image);
		}
		return image;
	}
}
