package eltabex.mv.displays;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.GridVis;
import eltabex.mv.ModelView;

import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IdentityHashSet;

/**
 * This display manager handles the display of extent grids. The basic idea is that GridDisplay objects are
 * created to display individual grids, and they must be updated based on events that occur relative to both the
 * specified Grid objects and the Vent objects which split up the boundaries.
 */
public class GridDisplayManager extends APyroDisplayMgr<Grid, GridDisplay> implements ColorChangedListener {
	/**
	 * Map from grids to the portions from those grids which are on the exterior boundary. If null, it's not up to
	 * date and is recomputed on the next display update.
	 */
	private Map<Grid, GridMergeUtil.BoundaryInfo> d_gridFaces;
	
	/** Object which draws all the grids for us */
	private final GridRenderer d_renderer;
	
	/** Creates an empty GridDisplayManager. */
	public GridDisplayManager(PyroMod mod, ModelScene scene, ModelView mv, DisplayFilter df) {
		super(mod, mv, newSceneMap(scene), Grid.class, df);
		mv.getColors().addColorChangedListener(this);
		// Boundary faces start out of date; the first updateDisplay computes them for all enabled
		// grids at once.
		d_gridFaces = null;
		d_renderer = new GridRenderer();
		// The single renderer draws every grid display, so displays are handed to it rather than
		// added to the scene one by one.
		scene.addRenderableObjects(Arrays.asList(d_renderer));
	}

	/** Sets the active floor on all grid displays and repaints. */
	public void setActiveFloor(Floor floor) {
		// Displays keep their own copy of the active floor, so each one must be told before the
		// repaint.
		for (GridDisplay display : getDisplayMap().values())
			display.setActiveFloor(floor);
		repaint();
	}

	/**
	 * @return The floor for which we are currently showing off the -Z boundary, as given by the model view.
	 */
	public Floor getActiveFloor() {
		return getMV().getActiveFloor();
	}
	
	@Override
	protected Collection<? extends Class<?>> getFilterTypes() {
		return Arrays.asList(GridVis.Boundary.class, GridVis.Outline.class, GridVis.Divisions.class);
	}
	
	@Override
	protected void filterChanged(DisplayFilter filter, Class type) {
		updateAll();
	}

	@Override
	public void colorChanged(ColorChangedEvent e) {
		// Colours can affect every grid, so all grids are fully updated, not just visible ones.
		updateDisplays(getMediator().getGridManager().flatten());
	}
	
	/**
	 * Returns the default surface of the simulation, which is used for drawing the boundaries.
	 * 
	 * @return The surface that we should use for drawing boundaries.
	 */
	private Surface getSurface() {
		return getMediator().getSimParams().getMisc().getSurfDefault();
	}

	/**
	 * Returns the NativeMaterial that represents the appearance of the boundary surface.
	 * 
	 * @return As described.
	 */
	private NativeMaterial getBoundarySurf() {
		Surface surf = getSurface();
		return getMV().getDrawProps().getNativeMat(surf);
	}
	
	
	@Override
	protected boolean isVisible(Grid obj) {
		return obj.isVisible();
	}
	
	@Override
	protected boolean isSelected(Grid obj) {
		return 
				super.isSelected(obj) ||
				(allFalse(getVisibility(obj)) && getMV() != null && getMV().isInteractive(obj));
	}
	
	private static boolean allFalse(boolean[] values) {
		// An empty array returns false, so an empty visibility result never forces the selected
		// state.
		if (values.length == 0)
			return false;
		for (boolean v : values)
			if (v)
				return false;
		return true;
	}

	@Override
	protected GridDisplay createDisplay(Grid obj, boolean visible, boolean selected) {
		GridDisplay gd = new GridDisplay(obj, getBoundarySurf(), getSurface());
		// The new display is filled at once, so it is complete before addDisplays hands it to the
		// renderer.
		updateDisplay(obj, gd);
		return gd;
	}

	@Override
	protected void addDisplays(
			Function<RenderTarget,Optional<ModelScene>> scenes,
			Collection<? extends Grid> objs, Collection<GridDisplay> disps) 
	{
		// Displays are only registered with the renderer here; the scenes function is not used for
		// grids.
		for (IDisplayable gd : disps)
			d_renderer.addDisplay((GridDisplay)gd);
	}
	

	@Override
	protected void removeDisplays(
			Function<RenderTarget,Optional<ModelScene>> scenes,
			Collection<GridDisplay> disps) 
	{
		for (IDisplayable gd : disps)
			d_renderer.removeDisplay((GridDisplay)gd);
	}

	@Override
	public void addAll() {
		// Clearing the cache makes the first created display recompute boundaries against the
		// current grids and vents.
		d_gridFaces = null;
		addDisplays(getMediator().getGridManager().flatten());
	}

	@Override
	public void processEvents(Events events, EventResult result) {
		// Grids that were added or removed.
		Set<Grid> toAdd = new IdentityHashSet<>(), toRemove = new IdentityHashSet<>();
		
		// The grids who were changed normally require an appearance update.
		Set<Grid> generalChanges = new IdentityHashSet<>();

		// But we only need to adjust visibility or selected state of all the rest.
		Set<Grid> visSelChanges = new IdentityHashSet<>();
		
		// If the grids or vents change, the boundaries might change. If the surface used for drawing
		// boundaries changes, the boundary appearance must be updated.
		boolean updateGridBoundaries = false;
		boolean updateBoundarySurface = false;
			
		// Process grid changes.
		for (EventChannel<? extends Grid> channel : events.getAffectedChannels(Grid.class)) {
			// Any grid event at all triggers a repaint, even one that changes nothing visible.
			repaint();
			// Build mappings for the channels.
			Set<? extends Grid> added = channel.getAddedObjs();
			Set<? extends Grid> removed = channel.getRemovedObjs();
			Set<? extends Grid> genChanges = channel.getChangedObjs(EventChannel.EVT_GENERAL);
			Set<? extends Grid> selChanges = channel.getChangedObjs(PyroMod.EVT_SEL);
			Set<? extends Grid> visChanges = channel.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED);
			Set<? extends Grid> enChanges = channel.getChangedObjs(PyroMod.EVT_ENABLED_CHANGED);
			
			// Add all changes to the sets so we can operate on them below.
			toAdd.addAll(added);			toRemove.addAll(removed);
			generalChanges.addAll(genChanges);
			visSelChanges.addAll(selChanges);
			visSelChanges.addAll(visChanges);
			visSelChanges.addAll(enChanges);
			
			// Whenever we get anything other than visibility or selection changes, the boundaries might have changed.
			updateGridBoundaries |= !genChanges.isEmpty() || !added.isEmpty() || !removed.isEmpty() || !enChanges.isEmpty();
		}
		
		// If the misc has changed, then we might have changed which surface we use to draw the boundary.
		updateBoundarySurface |= !events.getAffectedChannels(SimParams.Misc.class).isEmpty();
		
		// If the default surface changes, then the boundary appearance might have changed.
		for (EventChannel channel : events.getAffectedChannels(Surface.class)) {
			Surface defSurf = getMediator().getSimParams().getMisc().getSurfDefault();
			// Only appearance or general changes to the default surface matter; other surfaces
			// never trigger an update.
			Set<Surface> changedSurfs = channel.getChangedObjs(Surface.EVT_APPEARANCE, Events.EVT_GENERAL);
			for (Surface s : changedSurfs)
				if (s == defSurf) {
					updateBoundarySurface = true;
					break;
				}
		}
		
		// If anything other than selection or visibility of the vents changed, then the boundaries might have changed.
		for (EventChannel<? extends Vent> channel : events.getAffectedChannels(Vent.class)){
			// Because && binds tighter than ||, a vent add or remove always counts, while plain
			// changes count only when not limited to selection and visibility.
			if (channel.hasAddedObjs() || channel.hasRemovedObjs() || channel.hasChangedObjs() && 
					!channel.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED)) {
				updateGridBoundaries = true;
				break;
			}
		}

		// If the boundaries are out of date, drop them so they are recomputed. In that case, or if the boundary
		// surface changed, every existing grid display must be fully updated.
		if (updateGridBoundaries)
			d_gridFaces = null;
		if (updateGridBoundaries || updateBoundarySurface) {
			// When boundaries or the boundary surface change, every grid is fully updated; new
			// grids are taken out because addDisplays already updates them while creating them.
			generalChanges.addAll(getMediator().getGridManager().flatten());
			generalChanges.removeAll(toAdd);
		}
		
		// Remove those which we already fully update anyway.
		visSelChanges.removeAll(generalChanges);
		
		// Now process all the adds/removes/updates we have to do.
		boolean repaint = !toAdd.isEmpty() || !toRemove.isEmpty() || !generalChanges.isEmpty();
		addDisplays(toAdd);
		// Adds are done before removes; a grid found in both sets ends with no display.
		removeDisplays(toRemove);
		for (Grid grid : generalChanges) {
			GridDisplay gd = getDisplay(grid);
			// Grids without a display, such as removed ones, are skipped.
			if (gd != null)
				updateDisplay(grid, gd);
		}
		// For the rest, only selection and visibility need updating.
		for (Grid grid : visSelChanges) {
			GridDisplay gd = getDisplay(grid);
			if (gd != null) {
				repaint = true;
				gd.setSelected(isSelected(grid));
				boolean vis[] = getVisibility(grid);
				// Indices follow getVisibility: outline, boundary surface, mesh.
				gd.setVisible(vis[0], vis[1], vis[2]);
			}
		}

		if (repaint)
			getMV().getRenderComp().repaint();
	}

	/**
	 * Update a specific grid display.
	 * 
	 * @param obj The grid to display.
	 * @param gd The {@link GridDisplay} which displays the grid.
	 */
	@Override
	public void updateDisplay(Grid obj, GridDisplay gd) {		
		// This must run before the lookup below, since it rebuilds the cached map when it is null.
		updateBoundaries();

		// Updates are paused so the many setter calls below apply as one change.
		gd.pauseUpdates();
		gd.setActiveFloor(getActiveFloor());
		boolean forceVis = false;
		GridMergeUtil.BoundaryInfo gcr = d_gridFaces.get(obj);
		// A grid is missing from the map when it was not in the enabled set merged in
		// updateBoundaries, for example a disabled grid. Its faces are then merged from that grid
		// alone with no vents, and it is forced visible in orthographic views.
		if (gcr == null) {
			gcr = GridMergeUtil.mergeGrids(Arrays.asList(obj), Collections.<Vent>emptyList()).faces.get(obj);
			assert gcr != null;
			forceVis = true;
		}
		gd.updateBoundarySurface(getBoundarySurf(), getSurface());
		gd.setData(gcr.faces, gcr.boundaryEdges);
		gd.updateColors();
		gd.updateSelected(isSelected(obj));
		boolean[] vis = getVisibility(obj, forceVis);
		gd.updateOutlineVisible(vis[0]);
		gd.updateBoundaryVisible(vis[1]);
		gd.updateMeshVisible(vis[2]);
		gd.resumeUpdates();
	}
	
	/**
	 * @param obj Compute the real visibility of this object
	 * @return An array with three booleans. The first represents whether to show the outline. The second represents 
	 * whether to show the boundary surface. The third represents whether to show the mesh.
	 */
	private boolean[] getVisibility(Grid obj) {
		return getVisibility(obj, false);
	}
	
	/**
	 * @param obj Compute the real visibility of this object
	 * @param forceVis Whether the grid stays visible in an orthographic view regardless of the current snapper.
	 * @return An array with three booleans. The first represents whether to show the outline. The second represents 
	 * whether to show the boundary surface. The third represents whether to show the mesh.
	 */
	private boolean[] getVisibility(Grid obj, boolean forceVis) {
		// This assumes a NORMAL scene exists; Optional.get throws if none does.
		Camera mainCam = getScenes().apply(RenderTarget.NORMAL).get().getCamera();
		
		boolean isOrtho = mainCam instanceof OrthoCamera;

		// Check main visibility.
		boolean gridVisible = obj.isVisible() && obj.isEnabled();
		boolean meshVisible;
		
		// Boundary surface is suppressed in any orthographic view, where the mesh is always displayed. The grid
		// itself is only shown there if it is forced visible or the current snapper is 2.
		if (isOrtho) {
			// For example, a grid not forced visible shows in an orthographic view only while the
			// current snapper equals 2.
			gridVisible &= forceVis || getMV().getCurrentSnapper() == ModelView.SNAPPER_MODEL_GRIDS;
			meshVisible = true;
		} else {
			// We aren't ortho, so show the mesh unless it is filtered.
			meshVisible = !getFilter().isFilteringAllOf(GridVis.Divisions.class);
		}

		
		// Outline and mesh ignore the camera type, but the boundary surface is never shown with an
		// orthographic camera.
		return new boolean[] {
				gridVisible && !getFilter().isFilteringAllOf(GridVis.Outline.class),
				gridVisible && !isOrtho && !getFilter().isFilteringAllOf(GridVis.Boundary.class),
				gridVisible && meshVisible
		};
	}
	

	/**
	 * Recomputes the exterior boundary faces of all enabled grids, if the boundaries are out of date.
	 */
	private void updateBoundaries() {
		// The map is recomputed only after it has been cleared to null.
		if (d_gridFaces != null)
			return;
		GridList gm = getMediator().getGridManager();
		Collection<Vent> vents = getMediator().getObstructions().flatten(Vent.class);
		Collection<Grid> grids = gm.flatten(new EnabledFilter());
		d_gridFaces = GridMergeUtil.mergeGrids(grids, vents).faces;
		// The merge is expected to return exactly one entry per enabled grid.
		assert grids.size() == d_gridFaces.size();
	}

}
