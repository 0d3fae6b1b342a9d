// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): helpers for material attributes.
package thunderheadeng.scene3d.geom;

import thunderheadeng.image.IImage;

/** Helpers for material attributes. */
public class MatUtil
{
	/** @return the attributes with every texture image in a form that compares by content. */
	public static IMatAttrs makeImagesHashable(IMatAttrs attrs)
	{
		return (attrs instanceof MatAttrs) ? ((MatAttrs) attrs).mapImages(IImage::makeHashable) : attrs;
	}

	/** @return true if the attributes can hold a color or texture for the channel. */
	public static boolean isSupported(IMatAttrs attrs, MatChannel chnl)
	{
		return attrs instanceof MatAttrs || attrs.getColor(chnl) != null || attrs.getTexture(chnl) != null;
	}
}
