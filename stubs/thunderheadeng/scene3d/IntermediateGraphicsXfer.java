// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): shares graphics objects between views by key, counting registrations.
package thunderheadeng.scene3d;

import java.util.HashMap;
import java.util.Map;

import thunderheadeng.util.Disposable;
import thunderheadeng.util.DisposableObject;

/**
 * Shares one graphics object per key and counts its registrations. A Disposable graphics object
 * is acquired when first registered and released when its last registration goes (or on dispose).
 */
public class IntermediateGraphicsXfer<K> extends DisposableObject
{
	private final Map<K, Counter> d_objs = new HashMap<>();

	private static class Counter
	{
		int refs = 1;
		final Object obj;

		Counter(Object obj)
		{
			this.obj = obj;
		}
	}

	public void registerGraphics(K key, Object graphics)
	{
		Counter c = d_objs.get(key);
		if (c == null) {
			if (graphics instanceof Disposable)
				((Disposable) graphics).acquire();
			d_objs.put(key, new Counter(graphics));
		} else {
			++c.refs;
		}
	}

	public void unregisterGraphics(K key)
	{
		Counter c = d_objs.get(key);
		if (c == null)
			return;
		if (--c.refs <= 0) {
			if (c.obj instanceof Disposable)
				((Disposable) c.obj).release();
			d_objs.remove(key);
		}
	}

	/** Releases every registered object, whatever its count. */
	@Override
	public void dispose()
	{
		for (Counter c : d_objs.values()) {
			if (c.obj instanceof Disposable)
				((Disposable) c.obj).release();
		}
		d_objs.clear();
	}
}
