/*
 * Places one or more axis-aligned planes by clicking. Each click or hover adds a PlaneLoc (axis,
 * point, committed flag) to a deque. Only the last entry may be uncommitted, and it is replaced on
 * every new point. Dragging chooses the axis along which the last two points differ least. The
 * axis lives in DrawProps.AXIS, where null means an IAutoAxisChooser decides per point. Every
 * change reruns status, hover label and preview, and the preview is a group of PlanarSurfaces
 * built from getPlanes. In single-plane mode the tool finishes on the mouse release that follows a
 * committed location. In multi-plane mode it finishes through the Finish menu action.
 */
package eltabex.mv.tools;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.geom.Geometry;
import eltabex.geom.Geometry.Axis;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PlanarSurface;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HoverWindow;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.AdvancedTool;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.scene3d.tools.IToggleListener;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class DrawPlaneGeomTool extends ADrawTool {
	private final Deque<PlaneLoc> d_planeLocs;
	private final boolean d_multiplePlanes;
	private final IAutoAxisChooser d_autoAxisChooser;
	
	private PlaneHover d_planeHover;
	
	public DrawPlaneGeomTool(IToolController mv, DrawProps toolProps, boolean multiplePlanes, boolean axisAligned) {
		this(mv, toolProps, multiplePlanes, axisAligned, null);
	}
	public DrawPlaneGeomTool(IToolController mv, DrawProps toolProps, boolean multiplePlanes, boolean axisAligned, IAutoAxisChooser autoAxisChooser) {
		super(mv, toolProps, new ToolFunc(), DrawProps.GeomSpace.S2D);
		
		d_autoAxisChooser = autoAxisChooser;
		d_multiplePlanes = multiplePlanes;
		d_planeLocs = new ArrayDeque<>();
		
		// A toggle, which the status message ties to CTRL, steps to the next allowable axis. This
		// includes null, meaning automatic, when a chooser is present.
		addToggleListener(new IToggleListener() {
			@Override
			public void toolToggled(IAdvancedTool tool) {
				setAxis(getNextAxis());
				repaintSurface();
			}
		});
		// Finish is offered only in multi-plane mode. The axis choices are rebuilt from
		// getAllowableAxes each time the menu is built, so they follow the current camera.
		setMenuBuilder(PyroToolHooks.Menu.TOOL_ACTIONS.key, (tool, builder) -> {
			if (d_multiplePlanes) {
				builder.add(new FinishAction());
				builder.addSeparator();
			}
			
			List<BooleanAction> planeActions = new ArrayList<>();
			for (Axis plane : getAllowableAxes()) {
				planeActions.add(new PlaneAction(plane));
			}
			builder.addMutuallyExclusive(planeActions);
		});
	}
	
	@Override
	public Class<? extends IGeom> getGeomType() {
		return PlanarSurface.class;
	}
	
	@Override
	protected void initValueEditor(ValueEditor editor) {}
	
	//==================================================
	// HoverWindow
	
	protected PlaneHover getHoverWindow() {
		// Created lazily because it needs the attached component.
		if (d_planeHover == null) {
			d_planeHover = new PlaneHover(getAttachedComponent());
		}
		return d_planeHover;
	}
	
	//==================================================
	// Axes
	
	@Override
	protected boolean getSnapToWorkingPlane() {
		return false;
	}
	
	@Override
	public void activate() {
		super.activate();
		List<Axis> allowableAxes = getAllowableAxes();
		// If the stored axis is not allowed in this view, the first allowable entry is used
		// instead; with a chooser that entry is null, meaning automatic.
		if (!allowableAxes.contains(getAxis())) {
			setAxis(allowableAxes.get(0));
		}
		getHoverWindow().attach();
	}
	@Override
	public void deactivate() {
		getHoverWindow().detach();
		super.deactivate();
	}
	
	@Override
	public void reset() {
		// Locations are cleared before updateGeom, so the preview at slot 0 is removed.
		d_planeLocs.clear();
		updateGeom();
		super.reset();
	}
	
	@Override
	public Point3d getAngledSnapBasis() {
		return null;
	}
	
	//==================================================
	// Axes
	
	private void updateAll() {
		updateStatusMessage();
		updateHoverWindow();
		updateGeom();
	}
	
	protected void setAxis(Axis axis) {
		// Returning early on an unchanged axis avoids a needless rebuild of status, hover and
		// geometry.
		if (getProps().get(DrawProps.AXIS) == axis) { return; }
		
		getProps().set(DrawProps.AXIS, axis);
		// Only a trailing uncommitted location is re-evaluated under the new axis. Committed
		// locations keep the axis they were placed with.
		if (!d_planeLocs.isEmpty() && !d_planeLocs.peekLast().committed) {
			PlaneLoc lastLoc = d_planeLocs.removeLast();
			d_planeLocs.addLast(new PlaneLoc(chooseAxis(lastLoc.p), lastLoc.p, lastLoc.committed));
		}
		updateAll();
	}
	protected Axis getAxis() {
		return getProps().get(DrawProps.AXIS);
	}
	
	protected void updateHoverWindow() {
		// Hides the label when no location exists; otherwise it shows the value of the last
		// location's point on that location's axis.
		if (d_planeLocs.isEmpty()) {
			getHoverWindow().setVisible(false);
			return;
		}
		PlaneLoc loc = d_planeLocs.peekLast();
		getHoverWindow().setPlane(loc.axis, loc.axis.getVal(loc.p));
	}
	
	//==================================================
	// Accepting
	
	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p) {
		// The previous hover location is always discarded first, so at most one uncommitted entry
		// ever exists.
		if (!d_planeLocs.isEmpty() && !d_planeLocs.peekLast().committed) {
			//Remove non-dragged items
			d_planeLocs.removeLast();
		}
		
		pauseRepaint();
		
		// Picks the axis along which the last two history points differ least. For example, from
		// (0,0,0) to (3,4,0.1) the differences are 3, 4 and 0.1, so index 2 of Axis.values() is
		// chosen. On ties the lowest index wins.
		if (!p.committed && p.dragged) {
			//Choose a new plane from the dragged points
			List<Point3d> allPoints = history.getAllPoints();
			if (allPoints.size() >= 2) {
				Point3d p1 = allPoints.get(allPoints.size() - 2);
				Point3d p2 = allPoints.get(allPoints.size() - 1);
				double[] diffs = new double[] {
						Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y), Math.abs(p1.z - p2.z)};
				int minAxis = 0;
				double minDiff = diffs[0]; 
				for (int m = 1; m < 3; m++) {
					if (diffs[m] < minDiff) {
						minDiff = diffs[m];
						minAxis = m;
					}
				}
				Axis newPlane = Axis.values()[minAxis];
				// In automatic mode (null axis) the setting stays automatic, but the dragged
				// location still receives the new axis below.
				if (getAxis() != null) {
					setAxis(newPlane);
				}
				// The hover entry was already removed, so this rewrites the most recent remaining
				// location, the one the drag started from, with the dragged axis, and marks it
				// committed.
				if (!d_planeLocs.isEmpty()) {
					PlaneLoc lastLoc = d_planeLocs.removeLast();
					d_planeLocs.addLast(new PlaneLoc(newPlane, lastLoc.p, true));
				}
			}
		}
		
		// Drag moves only re-orient; they never add locations of their own.
		if (!p.dragged) {
			//Don't add new positions for dragged points
			d_planeLocs.add(new PlaneLoc(chooseAxis(p.p), p.p, p.committed));
		}
		
		updateAll();
		resumeRepaint();
	}
	
	/**
	 * Order of choice: the fixed axis, then the chooser's answer, then a fallback of Axis.X with a
	 * console message.
	 */
	protected Axis chooseAxis(Point3d p) {
		Axis axis = getAxis();
		if (axis != null) { return axis; }
		if (d_autoAxisChooser != null) {
			axis = d_autoAxisChooser.chooseAxis(this, p);
			if (axis != null) { return axis; }
		}
		System.out.println("Could not determine auto axis");
		return Axis.X;
	}
	
	protected Axis getNextAxis() {
		List<Axis> planes = getAllowableAxes();
		// Cycles through the allowable list with wraparound. An axis not in the list, such as one
		// just removed by the camera, restarts at index 0.
		int ix = planes.indexOf(getAxis());
		if (ix < 0) {
			ix = 0;
		} else {
			ix = (ix + 1) % planes.size();
		}
		return planes.get(ix);
	}
	
	public List<Axis> getAllowableAxes() {
		Set<Axis> allowablePlanes = EnumSet.allOf(Axis.class);
		// In an orthographic view, the axis closest to the normalized view direction is left out.
		if (getView().getCamera() instanceof OrthoCamera) {
			Vector3d dir = Util3D.normalize(getView().getCamera().getViewVector());
			int axis = Util3D.getClosestAxis(dir);
			allowablePlanes.remove(Axis.values()[axis]);
		}
		List<Axis> result = new ArrayList<>();
		// null is placed first when a chooser exists, so automatic is the first choice in menus
		// and cycling.
		if (d_autoAxisChooser != null) {
			result.add(null);
		}
		result.addAll(allowablePlanes);
		return result;
	}
	
	public interface IAutoAxisChooser {
		public Axis chooseAxis(DrawPlaneGeomTool tool, Point3d p);
	}
	
	//==================================================
	// Finishing
	
	@Override
	public void finish() {
		// A trailing hover location is dropped, so the result holds only committed locations.
		// Success means at least one remains.
		if (!d_planeLocs.isEmpty() && !d_planeLocs.getLast().committed) { d_planeLocs.removeLast(); }
		updateGeom();
		fireFinish(!d_planeLocs.isEmpty());
		super.finish();
	}
	
	protected void updateGeom() {
		if (d_planeLocs.isEmpty()) {
			fireRemove(0);
		} else {
			List<Plane3d> planes = getPlanes();
			List<PlanarSurface> surfs = new ArrayList<>(planes.size());
			for (Plane3d plane : planes) {
				surfs.add(new PlanarSurface(plane));
			}
			IGeom geom = GeomUtil.group(surfs);
			fireUpdate(0, GeomNodeUtil.newNode(geom), null);
		}
	}
	
	//==================================================
	// Others
	
	public List<Plane3d> getPlanes() {
		// Each location gives a plane with the axis vector as its normal and d = -value in
		// Geometry.LU. For example, a normal of (0,0,1) and a value of 2.5 give (0,0,1,-2.5), i.e.
		// z = 2.5.
		List<Plane3d> planes = new ArrayList<>(d_planeLocs.size());
		for (PlaneLoc loc : d_planeLocs) {
			UnitDouble val = loc.axis.getVal(loc.p);
			Vector3d vec = loc.axis.toVec();
			Plane3d plane = new Plane3d(vec.x, vec.y, vec.z, -val.getValue(Geometry.LU));
			planes.add(plane);
		}
		return planes;
	}
	
	@Override
	protected String getStatusMessage() {
		List<String> messages = new ArrayList<>();
		if (d_multiplePlanes) {
			messages.add(Intl.intl("Multi-click to set locations. Right-click to finish."));
		}
		messages.add(Intl.intl("Click-drag to change orientation"));
		Axis nextAxis = getNextAxis();
		if (nextAxis != null) {
			messages.add(String.format(Intl.intl("Press CTRL to specify <i>%s axis</i>"), nextAxis.toString()));
		} else {
			messages.add(Intl.intl("Press CTRL to choose axis automatically"));
		}
		
		// Each message is wrapped in escaped angle brackets and joined without separators inside
		// one HTML string.
		String status = "<html>";
		for (String msg : messages) {
			msg = "&lt;" + msg + "&gt;";
			status += msg;
		}
		status += "</html>";
		return status;
	}
	
	//==================================================
	// Actions
	
	public class PlaneAction extends BooleanAction {
		private static final long serialVersionUID = 446317840765443593L;
		
		private final Axis axis;
		
		public PlaneAction(Axis axis) {
			// Starts selected when it matches the current axis, so the group of mutually exclusive
			// actions shows the active choice.
			super(getActionName(axis), axis == getAxis());
			this.axis = axis;
		}
		@Override
		protected void stateChanged() {
			// Only selection acts; deselection caused by another choice in the group leaves the
			// axis alone.
			if (isSelected()) {
				setAxis(axis);
			}
		}
	}
	private static String getActionName(Axis axis) {
		if (axis != null) {
			return String.format(Intl.intl("Set axis to %s"), axis.toString());
		} else {
			return Intl.intl("Choose axis automatically");
		}
	}
	
	public class FinishAction extends guiAction {
		private static final long serialVersionUID = -1349713789023524525L;
		
		public FinishAction() {
			super(Intl.intl("Finish"));
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			finish();
		}
	}
	
	//==================================================
	// Others
	
	private static class PlaneHover extends HoverWindow {
		private static final long serialVersionUID = 3419918394404288603L;
		
		private Axis d_axis;
		private UnitDouble d_val;
		
		public PlaneHover(Component c) {
			super(c);
		}
		
		public void setPlane(Axis axis, UnitDouble val) {
			d_axis = axis;
			d_val = val;
			update();
		}
		
		@Override
		public void update() {
			// Hidden until both an axis and a value have been set.
			if ((d_axis == null) || (d_val == null)) {
				setVisible(false);
				return;
			}
			
			// The label is shown in the application's current length unit, and the content is
			// rebuilt from scratch on each update.
			Unit unit = EltaBex.getApp().getUnitSystem().getLengthUnit();
			String lbl = String.format("%s = %s", d_axis.toString(), Global.format(d_val.getValue(unit), unit));
			
			getContentPane().removeAll();
			
			GridBagHelper gb = new GridBagHelper(getContentPane());
			gb.addFilledRow(lbl);
			gb.finalizeRows();
			
			pack();
			setVisible(true);
			repaint();
		}
	}
	
	/**
	 * Immutable, so changing an entry's axis or committed flag means removing it and adding a new
	 * one at the end of the deque.
	 */
	private static class PlaneLoc {
		public final Axis axis;
		public final Point3d p;
		public final boolean committed;
		public PlaneLoc(Axis axis, Point3d p, boolean committed) {
			this.axis = axis;
			this.p    = p;
			this.committed = committed;
		}
	}
	
	protected static class ToolFunc extends AdvancedTool.ToolFunc<DrawPlaneGeomTool> {
		@Override
		public void mouseReleased(DrawPlaneGeomTool tool, MouseEvent e) {
			// Runs after the base release handling has added its point, so a committed location
			// from this click is already in the deque.
			super.mouseReleased(tool, e);
			if (!tool.d_multiplePlanes && !tool.d_planeLocs.isEmpty() &&
					tool.d_planeLocs.peekLast().committed) {
				tool.finish();
			}
		}
	}
}
