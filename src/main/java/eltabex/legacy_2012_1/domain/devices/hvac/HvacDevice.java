/*
 * Places HVAC measuring devices in the scene by deriving their location from the HVAC objects
 * their quantity refers to, not from stored geometry. The static helpers check that a quantity
 * names at least one duct or node and read a node's XYZ property in meters. DuctDevice puts its
 * point at the duct's single end node or between its first two end nodes, and NodeDevice puts it
 * at the first node. When a location can't be found, a tagged message goes to standard error and
 * an empty geometry is returned.
 */
package eltabex.legacy_2012_1.domain.devices.hvac;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.devices.ADevice;
import eltabex.legacy_2012_1.domain.hvac.HvacDuct;
import eltabex.legacy_2012_1.domain.hvac.HvacNode;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.ObjectQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.EmptyGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.util.Util;

public abstract class HvacDevice extends ADevice
{
    static final long serialVersionUID = 1L;

    /**
     * The quantity being measured; the subclasses' getGeom reads it and expects an ObjectQuantity.
     */
    private IQuantity d_msr;

    public HvacDevice(String name, IQuantity msr)
    {
        super(name);
        d_msr = msr;
    }

    public IQuantity getQuantity()
    {
        return d_msr;
    }

    @Override
    /** NOP */
    public void setGeom(IGeom geom, boolean optimizeGeom)
    {
        // do nothing, we derive our geometry directly from the source
    }

    public void setQuantity(IQuantity msr)
    {
        d_msr = msr;
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        // HVAC devices draw nothing themselves, even when getGeom finds a point, because neither
        // subclass overrides this.
        return DisplayGeom.EMPTY;
    }

    /**
     * Returns null when the node is null or has no XYZ property; otherwise the stored UnitPoint3D
     * converted to meters.
     */
    private static Point3d getPointForNode(HvacNode n)
    {
        if (n == null || n.getProp("XYZ") == null) { return null; }

        return ((UnitPoint3D)n.getProp("XYZ")).getPoint3dValue(SI.METER);
    }

    /**
     * True only for an ObjectQuantity that holds at least one HvacDuct or HvacNode; any other
     * quantity type, or an object list with neither, gives false.
     */
    public static boolean isValidQuantity(IQuantity quantity)
    {
        if (!(quantity instanceof ObjectQuantity))
            { return false; }

        ObjectQuantity oq = (ObjectQuantity)quantity;
        for (IPyroObject o : oq.objects)
        {
            if (o instanceof HvacDuct || o instanceof HvacNode)
                { return true; }
        }

        return false;
    }

    public static class DuctDevice extends HvacDevice
    {
        static final long serialVersionUID = 1L;

        public DuctDevice(String devcId, IQuantity msr)
        {
            super(devcId, msr);
        }

        @Override
        public IGeom getGeom()
        {
            // Throws ClassCastException unless the quantity is an ObjectQuantity, which
            // isValidQuantity is there to check.
            ObjectQuantity quant = (ObjectQuantity)getQuantity();
            Collection<HvacDuct> ducts = Util.filter(
                Arrays.asList(quant.objects), HvacDuct.class);
            if (ducts.isEmpty()) { return EmptyGeom.INSTANCE; }

            // Only the first duct found is used; any others in the quantity are ignored.
            HvacDuct duct = ducts.iterator().next();
            @SuppressWarnings("unchecked")
            List<HvacNode> endNodes =
                (List<HvacNode>)duct.getProp("NODE_ID");
            // The duct's NODE_ID property holds its end nodes; a missing or empty list, or a null
            // first entry, leaves nothing to place, which the "[x]" message reports.
            if (endNodes == null || endNodes.isEmpty() ||
                endNodes.get(0) == null)
            {
                System.err.printf(
                    "[x] Unable to find location for DUCT (%s)%n",
                    duct.getName());
                return EmptyGeom.INSTANCE;
            }

            // With one end node the device sits on that node; "[xx]" means that node has no XYZ.
            if (endNodes.size() < 2)
            {
                Point3d pt = getPointForNode(endNodes.get(0));
                if (pt != null) { return new Point(pt); }

                System.err.printf(
                    "[xx] Unable to find location for DUCT (%s)%n",
                    duct.getName());
            }
            else
            {
                // With two or more end nodes only the first two are used; if either lacks XYZ,
                // "[xxx]" is printed.
                Point3d ptA = getPointForNode(endNodes.get(0));
                Point3d ptB = getPointForNode(endNodes.get(1));
                if (ptA != null && ptB != null)
                {
                    Point3d p = Util3D.getMidPoint(ptA, ptB);
                    return new Point(p);
                }

                System.err.printf(
                    "[xxx] Unable to find location for DUCT (%s)%n",
                    duct.getName());
            }

            return EmptyGeom.INSTANCE;
        }
    }

    public static class NodeDevice extends HvacDevice
    {
        static final long serialVersionUID = 1L;

        public NodeDevice(String devcId, IQuantity msr)
        {
            super(devcId, msr);
        }

        @Override
        public IGeom getGeom()
        {
            ObjectQuantity quant = (ObjectQuantity)getQuantity();
            Collection<HvacNode> nodes = Util.filter(
                Arrays.asList(quant.objects), HvacNode.class);
            // An empty geometry when the quantity holds no nodes.
            if (nodes.isEmpty()) { return EmptyGeom.INSTANCE; }

            if (quant.get() == Quantity.HVAC_NODE_PRESSURE_DIFFERENCE)
            {
                assert nodes.size() == 2;
                // TODO: get geom
            }
            else
            {
                // The first node found gives the location; a missing XYZ falls through to the
                // message and the empty geometry.
                HvacNode node = nodes.iterator().next();
                Point3d pt = getPointForNode(node);
                if (pt != null) { return new Point(pt); }

                System.err.printf(
                    "[x] Unable to find location for NodeDevice (%s)%n",
                    node.getName());
            }

            return EmptyGeom.INSTANCE;
        }
    }
}
