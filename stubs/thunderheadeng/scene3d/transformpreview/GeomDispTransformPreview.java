// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the transform preview of geometry displays, which moves the displays themselves through a per-display transform animation.
package thunderheadeng.scene3d.transformpreview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Matrix4d;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.util.Pair;

/**
 * Copies of the objects are created in the copy manager. Out of copy mode the copies are hidden
 * and the original displays are drawn moved by the transform; in copy mode the originals stay at
 * rest and the copies, shown like their originals, sit in the copy manager's scenes, which the
 * caller moves with the transform as a whole.
 *
 * @param <T> type of the displayed objects
 * @param <D> type of their displays
 */
public class GeomDispTransformPreview<T, D> implements ITransformPreview
{
	/** The animation of a display at rest. */
	public static final PrimTransformAnim IDENTITY_ANIM = new PrimTransformAnim(identity());

	/**
	 * What the preview needs from the application's display managers.
	 */
	public interface IAppHook<T, D>
	{
		/** Gives each second display (v2) the visibility and selection of the first (v1). */
		void copyVis(IDisplayMgr<T> srcMgr, IDisplayMgr<T> destMgr, Collection<Pair<D, D>> displays);

		void hide(IDisplayMgr<T> mgr, Collection<? extends D> displays);

		/** The display of obj in mgr, or null. */
		D getDisplay(IDisplayMgr<T> mgr, T obj);

		void setDispAnim(IDisplayMgr<T> mgr, Collection<? extends D> displays,
				Function<D, PrimTransformAnim> anims);

		/** Called after the animations of mgr's displays changed. */
		void transformUpdated(IDisplayMgr<T> mgr);
	}

	private final IDisplayMgr<T> d_srcMgr;
	private final IDisplayMgr<T> d_copyMgr;
	private final IAppHook<T, D> d_hook;
	private final List<T> d_objs;
	private final List<Pair<D, D>> d_pairs; // (original, copy)
	private final List<D> d_srcDisps;
	private final List<D> d_copyDisps;
	private boolean d_copyMode;
	private PrimTransformAnim d_anim = IDENTITY_ANIM;

	public GeomDispTransformPreview(IDisplayMgr<T> srcMgr, IDisplayMgr<T> copyMgr,
			Collection<? extends T> objs, boolean copyMode, IAppHook<T, D> hook)
	{
		d_srcMgr = srcMgr;
		d_copyMgr = copyMgr;
		d_hook = hook;
		d_objs = new ArrayList<>(objs);
		d_copyMode = copyMode;

		d_copyMgr.addDisplays(d_objs);
		d_pairs = new ArrayList<>(d_objs.size());
		d_srcDisps = new ArrayList<>(d_objs.size());
		d_copyDisps = new ArrayList<>(d_objs.size());
		for(T obj : d_objs) {
			D src = hook.getDisplay(srcMgr, obj);
			D copy = hook.getDisplay(copyMgr, obj);
			if(src == null || copy == null)
				continue;
			d_pairs.add(new Pair<>(src, copy));
			d_srcDisps.add(src);
			d_copyDisps.add(copy);
		}
		applyMode();
	}

	private static Matrix4d identity()
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	private void applyMode()
	{
		if(d_copyMode) {
			d_hook.copyVis(d_srcMgr, d_copyMgr, d_pairs);
			setSrcAnim(IDENTITY_ANIM);
		}
		else {
			d_hook.hide(d_copyMgr, d_copyDisps);
			setSrcAnim(d_anim);
		}
	}

	private void setSrcAnim(PrimTransformAnim anim)
	{
		d_hook.setDispAnim(d_srcMgr, d_srcDisps, disp -> anim);
		d_hook.transformUpdated(d_srcMgr);
	}

	@Override
	public void setTransform(Matrix4d xform)
	{
		d_anim = xform == null ? IDENTITY_ANIM : new PrimTransformAnim(xform);
		if(!d_copyMode)
			setSrcAnim(d_anim);
	}

	@Override
	public void setCopyMode(boolean copyMode)
	{
		if(copyMode == d_copyMode)
			return;
		d_copyMode = copyMode;
		applyMode();
	}

	@Override
	public void end()
	{
		setSrcAnim(IDENTITY_ANIM);
		d_copyMgr.removeDisplays(d_objs);
	}
}
