/*
 * Describes a surface with one TempRegulation, added to the particle injection and geometry of
 * AOutFlowSurfDesc. The default constructor uses TempRegulation.newDefault(), no particle
 * injection and IGeometry.DEFAULT. Equality first hands an adiabatic description to
 * SurfaceUtil.surfDescEquals, then compares the inherited fields and the regulation.
 * Deserialization restores a missing geometry to the default.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.util.Util;

import thunderheadeng.util.theUtil;

/**
 * An ConstantTempSurfDesc encapsulates the specifications for a surface that will maintain
 * it's temperature at a constant value.
 * 
 */
public class ConstantTempSurfDesc extends  AOutFlowSurfDesc
{
   final static long serialVersionUID = 1;

   public ConstantTempSurfDesc()
   {
      this( TempRegulation.newDefault(), null, IGeometry.DEFAULT );
   }

   public ConstantTempSurfDesc(  TempRegulation      tempReg,
                                 ParticleInjection partInj,
                                 IGeometry         geom )
   {
      super(partInj, geom);
      d_tempReg = tempReg;
   }

   @Override
   public int         hashCode()
   {
      int hash = 7;
      // Mixes in the inherited hash first, so two ConstantTempSurfDesc instances equal by the type
      // check below share particle injection, geometry and regulation and hash alike.
      hash = 31*hash + super.hashCode();
      hash = 31*hash + theUtil.hashCode( d_tempReg );
      return hash;
   }
   @Override
   public boolean equals( Object obj )
   {
      // an adiabatic description is compared through the generic surface comparison
      if ( obj instanceof SurfDescStatic.Adiabatic )
         return SurfaceUtil.surfDescEquals( this, ( ISurfDesc )obj );

      if ( !(obj instanceof ConstantTempSurfDesc) )
         return false;
      ConstantTempSurfDesc sd = (ConstantTempSurfDesc) obj;
      return super.equals(obj)
             && d_tempReg.equals( sd.d_tempReg );
   }


   private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      // The final geometry is set through Util.assignFinalField when the stream left it null, and
      // any failure becomes an IOException.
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
   // Data


   public final TempRegulation d_tempReg;
}
