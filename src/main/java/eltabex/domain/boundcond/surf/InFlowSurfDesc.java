package eltabex.domain.boundcond.surf;

import thunderheadeng.util.theUtil;

/**
 * This surface description is for an exhaust: air flows into the surface.
 */
public class InFlowSurfDesc implements ISurfDesc
{
   final static long serialVersionUID = 1;

   public InFlowSurfDesc()
   {
      // Chains through the other constructors, so it gets a new AirFlow and the default
      // temperature regulation.
      this( new AirFlow() );
   }

   public InFlowSurfDesc( AirFlow airFlow )
   {
      this( airFlow, TempRegulation.newDefault() );
   }

   public InFlowSurfDesc( AirFlow airFlow, TempRegulation temperature )
   {
      d_airFlow     = airFlow;
      d_temperature = temperature;
   }

   @Override
   public int         hashCode()
   {
      int hash = 7;
      hash = 31*hash + theUtil.hashCode( d_airFlow );
      hash = 31*hash + theUtil.hashCode( d_temperature );
      return hash;
   }

   @Override
   public boolean equals( Object obj )
   {
      if ( !(obj instanceof InFlowSurfDesc) )
         return false;
      InFlowSurfDesc sd = (InFlowSurfDesc) obj;
      // Equal only when both air flow and temperature regulation are equal. hashCode uses the same
      // two fields, in the same order.
      return theUtil.equal( d_airFlow, sd.d_airFlow )
             && theUtil.equal( d_temperature, sd.d_temperature );
   }


   //**************************************************************************************************************************
   //  Data

   public final AirFlow        d_airFlow;
   public final TempRegulation d_temperature;
}
