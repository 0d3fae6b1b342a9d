/*
 * Describes a solid surface by its geometry, slip setting, reaction, composition, optional species
 * injection, burn-away flag, optional leak path and optional surface density. It also keeps the
 * particle injection held by AOutFlowSurfDesc. equals requires every field to match, and compares
 * the ones that may be null through theUtil.equal. readObject resets d_slip to ISlip.DEFAULT for
 * streams below version 38, and invokesMixFrac forwards to the reaction.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.util.Util;

public class LayeredSurfDesc extends AOutFlowSurfDesc
{
   static final long serialVersionUID = 1L;

   public enum   
   Geometry
   {
      FLAT,
      CYLINDRICAL,
      SPHERICAL
   };

   public final Geometry d_geom;
   /**
    * Overwritten with ISlip.DEFAULT when read from a stream below version 38.
    */
   public final ISlip d_slip;
   /**
    * This decides invokesMixFrac; a MaterialReac gives false, and a ManualReac follows its
    * HeatRelease.
    */
   public final Fuel.IReaction d_iReac;
   public final SurfComposition d_surfComp;
   /**
    * Null in the default instance.
    */
   public final SpecInjList d_specInj;
   public final boolean d_burnAway;
   public final ZonePath d_leakPath;
   public final UnitDouble d_surfDensity;

   //---------------------------------------------------------------------------
   //
   public
   LayeredSurfDesc()
   {
      // Default: flat geometry, the default slip and a MaterialReac, so invokesMixFrac is false. A
      // default composition is used, there is no species injection, particle injection, leak path
      // or surface density, and burn-away is off.
      this(
         Geometry.FLAT,
         ISlip.DEFAULT,
         new Fuel.MaterialReac(),
         new SurfComposition(),
         null,
         null,
         false,
         null,
         null);
   }

   //---------------------------------------------------------------------------
   //
   public
   LayeredSurfDesc(
      Geometry a_geom,
      ISlip    a_slip,
      Fuel.IReaction a_reac,
      SurfComposition a_surfComp,
      SpecInjList a_specInj,
      ParticleInjection a_partInj,
      boolean a_burnAway,
      ZonePath a_leakPath,
      UnitDouble a_surfDensity)
   {
      super(a_partInj);
      d_geom = a_geom;
      d_slip = a_slip;         
      d_specInj = a_specInj;
      d_iReac = a_reac;
      d_surfComp = a_surfComp;
      d_burnAway = a_burnAway;
      d_leakPath = a_leakPath;
      d_surfDensity = a_surfDensity;
   }


   //***************************************************************************
   // ISurfDesc Implementation
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   @Override
   public boolean
   equals(
      Object a_obj)
   {
      if (!(a_obj instanceof LayeredSurfDesc))
      {
         return false;
      }

      LayeredSurfDesc lsd = (LayeredSurfDesc)a_obj;
      // Geometry, slip, reaction and composition are dereferenced directly and must be non-null.
      // Surface density, species injection and leak path go through theUtil.equal because the
      // default constructor leaves them null.
      return
         super.equals(a_obj) &&
         d_geom.equals(lsd.d_geom) &&
         d_slip.equals(lsd.d_slip) &&
         d_iReac.equals(lsd.d_iReac) &&
         d_surfComp.equals(lsd.d_surfComp) &&
         theUtil.equal(d_surfDensity, lsd.d_surfDensity) &&
         theUtil.equal(d_specInj, lsd.d_specInj) &&
         d_burnAway == lsd.d_burnAway &&
         theUtil.equal(d_leakPath, lsd.d_leakPath);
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

      // The version is read from the stream through EltaBexObjectInputStream.getVersion; below 38
      // the slip value just deserialized is discarded.
      if (EltaBexObjectInputStream.getVersion(in) < 38)
      {
         try
         {
            // d_slip is final, so Util.assignFinalField sets it by name; renaming the field would
            // break this string.
            Util.assignFinalField(this, "d_slip", ISlip.DEFAULT);
         }
         catch (Exception exc)
         {
            // Any failure of the field assignment is wrapped as the cause of an IOException, so
            // readObject reports it through its declared exception.
            throw new IOException(exc);
         }
      }
   }

   //---------------------------------------------------------------------------
   //
   @Override
   public boolean
   invokesMixFrac()
   {
      return d_iReac.invokesMixFrac();
   }

   
}//end class LayeredSurfDesc
