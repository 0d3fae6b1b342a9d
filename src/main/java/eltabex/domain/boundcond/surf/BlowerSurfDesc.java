/*
 * Describes a blower surface: a temperature regulation and an air flow, added to the particle
 * injection and geometry held by AOutFlowSurfDesc. The default constructor uses a default
 * regulation, a default AirFlow, no particle injection and the default geometry. Equality and
 * hashing combine the inherited fields with both local ones, and deserialization replaces a
 * missing geometry with IGeometry.DEFAULT.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.util.Util;

import thunderheadeng.util.theUtil;

/**
 * This surface description is for an alternate vent device... a flow blower.
 *
 */
public class BlowerSurfDesc extends AOutFlowSurfDesc
{
   final static long serialVersionUID = 1;

   public BlowerSurfDesc()
   {
      this( TempRegulation.newDefault(), new AirFlow(), null, IGeometry.DEFAULT );
   }

   public BlowerSurfDesc( TempRegulation      tr, 
                          AirFlow          airFlow,
                          ParticleInjection partInj,
                          IGeometry         geom )
   {
      super( partInj, geom );
      d_tempReg  = tr;
      d_airFlow  = airFlow;
   }

   @Override
   public int         hashCode()
   {
      int hash = 7;
      hash = 31*hash + super.hashCode();
      hash = 31*hash + theUtil.hashCode( d_airFlow );
      hash = 31*hash + theUtil.hashCode( d_tempReg );
      return hash;
   }
   @Override
   public boolean equals( Object obj )
   {
      if ( !(obj instanceof BlowerSurfDesc) )
         return false;
      BlowerSurfDesc sd = (BlowerSurfDesc) obj;
      // super.equals runs first and checks particle injection and geometry; d_airFlow and
      // d_tempReg must be non-null here or this throws NullPointerException.
      return super.equals(obj)
             && d_airFlow.equals( sd.d_airFlow )
             && d_tempReg.equals( sd.d_tempReg );
   }



   private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      // defaultReadObject leaves a field that is absent from the stream null; the final field is
      // then set through Util.assignFinalField, and any failure is rethrown as IOException.
      if ( d_geometry == null )
      {
         try
         {
            Util.assignFinalField( this, "d_geometry", IGeometry.DEFAULT );
         }
         catch ( Exception e )
         {
            throw new IOException(e);
         }
      }
   }



   //**************************************************************************************************************************
   //  Data

   public final   TempRegulation d_tempReg;
   public final   AirFlow        d_airFlow;


}
