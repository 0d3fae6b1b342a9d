/*
 * Places a duct-based HVAC device in the 3D scene by deriving a point from the first HvacDuct in
 * its ObjectQuantity. The duct's "NODE_ID" property supplies its end nodes, and
 * HvacDevice.getPointForNode reads each node's "XYZ" coordinates. One usable node gives that
 * point, and two give the point Util3D.getMidPoint derives from both. Every failure path returns
 * EmptyGeom, so getDevcGeom never hands null to getGeom.
 */
package eltabex.domain.devices.hvac;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.util.theUtil;

public class DuctDevice extends HvacDevice {
    static final long serialVersionUID = 1L;

    public DuctDevice(String id, IQuantity msr) {
        super(id, msr);
    }

    @Override
    public IGeom getDevcGeom() {
        if (!(getQuantity() instanceof ObjectQuantity)) { return EmptyGeom.INSTANCE; }
        // Only HvacDuct entries survive the filter, so nodes or other objects in the same quantity
        // are ignored here.
        Collection<HvacDuct> ducts = theUtil.filter(Arrays.asList(((ObjectQuantity) getQuantity()).objects), HvacDuct.class);
        if (ducts.isEmpty()) { return EmptyGeom.INSTANCE; }

        // When several ducts are present, only the first in iteration order decides the location.
        HvacDuct duct = ducts.iterator().next();

        @SuppressWarnings("unchecked")
        List<HvacNode> endNodes = (List<HvacNode>) duct.getProp("NODE_ID");

        // The error prefixes [x], [xx] and [xxx] tell apart three cases: a missing or empty node
        // list or null first node, an unlocatable single node, and an unlocatable pair.
        if (endNodes == null || endNodes.isEmpty() || endNodes.get(0) == null) {
            System.err.printf("[x] Unable to find location for DUCT (%s)%n", duct.getName());
            return EmptyGeom.INSTANCE;
        } else if (endNodes.size() < 2) {
            Point3d pt = getPointForNode(endNodes.get(0));
            if (pt != null) {
                return new Point(pt);
            } else {
                System.err.printf("[xx] Unable to find location for DUCT (%s)%n", duct.getName());
            }
        } else {
            // Nodes past the second are never consulted.
            Point3d ptA = getPointForNode(endNodes.get(0));
            Point3d ptB = getPointForNode(endNodes.get(1));

            if (ptA != null && ptB != null) {
                Point3d p = Util3D.getMidPoint(ptA, ptB);
                return new Point(p);
            } else {
                System.err.printf("[xxx] Unable to find location for DUCT (%s)%n", duct.getName());
            }
        }
        return EmptyGeom.INSTANCE;
    }
}
