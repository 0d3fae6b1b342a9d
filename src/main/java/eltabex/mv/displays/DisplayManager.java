/*
 * Builds and coordinates seven display managers (grid, floor images, general geometry, patches,
 * clipping objects, excluded clipping objects, labels) that turn domain objects into drawable
 * scene content, and acts itself as one display manager over all of them. The constructor splits
 * geometry by type predicates: vents and flow measurers, section boxes and camera states each go
 * to their own manager and scene, and the rest go to the main geometry manager. Most calls hand
 * each manager only the objects its ObjFilter accepts, walking the managers forward to add or
 * update and backward to remove. The model view's native materials are added, removed or updated
 * before the managers are asked to do the same.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.zones.Zone;
import eltabex.mv.ModelView;

import thunderheadeng.geometry.RTreef;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.transformpreview.CompositeTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class DisplayManager implements IPyroDisplayMgr<Object>{

	// models
	private final PyroMod d_domain;
	private final ModelView d_mv;
	
	// scenes
	private final ModelScene d_scene;
	/**
	 * Scene for patch geometry, which also holds the floor images whenever the view is not in 2D
	 * mode (see updateMode).
	 */
	private final ModelScene d_patchScene;
	/**
	 * In 2D mode the floor images move to the background scene and the grid moves to the grid
	 * scene.
	 */
	private final ModelScene d_backgroundScene, d_gridScene;
		
	// display filter
	public final DisplayFilter d_dispFilter;
			
	// display managers
	public final GridDisplayManager d_gridDispMan;
	public final FloorDisplayManager d_floorDispMan;
	public final GeomDisplayMgr d_geomDispMan;
	public final LabelMgr d_labelMan;
	public final GeomDisplayMgr d_patchDispMan;
	public final GeomDisplayMgr d_clipDispMan;
	public final GeomDisplayMgr d_exClipDispMan;

	/**
	 * The display managers above, in the order they are processed
	 */
	private IPyroDisplayMgr<?>[] d_allManagers;	
	
	/**
	 * The caps scene may be null, in which case the main geometry manager gets no clip-caps
	 * target. The initial scenes given to the floor and grid managers match the non-2D branch of
	 * updateMode.
	 */
	public DisplayManager(PyroMod domain, ModelView mv,
						  ModelScene scene, ModelScene capsScene, ModelScene patchScene, 
						  ModelScene backgroundScene, ModelScene gridScene, 
						  ModelScene clippingDisplayScene, ModelScene clipExclDisplayScene) {
		d_domain = domain;
		d_mv = mv;
		d_scene = scene;
		d_patchScene = patchScene;
		d_backgroundScene = backgroundScene;
		d_gridScene = gridScene;
		
		// object display filter
		d_dispFilter = new DisplayFilter();
		
		// the grid display
		d_gridDispMan = new GridDisplayManager(domain, scene, mv, d_dispFilter);
		
		// the floor image display manager
		d_floorDispMan = new FloorDisplayManager(domain, patchScene, mv, d_dispFilter);
		
		// object type filters for the geometry display managers
		Predicate<IPyroGeomSrc> patchFilter = new TypeFilter<IPyroGeomSrc>(Vent.class, FlowMeasurer.class);
		Predicate<IPyroGeomSrc> noclipFilter = new TypeFilter<IPyroGeomSrc>(SectionBox.class);
		Predicate<IPyroGeomSrc> exNoclipFilter = new TypeFilter<IPyroGeomSrc>(CameraState.class);
		// Anything that is a vent, flow measurer, section box or camera state is kept out of the
		// main geometry manager, because each of those types has its own manager below.
		Predicate<IPyroGeomSrc> geomFilter = patchFilter.or(noclipFilter).or(exNoclipFilter).negate();

		// geometry display manager
		GeomDisplayMgr.TargetSceneMap geomSceneMap = t -> {
			switch (t) {
			// ofNullable turns a missing caps scene into an empty target instead of failing.
			case CLIP_CAPS: return Optional.ofNullable(capsScene);
			case NORMAL	:	return Optional.of(scene);
			// Any other render target has no scene for the main geometry.
			default: return Optional.empty();
			}
		};
		d_geomDispMan = new GeomDisplayMgr(domain, mv, geomSceneMap, mv.getDrawProps(), d_dispFilter, geomFilter);

		// patch geometry display manager
		GeomDisplayMgr.TargetSceneMap patchSceneMap = GeomDisplayMgr.newSceneMap(patchScene);
		d_patchDispMan = new GeomDisplayMgr(domain, mv, patchSceneMap, mv.getDrawProps(),
											d_dispFilter, patchFilter);
		
		// clipping display manager
		GeomDisplayMgr.TargetSceneMap clippingSceneMap = GeomDisplayMgr.newSceneMap(clippingDisplayScene);
		d_clipDispMan = new GeomDisplayMgr(domain, mv, clippingSceneMap, mv.getDrawProps(),
				d_dispFilter, noclipFilter);
		
		// excluded clipping display manager
		GeomDisplayMgr.TargetSceneMap exClippingSceneMap = GeomDisplayMgr.newSceneMap(clipExclDisplayScene);			
		d_exClipDispMan = new GeomDisplayMgr(domain, mv, exClippingSceneMap, mv.getDrawProps(),
											 d_dispFilter, exNoclipFilter);
		
		// label displays
		ObjFilter<IPyroGeomSrc> labelFilter = new ObjFilter<>(IPyroGeomSrc.class, 
				new TypeFilter<IPyroGeomSrc>(
					IDevice.class, HvacNode.class, HvacDuct.class, Zone.class),
					HvacDevice.class, DryPipe.class
				);
		// The label manager is given the geometry and patch managers, so it must be created after
		// them.
		d_labelMan = new LabelMgr(domain, mv, scene, d_dispFilter, labelFilter, d_geomDispMan, d_patchDispMan);
		
		// list all the managers
		List<IPyroDisplayMgr> mgrs = new ArrayList<>();
		// This order sets the processing order everywhere. Adds and updates run from the grid
		// first to the labels last, while removals run from the labels first.
		mgrs.addAll(Arrays.asList(
			d_gridDispMan, d_floorDispMan, d_geomDispMan, d_patchDispMan, d_clipDispMan, d_exClipDispMan, d_labelMan)
		);
		d_allManagers = theUtil.toArray(mgrs, IPyroDisplayMgr.class);
	}
	
	@Override
	public Optional<RTreef<Object>> getSearchTree() { return Optional.empty(); }
		
	/**
	 * Grid boundaries are taken from the main geometry manager only.
	 */
	public GridMergeUtil.MergeResult getMergedGrids() {
		return d_geomDispMan.getGridBoundaries();
	}
	
	/**
	 * Moves the floor and grid displays to the scenes used by the given 2D/3D view mode
	 */
	public void updateMode(ModelView.IViewMode mode) {
		// Any mode that is not ViewMode2D takes the 3D branch.
		if (mode instanceof ModelView.ViewMode2D) {
			d_floorDispMan.setScene(FloorDisplayManager.newSceneMap(d_backgroundScene));
			d_gridDispMan.setScene(GridDisplayManager.newSceneMap(d_gridScene));
		} else {
			d_floorDispMan.setScene(FloorDisplayManager.newSceneMap(d_patchScene));
			d_gridDispMan.setScene(GridDisplayManager.newSceneMap(d_scene));
		}			
	}
	
	// IPyroDisplayMgr implementation //////////////////////////////////////////

	@Override
	public ObjFilter<Object> getObjFilter() { return new ObjFilter<>(Object.class, Filters.acceptAll()); }
	
	@Override
	public void removeAll() {
		// Materials are removed from the shared draw properties before each manager removes its
		// displays.
		d_mv.getNativeDrawProps().removeAllMats(d_domain);
		for (IPyroDisplayMgr mgr : getDispManagers()) mgr.removeAll();
	}

	@Override
	public void addAll() {
		// Materials are registered before any manager adds its displays.
		d_mv.getNativeDrawProps().addAllMats(d_domain);
		for (IPyroDisplayMgr mgr : getDispManagers()) mgr.addAll();
	}

	@Override
	public void processEvents(Events events, EventResult result) {
		// The draw properties see the events first, then each manager in list order, and all of
		// them write into the same EventResult.
		d_mv.getNativeDrawProps().update(events);
		for (IPyroDisplayMgr mgr : getDispManagers()) mgr.processEvents(events, result);
	}

	@Override
	public void updateClipping(ClippingManager clipMgr) {
		for (IPyroDisplayMgr mgr : getDispManagers()) mgr.updateClipping(clipMgr);
	}
	
	// implementation-specific routines ///////////////////////
	
	public IPyroDisplayMgr[] getDispManagers() { return d_allManagers; }
	
	public void add(Object... objs) { add(Arrays.asList(objs)); }
	
	public void add(Collection<?> objs) {
		// Each manager gets only the objects its filter accepts, so an object accepted by several
		// filters is added to each of those managers. addDisplays differs: it routes each object
		// to the first match only.
		for (IPyroDisplayMgr mgr : d_allManagers) {
			mgr.addDisplays(theUtil.filter(objs, mgr.getObjFilter().toArbitraryPredicate()));
		}
	}
	
	public void remove(Object... objs) { remove(Arrays.asList(objs)); }
	
	public void remove(Collection<?> objs) {
		// Walks the managers from last to first, so labels are removed before the geometry and
		// patch displays their manager was built with.
		for (int m = d_allManagers.length - 1; m >= 0; m--) {
			IPyroDisplayMgr mgr = d_allManagers[m];
			mgr.removeDisplays(theUtil.filter(objs, mgr.getObjFilter().toArbitraryPredicate()));
		}		
	}

	@Override
	public void removeFromScene(Collection<?> objs) {
		// Uses the same reverse order as remove.
		for (int m = d_allManagers.length - 1; m >= 0; m--) {
			IPyroDisplayMgr mgr = d_allManagers[m];
			mgr.removeFromScene(theUtil.filter(objs, mgr.getObjFilter().toArbitraryPredicate()));
		}
	}

	@Override
	public void addToScene(Collection<?> objs) {
		for (IPyroDisplayMgr mgr : d_allManagers) {
			mgr.addToScene(theUtil.filter(objs, mgr.getObjFilter().toArbitraryPredicate()));
		}
	}

	@Override
	public void updateVisibility(Collection<? extends Object> objs) {
		for (IPyroDisplayMgr mgr : d_allManagers) {
			mgr.updateVisibility(theUtil.filter(objs, mgr.getObjFilter().toArbitraryPredicate()));
		}
	}

	public Collection<IDisplayable> getDisplayObjs(Object... objs) { 
		return getDisplayObjs(Arrays.asList(objs));
	}

	public Collection<IDisplayable> getDisplayObjs(Collection<?> objs) {
		// The initial capacity allows one displayable per object, and the list grows if there are
		// more.
		Collection<IDisplayable> displays = new ArrayList<>(objs.size());
		// Targets form the outer loop, so the result is grouped by target. For objects A and B,
		// with RenderTarget declaring NORMAL before CLIP_CAPS, the list holds A's and B's normal
		// displayables before either one's cap displayables.
		for (RenderTarget target : RenderTarget.values()) {
			for (Object o : objs) {
				// The display is looked up again for every target, and objects without a display
				// add nothing.
				IPyroDisplay disp = getDisplay(o);
				if (disp != null) disp.getDisplayObjs(target, displays);
			}						
		}
		return displays;
	}

    /**
     * Returns the first display found for the object among the managed display managers, or null if none has one.
     */
	@Override
	public IPyroDisplay getDisplay(Object obj) {
		for (IPyroDisplayMgr mgr : d_allManagers) {
			IPyroDisplay disp = mgr.getDisplay(obj);
			if (disp != null) return disp;
		}
		return null;
	}

	@Override
	public IPickable getPicker(Object obj) {
		// Only managers that claim the object are asked, in list order. A manager that claims it
		// but returns null lets the later managers try.
		for (IPyroDisplayMgr mgr : d_allManagers) {
			if (mgr.isManagerOf(obj)) {
				IPickable picker = mgr.getPicker(obj);
				if (picker != null) return picker;
			}
		}
		// When no manager supplies a picker, the object serves as its own picker if it implements
		// IPickable.
		return obj instanceof IPickable ? (IPickable)obj : null;
	}

	
	/**
	 * True if any of the managed display managers manages the object.
	 */
	@Override
	public boolean isManagerOf(Object obj) {
		for (IPyroDisplayMgr mgr : d_allManagers) {
			if (mgr.isManagerOf(obj)) return true;
		}
		return false;
	}
	
	public void updateDisplays(Object... objs) {
		updateDisplays(Arrays.asList(objs));
	}
	
	@Override
	public void updateDisplays(Collection<?> objs) {
		// As in add, each manager updates only the objects its filter accepts.
		for (IPyroDisplayMgr mgr : d_allManagers) {
			mgr.updateDisplays(theUtil.filter(objs, mgr.getObjFilter().toArbitraryPredicate()));
		}
	}

	@Override
	public Function<RenderTarget, Optional<ModelScene>> getScenes() {
		// Only the main scene is exposed, under NORMAL; every other target gives an empty
		// Optional.
		return t -> {
			switch (t) {
			case NORMAL: return Optional.of(d_scene);
			default: return Optional.empty();
			}
		};
	}
	
	/// IPyroDisplayMgr overrides (just pass stuff off to the appropriate display manager)
	
	private IPyroDisplayMgr getFirstMgr(Object o) {
		// Returns the first manager in list order whose filter accepts the object, or null if none
		// does.
		for (IPyroDisplayMgr mgr : d_allManagers) {
			if (mgr.getObjFilter().toArbitraryPredicate().test(o)) return mgr;
		}
		return null;
	}
	
	@Override
	public void addDisplays(Collection<? extends Object> objs) {
		// Each object goes to one manager only, and objects that no filter accepts are skipped.
		for (Object o : objs) {
			IPyroDisplayMgr mgr = getFirstMgr(o);
			if (mgr != null) {
				mgr.addDisplays(Arrays.asList(o));
			}
		}			
	}

	@Override
	public void removeDisplays(Collection<? extends Object> objs) {
		for (Object o : objs) {
			IPyroDisplayMgr mgr = getFirstMgr(o);
			if (mgr != null) {
				mgr.removeDisplays(Arrays.asList(o));
			}
		}		
	}

	@Override
	public void updateAll() {
		for (IPyroDisplayMgr mgr : getDispManagers()) mgr.updateAll();
	}

	/**
	 * Go through each of the managers, find the relevant objects being transformed that are managed by that display
	 * manager, and combine their transform previews into a single preview
	 */		
	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super Object> copyMgr, Collection<? extends Object> objs, boolean copyMode) {
		assert(copyMgr instanceof DisplayManager);
		// When assertions are disabled the assert above does nothing, so this check still rejects
		// any other kind of manager.
		if (!(copyMgr instanceof DisplayManager)) throw new UnsupportedOperationException();
		DisplayManager copyDispMgr = (DisplayManager)copyMgr;
			
		List<ITransformPreview> transformers = new ArrayList<>();
		
		// Managers are paired by index with the copy manager's, so both must have been built by
		// this class in the same order.
		assert(d_allManagers.length == copyDispMgr.d_allManagers.length);
		for (int m = 0; m < d_allManagers.length; m++) {
			IPyroDisplayMgr<?> mgr = d_allManagers[m];
			
			// get a list of objects managed by this manager
			Predicate test = mgr.getObjFilter().toArbitraryPredicate();
			Collection fobjs = theUtil.filter(objs, test);
			//skip this one because no objects were managed by this manager
			if (fobjs.isEmpty()) continue;
			// Each manager's preview pairs it with the copy manager's manager at the same index.
			ITransformPreview xformer = ((IPyroDisplayMgr) d_allManagers[m]).getTransformPreview(copyDispMgr.d_allManagers[m], fobjs, copyMode);
			transformers.add(xformer);
		}		
		
		// A single preview is returned as is. Zero or several previews are wrapped in a composite.
		if (transformers.size() == 1) return transformers.get(0);
		
		return new  CompositeTransformPreview(transformers);
	}
	
}
