/*
 * Looks up images by id in a static map of weak references, so a cached image can be garbage
 * collected once nothing else holds it. On a miss or a collected entry, the Creator builds a new
 * image (by default through Image.load), and a non-null result is stored.
 */
package eltabex.legacy_2012_1.thunderheadeng.image;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ImageManager
{
	private static final Map<String, WeakReference<Image>> s_imageCache = new HashMap<>();

	public interface Creator
	{
		Image create(String id);
	}

	public static class DefaultCreator implements Creator
	{
		public static final DefaultCreator INSTANCE = new DefaultCreator();

		@Override
		public Image create(String id)
		{
			return Image.load(id);
		}
	}

	public static final Image getImage(String id)
	{
		return getImage(id, DefaultCreator.INSTANCE);
	}

	public static final Image getImage(String id, Creator creator)
	{
		WeakReference<Image> imageref = s_imageCache.get(id);
		Image image = (imageref != null) ? imageref.get() : null;
		// A null creator makes this a plain lookup; a null from the creator is not cached, so the
		// next call tries again.
		if (image == null && creator != null)
		{
			image = creator.create(id);
			if (image != null)
			{
				s_imageCache.put(id, new WeakReference<>(image));
			}
		}
		return image;
	}
}
