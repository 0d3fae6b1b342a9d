/*
 * Describes a surface held at a regulated temperature, with the optional particle injection
 * inherited from AOutFlowSurfDesc. equals compares the injection and the regulation, and
 * invokesMixFrac returns false.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

public class ConstantTempSurfDesc extends AOutFlowSurfDesc
{
   static final long serialVersionUID = 1L;

   public final TempRegulation d_tempReg;

   //---------------------------------------------------------------------------
   //
   public
   ConstantTempSurfDesc()
   {
      // The default regulation from TempRegulation.newDefault() and no particle injection.
      this(TempRegulation.newDefault(), null);
   }

   //---------------------------------------------------------------------------
   //
   public
   ConstantTempSurfDesc(
      TempRegulation a_tempReg,
      ParticleInjection a_partInj)
   {
      super(a_partInj);
      d_tempReg = a_tempReg;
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
      if (!(a_obj instanceof ConstantTempSurfDesc))
      {
         return false;
      }

      ConstantTempSurfDesc sd = (ConstantTempSurfDesc)a_obj;
      // d_tempReg is dereferenced directly and must be non-null.
      return super.equals(a_obj) && d_tempReg.equals(sd.d_tempReg);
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
