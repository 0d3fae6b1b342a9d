// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the default transform preview, copies of the objects shown by a second display manager.
package thunderheadeng.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.IDisplayMgr;

/**
 * Copies of the objects are displayed by the copy manager, whose scenes the caller moves with the
 * transform as a whole. Unless in copy mode, the originals are taken out of the source manager's
 * scenes meanwhile, so only the moving copies are seen.
 */
public class BasicTransformPreview<T> implements ITransformPreview
{
	private final IDisplayMgr<T> d_srcMgr;
	private final IDisplayMgr<T> d_copyMgr;
	private final List<T> d_objs;
	private boolean d_copyMode;

	public BasicTransformPreview(IDisplayMgr<T> srcMgr, IDisplayMgr<T> copyMgr,
			Collection<? extends T> objs, boolean copyMode)
	{
		d_srcMgr = srcMgr;
		d_copyMgr = copyMgr;
		d_objs = new ArrayList<>(objs);
		d_copyMode = copyMode;
		d_copyMgr.addDisplays(d_objs);
		if(!copyMode)
			d_srcMgr.removeFromScene(d_objs);
	}

	/** Nothing to do: the copies follow the transform of their scenes, set by the caller. */
	@Override
	public void setTransform(Matrix4d xform) {}

	@Override
	public void setCopyMode(boolean copyMode)
	{
		if(copyMode == d_copyMode)
			return;
		d_copyMode = copyMode;
		if(copyMode)
			d_srcMgr.addToScene(d_objs);
		else
			d_srcMgr.removeFromScene(d_objs);
	}

	@Override
	public void end()
	{
		d_copyMgr.removeDisplays(d_objs);
		if(!d_copyMode)
			d_srcMgr.addToScene(d_objs);
		d_copyMode = true;
	}
}
