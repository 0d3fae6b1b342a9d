/*
 * Models a network node placed either at its own stored point or at the centre of a linked vent.
 * The node type decides which of the two is used, and whether the node ends the network. The
 * setters keep VENT_ID and the node type consistent: setVent forces type VENT, and setNodeType
 * clears the vent. Dependency hooks repoint or drop the vent and filter, and an AUTO node's final
 * type and free duct slots are worked out from the number of attached ducts.
 */
package eltabex.domain.hvac;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.GeomUtil;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Task;

public class HvacNode extends AHvacGeomComponent implements IImplicitGeomSrc {

    private static final long serialVersionUID = 1414663300556603303L;

    static {
        // Registers Vent with the tree view's referenced update types, as the vent reference below
        // relies on.
        TVEntryPoint.registerReferencedUpdateTypes(Vent.class);
    }

    /**
     * The terminal flag is true for AMBIENT and VENT and false for AUTO and INTERNAL.
     */
    public static enum NodeType {
        AUTO(false),
        INTERNAL(false),
        AMBIENT(true),
        VENT(true);

        public final boolean terminal;

        private NodeType(boolean terminal) {
            this.terminal = terminal;
        }
    }

    public static final String OPT_NODETYPE = "OPT_NODETYPE";

    public HvacNode(String id) {
        super(id);
        setDefaults(this);
    }

    @Override
    public HvacNode clone() {
        return (HvacNode) super.clone();
    }

    /**
     * Fills in XYZ and NETWORK_ID when the deserialized property map lacks them, so getLocation
     * and NETWORK_ID reads find a value.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        if (getProp("XYZ") == null) setProp("XYZ", new UnitPoint3D(0, 0, 0, SI.METER));
        if (!isPropDefined("NETWORK_ID")) setProp("NETWORK_ID", null);
    }

    public static void setDefaults(HvacNode obj) {
        obj.setProp("TYPE_ID", "NODE");
        obj.setProp(OPT_NODETYPE, NodeType.AUTO);
        obj.setProp("FILTER_ID", null);
        // LOSS holds two values, inlet then outlet, in the order setTerminalLoss writes them. Both
        // start at 0.
        obj.setProp("LOSS", Arrays.asList(new UnitDouble[] {new UnitDouble(0, Unit.ONE), new UnitDouble(0, Unit.ONE)}));
        obj.setProp("VENT_ID", null);
        obj.setProp("XYZ", new UnitPoint3D(0, 0, 0, SI.METER));
        obj.setProp("NETWORK_ID", null);
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        addDep(deps, "VENT_ID");
        addDep(deps, "FILTER_ID");
    }

    @Override
    public Object getProp(String key) {
        // DUCT_ID must never be read or written on a node, which is checked here and in setProp
        // when assertions are on.
        assert !key.equals("DUCT_ID");
        return super.getProp(key);
    }

    @Override
    public void setProp(String key, Object value) {
        assert !key.equals("DUCT_ID");
        super.setProp(key, value);
    }

    /**
     * Sets the vent and the VENT type inside one pauseUpdates/resumeUpdates pair. This is the only
     * setter that makes a node type VENT.
     */
    public void setVent(Vent obj) {
        assert(obj != null);
        pauseUpdates();
        setProp("VENT_ID", obj);
        setProp(OPT_NODETYPE, NodeType.VENT);
        resumeUpdates();
    }

    public Vent getVent() {
        return (Vent) getProp("VENT_ID");
    }

    @Override
    public Collection<IPyroGeomSrc> getDefiningObjs(Collection<IPyroGeomSrc> objs) {
        // Only a VENT-type node with a non-null vent reports that vent as the object defining its
        // geometry.
        if (getNodeType() == NodeType.VENT && getVent() != null) objs.add(getVent());
        return objs;
    }

    public List<UnitDouble> getTerminalLoss() {
        return (List<UnitDouble>) getProp("LOSS");
    }
    
    public void setTerminalLoss (UnitDouble inLoss, UnitDouble outLoss) {
        final List<UnitDouble> loss = Arrays.asList(new UnitDouble[] {inLoss, outLoss});
        setProp("LOSS", loss);
    }
    
    /**
     * Clears VENT_ID for every other type, so a vent reference does not outlive the VENT type when
     * these setters are used.
     */
    public void setNodeType(NodeType type) {
        assert type != NodeType.VENT; //VENT is set through setVent
        pauseUpdates();
        setProp(OPT_NODETYPE, type);
        setProp("VENT_ID", null);
        resumeUpdates();
    }

    public NodeType getNodeType() {
        return (NodeType) getProp(OPT_NODETYPE);
    }

    /**
     * Resolves AUTO from the duct count, for example 1 duct gives AMBIENT, while 0 or 2 ducts give
     * INTERNAL. An explicit type is returned unchanged.
     */
    public NodeType getFinalNodeType(int numDucts) {
        final NodeType type = getNodeType();
        if (type != NodeType.AUTO) return type;
        if (numDucts == 1) return NodeType.AMBIENT;
        return NodeType.INTERNAL;
    }

    public void setFilter(HvacFilter obj) {
        setProp("FILTER_ID", obj);
    }

    public HvacFilter getFilter() {
        return (HvacFilter) getProp("FILTER_ID");
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Each reference kind keeps only candidates of its own class, or null, as filtered by
        // Util.keepIfNullOr.
        if (old instanceof Vent) {
            Util.keepIfNullOr(objs, Vent.class);
        } else if (old instanceof HvacFilter) {
            Util.keepIfNullOr(objs, HvacFilter.class);
        } else if (old instanceof HvacDuct) {
            Util.keepIfNullOr(objs, HvacDuct.class);
        }
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        if (old instanceof Vent) {
            return new AReplaceRefTask<Vent>(old, replacement) {
                protected void set(Vent obj) {
                    // Replacing the vent with null turns the node into an AMBIENT node, which also
                    // clears VENT_ID through setNodeType.
                    if (obj != null) {
                        setVent(obj);
                    } else {
                        setNodeType(NodeType.AMBIENT);
                    }
                }
            };
        } else if (old instanceof HvacFilter) {
            return new AReplaceRefTask<HvacFilter>(old, replacement) {
                protected void set(HvacFilter obj) {
                    // A null replacement simply clears the filter.
                    setFilter(obj);
                }
            };
        }
        return super.taskReplaceDep(old, replacement);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        if (!(dep instanceof Vent)) return super.taskUpdateDep(dep, changes);
        return GeomUtil.taskChanged(this);
    }

    /**
     * Groups two ducts with a loss value between them.
     */
    private static class DuctLoss {
        public final HvacDuct duct1;
        public final HvacDuct duct2;
        public final UnitDouble loss;
        
        public DuctLoss(HvacDuct duct1, HvacDuct duct2, UnitDouble loss) {
            this.duct1 = duct1;
            this.duct2 = duct2;
            this.loss = loss;
        }
    }

    public Point3d getLocation() {
        // A VENT-type node reads its vent's bounds, so its vent must be non-null here. Other types
        // convert XYZ into Geometry.LU.
        if (getNodeType() == NodeType.VENT) {
            final Vent v = getVent();
            return v.getBounds().getCenter();
        } else {
            UnitPoint3D p = (UnitPoint3D) getProp("XYZ");
            return p.getPoint3dValue(Geometry.LU);
        }
    }

    public void setLocation(Point3d p) {
        setLocation(new UnitPoint3D(p, Geometry.LU));
    }
    
    public void setLocation(UnitPoint3D p) {
        setProp("XYZ", p);
    }

    private static final IPrimProps s_primProps = new IPrimProps.Vertex(new Color(0xff8000), 15);

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // The display properties passed in are ignored, and every node is drawn with the same
        // vertex style.
        final IGeomNode geom = getGeom();
        return new DisplayGeom(geom, s_primProps);
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getNodeGeom());
    }
    
    public IGeom getNodeGeom() {
        return new Point(getLocation());
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // Flattens the node tree and uses its local geometry, so only a Point result can move the
        // node.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        // a VENT node keeps the location of its vent
        if (geom instanceof Point && getNodeType() != NodeType.VENT) {
            final Point p = (Point) geom;
            setLocation(p.loc);
        }
    }

    /**
     * Returns how many more ducts may attach, where Integer.MAX_VALUE means no limit. A filtered
     * AUTO or INTERNAL node with 1 duct gives 2-1=1. An AMBIENT node with 1 duct gives 0. The
     * result goes negative when too many ducts are attached, for example 3 ducts on a filtered
     * node give -1.
     */
    public int getOpenDuctCount(int numDucts) {
        switch (getNodeType()) {
            case AUTO:
            case INTERNAL:
                return getFilter() == null ? Integer.MAX_VALUE : (2 - numDucts);
            case AMBIENT:
            case VENT:
                return 1 - numDucts;
            default: return 0;
        }
    }
}
