/*
 * Turns AWT mouse, wheel and key events on a render component into snapped, constrained 3D points,
 * and forwards each event to an optional IToolFunction that supplies the cursor, status text, snap
 * mode and constraints. On each move, drag or enter, updateMovement runs a PointSnapper pick at
 * the pointer. snapConstraint then narrows the hit through the locked, set or default constraint,
 * and setSnap stores the result as the latest point (and as the anchor on a press), rebuilds the
 * guide actors in the first tool scene and marks the native data dirty. writeNativeData serializes
 * the anchor and latest screen points, colors and flags for the native renderer. Held buttons and
 * keys are resynced from each event's modifier mask, a view must be set before any event arrives,
 * and activate and deactivate bracket the Alt-key dispatcher and the synthetic enter and exit
 * events.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.geometry.Box3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme.ColorMgr;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.tool.IToolListener;
import eltabex.legacy_2012_1.thunderheadeng.gui.tool.Tool;
import eltabex.legacy_2012_1.thunderheadeng.gui.tool.ToolAdapter;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.NativelyMirroredHelper;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.SceneColors;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.Camera;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.GenericActor;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.IRenderable;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.ModelScene;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.RenderComponent;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.View;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.CompositeIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ConstraintUtil;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.DefaultFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomPicker;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IsectInfo;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.LineConstraint;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.PlanarConstraint;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.TaskProgress;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Tool for user interaction with the scene via mouse.  Provides event
 * dispatching for in-depth mouse occurrences
 * such as mouse drag and provides convenience methods for handling
 * complex events such as pick events with snapping strategies.
 */
public class CursorTool extends ToolAdapter
                        implements Tool, IRenderable
{
    /**
     * Tolerance modes for aboveTolerance. X_OR_Y passes when either axis moved at least PIXEL_TOL,
     * and X_AND_Y needs both axes; any other value makes aboveTolerance return true.
     */
    public static final int TOLMODE_X_OR_Y = 0;
    public static final int TOLMODE_X_AND_Y = 1;

    /**
     * Per-axis pixel distance a screen movement must reach in aboveTolerance. For example, a move
     * of (1.5, 3) pixels passes TOLMODE_X_OR_Y but fails TOLMODE_X_AND_Y.
     */
    public static final double PIXEL_TOL = 2;


    /**
     * Screen search radius in pixels for every first-pass pick in PointSnapper; getTolWorld
     * converts the same radius into a world length through the view.
     */
    public static final double SNAP_PIXEL_TOL = 10;


    private static final int CURSOR_SIZE = 4;



    /**
     * Escape cancels the tool in keyPressed: the tool function's cancel runs, then listeners are
     * told the tool ended cancelled.
     */
    public static final int CANCEL_KEY
        = KeyEvent.VK_ESCAPE;


    public static final int FINISH_KEY
        = KeyEvent.VK_ENTER;


    /**
     * Holding Alt turns snapping off. isSnapEnabled looks for this code in the pressed-key set,
     * which updatePressedModifiers fills from ALT_DOWN_MASK on every input event.
     */
    public static final int DISABLE_SNAP_KEY
        = KeyEvent.VK_ALT;


    /**
     * Ctrl is tracked from CTRL_DOWN_MASK but given no meaning here; tool functions read it
     * through isKeyPressed.
     */
    public static final int MODIFIER_KEY
        = KeyEvent.VK_CONTROL;


    /**
     * While Shift is held, updateLockedConstraint captures the first constraint under the cursor
     * into d_lockedConstraint and keeps it until Shift is released.
     */
    public static final int CONSTRAIN_KEY
        = KeyEvent.VK_SHIFT;


    /**
     * Cursor used when the pointer is hidden. updateMouseProps compares against this exact
     * instance by identity.
     */
    private static final Cursor INVIS_CURSOR
        = guiUtil.createTeciCursor("Blank", "blank16.gif", 0, 0);

    /**
     * Optional strategy that receives each forwarded event and supplies the cursor, status text,
     * snap settings and constraints; methods here fall back to defaults when it is null.
     */
    private IToolFunction d_toolFunc;


    /**
     * Snap mode and filter set through setSnapInfo. When non-null, getSnapInfo returns it in place
     * of the tool function's answer, but only while snapping is enabled.
     */
    private Pair<SnapMode, IIsectFilter> d_snapInfo;


    /**
     * Constraint set through setSnapConstraint; getSnapConstraint prefers it over the tool
     * function's constraint.
     */
    private ISnapConstraint d_setConstraint;


    /**
     * Pending snap task paired with its snapper. cancelSnapTask cancels and clears it, and while
     * it is non-null writeNativeData sends the snapper's raw screen point as an unsnapped
     * position.
     */
    private Pair<Future<SnapResult>, PointSnapper> d_snapTask;


    /**
     * d_p0 is the snap taken at the last mouse press or reset, and d_p1 is the latest snap. Drag
     * distance and timing compare the two, and both may be the same object.
     */
    private SnapInfo d_p0, d_p1;


    /**
     * Constraint captured while Shift is held. snapConstraint applies it before the set
     * constraint, and updateDisplay3d draws its line at width 2.
     */
    private ISnapConstraint d_lockedConstraint;


    /**
     * True between mouseEntered and mouseExited; isDrawable uses it so guides draw while hovering
     * even with no button down.
     */
    private boolean d_mouseIn;


    /**
     * Drag guides appear only when the tool function asks for them, and never without one; the
     * flag goes into the native stream.
     */
    protected boolean showDragGuides() {
        return d_toolFunc != null ? d_toolFunc.showDragGuides(this) : false;
    }


    /**
     * Wheel zoom centres on the pointer unless the tool function returns false; with no tool
     * function it always zooms about the point.
     */
    protected boolean enableZoomAboutPoint() {
        return d_toolFunc != null ? d_toolFunc.enableZoomAboutPoint(this):true;
    }



    /**
     * Set at the end of activate and cleared by deactivate; only isActive reads it.
     */
    private boolean d_active = false;



    /**
     * When true, a right-button release that leaves no button held cancels the tool.
     */
    private boolean d_cancelOnRightClick = true;


    /**
     * Key codes currently held. They come from key events and are also resynced from the modifier
     * mask of every input event, so a modifier released while focus was elsewhere is dropped on
     * the next event.
     */
    private Set<Integer> d_pressedKeys = new HashSet<Integer>(4);

    /**
     * Mouse button numbers (BUTTON1 to BUTTON3) currently held, rebuilt from each event's extended
     * modifiers; a non-empty set means dragging.
     */
    private Set<Integer> d_pressedBtns = new HashSet<Integer>(3);

    /**
     * Controller that supplies the render component, colors, length units, status bar, snapper and
     * tool scenes.
     */
    private final IToolController d_mv;

    private final List<IToolListener> d_toolListeners
        = new ArrayList<IToolListener>();

    /**
     * Must be set before any event reaches the tool, because pauseRepaint, resumeRepaint and
     * snapping dereference it without a null check.
     */
    private View d_view;

    private Cursor d_toolCursor;

    private boolean d_pointerVisible = true;

    private boolean d_guidesVisible = true;

    /**
     * Static, so all instances share it; it formats displayed lengths and coordinates in the
     * default locale.
     */
    private static NumberFormat d_numFormat
        = NumberFormat.getNumberInstance();

    /**
     * Keeps Alt from reaching menus while the tool is active and the component has focus.
     */
    private final AltDisabler d_altDisabler = new AltDisabler();

    /**
     * Whether to consume key or action events.
     */
    private boolean d_consumeEvents;


    /**
     * Actor drawing the path from the reference snap through each constrained point. It is added
     * to the tool scene only when that path has at least one segment.
     */
    private final GenericActor d_snapDisplay3d;


    /**
     * Dashed line-constraint actors now in the tool scene; updateDisplay3d replaces the whole list
     * each time.
     */
    private final List<GenericActor> d_constraintDisplays;


    /**
     * Tracks the native peer and its dirty state. Field initializers run before the constructor
     * body, so this helper exists when createPeer is called.
     */
    private NativelyMirroredHelper d_nativeHelper
        = new NativelyMirroredHelper(this);


    /**
     * Create cursor tool associated with the specified tool controller.
     * @param mv the tool controller
     */
    public CursorTool( IToolController mv )
    {
        this( mv, null );
    }


    /**
     * Constructs a cursor tool with a tool function.  The tool controller
     * and tool function are injected into the tool upon construction.
     *
     * @param mv the tool controller
     * @param toolFunc the tool function
     */
    public CursorTool( IToolController mv, IToolFunction toolFunc ) {
        this( mv, toolFunc, false );
    }


    /**
     * Constructor giving the creator control over whether the heavyweight
     * rendering peer should be initialized upon construction.
     */
    public CursorTool( IToolController mv, IToolFunction toolFunc,
                       boolean delayInit )
    {
        // create the native peer before anything else
        d_nativeHelper.createPeer();

        // Controller and function are stored before updateMouseProps and updateStatusMessage run,
        // because both read them.
        d_mv = mv;
        d_toolFunc = toolFunc;

        d_snapDisplay3d = new GenericActor();
        d_constraintDisplays = new ArrayList<GenericActor>();

        d_snapInfo = null;

        // reset the tool
        d_p0 = d_p1 = new SnapInfo();

        d_consumeEvents = false;
        d_toolCursor = null;
        // Picks the starting cursor: the tool function's cursor, or null when there is none.
        updateMouseProps();
        // A single space rather than an empty string is sent to the status bar, matching
        // mouseExited.
        updateStatusMessage( " " );

        // With delayInit true, init is skipped so the creator can call it later, after its own
        // set-up.
        if ( !delayInit )
            init();
    }


    /**
     * Reports construction complete to the native helper, keyed by CursorTool.class.
     */
    protected void init() {
        nativeConstructed(CursorTool.class);
    }


    public void dispose() {

    }


    public void addToolListener( IToolListener listener ) {
        d_toolListeners.add(listener);
    }


    public void removeToolListener( IToolListener listener ) {
        d_toolListeners.remove(listener);
    }


    private void notifyFinished(boolean cancelled) {
        // Listeners are copied first, so a listener may add or remove listeners inside toolEnded
        // without disturbing this loop.
        List<IToolListener> toNotify
            = new ArrayList<IToolListener>(d_toolListeners);
        for (IToolListener listener : toNotify) {
            listener.toolEnded(this, cancelled);
        }
    }


    public IToolFunction getFunction() {
        return d_toolFunc;
    }


    /**
     * Set whether to consume key or action events.
     */
    public void setConsumeEvents( boolean consume ) {
        d_consumeEvents = consume;
    }


    /**
     * Stores a cursor in d_toolCursor but does not apply it; showToolCursor does that. A desired
     * INVIS_CURSOR counts as no preference, and INVIS_CURSOR is used only when there is no
     * preference and the pointer is hidden. Example without a tool function: hiding the pointer
     * stores INVIS_CURSOR; showing it again reads INVIS_CURSOR back, treats it as null and stores
     * null.
     */
    public void updateMouseProps() {
        Cursor desiredCursor = getCursor();
        if ( desiredCursor == INVIS_CURSOR )
            desiredCursor = null;

        if ( desiredCursor == null && !d_pointerVisible )
            setToolCursor( INVIS_CURSOR );
        else
            setToolCursor( desiredCursor );
    }


    /**
     * Get the mouse cursor for the tool.
     *
     * @return the mouse tool cursor
     */
    protected Cursor getCursor() {
        // With no tool function this returns the cursor last stored by setToolCursor, so
        // updateMouseProps feeds its own earlier choice back in.
        return d_toolFunc != null ? d_toolFunc.getCursor(this) : d_toolCursor;
    }


    /**
     * Whether the canvas should be repainted during dispatch of the mouse
     * move event.
     *
     * @param me the move event
     * @return whether to repaint or not
     */
    protected boolean repaintDuringMove( MouseEvent me ) {
        // Defaults to isDrawable, the same condition that gates repaints in setSnap.
        return isDrawable();
    }


    /**
     * Whether the canvas should be repainted during dispatch of the mouse
     * drag event.
     *
     * @param me the drag event
     * @return whether to repaint or not
     */
    protected boolean repaintDuringDrag( MouseEvent me ) {
        return isDrawable();
    }


    /**
     * Set the visibility of the mouse pointer.
     *
     * @param visible the visibility flag
     */
    public void setPointerVisible(boolean visible) {
        d_pointerVisible = visible;
        // Recomputes the stored cursor. The component shows it only when showToolCursor runs next,
        // for example on mouse enter or exit.
        updateMouseProps();
    }


    /**
     * Determine whether the mouse pointer is visible.
     *
     * @return the visibility flag
     */
    public boolean isPointerVisible() {
        return d_pointerVisible;
    }


    /**
     * Sets whether drag guides are visible.
     *
     * @param visible the visibility flag
     */
    public void setGuidesVisible(boolean visible) {
        d_guidesVisible = visible;
        // The guide flag is part of the native data, so that data is marked dirty to be sent
        // again.
        markNativeDirty();
    }


    /**
     * Tells whether guides are visible.
     *
     * @return the visibility flag
     */
    public boolean areGuidesVisible() {
        return d_guidesVisible;
    }


    /**
     * Sets the view attached to this tool.
     *
     * @param view the view
     */
    public void setView(View view) {
        d_view = view;
    }


    /**
     * Get the view attached to this tool.
     *
     * @return the attached view
     */
    public View getView() {
        return d_view;
    }


    /**
     * Gets the attached component.
     *
     * @return the attached component, or null if none attached
     */
    public Component getAttachedComponent() {
        // Fetched from the controller on each call rather than cached here.
        return d_mv.getRenderComp();
    }


    /**
     * Get the color manager which determines the colors used by the tool for
     * drawing snap objects and tool guides.
     *
     * @return the tool colors
     */
    public ColorMgr getColors() {
        return d_mv.getColors();
    }


    /**
     * Set the tool cursor used in the current state.  Subclasses should be
     * careful -- this may be reset by the super class during state
     * transitions at any time.
     *
     * @param toolCursor the new tool cursor
     */
    protected void setToolCursor(Cursor toolCursor) {
        d_toolCursor = toolCursor;
    }


    protected Cursor getToolCursor() {
        return d_toolCursor;
    }


    /**
     * Set whether to cancel tool on right-click.
     */
    public void setCancelOnRightClick(boolean cancel) {
        d_cancelOnRightClick = cancel;
    }


    /**
     * Tells whether to cancel tool on right click.
     */
    public boolean getCancelOnRightClick() {
        return d_cancelOnRightClick;
    }


    /**
     * Modelview ray.
     */
    public static class Ray {

        /**
         * Ray origin.
         */
        public final Point3d begin;


        /**
         * Ray direction.
         */
        public final Vector3d dir;


        public Ray() {
            this.begin = new Point3d();
            this.dir = new Vector3d();
        }


        /**
         * Stores the given point and vector themselves, so later changes to them show through the
         * ray.
         */
        public Ray(Point3d begin, Vector3d dir) {
            this.begin = begin;
            this.dir = dir;
        }

    }


    /**
     * Check whether a modelview-coordinate point is visible.
     *
     * @param p the modelview coordinate
     * @return true if visible
     */
    protected boolean isPointVisible(Point3d p) {
        // Depth test: projects p to the screen, reads the depth already rendered at that pixel,
        // and counts p as visible when its depth is within 1e-4 of the stored one or smaller. For
        // example, with a stored depth of 0.5, depths 0.49995 and 0.3 are visible and 0.6 is
        // hidden. Components other than RenderComponent count every point as visible.
        if (getAttachedComponent() instanceof RenderComponent) {
            RenderComponent rc = (RenderComponent) getAttachedComponent();
            Point3d screenLoc = getView().worldToScreen(p);
            float zExisting = rc.getZValue( (int) screenLoc.x,
                                            (int) screenLoc.y );
            return Math.abs(screenLoc.z - zExisting) < 1e-4 ||
                   screenLoc.z < zExisting;
        }
        return true;
    }


    /**
     * Get a pick ray from the modelview.
     *
     * @param worldPickPoint the world pick point
     * @param p will contain the ray base
     * @param dir will contain the ray direction
     */
    protected void getPickRay( Point3d worldPickPoint, Point3d p,
                               Vector3d dir ) {
        // The origin is made by projecting the point to the screen, setting its depth to 0 and
        // projecting back, so it sits under the same pixel at depth zero. The direction is the
        // camera's view vector at the point, normalized.
        Camera cam = getView().getCamera();
        p.set(getView().worldToScreen(worldPickPoint));
        p.z = 0;
        p.set(getView().screenToWorld(p));
        dir.set(cam.getViewVector(worldPickPoint));
        dir.normalize();
    }


    /**
     * Get a pick ray from the modelview.
     *
     * @param worldPickPoint the world pick point
     * @return the pick ray
     */
    public Ray getPickRay( Point3d worldPickPoint ) {
        Ray ray = new Ray();
        getPickRay(worldPickPoint, ray.begin, ray.dir);
        return ray;
    }


    /**
     * Get a pick ray from the modelview.  Utilizes the p1 reference point.
     *
     * @return the pick ray
     */
    public Ray getPickRay() {
        // Uses the latest snap's reference point, so the ray passes through the pixel of the last
        // pick.
        return getPickRay( getP1().referenceSnap );
    }


    public String toString(double val) {
        // The controller supplies two units: values are converted from the first into the second,
        // formatted, and followed by the second unit's name.
        Unit[] lengthUnits = d_mv.getLengthUnits();
        double valu = UnitDouble.convert(val, lengthUnits[0], lengthUnits[1]);
        return d_numFormat.format(valu) + " " + lengthUnits[1];
    }


    public String toString(Point3d p) {
        return pointToString(p, "(", ", ", ")");
    }


    public String pointToString(Point3d p, String openBracket,
                                String seperator, String closeBracket) {
        // Each coordinate is converted from the first unit to the second, then joined as open
        // bracket, three numbers with the separator between them, close bracket, a space and the
        // unit.
        Unit[] lengthUnits = d_mv.getLengthUnits();
        Unit lengthUnit = lengthUnits[1];

        double x = UnitDouble.convert(p.x, lengthUnits[0], lengthUnit);
        double y = UnitDouble.convert(p.y, lengthUnits[0], lengthUnit);
        double z = UnitDouble.convert(p.z, lengthUnits[0], lengthUnit);
        return openBracket + format(x) + seperator + format(y) + seperator +
               format(z) + closeBracket + " " + lengthUnit;
    }


    public String format(double val) {
        return d_numFormat.format(val);
    }


    /**
     * Returns the live set rather than a copy, so callers see later presses and releases.
     */
    public Set<Integer> getPressedButtons() {
        return d_pressedBtns;
    }


    /**
     * Tell if bit is on the given mask.  The mask may have multiple bits.
     *
     * @param mask the bit mask
     * @param bit the bit being tested
     * @return whether the bits overlap
     */
    protected static boolean testBit(int mask, int bit) {
        // Every bit of `bit` must be set in mask. For example, mask 0b0110 with bit 0b0010 gives
        // true, and with bit 0b1010 gives false.
        return (mask & bit) == bit;
    }


    /**
     * Rebuilds held state from the event's extended modifier mask: each set bit adds the matching
     * button or key code, and each clear bit removes it. Non-modifier keys in d_pressedKeys are
     * left as they are.
     */
    protected void updatePressedModifiers(InputEvent e) {
        int mask = e.getModifiersEx();

        int[][] mouseButtons = {{InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1},
                        {InputEvent.BUTTON2_DOWN_MASK, MouseEvent.BUTTON2},
                        {InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3}};
        for (int[] button : mouseButtons) {
            if (testBit(mask, button[0])) {
                d_pressedBtns.add(button[1]);
            }
            else {
                d_pressedBtns.remove(button[1]);
            }
        }

        // Maps modifier masks onto the key codes the rest of the class tests, such as
        // DISABLE_SNAP_KEY in isSnapEnabled.
        int[][] keys = {{InputEvent.ALT_DOWN_MASK, DISABLE_SNAP_KEY},
                        {InputEvent.SHIFT_DOWN_MASK, CONSTRAIN_KEY},
                        {InputEvent.CTRL_DOWN_MASK, MODIFIER_KEY},
                        {InputEvent.META_DOWN_MASK, KeyEvent.VK_META}};
        for (int[] key : keys) {
            if (testBit(mask, key[0])) {
                d_pressedKeys.add(key[1]);
            }
            else {
                d_pressedKeys.remove(key[1]);
            }
        }
    }


    @Override
    public final void mousePressed( MouseEvent e ) {
        // A press makes any pending snap out of date.
        cancelSnapTask();

        // Pausing lets the snap update and the tool function's work render once, on resume.
        pauseRepaint();

        updatePressedModifiers( e );

        // No new pick is made at the press. The last move's snap becomes both p0 and p1, so later
        // drag tolerance and timing are measured from it.
        setSnap(d_p1, true);

        if (d_toolFunc != null)
            d_toolFunc.mousePressed(this, e);

        resumeRepaint();
    }


    public boolean isActive() {
        return d_active;
    }


    /**
     * Activate the mouse tool.
     */
    public void activate() {
        // Rendering stays paused across the synthetic events and the tool function's activation.
        pauseRepaint();
        showToolCursor();

        // simulate mouse enter for starting tool
        Point mousePos = getAttachedComponent().getMousePosition();

        // If the pointer is already over the component, synthetic enter and move events run the
        // normal snap path, so the tool starts with a current snap under the cursor.
        if (mousePos != null) {
            MouseEvent evt = new MouseEvent( getAttachedComponent(),
                                               0, 0, 0,
                                               mousePos.x, mousePos.y, 0,
                                               false );
            mouseEntered( evt );
            mouseMoved( evt );
        }

        // Set after the synthetic events and before the tool function's activate, so the function
        // sees the tool as active.
        d_active = true;

        if ( d_toolFunc != null )
            d_toolFunc.activate( this );

        // Installs the Alt dispatcher now if the component already has focus, and otherwise on the
        // next focus gain.
        d_altDisabler.activate();

        resumeRepaint();

        // request focus on the canvas for key events
        EventQueue.invokeLater( new Runnable() {
            public void run() {
                // Deferred to the event queue so focus is requested after the current event
                // finishes, letting key events reach the canvas.
                getAttachedComponent().requestFocusInWindow();
            }
        });
    }



    /**
     * Deactivates the mouse tool.
     */
    public void deactivate() {
        pauseRepaint();

        // Removed first, so Alt reaches menus again once the tool is inactive.
        d_altDisabler.deactivate();

        // Clears the component cursor, so it takes its parent's cursor.
        restoreSystemCursor();

        // simulate mouse exit then
        Point mousePos = getAttachedComponent().getMousePosition();

        // A synthetic exit clears d_mouseIn and the status message and lets the tool function
        // clean up, as if the pointer had left.
        if (mousePos != null) {
            MouseEvent evt = new MouseEvent( getAttachedComponent(),
                                               0, 0, 0,
                                               mousePos.x, mousePos.y, 0,
                                               false );
            mouseExited( evt );
        }

        d_active = false;

        if ( d_toolFunc != null )
            d_toolFunc.deactivate( this );
        // Runs after the tool function's deactivate and drops the snaps, any pending task and the
        // locked constraint.
        reset();

        resumeRepaint();
    }


    public void cancel() {
        // The tool function cancels first, then listeners hear the tool ended cancelled; finish
        // tells listeners without calling the tool function.
        if (d_toolFunc != null) {
            d_toolFunc.cancel(this);
        }
        notifyFinished(true);
    }


    public void finish() {
        notifyFinished(false);
    }


    public void pauseRepaint() {
        // Every event handler here brackets its work between pauseRepaint and resumeRepaint on the
        // view's surface.
        d_view.getSurface().pauseRender();
    }


    public void resumeRepaint() {
        d_view.getSurface().resumeRender();
    }


    public void resumeRepaint(boolean repaint) {
        d_view.getSurface().resumeRender(repaint);
    }


    public void repaintSurface() {
        // Unlike pauseRepaint, this tolerates a missing view and does nothing.
        if ( d_view != null )
            getView().getSurface().render();
    }


    /**
     * Resets the tool to the default state.
     */
    public void reset() {
        // reset the tool's snapping settings
        cancelSnapTask();

        // Keeps the last snap's timestamp and positions but drops its snaps and constrained
        // points, so isSnapped is false. Because p0 and p1 become the same object, aboveTolerance
        // then reports a delta of 0 and returns false in both modes.
        d_p0 = d_p1 = new SnapInfo(d_p1.timestamp,
                             d_p1.referenceSnapSc,
                             d_p1.referenceSnap,
                             Collections.EMPTY_LIST,
                             Collections.EMPTY_LIST);
        updateDisplay3d(d_p1);

        d_lockedConstraint = null;
    }


    @Override
    public final void mouseReleased( MouseEvent e ) {
        cancelSnapTask();

        pauseRepaint();

        // Refreshes the status text from the tool function before the release is processed.
        updateStatusMessage();

        // Uses the release event's mask, which no longer includes the released button, so
        // isDragging inside the tool function reflects only the buttons still held.
        updatePressedModifiers( e );

        // Repaints while drawable, before the tool function handles the release.
        if ( isDrawable() )
            repaintSurface();

        if ( d_toolFunc != null )
            d_toolFunc.mouseReleased( this, e );

        // Right-click cancels only if no button is still held after the update. For example,
        // releasing the right button while the left is held does not cancel.
        if ( e.getButton() == MouseEvent.BUTTON3
             && getCancelOnRightClick()
             && !isDragging() ) {
            cancel();
        }

        // Marks the native data dirty because the button set behind the isDragging flag it carries
        // has changed.
        markNativeDirty();

        resumeRepaint();
    }


    @Override
    public final void mouseClicked( MouseEvent e ) {

    }


    @Override
    public final void mouseDragged( final MouseEvent e ) {
        // Drag, move and enter share updateMovement; only the tool-function callback passed in
        // differs.
        updateMovement(e, new Runnable() {
            @Override
            public void run() {
                if (d_toolFunc != null)
                    d_toolFunc.mouseDragged(CursorTool.this, e);
            }
        });
    }


    /**
     * While Shift is held, the first constraint under the current snap is captured once and then
     * kept as the cursor moves away. If none was under the cursor, it tries again on later moves.
     * Releasing Shift clears the lock.
     */
    protected void updateLockedConstraint() {
        if ( d_pressedKeys.contains( CONSTRAIN_KEY ) ) {
            if ( d_lockedConstraint == null )
                d_lockedConstraint = getFirstConstraint(d_p1);
        }
        else {
            d_lockedConstraint = null;
        }
    }


    /**
     * Same test as aboveTolerance, without the 200 ms timing check of dragAboveTolerance.
     */
    protected boolean wasDragged(int tolMode) {
        return aboveTolerance(tolMode);
    }


    @Override
    public final void mouseMoved( final MouseEvent e ) {
        updateMovement(e, new Runnable() {
            @Override
            public void run() {
                if (d_toolFunc != null)
                    d_toolFunc.mouseMoved(CursorTool.this, e);
            }
        });
    }


    @Override
    public final void mouseWheelMoved( MouseWheelEvent e ) {
        // Resyncs modifiers so a held Alt or Shift is known before the zoom.
        updatePressedModifiers( e );

        // Wheel rotation is scaled by 100 over the surface width in pixels and used as a negative
        // power of two. For example, one notch on an 800 px surface gives 0.125, a factor of
        // 2^-0.125 ≈ 0.917, and a reverse notch gives about 1.091.
        double zoomFactor = e.getWheelRotation() * 100.0
                            / d_view.getSurface().getWidth();
        zoomFactor = 1.0 / Math.pow(2.0, zoomFactor);

        if ( enableZoomAboutPoint() ) {
            // Window pixel coordinates are converted to view screen coordinates before zooming
            // about that point.
            Point2d screenLoc = d_view.windowScreenToViewScreen(e.getPoint());
            getView().zoomAboutPoint( zoomFactor, screenLoc );
        }
        else {
            getView().zoom(zoomFactor);
        }

        repaintSurface();
    }


    protected void cancelSnapTask() {
        if ( d_snapTask != null ) {
            // Cancels through the snapper's progress object, then drops the pair, so
            // writeNativeData goes back to the stored snap.
            d_snapTask.v2.cancel();
            d_snapTask = null;
        }
    }


    private void updateMovement( final MouseEvent e, final Runnable moveFunc ) {
        pauseRepaint();

        // The lock is updated before picking, so a constraint captured now already filters and
        // constrains this pick.
        updateLockedConstraint();

        cancelSnapTask();

        // Converts window pixels to view screen coordinates; PointSnapper and snapConstraint both
        // work in these.
        final Point2d viewPoint = getView().windowScreenToViewScreen(e.getPoint());
        // The snapper copies the snapper, view, constraint filter and snap settings as they are
        // now.
        PointSnapper task = new PointSnapper(this, viewPoint);
        try {
            // Runs the pick at once on the calling thread, so the constrained snap is stored
            // before the tool function's callback runs.
            SnapResult result = task.call();
            setSnap(snapConstraint(viewPoint, result), false);
            moveFunc.run();
        }
        catch (Exception exc) {
            // A failed pick or constraint is printed and the callback skipped, but rendering still
            // resumes below.
            exc.printStackTrace();
        }

        resumeRepaint();
    }


    private Runnable
    getCompleteTask(final Point2d viewPoint,
                    final Future<SnapResult> snapTask,
                    final Runnable moveTask) {
        return new Runnable() {
            @Override
            public void run() {
                SnapResult result;

                try {
                    result = snapTask.get();
                }
                catch (ExecutionException e) {
                    if ( !(e.getCause() instanceof CancellationException) )
                        e.printStackTrace();
                    return;
                }
                catch ( Throwable t ) {
                    t.printStackTrace();
                    return;
                }

                Runnable eventFunc = new Runnable() {
                    @Override
                    public void run() {
                        if ( d_snapTask != null
                             && snapTask == d_snapTask.v1 ) {
                            d_snapTask = null;

                            pauseRepaint();
                            setSnap(snapConstraint(viewPoint, result), false);
                            moveTask.run();
                            resumeRepaint();
                        }
                    }
                };
                EventQueue.invokeLater(eventFunc);
            }
        };
    }


    private void setSnap( SnapInfo snap, boolean updateP0 ) {

        // A press passes true so the anchor moves with the latest point; moves pass false and keep
        // the anchor.
        if ( updateP0 )
            d_p0 = snap;
        d_p1 = snap;

        // Rebuilds the constraint and snap-path actors for the new point.
        updateDisplay3d(d_p1);

        // The screen points and snapped flag in the native data change with each snap.
        markNativeDirty();

        if (isDrawable())
            repaintSurface();

        updateStatusMessage();
    }


    protected void updateStatusMessage() {
        // The status bar is optional; without one, messages are dropped.
        if ( d_mv.getStatusMessage() != null )
            d_mv.getStatusMessage().setMessage( getStatusMessage() );
    }


    protected void updateStatusMessage( String message ) {
        if ( d_mv.getStatusMessage() != null )
            d_mv.getStatusMessage().setMessage( message );
    }


    protected String getStatusMessage() {
        // A null message from the tool function, or having no tool function, shows an empty
        // string.
        String msg = d_toolFunc != null ? d_toolFunc.getStatusMessage(this) : null;
        return msg == null ? "" : msg;
    }


    @Override
    public final void mouseEntered( final MouseEvent e ) {
        // Set before snapping, so isDrawable is already true when setSnap decides whether to
        // repaint.
        d_mouseIn = true;

        updateMovement(e, new Runnable() {
            @Override
            public void run() {
                if (d_toolFunc != null)
                    d_toolFunc.mouseEntered(CursorTool.this, e);
            }
        });

        // Applies the stored cursor after entry, since updateMovement does not touch the component
        // cursor.
        showToolCursor();
    }


    @Override
    public final void mouseExited( final MouseEvent e ) {
        cancelSnapTask();

        // Read before d_mouseIn is cleared, so the surface repaints once more if guides were being
        // drawn while hovering.
        boolean wasDrawable = isDrawable();

        pauseRepaint();

        d_mouseIn = false;

        // Resyncs buttons, so a drag that leaves the component still counts as dragging if buttons
        // remain down.
        updatePressedModifiers( e );

        if ( d_toolFunc != null )
            d_toolFunc.mouseExited( this, e );

        updateStatusMessage( " " );

        showToolCursor();

        markNativeDirty();

        if ( wasDrawable )
            repaintSurface();

        resumeRepaint();
    }


    /**
     * Determine whether dragging is above tolerance with respect to
     * dawdling.  Two criteria have to be met: the drag must be larger than
     * feasable dawdle tolerance and the drag must be above normal tolerance as
     * determined by {@link #aboveTolerance(int)}.
     *
     * @param mode the tolerance mode (TOLMODE_...)
     * @return whether the drag is above tolerance
     */
    public boolean dragAboveTolerance( int mode ) {
        // Timestamps come from System.currentTimeMillis in snapConstraint, so this needs over 200
        // ms between the snap copied at the press and the latest snap. For example, a snap 150 ms
        // after that one fails however far it moved. Default SnapInfo objects both hold
        // Long.MAX_VALUE, giving 0.
        return d_p1.timestamp - d_p0.timestamp > 200
               && aboveTolerance(mode);
    }


    /**
     * Determine whether the last drag action is above tolerance.  Tolerance
     * mode determines the strictness of tolerance criteria.
     * <p>
     * If tolerance mode is set to  TOLMODE_X_OR_Y then the drag action will
     * be considered to have exceeded tolerance if any dimension of the most
     * recent mouse movement has a magnitude of at least {@link #PIXEL_TOL}.
     * <p>
     * If the tolerance mode is set to TOLMODE_X_AND_Y then both dimensions
     * must reach that magnitude.
     *
     * @param mode the tolerance mode
     * @return whether the drag has exceeded the tolerance
     */
    public boolean aboveTolerance( int mode ) {
        // Compares the screen positions of the press-time snap and the latest snap.
        return aboveTolerance( mode,
                               getP0().referenceSnapSc,
                               getP1().referenceSnapSc );
    }


    /**
     * Same as {@link #aboveTolerance(int)} except applies to arbitrary
     * coordinates.
     *
     * @see #aboveTolerance(int)
     */
    public static boolean aboveTolerance( int mode,
                                          Point2d p1s,
                                          Point2d p2s ) {

        // Distances are per axis, not Euclidean; (2, 0) passes X_OR_Y while (1.5, 1.5) fails both
        // modes.
        double delX = Math.abs(p1s.x - p2s.x);
        double delY = Math.abs(p1s.y - p2s.y);

        if ( mode == TOLMODE_X_AND_Y )
            return delX >= PIXEL_TOL && delY >= PIXEL_TOL;
        else if ( mode == TOLMODE_X_OR_Y )
            return delX >= PIXEL_TOL || delY >= PIXEL_TOL;
        // Any mode other than the two constants counts as above tolerance.
        return true;
    }


    public IToolController getModelView() {
        return d_mv;
    }


    public double getTolWorld() {
        // World length of SNAP_PIXEL_TOL at the view's current scale.
        return d_view.screenToWorld(SNAP_PIXEL_TOL);
    }


    public boolean isDragging( int button ) {
        // Takes MouseEvent button numbers such as MouseEvent.BUTTON1, not the modifier masks.
        return d_pressedBtns.contains(button);
    }


    public boolean isDragging() {
        return !d_pressedBtns.isEmpty();
    }


    public boolean isKeyPressed(int key) {
        return d_pressedKeys.contains(key);
    }


    /**
     * Get the keys currently held down.
     *
     * @return pressed keys
     */
    public Set<Integer> getPressedKeys() {
        return (d_pressedKeys);
    }


    /**
     * Whether to consume the specified key event.
     */
    protected boolean consumeKeyEvent(KeyEvent e) {
        // The event itself is ignored; the same flag decides for every key.
        return d_consumeEvents;
    }


    @Override
    public void keyPressed( KeyEvent e ) {
        pauseRepaint();

        if ( consumeKeyEvent(e) )
            e.consume();

        // Escape cancels before the key is recorded and before the tool function sees it; the tool
        // function still receives the Escape press afterwards.
        switch ( e.getKeyCode() ) {

            case CANCEL_KEY:
                cancel();
                break;
        }

        updatePressedModifiers(e);

        // Adds the raw key code on top of the modifier resync, so ordinary keys are tracked too
        // until their release.
        d_pressedKeys.add(e.getKeyCode());

        updateStatusMessage();

        if ( d_toolFunc != null )
            d_toolFunc.keyPressed( this, e );

        resumeRepaint();
    }


    @Override
    public void keyTyped( KeyEvent e ) {
        if ( consumeKeyEvent(e) )
            e.consume();
    }


    @Override
    public void keyReleased( KeyEvent e ) {
        pauseRepaint();

        if ( consumeKeyEvent(e) )
            e.consume();
        updatePressedModifiers(e);

        // Removal by key code also clears ordinary keys that updatePressedModifiers does not
        // handle.
        d_pressedKeys.remove( e.getKeyCode() );

        updateStatusMessage();

        if ( d_toolFunc != null )
            d_toolFunc.keyReleased( this, e );

        resumeRepaint();
    }


    public boolean isMouseIn() {
        return d_mouseIn;
    }


    public void showToolCursor() {
        // A null d_toolCursor makes the component take its parent's cursor.
        getAttachedComponent().setCursor( d_toolCursor );
    }


    /**
     * Restores the system cursor.
     */
    protected void restoreSystemCursor() {
        getAttachedComponent().setCursor( null );
    }


    protected boolean isDrawable() {
        // Drawing needs the pointer inside or a button held, and the tool function must also agree
        // if there is one.
        return (isDragging() || d_mouseIn)
                && (d_toolFunc == null || d_toolFunc.isDrawable(this));
    }


    private void write(INativeStream writer, Point2d p) {
        // write data yielding pixel coords
        writer.writeDoubles(p.x, p.y);
    }


    private void write(INativeStream writer, Point3d p) {
        writer.writeDoubles(p.x, p.y, p.z);
    }


    /**
     * Fields go out in a fixed order: drawable flag, anchor screen point, latest screen point,
     * snapped flag, guide, tool and snap-point colors, then the guides-visible, drag-guides and
     * dragging flags. The native side reads them in this order.
     */
    public void writeNativeData(INativeStream writer) {
        // determine whether to render the arrows at all
        writer.writeBoolean(isDrawable());

        SnapInfo p0 = getP0();
        write(writer, p0.referenceSnapSc);

        // While a snap task is pending, its raw pointer position is sent as unsnapped in place of
        // the stored snap.
        if (d_snapTask != null) {
            write(writer, d_snapTask.v2.d_viewScr);
            writer.writeBoolean(false);
        }
        else {
            SnapInfo p1 = getP1();
            write(writer, p1.referenceSnapSc);
            writer.writeBoolean(p1.isSnapped());
        }

        float[] guidesColor;
        // Each color is written as four RGBA floats from 0 to 1.
        guidesColor = getColors().getColor(SceneColors.TOOL_GUIDES_COLOR)
                                 .getComponents(new float[4]);
        writer.writeFloats(guidesColor);

        float[] toolColor;
        toolColor = getColors().getColor(SceneColors.TOOL_COLOR)
                               .getComponents(new float[4]);
        writer.writeFloats(toolColor);
        float[] snapColor;
        snapColor = getColors().getColor(SceneColors.SNAP_POINT_COLOR)
                               .getComponents(new float[4]);
        writer.writeFloats(snapColor);

        writer.writeBooleans(areGuidesVisible(), showDragGuides(), isDragging());
    }

    /**
     * The class the native peer is resolved under; init reports construction with the same class.
     */
    public Class resolveNativeClass() {
        return CursorTool.class;
    }

    public void markNativeClean() {
        d_nativeHelper.markNativeClean();
    }

    public void markNativeDirty() {
        d_nativeHelper.markNativeDirty();
    }


    protected void nativeConstructed(Class clazz) {
        d_nativeHelper.nativeConstructed(clazz);
    }


    public Integer getKey() {
        return d_nativeHelper.getKey();
    }


    public Point2d toScreen(Point3d p) {
        // Depth is dropped. With no view, every point maps to (0, 0).
        Point3d sc = getView() != null ? getView().worldToScreen(p)
                                       : new Point3d();
        return new Point2d(sc.x, sc.y);
    }


    public SnapInfo getP0() {
        return d_p0;
    }


    public SnapInfo getP1() {
        return d_p1;
    }


    /**
     * The snap point and constrained points at the time of a mouse event.
     */
    public static class SnapInfo {

        /**
         * When the snap info was created.
         */
        public final long timestamp;


        /**
         * Reference location for snapping.  May not match any snap objects.
         */
        public final Point3d referenceSnap;


        /**
         * Reference snap in screen coordinates.
         */
        public final Point2d referenceSnapSc;


        /**
         * Snaps.
         */
        public final Collection<IsectInfo> snaps;


        /**
         * Constrained snap points.  The last point is the final snap point.
         */
        public final Deque<Point3d> constrained;


        /**
         * Creates a snap info set which indicates no snap or constraint.
         * The location is (0,0,0).
         */
        public SnapInfo() {
            // Default: timestamp Long.MAX_VALUE and one constrained point equal to the reference
            // (0,0,0). The constructor replaces that point with the reference object itself, and
            // with no snaps isSnapped gives false.
            this(Long.MAX_VALUE, new Point2d(), new Point3d(),
                 Collections.EMPTY_LIST, new Point3d());

        }


        public SnapInfo(long timestamp, Point2d referenceSnapSc,
                        Point3d referenceSnap,
                        Collection<IsectInfo> referenceSnaps,
                        Point3d... constrainedLocs) {
            // The varargs are wrapped in a list. With no extra points the deque is empty and
            // isSnapped is false.
            this(timestamp, referenceSnapSc, referenceSnap,
                 referenceSnaps,
                 Arrays.asList(constrainedLocs));

        }


        public
        SnapInfo( long timestamp, Point2d referenceSnapSc, Point3d referenceSnap,
                  Collection<IsectInfo> referenceSnaps,
                  Collection<Point3d> constrainedLocs ) {
            this.timestamp = timestamp;
            // Copied into a new deque so later changes to the caller's collection do not affect
            // it.
            this.constrained = new ArrayDeque<Point3d>(constrainedLocs);
            // If the last constrained point is within 1e-9 of the reference, the deque becomes
            // just the reference object. isSnapped can then tell by identity that no constraint
            // moved the point.
            if ( !constrained.isEmpty()
                 && constrained.getLast().epsilonEquals(referenceSnap, 1e-9) ) {
                constrained.clear();
                constrained.push(referenceSnap);
            }
            this.referenceSnapSc = referenceSnapSc;
            this.referenceSnap = referenceSnap;
            this.snaps = referenceSnaps;
        }


        public boolean isSnapped() {
            // True when there is a constrained point and either the last one is a different object
            // from referenceSnap or there are pick hits. A pointer with no hits and no moving
            // constraint gives false.
            return !constrained.isEmpty()
                   && (constrained.getLast() != referenceSnap
                       || !snaps.isEmpty() );
        }

    }


    @Deprecated
    protected final void snapP0( MouseEvent e ) {

    }


    @Deprecated
    protected final void snapP1( MouseEvent evt ) {

    }


    protected void isect( Point3d origin, Vector3d dir, Plane3d plane,
                          List<Double> isects ) {
        // Stores the line parameter t of the plane crossing; a NaN result adds nothing.
        double t = Inter3D.linePlaneIntersectionT(origin, dir,
                                                  plane, 1e-9);
        if ( Double.isNaN(t) )
            return;
        isects.add(t);
    }

    /**
     * Clip an infinite line to the view frustum.  Returns null if no
     * visible segment is found.
     */
    protected Point3d[] clipInfLine( Box3d frustum,
                                     Point3d origin, Vector3d dir ) {
        // Plane indices of the frustum box as used here: 0 near, 1 far, and 2 to 5 the sides.
        final int nearFace = 0;
        final int farFace = 1;
        final int[] sideFaces = new int[]{2, 3, 4, 5};

        List<Double> isects = new ArrayList<Double>();

        // Collects crossings with the four side planes first; an odd count means the line enters
        // or leaves through a cap.
        for (int face : sideFaces) {
            Plane3d plane = frustum.getPlanes()[face];
            isect(origin, dir, plane, isects);
        }

        // if odd, then origin is outside - try clipping to near plane
        if ( isects.size() % 2 == 1 ) {
            isect(origin, dir, frustum.getPlanes()[nearFace], isects);

            // try intersecting with the redundant far cap
            if ( isects.size() % 2 == 1 ) {
                isect(origin, dir, frustum.getPlanes()[farFace], isects);

                if ( isects.size() % 2 == 1 )
                    return null;
            }
        }

        // use convex hull to verify whether a midpoint is inside
        ConvexHull ch = new ConvexHull(frustum.getPlanes()[sideFaces[0]],
                                       frustum.getPlanes()[sideFaces[1]],
                                       frustum.getPlanes()[sideFaces[2]],
                                       frustum.getPlanes()[sideFaces[3]]);

        // Sorted so adjacent parameters bound candidate segments. For example, t values -3, 1, 4
        // and 9 give the pairs (-3,1), (1,4) and (4,9), tested in that order.
        Collections.sort(isects);

        for ( int m = 0; m < isects.size() - 1; ++m ) {
            double t1 = isects.get(m);
            double t2 = isects.get(m + 1);
            // Parameters within 1e-9 are the same crossing, such as through an edge, and give no
            // segment.
            if ( theUtil.eq(t1, t2, 1e-9) )
                continue;
            Point3d p1 = Util3D.linePoint(origin, dir, t1);
            Point3d p2 = Util3D.linePoint(origin, dir, t2);
            Point3d mid = Util3D.getMidPoint(p1, p2);

            // The first pair whose midpoint lies inside the side planes is the visible segment;
            // later pairs are not checked.
            if ( ch.contains(mid, 1e-9) )
                return new Point3d[]{p1, p2};
        }
        return null;
    }


    protected ISnapConstraint getFirstConstraint( SnapInfo snap ) {
        // Walks the hits in order and returns the first ISnapConstraint, but only while every hit
        // so far projects to the same screen point. For example, a non-constraint hit at (10,10)
        // followed by a constraint at (10,10) returns the constraint; if the constraint is at
        // (12,10), the result is null.
        Point2d refPt = null;

        for (IsectInfo ii : snap.snaps) {
            Point2d p2d = toScreen(ii.isectPoint);
            if ( refPt == null )
                refPt = p2d;
            else if ( !refPt.epsilonEquals(p2d, 1e-9) ) {
                return null;
            }

            if (ii.obj instanceof ISnapConstraint) {
                return (ISnapConstraint) ii.obj;
            }
        }
        return null;
    }


    protected void
    updateDisplay3d( SnapInfo snap ) {
        Color color = getColors().getColor(SceneColors.TOOL_GUIDES_COLOR);

        // update constraints
        List<GenericActor> oldConstraintDisps
            = new ArrayList<GenericActor>(d_constraintDisplays);
        d_constraintDisplays.clear();
        Box3d frustum = null;

        // The locked constraint comes first, then the one under the current snap; only
        // LineConstraint instances are drawn.
        ISnapConstraint[] constraints = {d_lockedConstraint, getFirstConstraint(snap)};

        for ( ISnapConstraint constraint : constraints ) {
            if ( constraint instanceof LineConstraint ) {
                // The frustum is built at most once per call and spans the whole surface.
                if ( frustum == null ) {
                    int width = getView().getSurface().getWidth();
                    int height = getView().getSurface().getHeight();
                    frustum = getView().toFrustum(new Point2d(0,0),
                                                new Point2d(width,height));
                }
                LineConstraint lc = (LineConstraint) constraint;
                // Infinite lines are clipped to the frustum; lines with no visible segment are not
                // drawn.
                Point3d[] ls = clipInfLine(frustum, lc.p, lc.dir);

                if (ls != null) {
                    GenericActor constraintDisplay = new GenericActor();
                    constraintDisplay.setLineStipplePattern(1,
                                                       (short) 0xF0F0);
                    // The locked constraint is drawn twice as wide as the hovered one.
                    double lwidth = constraint == d_lockedConstraint ? 2 : 1;
                    constraintDisplay.setLineWidth(lwidth);
                    constraintDisplay.setEdgeColor(color);
                    constraintDisplay.resetData();
                    constraintDisplay.addLine(ls[0], ls[1]);
                    constraintDisplay.finalizeData();
                    d_constraintDisplays.add(constraintDisplay);
                }
            }
        }

        d_snapDisplay3d.setLineStipplePattern(1, (short) 0xFF00);
        d_snapDisplay3d.setLineWidth(2);
        d_snapDisplay3d.setEdgeColor(color);
        d_snapDisplay3d.setPointSize(5);
        d_snapDisplay3d.setVertexColor(color);

        boolean snapDisplayEmpty = true;
        d_snapDisplay3d.resetData();

        // Draws a path from the reference point through each constrained point, skipping points
        // within 1e-9 of the previous one. The actor counts as non-empty only if at least one
        // segment was added.
        if ( snap.isSnapped() ) {
            Point3d prevPt = snap.referenceSnap;

            for (Point3d p : snap.constrained) {
                if ( !p.epsilonEquals(prevPt, 1e-9) ) {
                    d_snapDisplay3d.addLine( prevPt, p );
                    d_snapDisplay3d.addPoint( p );
                    snapDisplayEmpty = false;
                    prevPt = p;
                }
            }
        }
        d_snapDisplay3d.finalizeData();

        // Only the first tool scene receives the actors; with no scene they are built but not
        // shown.
        ModelScene scene3d = d_mv.getToolScenes()[0];

        if (scene3d != null) {
            scene3d.removeObjects(oldConstraintDisps);
            scene3d.addObjects(d_constraintDisplays);
            if ( !snapDisplayEmpty ) {
                scene3d.addObjects(d_snapDisplay3d);
            }
            else {
                scene3d.removeObjects(d_snapDisplay3d);
            }
        }
        repaintSurface();
    }


    private SnapInfo
    snapConstraint( Point2d viewPoint, SnapResult sr ) {
        // Snapped hits come from the unrestricted pass, and searched hits from the filtered pass.
        Collection<IsectInfo> snapIsects = sr.snappedInfos;
        Collection<IsectInfo> searchIsects = sr.searchedInfos;

        // Filtered hits are preferred; only the first hit of the chosen collection is used.
        Collection<IsectInfo> si = !searchIsects.isEmpty()
                ? searchIsects : snapIsects;
        Iterator<IsectInfo> it = si.iterator();
        Point3d constrainPt = it.hasNext() ? it.next().isectPoint : null;

        // With no hit, the pointer is unprojected at screen depth 0 to give a world point.
        Point3d snapPt = constrainPt == null
                         ? getView().screenToWorld(
                            new Point3d(viewPoint.x, viewPoint.y,
                                        0) )
                         : constrainPt;
        List<Point3d> constrained = new ArrayList<Point3d>();

        try {
            // The locked constraint applies first, then the set one; null entries are skipped, and
            // each result is recorded in order.
            List<ISnapConstraint> constraints
                    = Arrays.asList(d_lockedConstraint, getSnapConstraint());
            for ( ISnapConstraint constraint : constraints ) {
                if ( constraint == null )
                    continue;

                // With no hit yet, the pick ray through snapPt is constrained. Its ray point
                // becomes the reference and its constrained point becomes the input to any
                // following constraint.
                if ( constrainPt == null ) {
                    Ray ray = getPickRay(snapPt);
                    Pair<Point3d, Point3d> result
                            = constrain(constraint, ray);
                    snapPt = result.v1;
                    // snap point not valid
                    searchIsects = Collections.EMPTY_LIST;
                    constrainPt = result.v2;
                }
                else {
                    // With an orthographic camera, a hit is moved along a ray through it;
                    // otherwise the hit point is constrained directly.
                    if ( getView().getCamera() instanceof OrthoCamera ) {
                        Ray ray = getPickRay(constrainPt);
                        Pair<Point3d, Point3d> result
                                = constrain(constraint, ray);
                        constrainPt = result.v2;
                    }
                    else {
                        constrainPt = constrain(constraint, constrainPt);
                    }
                }

                constrained.add(constrainPt);
            }
        }
        catch ( ConstraintException exc ) {
            // A rejected constraint gives a snap at the reference with no constrained points, so
            // isSnapped is false and the display shows no path.
            return new SnapInfo(System.currentTimeMillis(),
                                toScreen(snapPt),
                                snapPt,
                                searchIsects);

        }

        // Nothing was hit and no constraint ran, so the default plane decides the point; if even
        // that rejects, the unprojected pointer position is used.
        if ( constrainPt == null ) {
            try {
                // fall back to the default constraint
                ISnapConstraint defConstraint = getDefaultConstraint();
                Pair<Point3d, Point3d> result
                           = constrain(defConstraint, getPickRay(snapPt));
                // world pick point not valid
                snapPt = result.v1;
                searchIsects = Collections.EMPTY_LIST;
                constrainPt = result.v2;
            }
            catch ( ConstraintException exc ) {
                constrainPt = snapPt;
            }
        }

        // Guarantees at least one constrained point, so getLast is always the final snap position.
        if ( constrained.isEmpty() )
            constrained.add(constrainPt);

        return new SnapInfo(System.currentTimeMillis(),
                            toScreen(snapPt),
                            snapPt,
                            searchIsects,
                            constrained);
    }


    /**
     * Signals that a constraint rejected the point or ray.
     */
    protected static class ConstraintException extends Exception
    {
        private static final long serialVersionUID = 1145046319808924668L;

    }


    /**
     * Constrain a pick ray.
     *
     * @return the snapped ray point and the constrained point
     */
    protected Pair<Point3d, Point3d>
    constrain( ISnapConstraint constraint, Ray pickRay )
                        throws ConstraintException {
        // With no constraint, both the ray point and the constrained point are the ray origin.
        if ( constraint == null )
            return new Pair<Point3d, Point3d>(pickRay.begin, pickRay.begin);

        Pair<Point3d, Point3d> result
                = constraint.snapRay( pickRay.begin, pickRay.dir );
        // A null from the constraint means no valid snap, reported by throwing so snapConstraint
        // can fall back.
        if ( result == null )
            throw new ConstraintException();
        return result;
    }


    /**
     * Constrain a point.
     *
     * @return the constrained point in modelview coordinates
     */
    protected Point3d constrain( ISnapConstraint constraint, Point3d snapLoc )
                            throws ConstraintException {
        // With no constraint the point is returned as is.
        if ( constraint == null )
            return snapLoc;

        Point3d result = constraint.snapPoint( snapLoc );
        if ( result == null )
            throw new ConstraintException();
        return result;
    }


    /**
     * Get the renderer-specific class used to pick and snap render objects
     * against geometry.
     *
     * @return the snapper
     */
    public GeomPicker getSnapper() {
        return getModelView().getSnapper();
    }


    /**
     * Both collections start empty, so a mode that picks nothing, or a two-pass pick with no first
     * hit, leaves empty results.
     */
    protected static class SnapResult
    {
        public Collection<IsectInfo> snappedInfos
            = Collections.<IsectInfo>emptyList();


        public Collection<IsectInfo> searchedInfos
            = Collections.<IsectInfo>emptyList();

    }


    /**
     * Builds a filter that rejects picked constraint objects that conflict with the set or locked
     * constraint. Other objects pass, and null is returned when neither constraint exists.
     */
    private IIsectFilter getConstraintSnapFilter()
    {
        final ISnapConstraint setConstraint = getSnapConstraint();
        final List<ISnapConstraint> constraints
            = new ArrayList<ISnapConstraint>(2);
        if ( setConstraint != null )
            constraints.add(setConstraint);
        if ( d_lockedConstraint != null )
            constraints.add(d_lockedConstraint);

        if ( !constraints.isEmpty() ) {
            return new DefaultFilter() {
                @Override
                public boolean acceptPickObject(Object obj) {
                    if ( obj instanceof ISnapConstraint ) {
                        for ( ISnapConstraint constraint : constraints ) {
                            if ( ConstraintUtil.conflict(constraint,
                                                         (ISnapConstraint) obj) )
                            {
                                return false;
                            }
                        }
                    }
                    return true;
                }
            };
        }
        else {
            return null;
        }
    }


    /**
     * Runs one snap pick for a single screen point. The tool's snapper, view, constraint filter
     * and snap settings are copied at construction and used when call runs.
     */
    private static class PointSnapper implements Callable<SnapResult>
    {
        private final GeomPicker d_snapper;

        private final View d_view;

        private final Point2d d_viewScr;

        private final IIsectFilter d_constraintFilter;

        private final Pair<SnapMode, IIsectFilter> d_snapInfo;

        private final TaskProgress d_progress;


        public PointSnapper( CursorTool tool,
                             Point2d viewScr ) {
            this.d_viewScr = viewScr;
            this.d_snapper = tool.getSnapper();
            this.d_view = tool.getView();
            this.d_constraintFilter = tool.getConstraintSnapFilter();
            this.d_snapInfo = tool.getSnapInfo();

            // Own progress object, so cancel stops only this task's picks.
            this.d_progress = new TaskProgress();
        }


        public void cancel() {
            d_progress.cancel();
        }


        public SnapResult call() throws Exception {
            SnapResult sr = new SnapResult();

            // Without a constraint filter the unrestricted pass accepts everything; the snap
            // filter combines both filters when both exist, and otherwise is just the mode's
            // filter.
            IIsectFilter anyFilter = d_constraintFilter != null
                    ? d_constraintFilter : GeomPicker.ACCEPT_ALL;
            IIsectFilter snapFilter
                = d_constraintFilter != null && d_snapInfo.v2 != null
                  ? new CompositeIsectFilter(d_constraintFilter, d_snapInfo.v2)
                  : d_snapInfo.v2;

            // Each mode fills the results differently. Any other mode, including NONE, leaves both
            // empty.
            switch ( d_snapInfo.v1 ) {
                case ANY:
                    // Both collections share one list, so snapConstraint uses these hits.
                    sr.snappedInfos = sr.searchedInfos
                        = d_snapper.pick(d_progress, GeomPicker.Mode.SNAP,
                                d_viewScr, SNAP_PIXEL_TOL, anyFilter);
                    break;
                case FILTERED_ONE_PASS:
                    assert d_snapInfo.v2 != null;
                    // Only filtered hits are collected; snappedInfos stays empty.
                    sr.searchedInfos
                        = d_snapper.pick(d_progress, GeomPicker.Mode.SNAP,
                                         d_viewScr, SNAP_PIXEL_TOL, snapFilter);
                    break;
                case FILTERED_TWO_PASS:
                    // The first pass picks unrestricted; the first hit's screen position is then
                    // re-picked within 0.5 pixel using the snap filter. Filtered objects therefore
                    // count only when they coincide on screen with the nearest snap.
                    sr.snappedInfos
                        = d_snapper.pick(d_progress, GeomPicker.Mode.SNAP,
                                         d_viewScr, SNAP_PIXEL_TOL, anyFilter);
                    if ( !sr.snappedInfos.isEmpty() ) {
                        assert d_snapInfo.v2 != null;
                        IsectInfo s1 = sr.snappedInfos.iterator().next();
                        Point3d viewScr3d = d_view.worldToScreen(s1.isectPoint);
                        Point2d newViewScr
                            = new Point2d(viewScr3d.x, viewScr3d.y);
                        sr.searchedInfos
                            = d_snapper.pick(d_progress,GeomPicker.Mode.SNAP,
                                             newViewScr, 0.5, snapFilter);
                    }
                    break;
                default:
                    break;
            }
            return sr;
        }
    }


    /**
     * Whether the current state of the tool enables snapping.
     *
     * @return whether snapping is enabled
     */
    protected boolean isSnapEnabled() {
        // Snapping stays on unless Alt is held.
        return !d_pressedKeys.contains(DISABLE_SNAP_KEY);
    }


    /**
     * Subclasses may override to force setting of the current snapper
     * and snap filter used.
     *
     * @return the snap mode and snap filter
     */
    protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
        // Precedence: snapping disabled or no snapper gives NONE; otherwise the explicitly set
        // info wins, then the tool function's, then NONE.
        if ( isSnapEnabled() && getSnapper() != null ) {
            if ( d_snapInfo != null )
                return d_snapInfo;
            else if (d_toolFunc != null)
                return d_toolFunc.getSnapInfo(this);
            else
                return new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
        }
        else
            return new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
    }


    public void setSnapInfo( SnapMode mode, IIsectFilter filter ) {
        // Stays in effect until replaced, and is ignored while Alt is held.
        d_snapInfo = new Pair<SnapMode, IIsectFilter>(mode, filter);
    }


    public void setSnapConstraint( ISnapConstraint constraint ) {
        d_setConstraint = constraint;
    }


    public ISnapConstraint getSnapConstraint() {
        // The explicitly set constraint wins over the tool function's; without either, no
        // constraint.
        if (d_setConstraint != null) {
            return d_setConstraint;
        }
        else if (d_toolFunc != null) {
            return d_toolFunc.getSnapConstraint(this);
        }
        else {
            return null;
        }
    }


    public ISnapConstraint getDefaultConstraint() {
        // A non-null constraint from the tool function wins; otherwise a plane through the origin
        // is used.
        if (d_toolFunc != null) {
            ISnapConstraint constraint = d_toolFunc.getDefaultConstraint(this);
            if (constraint != null) {
                return constraint;
            }
        }

        Vector3d pnorm = null;
        // For orthographic cameras the plane faces the viewer, with its normal opposite the view
        // vector; otherwise it is the plane z = 0 with normal +z.
        if ( getView().getCamera() instanceof OrthoCamera ) {
            pnorm = new Vector3d(getView().getCamera().getViewVector());
            pnorm.normalize();
            pnorm.negate();
        }
        else {
            pnorm = new Vector3d(0, 0, 1);
        }

        return new PlanarConstraint(new Plane3d(pnorm, new Point3d(0, 0, 0)));
    }


    protected boolean isAltMenuAccessEnabled() {
        if ( d_toolFunc != null )
            return d_toolFunc.isAltMenuAccessEnabled();
        else
            return true;
    }


    /**
     * Keeps Alt from reaching menus while the component has focus and isAltMenuAccessEnabled is
     * false. A keyboard dispatcher is added on focus gain or activation and removed on focus loss
     * or deactivation.
     */
    private class AltDisabler implements FocusListener
    {
        private final KeyEventDispatcher altDisabler = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if ( e.getKeyCode() == KeyEvent.VK_ALT
                     && !isAltMenuAccessEnabled() ) {
                    // The Alt event is delivered straight to the component and reported as
                    // handled, so the tool still sees Alt but no further processing such as menu
                    // activation takes place.
                    KeyboardFocusManager.getCurrentKeyboardFocusManager()
                            .redispatchEvent(getAttachedComponent(), e);
                    return true;
                }
                else {
                    return false;
                }
            }
        };


        public void activate() {
            getAttachedComponent().addFocusListener(this);
            // A component that already has focus gets no focusGained, so the dispatcher is
            // attached right away.
            if (getAttachedComponent().isFocusOwner()) {
                attach();
            }
        }


        @Override
        public void focusGained(FocusEvent e) {
            attach();
        }


        protected void attach() {
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .addKeyEventDispatcher(altDisabler);
        }


        public void deactivate() {
            getAttachedComponent().removeFocusListener(this);
            // Detaches the dispatcher as well as the listener, so Alt handling returns to normal
            // even while the component keeps focus.
            detach();

        }


        @Override
        public void focusLost(FocusEvent e) {
            detach();
        }


        public void detach() {
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .removeKeyEventDispatcher(altDisabler);
        }

    }
}
