/*
 * Models an HVAC duct as a property-backed object that joins two HvacNode endpoints. It also
 * carries an optional fan or aircoil, a time-based volume flow and a logic input pin. The
 * two-element NODE_ID list is the central shared state: geometry, distance, dependency snapshots
 * and replacement tasks all read or rewrite it. The duct's geometry is a DuctGeom segment between
 * the node locations, and dragging its handles snaps an end onto a nearby node that still has
 * room. Deserialization fills in properties that are missing from the saved data.
 */
package eltabex.domain.hvac;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.treeview.TVEntryPoint;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ILinearCurve;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class HvacDuct extends AHvacGeomComponent
  implements
    ISignalSink,
    IImplicitGeomSrc
{

  private static final long serialVersionUID = -4887397052092333390L;

// Static definitions

  // Property names

  public static final String OPT_SHAPE = "opt_shape";

  /**
   * Holds the AirflowObj choice. setAircoil and setFan keep this choice in step with whichever
   * object they attach.
   */
  public static final String OPT_AIRFLOW = "opt_none_damper_fan";

  public static final String OPT_FRICTION_TYPE = "opt_friction_type";

  // Shape types

  public enum Shape { CIRCULAR, NON_CIRCULAR };

  // Airflow types

  public enum AirflowObj { NONE, DAMPER, FAN, AIRCOIL, VOLFLOW };

  // Type to model duct perimeter friction

  public enum FrictionType {
    NO_FRICTION(Intl.intl("No Friction")),
    COMPUTED_FRICTION(Intl.intl("Minimum Friction")),
    EXPLICIT(Intl.intl("Explicit"));

    public final String displayName;

    FrictionType(String displayName) {
      this.displayName = displayName;
    }
  }

  // Default primitive properties
  private static final IPrimProps s_primProps = new IPrimProps.Edge(new Color(0xFFA500), 3, IPrimProps.DEF_STIPPLE, 0);

  // Accepts nodes that still have room for another duct
  private static final Predicate<HvacNode> s_nodeFilter = new Predicate<HvacNode>() {
    // Counts the ducts already joined to the node across its domain's obstructions, then asks the
    // node how many more it accepts. A node with no domain is rejected.
    @Override
    public boolean test(HvacNode o) {
      PyroMod domain = o.getDomain();
      if (domain == null) {
        return false;
      }
      // getOpenDuctCount receives the current count, so a node whose capacity is used up reports 0
      // and fails the test.
      int numDucts = HvacUtil.getConnectedDucts(domain.getObstructions(), o).size();
      int remaining = o.getOpenDuctCount(numDucts);
      return 0 < remaining;
    }
  };

  static {
    // Registers the same three types that takeDepSnapshot, taskUpdateDep and taskReplaceDep handle
    // as this duct's dependencies.
    TVEntryPoint.registerReferencedUpdateTypes(HvacNode.class, HvacAircoil.class, HvacFan.class);
  }

// Property storage

  public transient String d_n1;

  /**
   * Both name fields are transient, so they are not serialized and are null after readObject.
   */
  public transient String d_n2;

  /**
   * The volume flow lives outside the property map. setProp asserts against a VOLUME_FLOW key,
   * which leaves this field and setVolflow as the only route.
   */
  private TimeBasedValue<UnitDouble> d_volflow;

  private IInPin d_inPin;

// Constructor

  public HvacDuct(String id) {
    super(id);
    setDefaults(this);
    // The pin is bound to this duct. clone builds a new pin for the copy.
    d_inPin = new OneLogicInPin(this);
    // Volume flow starts at zero in SI volume flux units, using the default time function.
    d_volflow = new TimeBasedValue<UnitDouble>(SIUS.newud(0,  UnitSystem.VOLUME_FLUX), TimeFunction.newDefault());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // This restores this class's own fields. The checks below then define property keys that the
    // saved data lacks.
    in.defaultReadObject();

    // Init friction type from the roughness when it is missing
    if (!isPropDefined(OPT_FRICTION_TYPE)) {
      // Friction type is inferred from roughness: no roughness gives NO_FRICTION, zero gives
      // COMPUTED_FRICTION, and any other value gives EXPLICIT. For example, a roughness of 0.001 m
      // yields EXPLICIT.
      UnitDouble roughness = (UnitDouble) getProp("ROUGHNESS");
      if (roughness == null) {
        setProp(OPT_FRICTION_TYPE, FrictionType.NO_FRICTION);
      } else {
        if (roughness.getValueNoUnit() == 0) {
          setProp(OPT_FRICTION_TYPE, FrictionType.COMPUTED_FRICTION);
        } else {
          setProp(OPT_FRICTION_TYPE, FrictionType.EXPLICIT);
        }
      }
    }

    // Add waypoints
    if (!isPropDefined("WAYPOINTS")) {
      // Missing waypoint and network keys are defined as an empty list and null, so later getProp
      // calls and casts find a value.
      setProp("WAYPOINTS", Collections.emptyList());
    }

    // Network ID
    if (!isPropDefined("NETWORK_ID")) {
      setProp("NETWORK_ID", null);
    }
  }

// Volume flow methods

  public TimeBasedValue<UnitDouble> getVolflow() {
    return d_volflow;
  }

  public void setVolflow(TimeBasedValue<UnitDouble> func) {
    // An equal value returns early, so setting the same flow fires no change event.
    if (theUtil.equal(d_volflow, func)) {
      return;
    }

    d_volflow = func;
    changedEvt();
  }

// ISignalSink methods

  @Override
  public IInPin getInputPin() {
    return d_inPin;
  }

// TPyroObject methods

  private static void setDefaults(HvacDuct obj) {
    obj.setProp("TYPE_ID", "DUCT");
    obj.setProp(OPT_SHAPE, Shape.CIRCULAR);
    // The default diameter is one foot, while AREA and PERIMETER start at zero.
    obj.setProp("DIAMETER", new UnitDouble(1, NonSI.FOOT));
    obj.setProp("AREA", new UnitDouble(0, SI.METER.pow(2)));
    obj.setProp("PERIMETER", new UnitDouble(0, SI.METER));

    // Airflow control objects
    obj.setProp(OPT_AIRFLOW, AirflowObj.NONE);
    obj.setProp("FAN_ID", null);
    obj.setProp("AIRCOIL_ID", null);

    obj.setProp("LENGTH", null);
    // LOSS holds two dimensionless values, and both start at zero.
    obj.setProp("LOSS", Arrays.asList(new UnitDouble(0, Unit.ONE), new UnitDouble(0, Unit.ONE)));

    // NODE_ID starts as two nulls. getDuctGeom and getFinalLength treat that state as unconnected,
    // giving an empty geometry and a 1 m length.
    obj.setProp("NODE_ID", Arrays.asList(new HvacNode[] {null, null}));
    obj.setProp("REVERSE", false);
    // The default roughness of 1 mm is nonzero, which matches the EXPLICIT friction type that
    // readObject would infer for it.
    obj.setProp("ROUGHNESS", new UnitDouble(1e-3, SI.METER));
    obj.setProp(OPT_FRICTION_TYPE, FrictionType.EXPLICIT);
    obj.setProp("WAYPOINTS", Collections.emptyList());
    obj.setProp("NETWORK_ID", null);
  }

  /**
  Returns the LENGTH property if it is set, otherwise the distance between the
  two connected nodes, or 1 m if either node is missing.
  */
  public UnitDouble getFinalLength() {
    // An explicit LENGTH takes precedence even when both nodes are connected.
    UnitDouble len = (UnitDouble) getProp("LENGTH");
    if (len != null) {
      return len;
    }

    @SuppressWarnings("unchecked")
    List<HvacNode> nodeIds = (List<HvacNode>) getProp("NODE_ID");
    if (nodeIds.size() >= 2) {
      HvacNode node1 = nodeIds.get(0);
      HvacNode node2 = nodeIds.get(1);

      if (node1 != null && node2 != null) {
        // For example, nodes at (0,0,0) and (3,4,0) give a length of 5 in the geometry length
        // unit.
        return getDistance(node1, node2);
      }
    }

    return new UnitDouble(1, SI.METER);
  }

  public Task taskSetWaypoints(List<Point3d> waypoints) {
    @SuppressWarnings("unchecked")
    List<Point3d> oldWaypoints = (List<Point3d>)  getProp("WAYPOINTS");
    List<Point3d> newWaypoints = waypoints;

    return new AReplaceRefTask<List<Point3d>>(oldWaypoints, newWaypoints) {
      @Override
      protected void set(List<Point3d> obj) {
        // The task calls set with whichever list it applies, and this writes that list straight
        // into WAYPOINTS.
        HvacDuct.this.setProp("WAYPOINTS", obj);
      }
    };
  }

// Utility methods

  public static UnitDouble getDistance(HvacNode node1, HvacNode node2) {
    // This is the straight-line distance between the two node locations in the geometry length
    // unit. Waypoints are not included.
    double dist = node1.getLocation().distance(node2.getLocation());
    return new UnitDouble(dist, Geometry.LU);
  }

// ANCOBase methods

  @Override
  public void takeDepSnapshot(DepList deps) {
    // These three properties hold the objects this duct depends on.
    addDep(deps, "AIRCOIL_ID");
    addDep(deps, "FAN_ID");
    addDep(deps, "NODE_ID");
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    if (old instanceof HvacNode) {
      // Only a node or null may replace a node. Nodes already at this duct's other end are then
      // removed, so a replacement cannot make both ends the same node.
      Util.keepIfNullOr(objs, HvacNode.class);

      // Exclude nodes already attached to this duct, other than the one being replaced
      @SuppressWarnings("unchecked")
      List<HvacNode> nodeIds = (List<HvacNode>) getProp("NODE_ID");
      for (HvacNode n : nodeIds) {
        if (n != null && n != old) {
          objs.remove(n);
        }
      }
    } else if (old instanceof HvacAircoil) {
      Util.keepIfNullOr(objs, HvacAircoil.class);
    } else if (old instanceof HvacFan) {
      Util.keepIfNullOr(objs, HvacFan.class);
    }
  }

  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    // A change to a referenced node, aircoil or fan returns the geometry-changed task for this
    // duct. Other dependencies go to the superclass.
    if (dep instanceof HvacNode || dep instanceof HvacAircoil || dep instanceof HvacFan) {
      return GeomUtil.taskChanged(this);
    } else {
      return super.taskUpdateDep(dep, changes);
    }
  }

  @Override
  public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    if (old instanceof HvacNode) {
      // The task records now the index of every end that holds the old node, and later writes the
      // replacement into those same slots. For example, nodes [A, B] with B replaced gives ixes
      // {1}.
      List<HvacNode> nodes = getNodes();
      List<Integer> ixList = new ArrayList<Integer>();
      for (int m = 0; m < nodes.size(); ++m) {
        if (nodes.get(m) == old) {
          ixList.add(m);
        }
      }
      final int[] ixes = theUtil.toIntArray(ixList);
      return new AReplaceRefTask<HvacNode>(old, replacement) {
        @Override
        protected void set(HvacNode obj) {
          // The code edits a copy of the current list and passes it through setNodes, so setProp
          // receives a new list object instead of an in-place change.
          List<HvacNode> nodes = new ArrayList<HvacNode>(HvacDuct.this.getNodes());
          for (int ix : ixes) {
            nodes.set(ix, obj);
          }
          // This assumes two entries. If both ends held the old node, both become the replacement.
          HvacDuct.this.setNodes(nodes.get(0), nodes.get(1));
        }
      };
    } else if (old instanceof HvacAircoil) {
      return new AReplaceRefTask<HvacAircoil>(old, replacement) {
        @Override
        protected void set(HvacAircoil obj) {
          HvacDuct.this.setAircoil(obj);
        }
      };
    } else if (old instanceof HvacFan) {
      return new AReplaceRefTask<HvacFan>(old, replacement) {
        @Override
        protected void set(HvacFan obj) {
          HvacDuct.this.setFan(obj);
        }
      };
    } else {
      return super.taskReplaceDep(old, replacement);
    }
  }

  private void setAircoil(HvacAircoil obj) {
    // Updates are paused so the reference and the matching OPT_AIRFLOW choice change together.
    // Passing null resets the airflow choice to NONE.
    pauseUpdates();
    setProp("AIRCOIL_ID", obj);
    AirflowObj airflowOpt = (obj == null) ? AirflowObj.NONE : AirflowObj.AIRCOIL;
    setProp(OPT_AIRFLOW, airflowOpt);
    resumeUpdates();
  }

  private void setFan(HvacFan obj) {
    // Same pairing as setAircoil, but for the fan and AirflowObj.FAN.
    pauseUpdates();
    setProp("FAN_ID", obj);
    AirflowObj airflowOpt = (obj == null) ? AirflowObj.NONE : AirflowObj.FAN;
    setProp(OPT_AIRFLOW, airflowOpt);
    resumeUpdates();
  }

// IPyroGeomSrc methods

  @Override
  public Collection<IPyroGeomSrc> getDefiningObjs(Collection<IPyroGeomSrc> objs) {
    // Both node entries are added, including null for an unconnected end.
    objs.addAll(getNodes());
    return objs;
  }

// Node manipulation methods

  @SuppressWarnings("unchecked")
  public List<HvacNode> getNodes() {
    return (List<HvacNode>) getProp("NODE_ID");
  }

  public void setNodes(HvacNode node1, HvacNode node2) {
    setNodes(Arrays.asList(new HvacNode[] {node1, node2}));
  }

  public void setNodes(List<HvacNode> nodes) {
    // Checked only when assertions are enabled. A list of another size is stored as given.
    assert(nodes.size() == 2);
    setProp("NODE_ID", nodes);
  }

  @Override
  public void setProp(String key, Object value) {
    // This guard also works only with assertions enabled. Volume flow goes through setVolflow
    // instead of the property map.
    assert(!key.equals("VOLUME_FLOW"))
      : "Use HvacDuct.setVolflow() instead.";

    super.setProp(key, value);
  }

// TUndo methods

  @Override
  public Object clone() {
    HvacDuct clone = (HvacDuct) super.clone();
    // The pin is cloned with the copy as its argument, and the flow is cloned separately so the
    // copy does not share the TimeBasedValue.
    clone.d_inPin = (IInPin) d_inPin.clone(clone);
    clone.d_volflow = d_volflow.clone();
    return clone;
  }

  @Override
  public boolean equals(Object obj) {
    // Input pins are compared in addition to the superclass state. Volume flow plays no part in
    // equality.
    return (obj instanceof HvacDuct)
      && super.equals(obj)
      && d_inPin.equals(((HvacDuct) obj).d_inPin);
  }

// PyroMod required methods

  /**
  @param node
      The duct node to check.
  @return
      {@code true}, if the node is one of two nodes connected to this element.
  */
  public boolean isNodeAttached(HvacNode node) {
    @SuppressWarnings("unchecked")
    List<HvacNode> nodes = (List<HvacNode>) getProp("NODE_ID");

    // An empty list means no nodes. Any other list is read at indexes 0 and 1.
    if (!nodes.isEmpty()) {
      return node.equals(nodes.get(0)) || node.equals(nodes.get(1));
    } else {
      return false;
    }
  }

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props) {
    IGeomNode geom = getGeom();
    // The geometry is compared by identity with the shared empty node.
    if (geom == GeomNodeUtil.EMPTY_NODE) {
      return DisplayGeom.EMPTY;
    } else {
      return new DisplayGeom(geom, s_primProps);
    }
  }

// ITGeomSrc methods

  @Override
  public IGeomNode getGeom() {
    return GeomNodeUtil.newNode(getDuctGeom());
  }

  public IGeom getDuctGeom() {
    List<HvacNode> nodes = getNodes();
    // Both ends must be set, otherwise the empty geometry singleton is returned.
    if (nodes.size() >= 2 && nodes.get(0) != null && nodes.get(1) != null) {
      return new DuctGeom(nodes.get(0), nodes.get(1));
    } else {
      return EmptyGeom.INSTANCE;
    }
  }

  @Override
  public void setGeom(IGeomNode geom) {
    // The node is flattened to its local geometry. Only a DuctGeom updates NODE_ID, and any other
    // geometry is ignored.
    setGeom(geom.flatten().getLocalGeom());
  }

  public void setGeom(IGeom geom) {
    if (geom instanceof DuctGeom) {
      DuctGeom dg = (DuctGeom) geom;
      List<HvacNode> nodes = new ArrayList<HvacNode>(2);
      nodes.add(dg.node1);
      nodes.add(dg.node2);
      setProp("NODE_ID", nodes);
    }
  }

  public static Predicate<HvacNode> getNodeFilter() {
    return s_nodeFilter;
  }

  /**
   * A line segment tied to two nodes. It takes their locations when built, returns itself from
   * optimize and transform, and compares by node identity.
   */
  public static class DuctGeom
    extends
      LineSeg
  {

    private static final long serialVersionUID = -6451536396755602607L;

    public final HvacNode node1;

    public final HvacNode node2;

    public DuctGeom(HvacNode node1, HvacNode node2) {
      super(node1.getLocation(), node2.getLocation());
      this.node1 = node1;
      this.node2 = node2;
    }

  // IGeom methods

    @Override
    public LineSeg optimize(IPointOptimizer pool) {
      // Both optimize and transform return this unchanged. Moving a duct therefore means building
      // a new DuctGeom from nodes, as newGeom does.
      return this;
    }

    @Override
    public LineSeg transform(TransformInfo ti, int options) {
      return this;
    }

  // TUndo methods

    @Override
    public boolean equals(Object obj) {
      // Equality uses node identity and order, so the reversed segment that negate builds is not
      // equal to the original.
      return obj == this
          || (obj instanceof DuctGeom
          && ((DuctGeom) obj).node1 == this.node1
          && ((DuctGeom) obj).node2 == this.node2)
      ;
    }

    public LineSeg negate() {
      return new DuctGeom(node2, node1);
    }

  // Manip methods

    @SuppressWarnings("all")
    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
      // One handle is created per end: index 0 for node1 and index 1 for node2.
      handles.accept(new Handle(this, 0));
      handles.accept(new Handle(this, 1));
    }

// Inner classes

    protected static class Handle extends ILinearCurve.Handle {

      public Handle(DuctGeom geom, int ix) {
        super(geom, ix);
      }

    // TUndo methods

      @Override
      public boolean equals(Object obj) {
        return obj == this || (obj instanceof DuctGeom.Handle && super.equals(obj));
      }

    // IManipHandle methods

      public Pair<SnapMode, IIsectFilter> getPickFilter() {
        // While a handle is dragged, picking accepts only nodes that pass the shared node filter,
        // that is, nodes with room for another duct.
        return new Pair<SnapMode, IIsectFilter>(
          SnapMode.FILTERED_ONE_PASS,
          new DefaultFilter(HvacNode.class) {
            @Override
            public boolean acceptPickObject(Object obj) {
              return obj instanceof HvacNode && HvacDuct.getNodeFilter().test((HvacNode) obj);
            }
          }
        );
      }

    // Handle geometry methods

      protected LineSeg newGeom(
        LineSeg originalGeom,
        int modIx,
        Point3d p1,
        Point3d p2
      ) throws Exception
      {
        // Get the nodes to attach
        DuctGeom dgeom = (DuctGeom) originalGeom;
        // Copying both nodes lets the dragged end be replaced while the other end keeps its
        // original node.
        HvacNode[] nodes = {dgeom.node1, dgeom.node2};

        // Get the search point
        Point3d searchPoint = modIx == 0 ? p1 : p2;

        // Get the closest node within a certain distance
        @SuppressWarnings({"unchecked", "rawtypes"})
        ITest<AABox> tester = (ITest) new BoundingSphere(searchPoint, 1e-6);
        CollResult<IDisplayableGeomSrc, HvacNode> result
            = new CollResult<IDisplayableGeomSrc, HvacNode>(HvacNode.class)
        ;
        EltaBex.getApp().getMediator().getGeomLocator().find(tester, result, false, true);

        HvacNode closest = null;
        // Starting at infinity makes the first node found the initial closest; ties keep the
        // earlier node.
        double closestDist = Double.POSITIVE_INFINITY;
        for (HvacNode node : result.coll) {
          Point3d loc = node.getLocation();
          double dist = searchPoint.distance(loc);
          if (dist < closestDist) {
            closestDist = dist;
            closest = node;
          }
        }

        if (closest != null) {
          nodes[modIx] = closest;
          return new DuctGeom(nodes[0], nodes[1]);
        } else {
          // If no node lies within the sphere, an exception is thrown instead of a segment being
          // returned.
          throw new Exception();
        }
      }

    }

  }

}
