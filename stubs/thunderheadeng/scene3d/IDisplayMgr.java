// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the interface of a manager of the displays of objects of type T.
package thunderheadeng.scene3d;

import java.util.Collection;

import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;

/** Keeps a display for each object of type T it manages. */
public interface IDisplayMgr<T>
{
	/** Makes displays for the objects and puts them in the scenes. */
	public void addDisplays(Collection<? extends T> objs);

	/** Takes the objects' displays out of the scenes and drops them. */
	public void removeDisplays(Collection<? extends T> objs);

	/** Brings the objects' displays up to date. */
	public void updateDisplays(Collection<? extends T> objs);

	/** Brings the visibility of the objects' displays up to date. */
	public void updateVisibility(Collection<? extends T> objs);

	/** Puts the objects' existing displays in the scenes. */
	public void addToScene(Collection<? extends T> objs);

	/** Takes the objects' displays out of the scenes, keeping them. */
	public void removeFromScene(Collection<? extends T> objs);

	/** Makes displays for every object to manage. */
	public void addAll();

	public void removeAll();

	public void updateAll();

	/** @return what picks the object's display, or null. */
	public IPickable getPicker(T obj);

	/**
	 * @param copyMgr  the manager of the displays of the copies (copy mode)
	 * @param copyMode true if the transform makes copies of the objects
	 * @return the preview of a transform of the objects
	 */
	public ITransformPreview getTransformPreview(IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs,
		boolean copyMode);
}
