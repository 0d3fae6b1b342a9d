/*
 * Locates a node-based HVAC device at the "XYZ" point of the first HvacNode in its ObjectQuantity,
 * using HvacDevice.getPointForNode. A node pressure-difference quantity yields no location, and
 * every other failure also falls back to EmptyGeom.
 */
package eltabex.domain.devices.hvac;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.util.theUtil;

public class NodeDevice extends HvacDevice {
    static final long serialVersionUID = 1L;

    public NodeDevice(String id, IQuantity msr) {
        super(id, msr);
    }

    @Override
    public IGeom getDevcGeom() {
        if (!(getQuantity() instanceof ObjectQuantity)) { return EmptyGeom.INSTANCE; }
        Collection<HvacNode> nodes = theUtil.filter(Arrays.asList(((ObjectQuantity) getQuantity()).objects), HvacNode.class);
        if (nodes.isEmpty()) { return EmptyGeom.INSTANCE; }

        // Compares the Quantity constant returned by get() by identity. For a pressure difference
        // the assertion only checks that two nodes are present, and the method then returns
        // EmptyGeom.
        if (getQuantity().get() == Quantity.HVAC_NODE_PRESSURE_DIFFERENCE) {
            assert (nodes.size() == 2); // every difference has two nodes
                                        // for now, using nothing.
                                        // perhaps the averaged location?
        } else {
            // Takes the first node in iteration order and ignores the others.
            HvacNode node = nodes.iterator().next();

            Point3d pt = getPointForNode(node);
            if (pt != null) {
                return new Point(pt);
            } else {
                System.err.printf("[x] Unable to find location for NodeDevice (%s)%n", node.getName());
            }
        }
        return EmptyGeom.INSTANCE;
    }
}
