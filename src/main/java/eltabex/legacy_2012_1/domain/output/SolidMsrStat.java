/*
 * Keeps a statistic that accepts only quantities of type SOLID and applies to a set of boundary
 * surfaces. The surfaces sit in an identity-based set, so surfaces are told apart by reference
 * both when stored and when two statistics are compared for equality. The set also feeds the
 * dependency machinery: it is added to each dependency snapshot as a weak link, and replacing a
 * Surface dependency edits this same set through a SetReplacementTask. Dependencies of any other
 * kind go to the superclass.
 */
package eltabex.legacy_2012_1.domain.output;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityType;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.tasks.SetReplacementTask;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.util.Util;

/**
 * Solid statistic
 * 
 */
public class SolidMsrStat extends AMsrStat {
    static final long serialVersionUID = 1L;

    /**
     * The boundary conditions surfaces that this statistic applies to.
     */
    private final Set<Surface> d_surfaces;

    public SolidMsrStat(final String name, final IQuantity msr) {
        // Defaults to a box geometry from (0,0,0) to (1,1,1), with no surfaces and no stats.
        this(name, msr, new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0), Collections.EMPTY_LIST,
                Collections.EMPTY_LIST);
    }

    public SolidMsrStat(final String name, final IQuantity msr, final IGeom geom, final Collection<Surface> surfs, final Collection<Integer> stats) {
        super(name, msr, stats, geom);

        // Copies the given surfaces into an identity set, so two distinct Surface objects that are
        // equal by equals() are both kept, and only repeats of the same reference collapse.
        d_surfaces = new IdentityHashSet<Surface>(surfs);
    }

    @Override
    public boolean equals(final Object obj) {
        // Two statistics are equal only if the superclass fields match and both hold exactly the
        // same Surface references.
        return obj == this || obj instanceof SolidMsrStat && super.equals(obj) && Util.identitySetsEqual(((SolidMsrStat) obj).d_surfaces, d_surfaces);
    }

    @Override
    public IObjectFilter<Quantity> getQuantityFilter() {
        return new QuantityUtil.TypeFilter(1, QuantityType.SOLID);
    }

    public Set<Surface> getSurfaces() {
        // Returns a read-only view, so callers must change surfaces through setSurfaces, which
        // fires changedEvt.
        return Collections.unmodifiableSet(d_surfaces);
    }

    public void setSurfaces(final Collection<Surface> surfs) {
        // The set is cleared and refilled in place rather than replaced, because the field is
        // final and replacement tasks are handed this same set object; changedEvt fires only after
        // the new contents are complete.
        d_surfaces.clear();
        d_surfaces.addAll(surfs);
        changedEvt();
    }

    @Override
    public void takeDepSnapshot(final DepList deps) {
        super.takeDepSnapshot(deps);
        // Adds the surface set as a weak dependency, on top of whatever the superclass records.
        deps.add(DLink.WEAK, d_surfaces);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(final T old, final Set<T> objs) {
        super.removeInvalidReplacements(old, objs);
    }

    @Override
    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
        // A Surface replacement is applied to the surface set; every other kind of dependency is
        // handled by the superclass.
        if (old instanceof Surface) {
            return new SetReplacementTask<Surface>(this, d_surfaces, old, replacement);
        } else {
            return super.taskReplaceDep(old, replacement);
        }
    }
}
