package eltabex.legacy_2012_1.domain.boundcond.surf;

/**
 * This surface description is for an exhaust: air flows into the surface.
 */
public class InFlowSurfDesc implements ISurfDesc
{
   static final long serialVersionUID = 1L;

   public final AirFlow d_airFlow;

   //---------------------------------------------------------------------------
   //
   public
   InFlowSurfDesc()
   {
      this(new AirFlow());
   }

   //---------------------------------------------------------------------------
   //
   public
   InFlowSurfDesc(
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
      if (!(a_obj instanceof InFlowSurfDesc))
      {
         return false;
      }

      InFlowSurfDesc sd = (InFlowSurfDesc)a_obj;
      return d_airFlow.equals(sd.d_airFlow);
   }

   //---------------------------------------------------------------------------
   //
   @Override
   public int
   hashCode()
   {
      // AirFlow has no value hash code, so every description hashes alike and equal ones match.
      return InFlowSurfDesc.class.hashCode();
   }

   //---------------------------------------------------------------------------
   //
   @Override
   public boolean
   invokesMixFrac()
   {
      // An exhaust never triggers the mixture-fraction model.
      return false;
   }
}
