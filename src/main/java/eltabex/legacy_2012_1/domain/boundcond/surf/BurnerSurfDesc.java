/*
 * Describes a burner surface by its temperature regulation and its HeatRelease, plus the inherited
 * particle injection. invokesMixFrac passes through to the HeatRelease, so a default burner, whose
 * heat release is an HRRType of 500, reports true. readObject puts in a default regulation when
 * deserialization leaves d_temperature null.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.legacy_2012_1.util.Util;

public class BurnerSurfDesc extends AOutFlowSurfDesc
{
   static final long serialVersionUID = 1L;

   public final TempRegulation d_temperature;
   public final HeatRelease d_heatRelease;

   //---------------------------------------------------------------------------
   //
   public
   BurnerSurfDesc()
   {
      this(TempRegulation.newDefault(), new HeatRelease(), null);
   }

   //---------------------------------------------------------------------------
   //
   public
   BurnerSurfDesc(
      TempRegulation a_temperature,
      HeatRelease    a_hr,
      ParticleInjection a_partInj)
   {
      super(a_partInj);
      d_temperature = a_temperature;
      d_heatRelease  = a_hr;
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
      // Default reading fills the fields found in the stream; a field the stream lacks stays null,
      // which the check below repairs.
      in.defaultReadObject();

      if (d_temperature == null)
      {
         try
         {
            // d_temperature is final and cannot be assigned here, so Util.assignFinalField sets it
            // by name; the string must match the field name.
            Util.assignFinalField(this, "d_temperature", TempRegulation.newDefault());
         }
         catch (Exception exc)
         {
            // Only the localized message is carried into the IOException; the caught exception is
            // not attached as its cause.
            throw new IOException(exc.getLocalizedMessage());
         }
      }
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
      if (!(a_obj instanceof BurnerSurfDesc))
      {
         return false;
      }

      BurnerSurfDesc sd = (BurnerSurfDesc)a_obj;
      // Both local fields are dereferenced directly; the readObject repair keeps d_temperature
      // non-null after loading.
      return
         super.equals(a_obj) &&
         d_temperature.equals(sd.d_temperature) &&
         d_heatRelease.equals(sd.d_heatRelease);
   }

   //---------------------------------------------------------------------------
   //
   @Override
   public boolean
   invokesMixFrac()
   {
      return d_heatRelease.invokesMixFrac();
   }
}
