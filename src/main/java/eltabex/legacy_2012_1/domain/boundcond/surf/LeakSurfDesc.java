/*
 * Describes a surface that leaks along a ZonePath, with a porous flag. It does not extend
 * AOutFlowSurfDesc, so it has no particle injection and no no-argument constructor. equals
 * compares the leak path and the flag, and invokesMixFrac returns false.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class LeakSurfDesc implements ISurfDesc
{
   static final long serialVersionUID = 1L;

   public final boolean d_porous;
   /**
    * Compared through theUtil.equal in equals.
    */
   public final ZonePath d_leak;

   //---------------------------------------------------------------------------
   //
   public
   LeakSurfDesc(
      ZonePath a_leak,
      boolean  a_porous)
   {
      d_porous = a_porous;
      d_leak   = a_leak;      
   }

   //***************************************************************************
   // Overrides Object
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   @Override
   public boolean
   equals(
      Object a_obj)
   {
      // The identity shortcut skips the field checks when an object is compared with itself.
      if (a_obj == this)
      {
         return true;
      }

      if (!(a_obj instanceof LeakSurfDesc)) 
      {
         return false;
      }

      LeakSurfDesc lsd = (LeakSurfDesc)a_obj;
      // The leak path goes through theUtil.equal; the porous flag is compared as a primitive.
      return theUtil.equal(d_leak, lsd.d_leak) &&
             d_porous == lsd.d_porous;
   }

   //***************************************************************************
   // Implements ISurfDesc
   //***************************************************************************

   //---------------------------------------------------------------------------
   //
   @Override
   public boolean
   invokesMixFrac()
   {
      return false;
   }

   
   
}
