/*
 * Abstract base for the surface descriptions that can carry a particle injection: it stores that
 * optional ParticleInjection and compares it in equals. The subclasses' no-argument constructors
 * pass null up through the one-argument constructor, and each subclass folds super.equals into its
 * own comparison, so two descriptions with different injections are unequal.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public abstract class AOutFlowSurfDesc implements ISurfDesc
{
   static final long serialVersionUID = 1L;

   public final ParticleInjection d_partInj;

   //---------------------------------------------------------------------------
   //
   public
   AOutFlowSurfDesc()
   {
      this(null);
   }

   //---------------------------------------------------------------------------
   //
   public
   AOutFlowSurfDesc(
      ParticleInjection a_partInj)
   {
      d_partInj = a_partInj;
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
      if (!(a_obj instanceof AOutFlowSurfDesc))
      {
         return false;
      }

      AOutFlowSurfDesc sd = (AOutFlowSurfDesc)a_obj;
      // The injection is null when built through the no-argument constructor, so it goes through
      // theUtil.equal instead of a direct equals call on the field.
      return theUtil.equal(d_partInj, sd.d_partInj);
   }
   
   
   
}
