// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): a scene: its objects, camera, model transform and cull boxes; draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The objects of a scene with the camera it is seen through. The model transform applies to all
 * objects; objects wholly outside a cull box are left out (of the bounds).
 */
public class ModelScene extends Object3D
{
	private final LinkedIdentityHashSet<IDisplayable> d_objs = new LinkedIdentityHashSet<>();
	private final List<ConvexHull> d_cullBoxes = new ArrayList<>();
	private Camera d_camera = null;
	private Matrix4d d_xform = null;

	public Camera getCamera()
	{
		return d_camera;
	}

	public void setCamera(Camera camera)
	{
		d_camera = camera;
	}

	/** Sets the transform of all objects of the scene (null for none). */
	public void setTransform(Matrix4d xform)
	{
		if (Objects.equals(d_xform, xform))
			return;
		d_xform = xform == null ? null : new Matrix4d(xform);
	}

	public Matrix4d getTransform()
	{
		return d_xform == null ? null : new Matrix4d(d_xform);
	}

	public void addObjects(IDisplayable... objs)
	{
		addObjects(Arrays.asList(objs));
	}

	public void addObjects(Collection<? extends IDisplayable> objs)
	{
		d_objs.addAll(objs);
	}

	public void removeObjects(IDisplayable... objs)
	{
		removeObjects(Arrays.asList(objs));
	}

	public void removeObjects(Collection<? extends IDisplayable> objs)
	{
		d_objs.removeAll(objs);
	}

	/** Adds objects that draw themselves, like addObjects. */
	public void addRenderableObjects(Collection<? extends IDisplayable> objs)
	{
		addObjects(objs);
	}

	public void removeRenderableObjects(Collection<? extends IDisplayable> objs)
	{
		removeObjects(objs);
	}

	public void removeAllObjects()
	{
		d_objs.clear();
	}

	/** @return the objects of the scene, in the order they were added. */
	public Collection<IDisplayable> getObjects()
	{
		return Collections.unmodifiableCollection(d_objs);
	}

	public void addCullBox(ConvexHull hull)
	{
		d_cullBoxes.add(hull);
	}

	public void removeCullBox(ConvexHull hull)
	{
		d_cullBoxes.remove(hull);
	}

	public void removeAllCullBoxes()
	{
		d_cullBoxes.clear();
	}

	@Override
	protected void addBounds(BoundsCalculator bc)
	{
		for (IDisplayable obj : d_objs) {
			if (!(obj instanceof Object3D))
				continue;
			AABox bb = ((Object3D) obj).getBoundingBox();
			if (!bb.isValid())
				continue;
			if (d_xform != null)
				bb = bb.transform(d_xform);
			if (!isCulled(bb))
				bc.add(bb);
		}
	}

	private boolean isCulled(AABox bb)
	{
		for (ConvexHull hull : d_cullBoxes) {
			if (hull.test(bb) == Containment.OUTSIDE)
				return true;
		}
		return false;
	}
}
