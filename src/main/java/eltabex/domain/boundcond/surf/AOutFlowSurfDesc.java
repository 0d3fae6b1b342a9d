/*
 * Holds the particle injection and geometry shared by flow-emitting surface descriptions; the
 * burner, blower and constant-temperature descriptions extend it and pass both values up through
 * the two-argument constructor. Every other constructor chains there, filling in a null particle
 * injection or IGeometry.DEFAULT. Subclasses fold this class's hashCode and equals into their own.
 */
package eltabex.domain.boundcond.surf;

import thunderheadeng.util.theUtil;

/**
 *
 * This is an abstract record which contains flow/mass loss specifications that will be used
 * for devices such as Burners, Blowers, Air Supplies, etc.
 */
public abstract class AOutFlowSurfDesc implements ISurfDesc
{
   /**
    * Fixed stream identifier; changing it makes Java serialization reject streams written with the
    * old value.
    */
   final static long serialVersionUID = 1;  



   //*************************************************************************************************************************** 
   //*************************************************************************************************************************** 
   // Constructors

   public AOutFlowSurfDesc()
   {
      this( null, IGeometry.DEFAULT );
   }

   public AOutFlowSurfDesc( ParticleInjection partInj )
   {
      this( partInj, IGeometry.DEFAULT );
   }

   public AOutFlowSurfDesc( IGeometry geom )
   {
      this( null, geom );
   }


   public AOutFlowSurfDesc( ParticleInjection partInj, IGeometry geom )
   {
      d_partInj = partInj;
      d_geometry = geom;
   }




   //*************************************************************************************************************************** 
   // ISurfDesc

   @Override
   public int         hashCode()
   {
      int hash = 7;
      hash = 31*hash + theUtil.hashCode( d_partInj );
      hash = 31*hash + theUtil.hashCode( d_geometry );
      return hash;
   }

   @Override
   public boolean equals( Object obj )
   {
      // Any subclass passes this test, so subclasses must check their own type before relying on
      // this comparison.
      if ( !(obj instanceof AOutFlowSurfDesc) )
         return false;
      AOutFlowSurfDesc sd = (AOutFlowSurfDesc) obj;
      return theUtil.equal( d_partInj, sd.d_partInj )
             && theUtil.equal( d_geometry, sd.d_geometry );
   }


   //*******************************************************************************************************************************
   // Data


   public final ParticleInjection d_partInj;
   public final IGeometry d_geometry;

}
