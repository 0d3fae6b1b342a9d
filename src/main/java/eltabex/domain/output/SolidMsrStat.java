/*
 * Configures a measurement statistic over solid surfaces: a quantity, statistic ids and geometry,
 * kept by the base class, plus a set of surfaces held by object identity. Equality, dependency
 * snapshots and dependency replacement each add the surface set on top of what the base class
 * handles. Deserialization rewraps the surface set so it stays identity-based even when the stream
 * held another set type.
 */
package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.SetReplacementTask;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class SolidMsrStat extends AMsrStat
{
    /** Serial id for Java serialization */
    static final long serialVersionUID = 1;

    /**
     * Identity-based, so two distinct surface objects that compare equal are both kept. Insertion
     * order is also retained.
     */
    private final Set<Surface> d_surfaces;

    public SolidMsrStat(String name, IQuantity msr)
    {
        // Uses a unit box from the origin to (1,1,1) and no surfaces or statistics.
        this(name, msr, new AABoxGeom(new Point3d(0, 0, 0),
            new Point3d(1, 1, 1)), Collections.EMPTY_LIST,
                Collections.EMPTY_LIST);
    }

    public SolidMsrStat(String name, IQuantity msr, IGeom geom,
        Collection<Surface> surfs, Collection<Long> stats)
    {
        super(name, msr, stats, geom);
        d_surfaces = new LinkedIdentityHashSet(surfs); // must be identity-based,
        // thus a 'hash set'
    }
    
    /**
     * Because the field is final, a set of another type read from the stream is replaced through
     * reflection. Any failure is only printed, which leaves the deserialized set in place.
     */
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (!(d_surfaces instanceof LinkedIdentityHashSet))
        {
            try
            {
                theUtil.assignFinalField(this, SolidMsrStat.class, "d_surfaces", 
                    new LinkedIdentityHashSet(d_surfaces));
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares the surface sets by identity through the utility, in addition to the base
        // class's fields.
        return obj == this ||
            (obj instanceof SolidMsrStat && super.equals(obj) && 
            Util.identitySetsEqual(((SolidMsrStat) obj).d_surfaces,
                                   d_surfaces));
    }
    
    /**
     * Accepts only quantities whose output kind is DEVICE_1D and whose type is SOLID.
     */
    @Override
    public Predicate<Quantity> getQuantityFilter()
    {
        return new QuantityUtil.TypeFilter(QuantityOutput.DEVICE_1D, QuantityType.SOLID);
    }
    
    /**
     * A read-only view, so callers must go through setSurfaces to change the set and fire the
     * change event.
     */
    public Set<Surface> getSurfaces()
    {
        return Collections.unmodifiableSet(d_surfaces);
    }

    /**
     * Replaces the contents in place rather than swapping the set, so the identity-based set and
     * the final field are kept.
     */
    public void setSurfaces(Collection<Surface> surfs)
    {
        d_surfaces.clear();
        d_surfaces.addAll(surfs);
        changedEvt();
    }

    @Override
    public void takeDepSnapshot(DepList deps)
    {
        super.takeDepSnapshot(deps);
        // Surfaces are linked weakly, while the base class links its own dependencies.
        deps.add(DLink.WEAK, d_surfaces);
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        super.removeInvalidReplacements(old, objs);
    }
    
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        // Surface replacements become a task that swaps the member inside d_surfaces. All other
        // dependencies go to the base class.
        if (old instanceof Surface)
        {
            return new SetReplacementTask<Surface>(this, d_surfaces, old, replacement);
        }
        return super.taskReplaceDep(old, replacement);
    }

}
