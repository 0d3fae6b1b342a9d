/*
 * Runs one interactive transform session over the current selection. begin collects the transform
 * objects, hides manipulation items in the main display and obtains a preview. modify stores the
 * latest transform and pushes its matrix to the preview and to every scene of the transform
 * display manager. commit turns a non-identity transform into a TransformTask, while cancel only
 * resets. A session is active exactly while d_xformObjs is non-empty, and reset restores every
 * field to its idle value.
 */
package eltabex.mv.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.vecmath.Matrix4d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.PyroTaskManager;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.gui.actions.Actions;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.IPyroDisplayMgr;
import eltabex.mv.displays.RenderTarget;
import eltabex.mv.snappers.ModelGridSnapper;
import eltabex.util.GeomUtil;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.tools.transform.ITransformMgr;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;

public class TransformMgr implements ITransformMgr
	{
	private final PyroMod d_domain;
	private final DisplayManager d_dispMgr, d_xformDispMgr;
	private final ModelView d_mv;
	
	// d_xform, d_xformer and d_dof are null when a transformation is not in progress
	private Collection<IPyroObject> d_xformObjs;
	/**
	 * An identity-based set of the flattened geometry sources, used by isTransforming(Object).
	 */
	private Set<IPyroGeomSrc> d_objSet;
	private ITransform d_xform;
	private boolean d_copyMode;
	private ITransformPreview d_xformer;
	private IDOF d_dof;
	
	@SuppressWarnings("unchecked")
	public TransformMgr(PyroMod domain, ModelView mv, DisplayManager dispMgr,
			DisplayManager xformDispMgr)
		{
		d_domain = domain;
		d_dispMgr = dispMgr;
		d_mv = mv;
		d_xformDispMgr = xformDispMgr;
		
		// The raw empty collections are what the unchecked suppression covers.
		d_xformObjs = Collections.EMPTY_LIST;
		d_objSet = Collections.EMPTY_SET;
		d_xform = null;
		d_copyMode = false;
		}
	
	public PyroMod getDomain() { return d_domain; }
	public Collection<IPyroObject> getXformObjects() { return d_xformObjs; }
	public boolean canTransform()
		{
		// Transforming is possible when the selection, flattened, contains at least one geometry
		// source.
		return !d_domain.getSelectionModel().flatten(IPyroGeomSrc.class).isEmpty();
		}
	public boolean isTransforming() { return !d_xformObjs.isEmpty(); }
	public boolean isTransforming(Object o)
		{ return isTransforming() && !getCopyMode() && d_objSet.contains(o); }
	
	/**
	 * A grid snapper maps to its grid, and a handle of the current manipulation maps to the object
	 * being manipulated. Anything else maps to itself.
	 */
	public Object getProxySource(Object obj)
		{
		if(obj instanceof ModelGridSnapper)
			return ((ModelGridSnapper) obj).getGrid();
		if(obj instanceof IHandle) {
			ManipMgr manipMgr = d_mv.getManipMgr();
			if(manipMgr.getCurrentHandles().contains(obj))
				return manipMgr.getCurrentManipObj();
			}
		return obj;
		}
	
	public boolean isTransformValid() { return isTransforming() && d_xform != null
			&& !d_xform.isIdentity(); }
		
	public IDOF getDOF()
		{
		// The degrees of freedom are computed once per session, starting the session if needed,
		// and cached until reset.
		if(d_dof == null) {
			begin();
			d_dof = GeomUtil.getDOF(
					Hierarchy.flatten(getXformObjects(), IPyroGeomSrc.class));
			}
		return d_dof;
		}
	
	public void setCopyMode(boolean copyMode)
		{
		// Setting the same value does nothing; a change is passed to the preview only while a
		// session is active.
		if(d_copyMode == copyMode)
			return;
		d_copyMode = copyMode;
		
		if(isTransforming())
			d_xformer.setCopyMode(copyMode);
		}
	
	public boolean getCopyMode() { return d_copyMode; }
	
	public void begin()
		{
		// Calling begin again during a session does nothing. If the selection yields no transform
		// objects, the session stays inactive and the next call tries again.
		if(isTransforming())
			return;
		
		// Get transformation objects from the selection
		EltaBex app = EltaBex.getApp();
		Collection<IPyroObject> objs = Actions.getTransformObjs(app, app.getMediator(),
				new ArrayList<>(d_domain.getSelectionModel().getSelected(IPyroObject.class)));
		
		// Filter the main display
		d_dispMgr.d_dispFilter.filterAllOfType(ManipMgr.FILTER_TYPE);
		
		d_xformObjs = objs;
		Collection<IPyroGeomSrc> flattened =
				Hierarchy.flatten(d_xformObjs, IPyroGeomSrc.class);
		// Identity membership means contains matches by reference, not by equals.
		d_objSet = new LinkedIdentityHashSet(flattened);
		d_xformer = d_dispMgr.getTransformPreview(d_xformDispMgr, d_objSet, d_copyMode);
		}
	
	public void modify(IntFunction<ITransform> generator)
		{
		// Only the first iteration's transform is used while previewing.
		ITransform xform = generator.apply(0);
		try {
			// A transform that cannot be inverted is rejected with a message. The previous
			// transform and preview stay as they were.
			xform.invert();
			}
		catch(Throwable e) {
			System.err.println("Cannot invert matrix.  Skipping transform.");
			return;
			}
		
		d_xform = xform;
		// An identity transform does not start a session, so a move of zero leaves the display
		// unfiltered.
		if(!d_xform.isIdentity() && !isTransforming())
			begin();
		if(d_xformer != null) {
			// The same matrix goes to the preview and to each scene, so the preview and the scenes
			// show the same placement.
			Matrix4d mat = d_xform.toMatrix(false);
			d_xformer.setTransform(mat);
			applyToScenes((ModelScene scene) -> { scene.setTransform(mat); });
			}
		}
	
	private void reset()
		{
		// Clears the preview displays and scene transforms before ending the preview and returning
		// all fields to idle.
		for(IPyroDisplayMgr dm : d_xformDispMgr.getDispManagers())
			dm.removeAll();
		applyToScenes((ModelScene scene) -> { scene.setTransform(null); });
		
		if(d_xformer != null) {
			d_xformer.end();
			d_xformer = null;
			}
		d_xform = null;
		d_xformObjs = Collections.EMPTY_LIST;
		d_objSet = Collections.EMPTY_SET;
		d_copyMode = false;
		d_dof = null;
		
		// Unfilter the main display
		d_dispMgr.d_dispFilter.removeFilter(ManipMgr.FILTER_TYPE);
		}
		
	public void cancel() { reset(); }
	public void commit(Runnable postOp)
		{
		Task task = null;
		if(d_xform != null && !d_xform.isIdentity()) {
			final ITransform xform = d_xform;
			// Copy mode asks the task for one copy, otherwise zero; every iteration receives the
			// same transform.
			final int numCopies = d_copyMode ? 1 : 0;
			task = new TransformTask(d_domain, d_xformObjs, numCopies) {
				@Override
				public ITransform getXFormForIteration(int i) { return xform; }
				};
			}
		// reset replaces d_xformObjs instead of clearing it, so the collection already handed to
		// the task stays intact.
		reset();

		if(task != null)
			d_domain.getTaskManager().exec(task, Intl.intl("Transform Objects"),
					PyroTaskManager.OPT_RETAIN_CURR_TOOL);
		
		// postOp runs whether or not a task was executed.
		postOp.run();
		}
	
	private void applyToScenes(Consumer<ModelScene> f)
		{
		for(IPyroDisplayMgr<?> dm : d_xformDispMgr.getDispManagers()) {
			// Scenes are looked up for every render target; targets without a scene are skipped.
			for(RenderTarget target : RenderTarget.values()) {
				Optional<ModelScene> scene = dm.getScenes().apply(target);
				scene.ifPresent(f); }
			}
		}
	}
