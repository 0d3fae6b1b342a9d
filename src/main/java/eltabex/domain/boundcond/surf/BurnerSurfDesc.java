/*
 * Describes a fuel-burning surface: a heat release, a list of fuel components and a temperature
 * regulation, added to the particle injection and geometry of AOutFlowSurfDesc. The heat release
 * and fuel components are final, while the temperature regulation stays writable through its
 * setter and getter. Deserialization fills a missing temperature, geometry or fuel component list
 * with defaults. Equals treats a null fuel list like the empty list that readObject supplies.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Objects;

import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

/**
 * A BurnerSurfDesc encapsulates the specifications for a surface that combusts fuel.
 * This includes Spot Diffusion Burners and more realistic fuel burners.
 */
public class BurnerSurfDesc extends AOutFlowSurfDesc
{
   final static long serialVersionUID = 1;



   //**************************************************************************************************************************
   // Constructors

   public BurnerSurfDesc()
   {
      // Default burner: a new HeatRelease, no particle injection and an empty SpecInjList. The
      // temperature regulation is fixed at 300 in the unit system's temperature unit, with the
      // default time function, emissivity and log. The geometry is the default.
      this( new HeatRelease(), null,
            new SpecInjList(), TempRegulation.newFixedTempTR(
            SIUS.newud(300, UnitSystem.TEMP ), TimeFunction.newDefault(), TempRegulation.getDefaultEmissivity(),
            null, TempRegulation.getDefaultLog() ),
            IGeometry.DEFAULT );
   }
   public BurnerSurfDesc( HeatRelease      hr,
                          ParticleInjection partInj,
                          SpecInjList       fuelComps,
                          TempRegulation      temperature,
                          IGeometry         geom )
   {
      super( partInj, geom );
      d_fuelComps  = fuelComps;
      d_temperature = TempRegulation.newDefault();
      d_heatRelease = hr;
      d_temperature = temperature;
   }







   private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
   {

      in.defaultReadObject();
      // d_temperature is not final, so a missing value is assigned directly; the final fields
      // below need Util.assignFinalField, whose failures are rethrown as IOException.
      if ( d_temperature == null )
      {
         d_temperature = TempRegulation.newDefault();
      }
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

      if ( d_fuelComps == null )
      {
         try
         {
            Util.assignFinalField( this, "d_fuelComps", new SpecInjList() );
         }
         catch ( Exception e )
         {
            throw new IOException(e);
         }
      }

   }


   //**************************************************************************************************************************
   // Methods

   @Override
   public boolean equals( Object obj )
   {
      // hashCode is inherited from AOutFlowSurfDesc and covers only particle injection and
      // geometry, which equal burners always share through super.equals.
      if ( !( obj instanceof BurnerSurfDesc ) )
         return false;

      BurnerSurfDesc sd = (BurnerSurfDesc) obj;
      // Fuel components are compared too, so two burners differing only in fuel components are
      // not equal. A null list counts as the empty list that readObject puts in its place.
      return super.equals(obj)
             && d_temperature.equals( sd.d_temperature )
             && d_heatRelease.equals( sd.d_heatRelease )
             && Objects.equals( d_fuelComps == null ? new SpecInjList() : d_fuelComps,
                                sd.d_fuelComps == null ? new SpecInjList() : sd.d_fuelComps );

   }


   /**
    * Replaces the vestigial temperature regulation data.
    *
    * @param tempReg
    */
   public void setVestigialTempRegData( TempRegulation tempReg )
   {
      d_temperature = tempReg;
   }


   public TempRegulation getVestigialTempRegData()
   {
      return d_temperature;
   }





   //**************************************************************************************************************************
   // Data


   public final HeatRelease d_heatRelease;
   public final SpecInjList  d_fuelComps;


   /**
    * Must be non-null when equals runs; readObject replaces a missing value with
    * TempRegulation.newDefault().
    */
   public TempRegulation d_temperature;
   
}
