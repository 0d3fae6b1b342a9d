/*
 * Describes a surface by its reaction, species and particle injection, burn-away flag, leak path,
 * temperature regulation, cell size and one material, and tracks that material as a replaceable
 * dependency. takeDepSnapshot reports the material, removeInvalidReplacements narrows the
 * candidates to match it, and taskReplaceDep returns a task that later reassigns it. When a stream
 * yields an instance, readResolve substitutes a LayeredSurfDesc whose single layer is made wholly
 * of that material, so deserialization never hands callers this type.
 */
package eltabex.legacy.v160.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AOutFlowSurfDesc;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatTransfer3D;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.Variant;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class HeatTransfer3DSurfDesc extends AOutFlowSurfDesc implements IDirectDependent
{
    /**
     * Kept at 1L so streams written with this value still match this class when read.
     */
    static final long serialVersionUID = 1L;

    public final double         d_cellSize;
    public final TempRegulation d_temperature;
    public final Fuel.IReaction d_iReac;
    public final boolean        d_burnAway;
    public final SpecInjList    d_specInj;
    public final ZonePath       d_leakPath;

    /**
     * Left non-final because the task built in taskReplaceDep assigns a new material here.
     */
    public Material             d_material;

    public HeatTransfer3DSurfDesc(Fuel.IReaction  reac,
                                  SpecInjList     specInj,
                                  ParticleInjection partInj,
                                  boolean         burnAway,
                                  ZonePath        leakPath,
                                  TempRegulation  tr,
                                  double          cellSize,
                                  Material        mat)
    {
        super(partInj);

        d_specInj      = specInj;
        d_iReac        = reac;
        d_burnAway     = burnAway;
        d_leakPath     = leakPath;
        d_temperature  = tr;
        d_cellSize     = cellSize;
        d_material     = mat;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 31 * hash + super.hashCode();
        hash = 31 * hash + theUtil.hashCode(d_iReac);
        hash = 31 * hash + theUtil.hashCode(d_specInj);
        hash = 31 * hash + theUtil.hashCode(d_burnAway);
        hash = 31 * hash + theUtil.hashCode(d_leakPath);
        hash = 31 * hash + theUtil.hashCode(d_temperature);
        hash = 31 * hash + theUtil.hashCode(d_cellSize);
        hash = 31 * hash + theUtil.hashCode(d_material);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof HeatTransfer3DSurfDesc))
            return(false);
        final HeatTransfer3DSurfDesc other = (HeatTransfer3DSurfDesc)obj;
        // The superclass check runs first, then each field. Cell sizes go through theUtil.eq with
        // 1e-9 as the tolerance rather than exact comparison, and d_iReac and d_temperature are
        // called directly, so they must be non-null on this side.
        return(super.equals(obj)
               && d_iReac.equals(other.d_iReac)
               && theUtil.equal(d_specInj, other.d_specInj)
               && d_burnAway == other.d_burnAway
               && theUtil.equal(d_leakPath, other.d_leakPath)
               && d_temperature.equals(other.d_temperature)
               && theUtil.eq(d_cellSize, other.d_cellSize, 1e-9)
               && theUtil.equal(d_material, other.d_material));
    }

    private void readObject(final ObjectInputStream in)
        throws IOException,ClassNotFoundException
    {
        // Only default field reading happens here; the swap to the layered form is left to
        // readResolve, which runs afterwards.
        in.defaultReadObject();
    }

    @Override
    public void takeDepSnapshot(DepList deps)
    {
        // The material is the only dependency reported, and it is recorded with a weak link.
        deps.add(DLink.WEAK, d_material);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T          old,
                                                                  Set<T> objs)
    {
        // Filters the candidates with Material.class, matching the Material-typed field that
        // taskReplaceDep writes; old is not consulted.
        Util.keepIfNullOr(objs, Material.class);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old,
                               IPyroObject replacement)
    {
        // Matching is by identity, and a null old never matches even when d_material is null, so
        // such calls fall through to EmptyTask.
        if(old != null && old == d_material)
        {
            // The field changes only when the task's set callback runs, not when this method
            // returns.
            return(new AReplaceRefTask<Material>(d_material, replacement)
                   {
                       @Override
                       protected void set(Material obj)
                       {
                           d_material = obj;
                       }
                   });
        }

        return(EmptyTask.INSTANCE);
    }

    @Override
    public Task taskUpdateDep(IPyroObject   dep,
                              Collection<Object> changes)
    {
        return(EmptyTask.INSTANCE);
    }

    // Converts the legacy description into a single-layer LayeredSurfDesc on deserialization.
    private Object readResolve()
        throws ObjectStreamException
    {
        final Variant tf = SurfComposition.TEMP_RAMP_INTERNAL.getDefault();
        // A fraction of 1d puts the whole layer into d_material.
        SurfComposition.SurfLayer.SurfComponent surfComponent = new SurfComposition.SurfLayer.SurfComponent(1d, d_material);
        SurfComposition.SurfLayer layer = new SurfComposition.SurfLayer(null, Collections.singleton(surfComponent));
        SurfComposition sc = new SurfComposition(tf, new Backing.Exposed(), null, Collections.singletonList(layer));
        // The plain double cell size is read as meters, e.g. 0.05 becomes a 0.05 m UnitDouble.
        HeatTransfer3D ht3d = new HeatTransfer3D(false, new UnitDouble(d_cellSize, SI.METER));
        // The remaining stored fields carry over unchanged, including the particle injection held
        // by the superclass, with the default geometry.
        return new LayeredSurfDesc(IGeometry.DEFAULT, null, d_iReac,
            sc, d_specInj, d_partInj, d_burnAway, d_leakPath, d_temperature, ht3d);
    }
}
