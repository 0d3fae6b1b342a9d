/*
 * Holds a data slice's output settings: the recorded quantity, the flow-vector and cell-centered
 * flags, visibility and a user-facing name. Every setter that changes state fires a change event,
 * and setName also updates the domain's name registry. Geometry is routed through getSliceGeom and
 * setGeom(IGeom), which this class leaves empty for subclasses to fill. Dependency handling ties
 * the slice to its quantity, so that replacing the quantity elsewhere in the model goes back
 * through setQuantity.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Represents a data slice.
 */
public class Slice extends APyroObject implements IPyroGeomSrc, IDirectDependent
{
    /** Serial id for Java serialization */
    static final long serialVersionUID = 1;

    /**
     * Compared in equals, isEquiv and hashCode and dereferenced there without a null check, so
     * those methods need it to be non-null.
     */
    private IQuantity d_measurement;
    private boolean   d_includeFlowVector;
    private boolean   d_visible;
    private boolean   d_cellCentered;

    /**
     * Part of equals and hashCode but not of isEquiv. setName keeps it in step with the domain's
     * name registry.
     */
    private String    d_customName;

    public Slice(IQuantity measurement, boolean includeFlowVector, boolean cellCentered,
            String name)
    {
        d_measurement = measurement;
        d_includeFlowVector = includeFlowVector;
        d_visible = true;
        d_cellCentered = cellCentered;
        setName(name);
    }

    /**
     * Defaults are set before defaultReadObject so that streams lacking these fields still get an
     * empty name and a visible slice. Fields present in the stream overwrite them.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        d_customName = "";
        d_visible = true;
        in.defaultReadObject();
    }

    public IQuantity getQuantity()
    {
        return d_measurement;
    }

    /**
     * Fires a change event even when m is the current quantity. The replacement task in
     * QuantReplacer also sets the quantity through here.
     */
    public void setQuantity(IQuantity m)
    {
        d_measurement = m;
        changedEvt();
    }

    public String getName()
    {
        return d_customName;
    }
    
    /**
     * Name must be non-null, since equals is called on it. An unchanged name does nothing. When
     * attached to a domain, the old registered name is swapped for the new one before the field
     * changes, so the registry and the field never disagree after the call.
     */
    public void setName(String name)
    {
        if (!name.equals(d_customName))
        {
            if (getDomain() != null)
                getDomain().getNames(this).updateRegisteredName(d_customName, name);
            d_customName = name;
            changedEvt();
        }
    }

    public boolean includeFlowVector()
    {
        return d_includeFlowVector;
    }

    public void setIncludeFlowVector(boolean include)
    {
        if (d_includeFlowVector == include)
            return;
        d_includeFlowVector = include;
        changedEvt();
    }

    public boolean isCellCentered()
    {
        return d_cellCentered;
    }

    public void setCellCentered(boolean cellCentered)
    {
        if (d_cellCentered == cellCentered)
            return;
        d_cellCentered = cellCentered;
        changedEvt();
    }

    /**
     * Looser than equals because it ignores the name. The list classes use it in isUnique, so two
     * slices that differ only by name count as duplicates.
     */
    @Override
    public boolean isEquiv(Object obj)
    {
        if (obj == this)
            return true;
        if (obj instanceof Slice)
        {
            Slice rec = (Slice) obj;
            return rec.d_includeFlowVector == d_includeFlowVector
                    && rec.d_cellCentered == d_cellCentered
                    && rec.d_measurement.equals(d_measurement);
        }
        return false;
    }

    /**
     * Mixes the same four fields that equals compares, using the usual 31-multiplier scheme, so
     * equal slices hash alike.
     */
    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 31 * hash + d_measurement.hashCode();
        hash = 31 * hash + (d_cellCentered ? 1 : 0);
        hash = 31 * hash + (d_includeFlowVector ? 1 : 0);
        hash = 31 * hash + d_customName.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj instanceof Slice)
        {
            Slice rec = (Slice) obj;
            return Objects.equals(rec.d_customName, d_customName)
                    && rec.d_includeFlowVector == d_includeFlowVector
                    && rec.d_cellCentered == d_cellCentered
                    && rec.d_measurement.equals(d_measurement);
        }
        return false;
    }

    @Override
    public boolean isVisible()
    {
        return d_visible;
    }

    /**
     * Fires the dedicated visibility event rather than a general change, and only when the value
     * actually flips.
     */
    @Override
    public void setVisible(boolean visible)
    {
        if (d_visible == visible)
            return;
        d_visible = visible;
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }

    /**
     * Pink at alpha 150 of 255, so faces are drawn partly see-through.
     */
    private static final Color s_color = new Color(Color.PINK.getRed(), Color.PINK.getGreen(),
        Color.pink.getBlue(), 150);

    @Override
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(getSliceGeom());
    }

    /**
     * Source of geometry for getGeom and for display. The empty geometry here means a plain slice
     * draws nothing.
     */
    public IGeom getSliceGeom()
    {
        // No geometry on the base class; subclasses override
        return EmptyGeom.INSTANCE;
    }

    /**
     * Collapses the node hierarchy and hands the resulting local geometry to setGeom(IGeom), where
     * subclasses decide whether to accept it.
     */
    @Override
    public void setGeom(IGeomNode geom)
    {
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom)
    {
        // by default we do nothing. Subclasses
        // can override here
    }
    
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
    {
        return new DisplayGeom(getGeom(), new IPrimProps.Face(s_color, null, 0));
    }

    /**
     * A strong link to the quantity, which is what lets the replacement methods below be asked
     * about it.
     */
    @Override
    public void takeDepSnapshot(DepList deps)
    {
        QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
    }

    /**
     * Delegates to the quantity replacer, which is bound to this slice's domain.
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        QuantReplacer replacer = new QuantReplacer();
        replacer.removeInvalidReplacements(old, objs, getQuantity());
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        QuantReplacer replacer = new QuantReplacer();
        return replacer.taskReplaceDep(old, replacement, getQuantity());
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        // no internal dependent properties
        return EmptyTask.INSTANCE;
    }

    /**
     * Inner class so it can reach this slice's domain at construction and call setQuantity from
     * the task it builds.
     */
    private class QuantReplacer extends QuantityReplacer
    {
        public QuantReplacer()
        {
            super(Slice.this.getDomain());
        }

        @Override
        protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr)
        {
            assert newMsr != null;
            // The task's set goes through setQuantity, so applying the replacement fires the
            // slice's change event.
            return new AReplaceRefTask<IQuantity>(oldMsr, newMsr)
            {
                @Override
                protected void set(IQuantity obj)
                {
                    Slice.this.setQuantity(obj);
                }
            };
        }
    }
}
