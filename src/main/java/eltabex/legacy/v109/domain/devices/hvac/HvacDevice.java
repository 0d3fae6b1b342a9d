/*
 * Defines legacy serialized HVAC measuring devices whose position is derived, not stored. getGeom
 * wraps the point that a subclass's getDevcGeom computes from the nodes or ducts in the device's
 * quantity, and setGeom is ignored. NodeDevice places itself at one node, and DuctDevice at a duct
 * end node or midway between its two end nodes. When a stream is read, each subclass's readResolve
 * swaps the legacy object for the current device class, carrying over the name, quantity and
 * computed geometry.
 */
package eltabex.legacy.v109.domain.devices.hvac;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.domain.devices.ADevice;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

//----------------------------------------------------------------------------

public abstract class HvacDevice extends ADevice
{
    static final long serialVersionUID = 1L;

    /**
     * Both subclasses cast this to ObjectQuantity and read its objects, so any other IQuantity
     * makes getGeom, and thus readResolve, throw ClassCastException.
     */
    private IQuantity d_msr;

    //------------------------------------------------------------------------

    public HvacDevice(String name, IQuantity msr)
    {
        super(name);
        d_msr = msr;
    }

    //------------------------------------------------------------------------

    public IQuantity getQuantity()
    {
        return d_msr;
    }

    //------------------------------------------------------------------------

    /**
     * Wraps the device geometry computed from the measured objects in a geometry node.
     */
    @Override
    public IGeomNode getGeom()
    {
        // A new node is created on every call, wrapping whatever the subclass computes from the
        // current node properties.
        return GeomNodeUtil.newNode(getDevcGeom());
    }

    //------------------------------------------------------------------------

    /**
     * Ignored; the geometry is derived from the measured objects.
     */
    @Override
    public void setGeom(IGeomNode geom)
    {
        // leave the same
    }

    //------------------------------------------------------------------------

    @Override
    public DisplayGeom getDisplayGeom(final IDisplayProps dps)
    {
        // Draws nothing, whatever the display properties.
        return DisplayGeom.EMPTY;
    }

    //------------------------------------------------------------------------

    protected abstract IGeom getDevcGeom();

    //------------------------------------------------------------------------

    public static class NodeDevice extends HvacDevice
    {
        static final long serialVersionUID = 1L;

        public NodeDevice(String devcId, IQuantity msr)
        {
            super(devcId, msr);
        }

        //------------------------------------------------------------------------

        @Override
        public IGeom getDevcGeom()
        {
            final ObjectQuantity quant = (ObjectQuantity)getQuantity();

            // ensure processing only HvacNode objects
            final Collection<HvacNode> nodes =
                theUtil.filter(Arrays.<Object>asList(quant.objects), HvacNode.class);
            // No matching object yields the empty geometry rather than null; every path returns a
            // non-null geometry for getGeom to wrap.
            if (nodes.isEmpty())
                return EmptyGeom.INSTANCE;

            // delta pressure devices: no location is computed
            if (quant.get() == Quantity.HVAC_NODE_PRESSURE_DIFFERENCE)
            {
                // A pressure difference is measured between two nodes, so no single point fits.
                // After this check the path falls through to the empty geometry at the end.
                assert (nodes.size() == 2);
            }

            // otherwise, lookup the one node and use its location as the device point
            else
            {
                // Only the first matching node is used; any others are ignored.
                final HvacNode n = nodes.iterator().next();
                final Point3d pt = getPointForNode(n);
                if (pt != null)
                    return new Point(pt);
                else
                    System.err.printf("[x] Unable to find location for NodeDevice (%s)%n", n.getName());
            }

            return EmptyGeom.INSTANCE;
        }

        private Object readResolve() throws ObjectStreamException
        {
            final eltabex.domain.devices.hvac.NodeDevice devc =
                new eltabex.domain.devices.hvac.NodeDevice(this.getName(), this.getQuantity());
            // Geometry is computed here from the legacy node properties and handed to the
            // replacement with setGeom.
            devc.setGeom(this.getGeom());
            return devc;
        }
    }

    //------------------------------------------------------------------------

    public static class DuctDevice extends HvacDevice
    {
        static final long serialVersionUID = 1L;

        public DuctDevice(String name, IQuantity msr)
        {
            super(name, msr);
        }

        //------------------------------------------------------------------------

        @Override
        public IGeom getDevcGeom()
        {
            final ObjectQuantity quant = (ObjectQuantity)this.getQuantity();

            // ensure processing only HvacDuct objects
            final Collection<HvacDuct> ducts =
                theUtil.filter(Arrays.<Object>asList(quant.objects), HvacDuct.class);
            if (ducts.isEmpty())
                return EmptyGeom.INSTANCE;
            // Only the first duct found is placed.
            final HvacDuct duct = ducts.iterator().next();
            // The unchecked cast only checks for a List; an element that is not an HvacNode fails
            // later, where it is used as one.
            final List<HvacNode> nodes = (List<HvacNode>)duct.getProp("NODE_ID");


            // no end nodes: the duct cannot be located
            if ((nodes == null) || nodes.isEmpty() ||
                (nodes.get(0) == null))
            {
                System.err.printf("[x] Unable to find location for DUCT (%s)%n", duct.getName());
                return EmptyGeom.INSTANCE;
            }
            else if (nodes.size() < 2)
            {
                // duct without 2 nodes - attach to single node point
                final Point3d pt = getPointForNode(nodes.get(0));
                if (pt != null)
                    return new Point(pt);
                else
                    System.err.printf("[xx] Unable to find location for DUCT (%s)%n", duct.getName());
            }

            // otherwise, get both nodes and return the mid point
            else
            {
                // get the point the 2 nodes
                final Point3d ptA = getPointForNode(nodes.get(0));
                final Point3d ptB = getPointForNode(nodes.get(1));
                // Only the first two entries are used. A missing location at either end gives the
                // empty geometry, with no fallback to the one known end.
                if (ptA != null && ptB != null)
                {
                    // get the mid point between the two
                    final Point3d p = Util3D.getMidPoint(ptA, ptB);
                    return new Point(p);
                }
                else
                    System.err.printf("[xxx] Unable to find location for DUCT (%s)%n", duct.getName());
            }

            // Reached after any lookup failure that printed a message.
            return EmptyGeom.INSTANCE;
        }

        private Object readResolve() throws ObjectStreamException
        {
            final eltabex.domain.devices.hvac.DuctDevice devc =
                new eltabex.domain.devices.hvac.DuctDevice(this.getName(), this.getQuantity());
            // As for NodeDevice, the derived position is handed over explicitly.
            devc.setGeom(this.getGeom());
            return devc;
        }
    }

    //------------------------------------------------------------------------

    /**
     * Helper to read the location of the node from the legacy property and return it
     * as a Point3d.
     */
    private static Point3d getPointForNode(HvacNode n)
    {
        // Returns null for a null node or one without an "XYZ" property. Otherwise the property
        // must be a UnitPoint3D, and it is read out in meters.
        if ((n != null) && (n.getProp("XYZ") != null))
        {
            final UnitPoint3D p = (UnitPoint3D)n.getProp("XYZ");
            return p.getPoint3dValue(SI.METER);
        }
        return null;
    }
}

//----------------------------------------------------------------------------
