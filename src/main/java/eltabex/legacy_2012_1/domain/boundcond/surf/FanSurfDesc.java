package eltabex.legacy_2012_1.domain.boundcond.surf;

/**
 * A porous surface through which a fan drives air.
 */
public class FanSurfDesc implements ISurfDesc
{
   static final long serialVersionUID = 1L;

   public final AirFlow d_airFlow;

   //---------------------------------------------------------------------------
   //
   public
   FanSurfDesc()
   {
      this(new AirFlow());
   }

   //---------------------------------------------------------------------------
   //
   public
   FanSurfDesc(
      AirFlow a_airFlow)
   {
      d_airFlow = a_airFlow;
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
      if (!(a_obj instanceof FanSurfDesc))
      {
         return false;
      }

      FanSurfDesc sd = (FanSurfDesc)a_obj;
      return d_airFlow.equals(sd.d_airFlow);
   }

   //---------------------------------------------------------------------------
   //
   @Override
   public int
   hashCode()
   {
      // AirFlow has no value hash code, so every description hashes alike and equal ones match.
      return FanSurfDesc.class.hashCode();
   }

   //---------------------------------------------------------------------------
   //
   @Override
   public boolean
   invokesMixFrac()
   {
      // A fan never triggers the mixture-fraction model.
      return false;
   }
}
