// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): mouse tool of a 3D view that snaps the cursor to geometry and passes events to its tool function.
package thunderheadeng.scene3d.navtools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.tool.IToolListener;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;

/**
 * Tool for user interaction with the scene via mouse. On every mouse event the cursor is snapped
 * to the geometry under it (by the snap mode and filter) and to the snap constraints; p0 is the
 * snap at the last press, p1 the current one. Events then go to the tool function.
 */
public class CursorTool implements Tool {

	public static final int TOLMODE_X_OR_Y = 0;
	public static final int TOLMODE_X_AND_Y = 1;

	/** Pixels a drag must exceed to count as a drag. */
	public static final double PIXEL_TOL = 2;

	/** Pixels within which the cursor snaps. */
	public static final double SNAP_PIXEL_TOL = 10;

	public static final int CANCEL_KEY = KeyEvent.VK_ESCAPE;
	public static final int DISABLE_SNAP_KEY = KeyEvent.VK_ALT;
	public static final int MODIFIER_KEY = KeyEvent.VK_CONTROL;
	public static final int CONSTRAIN_KEY = KeyEvent.VK_SHIFT;

	private final IToolController d_mv;
	private IToolFunction d_toolFunc;

	private Pair<SnapMode, IIsectFilter> d_snapInfo;
	private ISnapConstraint d_lockedConstraint;
	private SnapInfo d_p0, d_p1;

	private boolean d_mouseIn;
	private boolean d_cancelOnRightClick = true;
	private boolean d_consumeEvents = false;
	private int d_repaintPauses = 0;
	private boolean d_repaintPending = false;

	private final Set<Integer> d_pressedKeys = new HashSet<Integer>(4);
	private final Set<Integer> d_pressedBtns = new HashSet<Integer>(3);
	private final List<IToolListener> d_toolListeners = new ArrayList<IToolListener>();
	private final NumberFormat d_numFormat = NumberFormat.getNumberInstance();

	/** A cursor tool of the controller's view, passing its events to toolFunc (may be null). */
	public CursorTool(IToolController mv, IToolFunction toolFunc) {
		d_mv = mv;
		d_toolFunc = toolFunc;
		d_p0 = d_p1 = new SnapInfo();
	}

	@Override
	public void addToolListener(IToolListener listener) {
		d_toolListeners.add(listener);
	}

	@Override
	public void removeToolListener(IToolListener listener) {
		d_toolListeners.remove(listener);
	}

	protected void notifyFinished(boolean cancelled) {
		// copied, so a listener can remove itself
		for (IToolListener listener : new ArrayList<IToolListener>(d_toolListeners))
			listener.toolEnded(this, cancelled);
	}

	/** The tool function if it is of the given type. */
	public <F> Optional<F> findFunc(Class<F> type) {
		return type.isInstance(d_toolFunc) ? Optional.of(type.cast(d_toolFunc)) : Optional.empty();
	}

	/** Set whether to consume key events. */
	public void setConsumeEvents(boolean consume) {
		d_consumeEvents = consume;
	}

	protected boolean consumeKeyEvent(KeyEvent e) {
		return d_consumeEvents;
	}

	/** The mouse cursor of the tool (the tool function's). */
	@SuppressWarnings("unchecked")
	protected Cursor getCursor() {
		return d_toolFunc != null ? d_toolFunc.getCursor(this) : null;
	}

	@SuppressWarnings("unchecked")
	protected boolean enableZoomAboutPoint() {
		return d_toolFunc == null || d_toolFunc.enableZoomAboutPoint(this);
	}

	/** The view of the tool (the controller's). */
	public View getView() {
		return d_mv.getMainView();
	}

	public Component getAttachedComponent() {
		return d_mv.getRenderComp();
	}

	public IToolController getModelView() {
		return d_mv;
	}

	public void setCancelOnRightClick(boolean cancel) {
		d_cancelOnRightClick = cancel;
	}

	public boolean getCancelOnRightClick() {
		return d_cancelOnRightClick;
	}

	/** A pick ray in world coordinates. */
	public static class Ray {
		public final Point3d begin;
		public final Vector3d dir;

		public Ray(Point3d begin, Vector3d dir) {
			this.begin = begin;
			this.dir = dir;
		}
	}

	/** The pick ray through the world point: from screen depth 0 along the view direction. */
	public Ray getPickRay(Point3d worldPickPoint) {
		View view = getView();
		Point3d sc = view.worldToScreen(worldPickPoint);
		Point3d begin = view.screenToWorld(new Point3d(sc.x, sc.y, 0));
		Point3d end = view.screenToWorld(new Point3d(sc.x, sc.y, 1));
		Vector3d dir = new Vector3d();
		dir.sub(end, begin);
		if (dir.lengthSquared() > 0)
			dir.normalize();
		return new Ray(begin, dir);
	}

	/** The pick ray through the current reference point. */
	public Ray getPickRay() {
		return getPickRay(getP1().referenceSnap);
	}

	/** The point in display length units, as "(x, y, z) unit". */
	public String toString(Point3d p) {
		Unit[] units = d_mv.getLengthUnits();
		return "(" + format(UnitDouble.convert(p.x, units[0], units[1])) + ", "
				+ format(UnitDouble.convert(p.y, units[0], units[1])) + ", "
				+ format(UnitDouble.convert(p.z, units[0], units[1])) + ") " + units[1];
	}

	/** The length in display length units. */
	public String toString(double length) {
		Unit[] units = d_mv.getLengthUnits();
		return format(UnitDouble.convert(length, units[0], units[1])) + " " + units[1];
	}

	public String format(double val) {
		return d_numFormat.format(val);
	}

	/** The keys currently held down. */
	public Set<Integer> getPressedKeys() {
		return d_pressedKeys;
	}

	public boolean isKeyPressed(int key) {
		return d_pressedKeys.contains(key);
	}

	public boolean isDragging(int button) {
		return d_pressedBtns.contains(button);
	}

	public boolean isDragging() {
		return !d_pressedBtns.isEmpty();
	}

	public boolean isMouseIn() {
		return d_mouseIn;
	}

	protected static boolean testBit(int mask, int bit) {
		return (mask & bit) == bit;
	}

	/** Brings the pressed buttons and modifier keys in line with the event's modifier mask. */
	protected void updatePressedModifiers(InputEvent e) {
		int mask = e.getModifiersEx();
		int[][] buttons = { { InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1 },
				{ InputEvent.BUTTON2_DOWN_MASK, MouseEvent.BUTTON2 },
				{ InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3 } };
		for (int[] button : buttons) {
			if (testBit(mask, button[0]))
				d_pressedBtns.add(button[1]);
			else
				d_pressedBtns.remove(button[1]);
		}
		int[][] keys = { { InputEvent.ALT_DOWN_MASK, DISABLE_SNAP_KEY },
				{ InputEvent.SHIFT_DOWN_MASK, CONSTRAIN_KEY },
				{ InputEvent.CTRL_DOWN_MASK, MODIFIER_KEY },
				{ InputEvent.META_DOWN_MASK, KeyEvent.VK_META } };
		for (int[] key : keys) {
			if (testBit(mask, key[0]))
				d_pressedKeys.add(key[1]);
			else
				d_pressedKeys.remove(key[1]);
		}
	}

	// ---- activation and life cycle ----

	@Override
	@SuppressWarnings("unchecked")
	public void activate() {
		pauseRepaint();
		showToolCursor();
		// simulate mouse enter for starting tool
		Component comp = getAttachedComponent();
		Point mousePos = comp != null ? comp.getMousePosition() : null;
		if (mousePos != null) {
			MouseEvent evt = new MouseEvent(comp, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0,
					mousePos.x, mousePos.y, 0, false);
			mouseEntered(evt);
			mouseMoved(evt);
		}
		if (d_toolFunc != null)
			d_toolFunc.activate(this);
		resumeRepaint();
		if (comp != null)
			EventQueue.invokeLater(() -> comp.requestFocusInWindow());
	}

	@Override
	@SuppressWarnings("unchecked")
	public void deactivate() {
		pauseRepaint();
		restoreSystemCursor();
		Component comp = getAttachedComponent();
		Point mousePos = comp != null ? comp.getMousePosition() : null;
		if (mousePos != null)
			mouseExited(new MouseEvent(comp, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0,
					mousePos.x, mousePos.y, 0, false));
		if (d_toolFunc != null)
			d_toolFunc.deactivate(this);
		reset();
		resumeRepaint();
	}

	/**
	 * Abandons the current action and ends the tool (listeners are told it was cancelled),
	 * unless the tool function consumes the cancel.
	 * @return true if the tool ended
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean cancel() {
		if (d_toolFunc != null && d_toolFunc.cancel(this))
			return false;
		notifyFinished(true);
		return true;
	}

	/** Ends the tool successfully. */
	public void finish() {
		notifyFinished(false);
	}

	/** Resets the snap state, keeping the last reference location. */
	public void reset() {
		d_p0 = d_p1 = new SnapInfo(d_p1.timestamp, d_p1.referenceSnapSc, d_p1.referenceSnap,
				Collections.<IsectInfo>emptyList(), emptyStages());
		d_lockedConstraint = null;
	}

	@SuppressWarnings("unchecked")
	private static Collection<IsectInfo>[] emptyStages() {
		return new Collection[0];
	}

	// ---- repainting ----

	/** Holds back repaints until the matching resumeRepaint. */
	public void pauseRepaint() {
		d_repaintPauses++;
	}

	public void resumeRepaint() {
		resumeRepaint(false);
	}

	/** Ends a pause; repaints (if asked or requested meanwhile) when the last pause ends. */
	public void resumeRepaint(boolean repaint) {
		if (d_repaintPauses > 0)
			d_repaintPauses--;
		d_repaintPending |= repaint;
		if (d_repaintPauses == 0 && d_repaintPending)
			repaintSurface();
	}

	@Override
	public void repaintSurface() {
		if (d_repaintPauses > 0) {
			d_repaintPending = true;
			return;
		}
		d_repaintPending = false;
		Component comp = getAttachedComponent();
		if (comp != null)
			comp.repaint();
	}

	@SuppressWarnings("unchecked")
	protected boolean isDrawable() {
		return (isDragging() || d_mouseIn) && (d_toolFunc == null || d_toolFunc.isDrawable(this));
	}

	public void showToolCursor() {
		Component comp = getAttachedComponent();
		if (comp != null)
			comp.setCursor(getCursor());
	}

	protected void restoreSystemCursor() {
		Component comp = getAttachedComponent();
		if (comp != null)
			comp.setCursor(null);
	}

	// ---- status line ----

	@SuppressWarnings("unchecked")
	protected String getStatusMessage() {
		String msg = d_toolFunc != null ? d_toolFunc.getStatusMessage(this) : null;
		return msg == null ? "" : msg;
	}

	protected void updateStatusMessage() {
		d_mv.setStatusMessage(getStatusMessage());
	}

	protected void updateStatusMessage(String message) {
		d_mv.setStatusMessage(message);
	}

	// ---- mouse and keys ----

	@Override
	@SuppressWarnings("unchecked")
	public void mousePressed(MouseEvent e) {
		pauseRepaint();
		updatePressedModifiers(e);
		// a press restarts the gesture: p0 is the snap at the press
		setSnap(d_p1, true);
		if (d_toolFunc != null)
			d_toolFunc.mousePressed(this, e);
		resumeRepaint();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void mouseReleased(MouseEvent e) {
		pauseRepaint();
		updatePressedModifiers(e);
		updateStatusMessage();
		if (d_toolFunc != null)
			d_toolFunc.mouseReleased(this, e);
		// a right click cancels only if no other button is still held
		if (e.getButton() == MouseEvent.BUTTON3 && getCancelOnRightClick() && !isDragging())
			cancel();
		resumeRepaint(isDrawable());
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	@SuppressWarnings("unchecked")
	public void mouseDragged(MouseEvent e) {
		updateMovement(e, () -> {
			if (d_toolFunc != null)
				d_toolFunc.mouseDragged(this, e);
		});
	}

	@Override
	@SuppressWarnings("unchecked")
	public void mouseMoved(MouseEvent e) {
		updateMovement(e, () -> {
			if (d_toolFunc != null)
				d_toolFunc.mouseMoved(this, e);
		});
	}

	@Override
	@SuppressWarnings("unchecked")
	public void mouseEntered(MouseEvent e) {
		d_mouseIn = true;
		updateMovement(e, () -> {
			if (d_toolFunc != null)
				d_toolFunc.mouseEntered(this, e);
		});
		showToolCursor();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void mouseExited(MouseEvent e) {
		boolean wasDrawable = isDrawable();
		pauseRepaint();
		d_mouseIn = false;
		updatePressedModifiers(e);
		if (d_toolFunc != null)
			d_toolFunc.mouseExited(this, e);
		updateStatusMessage(" ");
		resumeRepaint(wasDrawable);
	}

	/** Zooms the view: one notch on an 800 pixel wide view scales by about 0.917. */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		updatePressedModifiers(e);
		View view = getView();
		Component comp = getAttachedComponent();
		double width = comp != null && comp.getWidth() > 0 ? comp.getWidth() : 800;
		double zoomFactor = 1.0 / Math.pow(2.0, e.getWheelRotation() * 100.0 / width);
		if (enableZoomAboutPoint())
			view.zoomAboutPoint(zoomFactor, toViewScreen(e));
		else
			view.zoom(zoomFactor);
		repaintSurface();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void keyPressed(KeyEvent e) {
		pauseRepaint();
		if (consumeKeyEvent(e))
			e.consume();
		updatePressedModifiers(e);
		d_pressedKeys.add(e.getKeyCode());
		updateStatusMessage();
		if (d_toolFunc != null)
			d_toolFunc.keyPressed(this, e);
		if (e.getKeyCode() == CANCEL_KEY)
			cancel();
		resumeRepaint();
	}

	@Override
	public void keyTyped(KeyEvent e) {
		if (consumeKeyEvent(e))
			e.consume();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void keyReleased(KeyEvent e) {
		pauseRepaint();
		if (consumeKeyEvent(e))
			e.consume();
		updatePressedModifiers(e);
		d_pressedKeys.remove(e.getKeyCode());
		updateStatusMessage();
		if (d_toolFunc != null)
			d_toolFunc.keyReleased(this, e);
		resumeRepaint();
	}

	/** The event location in view screen coordinates. */
	protected Point2d toViewScreen(MouseEvent e) {
		return getView().windowScreenToViewScreen(e.getPoint());
	}

	/** The view screen location of a world point. */
	public Point2d toScreen(Point3d p) {
		Point3d sc = getView() != null ? getView().worldToScreen(p) : new Point3d();
		return new Point2d(sc.x, sc.y);
	}

	// ---- tolerances ----

	/** Whether p1 moved at least PIXEL_TOL from p0 (in x or y, or in both, by mode). */
	public boolean aboveTolerance(int mode) {
		return aboveTolerance(mode, getP0().referenceSnapSc, getP1().referenceSnapSc);
	}

	public static boolean aboveTolerance(int mode, Point2d p1s, Point2d p2s) {
		double delX = Math.abs(p1s.x - p2s.x);
		double delY = Math.abs(p1s.y - p2s.y);
		if (mode == TOLMODE_X_AND_Y)
			return delX >= PIXEL_TOL && delY >= PIXEL_TOL;
		else if (mode == TOLMODE_X_OR_Y)
			return delX >= PIXEL_TOL || delY >= PIXEL_TOL;
		return true;
	}

	// ---- snapping ----

	/** The snap at the last press. */
	public SnapInfo getP0() {
		return d_p0;
	}

	/** The current snap. */
	public SnapInfo getP1() {
		return d_p1;
	}

	/** The picker used for snapping. */
	public GeomPicker getSnapper() {
		return d_mv.getSnapper();
	}

	protected boolean isSnapEnabled() {
		return !d_pressedKeys.contains(DISABLE_SNAP_KEY);
	}

	/** The snap mode and filter: none while Alt is held, else the set one or the function's. */
	@SuppressWarnings("unchecked")
	protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
		if (isSnapEnabled() && getSnapper() != null) {
			if (d_snapInfo != null)
				return d_snapInfo;
			if (d_toolFunc != null)
				return d_toolFunc.getSnapInfo(this);
		}
		return new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
	}

	public void setSnapInfo(SnapMode mode, IIsectFilter filter) {
		d_snapInfo = new Pair<SnapMode, IIsectFilter>(mode, filter);
	}

	/** The constraint of the current snap: the tool function's, or null. */
	@SuppressWarnings("unchecked")
	public ISnapConstraint getSnapConstraint() {
		return d_toolFunc != null ? d_toolFunc.getSnapConstraint(this) : null;
	}

	/**
	 * The constraint used when nothing is hit: the function's, else the plane through the origin
	 * facing the viewer (ortho camera) or the z = 0 plane.
	 */
	@SuppressWarnings("unchecked")
	public ISnapConstraint getDefaultConstraint() {
		if (d_toolFunc != null) {
			ISnapConstraint constraint = d_toolFunc.getDefaultConstraint(this);
			if (constraint != null)
				return constraint;
		}
		Vector3d pnorm;
		Camera cam = getView().getCamera();
		if (cam instanceof OrthoCamera) {
			pnorm = new Vector3d(cam.getViewVector());
			pnorm.normalize();
			pnorm.negate();
		}
		else
			pnorm = new Vector3d(0, 0, 1);
		return new PlanarConstraint(new Plane3d(pnorm, new Point3d(0, 0, 0)));
	}

	protected void updateLockedConstraint() {
		if (d_pressedKeys.contains(CONSTRAIN_KEY)) {
			if (d_lockedConstraint == null)
				d_lockedConstraint = getFirstConstraint(d_p1);
		}
		else
			d_lockedConstraint = null;
	}

	/**
	 * The first constraint object among the snaps, while all snaps so far lie on the same screen
	 * point; null once they diverge.
	 */
	protected ISnapConstraint getFirstConstraint(SnapInfo snap) {
		Point2d refPt = null;
		for (IsectInfo ii : snap.snaps) {
			Point2d p2d = toScreen(ii.isectPoint);
			if (refPt == null)
				refPt = p2d;
			else if (!refPt.epsilonEquals(p2d, 1e-9))
				return null;
			if (ii.obj instanceof ISnapConstraint)
				return (ISnapConstraint) ii.obj;
		}
		return null;
	}

	/** Lets subclasses adjust each new snap (such as rounding it); returns it unchanged here. */
	protected SnapInfo snapPoint(SnapInfo si) {
		return si;
	}

	private void updateMovement(MouseEvent e, Runnable moveFunc) {
		pauseRepaint();
		updatePressedModifiers(e);
		updateLockedConstraint();
		Point2d viewPoint = toViewScreen(e);
		SnapInfo si;
		try {
			si = snapConstraint(viewPoint, findSnaps(viewPoint));
		}
		catch (RuntimeException exc) {
			// a failed snap is logged and leaves the cursor unsnapped
			exc.printStackTrace();
			si = snapConstraint(viewPoint, new SnapResult());
		}
		setSnap(snapPoint(si), false);
		moveFunc.run();
		resumeRepaint(isDrawable());
	}

	private void setSnap(SnapInfo snap, boolean updateP0) {
		if (updateP0)
			d_p0 = snap;
		d_p1 = snap;
		updateStatusMessage();
	}

	protected static class SnapResult {
		public Collection<IsectInfo> snappedInfos = Collections.<IsectInfo>emptyList();
		public Collection<IsectInfo> searchedInfos = Collections.<IsectInfo>emptyList();
	}

	/**
	 * Picks the snap candidates. ANY: all hits; FILTERED_ONE_PASS: the hits the filter accepts;
	 * FILTERED_TWO_PASS: any hit first, then the accepted hits at its screen location.
	 */
	protected SnapResult findSnaps(Point2d viewScr) {
		SnapResult sr = new SnapResult();
		Pair<SnapMode, IIsectFilter> snapInfo = getSnapInfo();
		GeomPicker snapper = getSnapper();
		if (snapper == null || snapInfo.v1 == null || snapInfo.v1 == SnapMode.NONE)
			return sr;
		TaskProgress progress = new TaskProgress();
		IIsectFilter constraintFilter = getConstraintSnapFilter();
		IIsectFilter anyFilter = constraintFilter != null ? constraintFilter : GeomPicker.ACCEPT_ALL;
		IIsectFilter snapFilter = snapInfo.v2 == null ? anyFilter
				: constraintFilter == null ? snapInfo.v2 : both(constraintFilter, snapInfo.v2);
		switch (snapInfo.v1) {
			case ANY:
				sr.snappedInfos = sr.searchedInfos
						= snapper.pick(progress, GeomPicker.Mode.SNAP, viewScr, SNAP_PIXEL_TOL, snapFilter);
				break;
			case FILTERED_ONE_PASS:
				sr.searchedInfos = snapper.pick(progress, GeomPicker.Mode.SNAP, viewScr, SNAP_PIXEL_TOL, snapFilter);
				break;
			case FILTERED_TWO_PASS:
				sr.snappedInfos = snapper.pick(progress, GeomPicker.Mode.SNAP, viewScr, SNAP_PIXEL_TOL, anyFilter);
				if (!sr.snappedInfos.isEmpty()) {
					IsectInfo s1 = sr.snappedInfos.iterator().next();
					sr.searchedInfos = snapper.pick(progress, GeomPicker.Mode.SNAP, toScreen(s1.isectPoint), 0.5,
							snapFilter);
				}
				break;
			default:
				break;
		}
		return sr;
	}

	/** Both filters must accept. */
	private static IIsectFilter both(IIsectFilter f1, IIsectFilter f2) {
		return new IIsectFilter() {
			@Override
			public boolean acceptPickObjType(@SuppressWarnings("rawtypes") Class type) {
				return f1.acceptPickObjType(type) && f2.acceptPickObjType(type);
			}

			@Override
			public boolean acceptPickObject(Object obj) {
				return f1.acceptPickObject(obj) && f2.acceptPickObject(obj);
			}

			@Override
			public boolean acceptGeomType(Object source, GeomType type) {
				return f1.acceptGeomType(source, type) && f2.acceptGeomType(source, type);
			}

			@Override
			public boolean acceptIntersection(IsectInfo info) {
				return f1.acceptIntersection(info) && f2.acceptIntersection(info);
			}
		};
	}

	/**
	 * Rejects snap constraints (such as axis lines) perpendicular to the set or locked line
	 * constraint, or along the normal of a planar one; null if there is no constraint.
	 */
	private IIsectFilter getConstraintSnapFilter() {
		List<ISnapConstraint> constraints = new ArrayList<>(2);
		if (getSnapConstraint() != null)
			constraints.add(getSnapConstraint());
		if (d_lockedConstraint != null)
			constraints.add(d_lockedConstraint);
		if (constraints.isEmpty())
			return null;
		return new DefaultFilter() {
			@Override
			public boolean acceptGeomType(Object source, GeomType type) {
				return type != GeomType.VOLUME;
			}

			@Override
			public boolean acceptPickObject(Object obj) {
				if (obj instanceof LineConstraint) {
					Vector3d dir = new Vector3d(((LineConstraint) obj).dir);
					dir.normalize();
					for (ISnapConstraint c : constraints) {
						if (c instanceof LineConstraint) {
							Vector3d cdir = new Vector3d(((LineConstraint) c).dir);
							cdir.normalize();
							if (Math.abs(cdir.dot(dir)) < 1e-9)
								return false;
						}
						else if (c instanceof PlanarConstraint
								&& Math.abs(Math.abs(((PlanarConstraint) c).plane.getNormal().dot(dir)) - 1) < 1e-9)
							return false;
					}
				}
				return true;
			}
		};
	}

	protected static class ConstraintException extends Exception {
		private static final long serialVersionUID = 1145046319808924668L;
	}

	/** Constrains a pick ray: the snapped ray point and the constrained point. */
	protected Pair<Point3d, Point3d> constrain(ISnapConstraint constraint, Ray pickRay)
			throws ConstraintException {
		if (constraint == null)
			return new Pair<Point3d, Point3d>(pickRay.begin, pickRay.begin);
		Pair<Point3d, Point3d> result = constraint.snapRay(pickRay.begin, pickRay.dir);
		if (result == null)
			throw new ConstraintException();
		return result;
	}

	/** Constrains a point. */
	protected Point3d constrain(ISnapConstraint constraint, Point3d snapLoc) throws ConstraintException {
		if (constraint == null)
			return snapLoc;
		Point3d result = constraint.snapPoint(snapLoc);
		if (result == null)
			throw new ConstraintException();
		return result;
	}

	/**
	 * Applies the locked and the set constraint (in that order) to the first hit, or to the pick
	 * ray when nothing is hit; with neither, the default constraint places the cursor.
	 */
	private SnapInfo snapConstraint(Point2d viewPoint, SnapResult sr) {
		Collection<IsectInfo> searchIsects = sr.searchedInfos;
		Collection<IsectInfo> si = !searchIsects.isEmpty() ? searchIsects : sr.snappedInfos;
		Iterator<IsectInfo> it = si.iterator();
		Point3d constrainPt = it.hasNext() ? it.next().isectPoint : null;
		Point3d snapPt = constrainPt != null ? constrainPt
				: getView().screenToWorld(new Point3d(viewPoint.x, viewPoint.y, 0));
		List<Collection<IsectInfo>> stages = new ArrayList<>();
		if (constrainPt != null)
			stages.add(si);
		try {
			for (ISnapConstraint constraint : Arrays.asList(d_lockedConstraint, getSnapConstraint())) {
				if (constraint == null)
					continue;
				if (constrainPt == null) {
					// nothing hit: the ray point replaces the snap point
					Pair<Point3d, Point3d> result = constrain(constraint, getPickRay(snapPt));
					snapPt = result.v1;
					searchIsects = Collections.emptyList();
					constrainPt = result.v2;
				}
				else if (getView().getCamera() instanceof OrthoCamera)
					constrainPt = constrain(constraint, getPickRay(constrainPt)).v2;
				else
					constrainPt = constrain(constraint, constrainPt);
				stages.add(stage(constraint, constrainPt));
			}
		}
		catch (ConstraintException exc) {
			// a constraint that cannot be met leaves the location unconstrained
			return new SnapInfo(System.currentTimeMillis(), toScreen(snapPt), snapPt, searchIsects, emptyStages());
		}
		if (constrainPt == null) {
			ISnapConstraint defConstraint = getDefaultConstraint();
			try {
				Pair<Point3d, Point3d> result = constrain(defConstraint, getPickRay(snapPt));
				snapPt = result.v1;
				searchIsects = Collections.emptyList();
				constrainPt = result.v2;
			}
			catch (ConstraintException exc) {
				constrainPt = snapPt;
			}
			stages.add(stage(defConstraint, constrainPt));
		}
		return new SnapInfo(System.currentTimeMillis(), toScreen(snapPt), snapPt, searchIsects,
				stages.toArray(emptyStages()));
	}

	private static Collection<IsectInfo> stage(ISnapConstraint constraint, Point3d p) {
		return Collections.singletonList(new IsectInfo(GeomType.VERTEX, constraint, p));
	}
}
