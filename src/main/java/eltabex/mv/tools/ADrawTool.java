/*
 * Base for interactive drawing tools. It records the geometry space in the shared draw properties
 * and installs a one-pass filtered snap that asks the tree view whether each picked object can be
 * snapped to while drawing. It then relays preview geometry to registered listeners. Subclasses
 * call the fire methods as points arrive: fireUpdate and fireRemove manage previews by integer id,
 * and fireFinish reports whether to commit. finish and cancel both call reset before delegating to
 * the superclass.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.mv.gui.ValueEditorUtil;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.tools.AdvancedTool;

public abstract class ADrawTool extends APyroTool
                                implements ValueEditor.IListener {

  /**
   * Listeners are kept in registration order, and addListener skips any listener that is already
   * registered, so each one is notified once per event.
   */
  private final List<Listener> d_listeners = new ArrayList<ADrawTool.Listener>();

  public ADrawTool(IToolController mv, DrawProps toolProps,
          DrawProps.GeomSpace geomSpace) {
    this(mv, toolProps, new AdvancedTool.ToolFunc(), geomSpace);
  }

  public ADrawTool(IToolController mv, DrawProps toolProps, IToolFunction func,
          DrawProps.GeomSpace geomSpace) {
    super(mv, toolProps, func);
    toolProps.set(DrawProps.GEOM_SPACE, geomSpace);
    setSnapInfo(SnapMode.FILTERED_ONE_PASS, getDefaultFilter());
    // This is registered after GEOM_SPACE is set, so that set does not reach listeners; later
    // property changes become updateProps calls.
    toolProps.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        fireUpdateProps();
      }
    });
  }

  /**
   * A new filter is built on each call and only its object test is replaced, so every object type,
   * geometry type and intersection is still accepted.
   */
  public static DefaultIsectFilter getDefaultFilter() {
    DefaultIsectFilter filter = new DefaultIsectFilter();
    filter.obj = o -> TVEntryPoints.ep(o).isDrawingSnappable(EltaBex.getApp().getMediator(), o);
    return filter;
  }

  public abstract Class<? extends IGeom> getGeomType();

  @Override
  public Point3d getAngledSnapBasis() {
    // Angled snapping is measured from the last committed click rather than the current hover
    // point.
    return getClickHistory().getLastCommitted();
  }

  public void addListener(Listener listener) {
    if (!d_listeners.contains(listener))
      d_listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    d_listeners.remove(listener);
  }

  /**
   * The drawing tools shown use id 0 for their single preview geometry.
   */
  protected void fireRemove(int id) {
    for (Listener l : d_listeners)
      l.remove(id);
  }

  protected void fireUpdate(int id, IGeomNode geom, IPropsSrc displayProps) {
    for (Listener l : d_listeners)
      l.updateGeom(id, geom, displayProps);
  }

  protected void fireUpdateProps() {
    for (Listener l : d_listeners)
      l.updateProps();
  }

  /**
   * The commit flag tells listeners whether to keep the drawn geometry or discard it.
   */
  protected void fireFinish(boolean commit) {
    for (Listener l : d_listeners)
      l.finish(commit);
  }

  public static interface Listener {
    public void updateGeom(int id, IGeomNode geom, IPropsSrc displayProps);

    public void updateProps();

    public void remove(int id);

    public void finish(boolean commit);
  }

  protected boolean useQuickRepaint() {
    return true;
  }

  @Override
  public void finish() {
    // reset runs first, letting subclasses remove their preview geometry before the superclass
    // finishes.
    reset();
    super.finish();
  }

  @Override
  public boolean cancel() {
    reset();
    return super.cancel();
  }

  protected void initValueEditor(ValueEditor editor) {
    // These are default location and offset labels; drawing subclasses override this with their
    // own prompts.
    ValueEditorUtil.configure(editor, "LOCATION", "OFFSET");
  }

  /** returns the value editor status message */
  protected String getStatusMessage() {
    return getValueEditor().getStatusMessage();
  }

  public void valueEditorChanged(ValueEditor editor, boolean commit) {
    valueEditorChangedHelper(editor, commit);
  }

}
