/*
 * Base for devices attached to HVAC ducts or nodes rather than to geometry of their own. On every
 * getGeom call the location is recomputed from the IQuantity through the subclass's getDevcGeom,
 * and setGeom is ignored. The quantity is also the device's dependency: takeDepSnapshot records it
 * as a strong link. The replacement methods hand it to a QuantReplacer, whose task swaps the field
 * and fires changedEvt. isValidQuantity lets callers check that a quantity refers to at least one
 * duct or node.
 */
package eltabex.domain.devices.hvac;

import java.util.Collection;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ADevice;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public abstract class HvacDevice extends ADevice implements IDirectDependent {
    static final long serialVersionUID = 1L;
    /**
     * The referenced ducts or nodes in this quantity fix both where the device is drawn and what
     * it depends on.
     */
    private IQuantity d_msr;

    public HvacDevice(String name, IQuantity msr) {
        super(name);
        d_msr = msr;
    }

    public IQuantity getQuantity() { return d_msr; }

    /**
     * Assigns without calling changedEvt, unlike the replacement task below.
     */
    public void setQuantity(IQuantity msr) {
        d_msr = msr;
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // nop - does not have its own geometry
    }

    @Override
    public IGeomNode getGeom() {
        // Builds a fresh node each call, so it reflects the current positions of the referenced
        // HVAC objects.
        return GeomNodeUtil.newNode(getDevcGeom());
    }

    protected abstract IGeom getDevcGeom();

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // The device draws nothing for itself.
        return DisplayGeom.EMPTY;
    }

    /**
     * Returns the node's "XYZ" property converted to meters, or null when the node or that
     * property is absent. DuctDevice and NodeDevice treat null as no location.
     */
    public static Point3d getPointForNode(HvacNode n) {
        if (n != null && n.getProp("XYZ") != null) {
            return ((UnitPoint3D) n.getProp("XYZ")).getPoint3dValue(SI.METER);
        }
        return null;
    }

    public static boolean isValidQuantity(IQuantity quantity)  {
        if (!(quantity instanceof ObjectQuantity)) { return false; }
        ObjectQuantity oq = (ObjectQuantity) quantity;
        // Returns true on the first duct or node found. A quantity holding only other object
        // types, or no objects, is invalid.
        for (IPyroObject o : oq.objects) {
            if (o instanceof HvacDuct || o instanceof HvacNode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        assert(d_msr != null);
        QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_msr);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // A new replacer is built per call, so it is bound to the domain the device belongs to at
        // that moment.
        final QuantReplacer replacer = new QuantReplacer();

        replacer.removeInvalidReplacements(old, objs, d_msr);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        final QuantReplacer replacer = new QuantReplacer();

        return replacer.taskReplaceDep(old, replacement, d_msr);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // Returns an empty task, because the geometry is re-derived on demand in getGeom.
        return EmptyTask.INSTANCE;
    }

    private class QuantReplacer extends QuantityReplacer {
        public QuantReplacer() {
            super(HvacDevice.this.getDomain());
        }

        @Override
        protected Task taskReplaceQuant(IQuantity oldMsr, final IQuantity newMsr) {
            assert(newMsr != null);
            return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
                @Override
                protected void set(IQuantity obj) {
                    // Runs when the task applies a reference. changedEvt follows the assignment so
                    // that listeners see the new quantity.
                    HvacDevice.this.d_msr = obj;
                    HvacDevice.this.changedEvt();
                }
            };
        }
    }

}
