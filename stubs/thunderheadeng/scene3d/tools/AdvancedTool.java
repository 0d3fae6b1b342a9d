// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): drawing tool of a 3D view that records clicked points, offers a context menu, toggling, undo and typed values.
package thunderheadeng.scene3d.tools;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.MenuBuilder;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.gui.ValueEditorUtil;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.scene3d.tools.popupmenu.IPopupMenuBuilder;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;

/**
 * A cursor tool that records the points the user clicks in a {@link MouseHistory}: a press
 * commits a point, dragging adds dragged points, a release after a drag commits the dragged
 * point, and moving updates the uncommitted cursor point. A right click opens the context menu
 * built from the menu builders (sorted by key); Ctrl pressed and released alone toggles the tool;
 * the application's undo and redo keys undo and redo clicks. Locations may also be typed in the
 * value editor.
 */
public class AdvancedTool extends CursorTool implements IAdvancedTool {

	/** Key of the context menu section with the cancel entry. */
	public static final String CANCEL_MENU = "Menu.Cancel";

	/** Application routines the generic tool needs. */
	public interface IAppHook {
		/** Finishes the setup of a new tool (menu builders, sorter). */
		public void init(AdvancedTool tool);

		public boolean isToolUndoEvent(AdvancedTool tool, KeyEvent evt, MouseHistory mouseHistory);

		public boolean isToolRedoEvent(AdvancedTool tool, KeyEvent evt, MouseHistory mouseHistory);

		/** The elevation of the working plane, in native units. */
		public double getWorkingZLocation(AdvancedTool tool);

		@SuppressWarnings("rawtypes")
		public Unit getNativeLengthUnit();

		public IUnitSrc getLengthUnitSrc();

		@SuppressWarnings("rawtypes")
		public Unit getNativeAngleUnit();
	}

	private final IAppHook d_hooks;
	private final MouseHistory d_clickHistory = new MouseHistory();
	private final PropertySet d_props = new PropertySet();
	private final List<IToggleListener> d_toggleListeners = new ArrayList<>();
	private final Map<String, IPopupMenuBuilder> d_menuBuilders = new LinkedHashMap<>();
	private Comparator<String> d_menuSorter = Comparator.naturalOrder();
	private ValueEditor d_valueEditor;
	private boolean d_toggleArmed = false;
	private boolean d_pressCommitted = false;
	private final boolean d_snapping;

	/**
	 * @param snapping whether the cursor snaps to geometry (else only to the constraints)
	 */
	@SuppressWarnings("rawtypes")
	public AdvancedTool(IToolController mv, IAppHook hooks, IToolFunction func, boolean snapping) {
		super(mv, func);
		d_hooks = hooks;
		d_snapping = snapping;
		setCancelOnRightClick(false);
		if (this instanceof MouseHistory.IListener)
			d_clickHistory.addListener((MouseHistory.IListener) this);
		setMenuBuilder(CANCEL_MENU, (tool, builder) -> builder.add(new AbstractAction("Cancel") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				tool.cancel();
			}
		}));
		if (hooks != null)
			hooks.init(this);
	}

	/** The controller (view) of the tool. */
	public IToolController getToolController() {
		return getModelView();
	}

	// ---- properties ----

	public <T> void setProp(IPropertySet.Prop<T> prop, T val) {
		d_props.set(prop, val);
	}

	public <T> T getProp(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	// ---- click history ----

	@Override
	public MouseHistory getClickHistory() {
		return d_clickHistory;
	}

	/** Angled snaps are offered around the last clicked point. */
	@Override
	public Point3d getAngledSnapBasis() {
		return d_clickHistory.getLastCommitted();
	}

	/** Forgets the clicked points and the snap state. */
	@Override
	public void reset() {
		d_clickHistory.clear();
		d_pressCommitted = false;
		super.reset();
	}

	/** Ends the tool successfully and starts over. */
	@Override
	public void finish() {
		super.finish();
		reset();
	}

	/** Abandons the drawing and ends the tool, unless the tool function keeps it going. */
	@Override
	public boolean cancel() {
		boolean ended = super.cancel();
		reset();
		return ended;
	}

	@Override
	protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
		return d_snapping ? super.getSnapInfo() : new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
	}

	// ---- working plane ----

	/** The plane z = working elevation. */
	public Plane3d getWorkingPlane() {
		double z = d_hooks != null ? d_hooks.getWorkingZLocation(this) : 0.0;
		return new Plane3d(0, 0, 1, -z);
	}

	/** Whether points that hit nothing go on the working plane (else on the view's default plane). */
	protected boolean getSnapToWorkingPlane() {
		return true;
	}

	@Override
	public ISnapConstraint getDefaultConstraint() {
		if (getSnapToWorkingPlane()) {
			Plane3d plane = getWorkingPlane();
			// a plane seen edge-on cannot take the cursor
			Vector3d view = new Vector3d(getView().getCamera().getViewVector(getP1().referenceSnap));
			if (view.lengthSquared() > 0 && Math.abs(plane.getNormal().dot(view)) > 1e-6 * view.length())
				return new PlanarConstraint(plane);
		}
		return super.getDefaultConstraint();
	}

	// ---- toggling ----

	@Override
	public void addToggleListener(IToggleListener listener) {
		d_toggleListeners.add(listener);
	}

	/** Tells the toggle listeners the user toggled the tool. */
	public void toggle() {
		for (IToggleListener l : new ArrayList<>(d_toggleListeners))
			l.toolToggled(this);
		updateStatusMessage();
		repaintSurface();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		d_toggleArmed = e.getKeyCode() == KeyEvent.VK_CONTROL && !isDragging();
		if (d_hooks != null && d_hooks.isToolUndoEvent(this, e, d_clickHistory)) {
			e.consume();
			d_clickHistory.undo();
			repaintSurface();
			return;
		}
		if (d_hooks != null && d_hooks.isToolRedoEvent(this, e, d_clickHistory)) {
			e.consume();
			d_clickHistory.redo();
			repaintSurface();
			return;
		}
		super.keyPressed(e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		boolean toggle = d_toggleArmed && e.getKeyCode() == KeyEvent.VK_CONTROL;
		d_toggleArmed = false;
		super.keyReleased(e);
		if (toggle)
			toggle();
	}

	// ---- context menu ----

	/** Sets (or with null removes) the builder of the context menu section with the key. */
	public void setMenuBuilder(String key, IPopupMenuBuilder builder) {
		if (builder == null)
			d_menuBuilders.remove(key);
		else
			d_menuBuilders.put(key, builder);
	}

	/** Orders the context menu sections by key. */
	public void setMenuSorter(Comparator<String> sorter) {
		d_menuSorter = sorter;
	}

	/** The context menu: the sections in sorter order, separated; null if it has no entries. */
	public JPopupMenu buildMenu() {
		List<String> keys = new ArrayList<>(d_menuBuilders.keySet());
		keys.sort(d_menuSorter);
		JPopupMenu menu = new JPopupMenu();
		MenuBuilder builder = new MenuBuilder(menu);
		for (String key : keys) {
			// separators only come before entries that follow
			builder.addSeparator();
			d_menuBuilders.get(key).build(this, builder);
		}
		return menu.getComponentCount() > 0 ? menu : null;
	}

	/** Shows the context menu at the event location. */
	protected void showMenu(MouseEvent e) {
		JPopupMenu menu = buildMenu();
		if (menu != null && e.getComponent() != null)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}

	// ---- value editor ----

	/** The editor for typed locations, made on first use. */
	public ValueEditor getValueEditor() {
		if (d_valueEditor == null) {
			d_valueEditor = new ValueEditor();
			initValueEditor(d_valueEditor);
			if (this instanceof ValueEditor.IListener)
				d_valueEditor.addListener((ValueEditor.IListener) this);
		}
		return d_valueEditor;
	}

	/** Adds the kinds of values the tool takes. */
	protected void initValueEditor(ValueEditor editor) {
	}

	/**
	 * The point given by the value editor: a typed location, an offset from the last clicked point,
	 * or a typed distance from it toward the cursor. Null if the value is not valid.
	 */
	@SuppressWarnings("unchecked")
	protected SnapInfo nextEditorPoint(Point3d mousePos) {
		ValueEditor editor = getValueEditor();
		Object value = editor.getValue();
		if (value == null)
			return null;
		Unit lu = d_hooks != null ? d_hooks.getNativeLengthUnit() : null;
		Point3d base = d_clickHistory.getLastCommitted();
		Point3d p;
		if (value instanceof UnitPoint3D)
			p = ((UnitPoint3D) value).getValue(lu);
		else if (value instanceof Point3d)
			p = new Point3d((Point3d) value);
		else if (value instanceof ValueEditorUtil.Offset) {
			if (base == null)
				return null;
			p = new Point3d(base);
			p.add(((ValueEditorUtil.Offset) value).delta.getValue(lu));
		}
		else if (value instanceof UnitDouble || value instanceof Number) {
			double dist = value instanceof UnitDouble ? ((UnitDouble) value).getValue(lu) : ((Number) value).doubleValue();
			if (base == null || mousePos == null)
				return null;
			Vector3d dir = new Vector3d();
			dir.sub(mousePos, base);
			if (dir.lengthSquared() == 0)
				return null;
			dir.normalize();
			p = new Point3d(base);
			p.scaleAdd(dist, dir, base);
		}
		else
			return null;
		@SuppressWarnings("rawtypes")
		java.util.Collection[] stages = { java.util.Collections.singletonList(new IsectInfo(GeomType.VERTEX, this, p)) };
		return new SnapInfo(System.currentTimeMillis(), toScreen(p), p, java.util.Collections.<IsectInfo>emptyList(), stages);
	}

	/**
	 * Adds the point typed in the value editor to the click history (committed if commit); after
	 * a commit the cursor point is added again so the preview follows the mouse.
	 */
	protected void valueEditorChangedHelper(ValueEditor editor, boolean commit) {
		SnapInfo si = nextEditorPoint(getP1().getLocation());
		if (si == null)
			return;
		pauseRepaint();
		d_clickHistory.addPoint(si, commit);
		if (commit && isMouseIn())
			d_clickHistory.addPoint(getP1(), false);
		resumeRepaint(true);
	}

	/** Whether the tool's drawings may be repainted without the whole scene. */
	protected boolean useQuickRepaint() {
		return false;
	}

	/**
	 * Tool function driving the click history: presses commit points, drags add dragged points
	 * (committed on release), moves update the cursor point, and a right click opens the menu.
	 */
	public static class ToolFunc<T extends AdvancedTool> implements IToolFunction<T> {

		@Override
		public Cursor getCursor(T tool) {
			return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		}

		@Override
		public void activate(T tool) {
		}

		@Override
		public void deactivate(T tool) {
		}

		@Override
		public boolean cancel(T tool) {
			return false;
		}

		@Override
		public boolean isDrawable(T tool) {
			return true;
		}

		@Override
		public boolean showDragGuides(T tool) {
			return false;
		}

		@Override
		public boolean enableZoomAboutPoint(T tool) {
			return true;
		}

		@Override
		public boolean isAltMenuAccessEnabled() {
			return false;
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {
			return new Pair<SnapMode, IIsectFilter>(SnapMode.ANY, null);
		}

		@Override
		public ISnapConstraint getSnapConstraint(T tool) {
			return null;
		}

		@Override
		public ISnapConstraint getDefaultConstraint(T tool) {
			return null;
		}

		@Override
		public void keyPressed(T tool, KeyEvent e) {
		}

		@Override
		public void keyReleased(T tool, KeyEvent e) {
		}

		@Override
		public void mouseEntered(T tool, MouseEvent e) {
			tool.getClickHistory().addPoint(tool.getP1(), false);
		}

		@Override
		public void mouseExited(T tool, MouseEvent e) {
		}

		@Override
		public void mousePressed(T tool, MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				((AdvancedTool) tool).d_pressCommitted = true;
				tool.getClickHistory().addPoint(tool.getP1(), true, false);
			}
		}

		@Override
		public void mouseReleased(T tool, MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				if (((AdvancedTool) tool).d_pressCommitted && tool.aboveTolerance(CursorTool.TOLMODE_X_OR_Y))
					tool.getClickHistory().addPoint(tool.getP1(), true, true);
				((AdvancedTool) tool).d_pressCommitted = false;
			}
			else if (e.getButton() == MouseEvent.BUTTON3 && !tool.aboveTolerance(CursorTool.TOLMODE_X_OR_Y))
				((AdvancedTool) tool).showMenu(e);
		}

		@Override
		public void mouseDragged(T tool, MouseEvent e) {
			if (tool.isDragging(MouseEvent.BUTTON1) && ((AdvancedTool) tool).d_pressCommitted
					&& tool.aboveTolerance(CursorTool.TOLMODE_X_OR_Y))
				tool.getClickHistory().addPoint(tool.getP1(), false, true);
		}

		@Override
		public void mouseMoved(T tool, MouseEvent e) {
			tool.getClickHistory().addPoint(tool.getP1(), false);
		}

		@Override
		public String getStatusMessage(T tool) {
			return null;
		}

		@Override
		public boolean animate(T tool, IAnimSession session) {
			return false;
		}
	}
}
