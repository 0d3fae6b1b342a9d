/*
 * Describes particles injected from a surface: which Particle, how many per cell, a time-varying
 * mass flux and an insertion interval. The particle is registered as a weak dependency. When that
 * exact particle is replaced, taskReplaceDep returns a task that rewrites d_particle, which is why
 * that field is not final. readObject turns a plain UnitDouble read from a stream below version 38
 * into a TimeBasedValue with the default time function, so the cast in getMassFlux holds.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.Util;

public class ParticleInjection implements IDirectDependent, Serializable
{
   static final long serialVersionUID = 1L;

   /**
    * The default constructor passes null here; after construction the field is reassigned by the
    * replacement task.
    */
   private Particle d_particle;
   /**
    * Particles per cell; the default is 1.
    */
   public final int d_numPartsPerCell;
   private Object d_massFlux; //either TimeBasedValue<UnitDouble> or UnitDouble, we support UnitDouble to make old models compatible
   /**
    * Insertion interval; the default is 0.01 s.
    */
   public final UnitDouble d_dtInsert;

   //---------------------------------------------------------------------------
   //
   public
   ParticleInjection()
   {
      // Defaults: no particle, 1 per cell, zero mass flux in MASS_FLUX units with the default time
      // function, and a 0.01 s interval.
      this(
         null,
         1,
         new TimeBasedValue<UnitDouble>(new UnitDouble(0, SIUS.unit(UnitSystem.MASS_FLUX)), TimeFunction.newDefault()),
         new UnitDouble(0.01, SI.SECOND));
   }

   //---------------------------------------------------------------------------
   //
   public
   ParticleInjection(
      Particle a_particle,
      int a_numPartsPerCell,
      TimeBasedValue<UnitDouble> a_tbvMassFlux,
      UnitDouble a_dtInsert)
   {
      d_particle = a_particle;
      d_numPartsPerCell = a_numPartsPerCell;
      d_massFlux = a_tbvMassFlux;
      d_dtInsert = a_dtInsert;
   }

   //***************************************************************************
   // Object Implementation
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   @Override
   public boolean
   equals(
      Object a_obj)
   {
      if (!(a_obj instanceof ParticleInjection))
      {
         return false;
      }

      ParticleInjection pi = (ParticleInjection)a_obj;
      // The count is compared as an int. The particle and the mass flux go through theUtil.equal,
      // since the particle is null by default.
      return
         d_numPartsPerCell == pi.d_numPartsPerCell &&
         theUtil.equal(d_particle, pi.d_particle) &&
         theUtil.equal(d_massFlux, pi.d_massFlux);
   }   

   //***************************************************************************
   // Serialization
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   private void
   readObject(
      ObjectInputStream in)
         throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();

      // Streams of version 38 or later already hold a TimeBasedValue and are left alone, and a
      // null flux is also left as is.
      if (EltaBexObjectInputStream.getVersion(in) < 38 && d_massFlux != null)
      {
         // Make it a TimeBasedValue with a TimeFunction else getMassFlux()
         // throws a ClassCastException.
         assert d_massFlux instanceof UnitDouble;
         // With assertions off, a value of any other type fails here with a ClassCastException.
         UnitDouble mf = (UnitDouble)d_massFlux;
         // Example: a stored 0.5 in mass-flux units becomes a TimeBasedValue of 0.5 paired with
         // TimeFunction.newDefault().
         d_massFlux = new TimeBasedValue<UnitDouble>(mf, TimeFunction.newDefault());
      }
   }

   //***************************************************************************
   // Getters
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   public Particle getParticle()
   {
      return d_particle;
   }

   //---------------------------------------------------------------------------
   //
   @SuppressWarnings("unchecked")
   public TimeBasedValue<UnitDouble> getMassFlux()
   {
      // The cast holds for constructor-built objects and after readObject's conversion; a null
      // flux comes back as null.
      return (TimeBasedValue<UnitDouble>)d_massFlux;
   }

   //***************************************************************************
   // IDirectDependent Implementation
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   @Override
   public void
   takeDepSnapshot(
      DepList a_deps)
   {
      // d_particle may be null here, as in the default instance.
      a_deps.add(DLink.WEAK, d_particle);
   }

   //---------------------------------------------------------------------------
   //
   @Override
   public <T extends IPyroObject>
   void
   removeInvalidReplacements(
      T                 a_old,
      Set<T>   a_objs)
   {
      // Candidates are filtered through Util.removeAllNotOfType against Particle.class, since
      // d_particle is typed Particle; a_old is not consulted.
      Util.removeAllNotOfType(a_objs, Particle.class);
   }

   //---------------------------------------------------------------------------
   //
   @Override
   public Task
   taskReplaceDep(
      IPyroObject a_old,
      IPyroObject a_replacement)
   {
      // This is a reference comparison: only the exact Particle object held here yields a task,
      // and any other object yields null.
      if (a_old != d_particle)
      {
         return null;
      }

      return new AReplaceRefTask<Particle>(a_old, a_replacement)
      {
         @Override
         protected void
         set(
            Particle a_obj)
         {
            // Runs when the task applies the replacement, and writes the non-final field directly.
            d_particle = a_obj;
         }
      };
   }
}
