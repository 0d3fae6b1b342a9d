/*
 * Describes a blowing surface by its AirFlow and TempRegulation, plus the particle injection
 * inherited from AOutFlowSurfDesc. equals requires a matching injection, air flow and regulation,
 * and invokesMixFrac is fixed at false.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

public class BlowerSurfDesc extends AOutFlowSurfDesc
{
   static final long serialVersionUID = 1L;

   public final AirFlow d_airFlow;
   public final TempRegulation d_tempReg;

   //---------------------------------------------------------------------------
   //
   public
   BlowerSurfDesc()
   {
      // Arguments follow the constructor's order (regulation first): the default regulation, a
      // default AirFlow with zero normal velocity, a top-hat profile and no duct, and no particle
      // injection.
      this(TempRegulation.newDefault(), new AirFlow(), null);
   }

   //---------------------------------------------------------------------------
   //
   public
   BlowerSurfDesc(
      TempRegulation a_tr,
      AirFlow        a_airFlow,
      ParticleInjection a_partInj)
   {
      super(a_partInj);
      d_tempReg = a_tr;
      d_airFlow    = a_airFlow;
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
      if (!(a_obj instanceof BlowerSurfDesc))
      {
         return false;
      }

      BlowerSurfDesc sd = (BlowerSurfDesc)a_obj;
      // Air flow and regulation are dereferenced directly and must be non-null.
      return
         super.equals(a_obj) &&
         d_airFlow.equals(sd.d_airFlow) &&
         d_tempReg.equals(sd.d_tempReg);
   }

   //---------------------------------------------------------------------------
   //
   @Override
   public boolean
   invokesMixFrac()
   {
      return false;
   }
}
