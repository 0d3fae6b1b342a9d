package eltabex.mv.displays;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.mv.PyroDrawProps;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.manip.HandleGroup;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;

/**
 * Display manager for {@link HandleGroup}s.
 */
public class HandleDispMgr extends APyroDisplayMgr<HandleGroup, GeomDisplayMgr.CapDisplay> {

	public HandleDispMgr(PyroMod mod, ModelScene scene, DisplayFilter filter) {
		// There is no model view here, so createDisplay fetches drawing properties from the
		// application instead.
		super(mod, null, newSceneMap(scene), HandleGroup.class, filter);
	}

	/**
	 * Nothing is added up front; handle groups only get displays through events.
	 */
	@Override
	public void addAll() { 
	}

	@Override
	protected GeomDisplayMgr.CapDisplay createDisplay(HandleGroup obj, boolean visible, 
			boolean selected) {
		
		PyroDrawProps dispProps = EltaBex.getApp().getModelView().getDrawProps();
		GeomDisplayMgr.CapDisplay disp = new GeomDisplayMgr.CapDisplay(dispProps, obj, null, false, false);
		disp.setSelected(selected);
		disp.setVisible(visible);
		return disp;
	}

	/**
	 * Special handling for the handle disp mgr: You can't copy handles, so don't have any transform preview here.
	 * Bail out and return the EMPTY instance of transform preview.
	 */
	@Override
	public ITransformPreview getTransformPreview(
			IDisplayMgr<? super HandleGroup> copyMgr,
			Collection<? extends HandleGroup> objs, boolean copyMode) {
		return EmptyTransformPreview.INSTANCE;
	}
	
	@Override
	protected boolean isVisible(HandleGroup obj) {
		// Visibility depends only on the filter, not on any flag of the handle group.
		return !isFiltered(obj); // If obj is filtered, then you can't see it...
	}
}
