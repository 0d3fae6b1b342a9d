/*
 * Specializes the gas point measurer to a thermocouple quantity and adds bead properties:
 * diameter, emissivity, density and specific heat, each with a setter that fires a change event.
 * Deserialization fills in density and specific heat for streams below a set version.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class Thermocouple extends GasPointMeasurer
   {
static final long serialVersionUID = 1L;

   private UnitDouble d_beadDiameter;
   private double d_emissivity;
   private UnitDouble d_beadDensity;
   private UnitDouble d_beadSpecHeat;

   /**
    * Defaults are a 1 mm bead (0.001 m), emissivity 0.85, and density 8908 and specific heat 0.44
    * in the units SIUS.newud assigns to the DENSITY and SPEC_HEAT types.
    */
   public Thermocouple(String name,
                       FreePointLoc loc)
      {
      this(name,
           new UnitDouble(0.001,SI.METER),
           0.85,
           SIUS.newud(8908,UnitSystem.DENSITY),
           SIUS.newud(0.44,UnitSystem.SPEC_HEAT),
           loc);
      }

   public Thermocouple(String name,
                       UnitDouble beadDiameter,
                       double emissivity,
                       UnitDouble beadDensity,
                       UnitDouble beadSpecHeat,
                       FreePointLoc loc)
      {
      super(name,Quantity.THERMOCOUPLE.create(),loc);
      d_beadDiameter = beadDiameter;
      d_emissivity = emissivity;
      d_beadDensity = beadDensity;
      d_beadSpecHeat = beadSpecHeat;
      }

   /**
    * Emissivity is compared with ==, so values must match exactly; the unit values use their own
    * equals.
    */
   public boolean equals(Object obj)
      {
      if(!(obj instanceof Thermocouple))
         return false;
      Thermocouple thcp = (Thermocouple)obj;
      return (super.equals(obj) &&
              d_emissivity == thcp.d_emissivity &&
              d_beadDiameter.equals(thcp.d_beadDiameter) &&
              d_beadDensity.equals(thcp.d_beadDensity) &&
              d_beadSpecHeat.equals(thcp.d_beadSpecHeat));
      }

   /**
    * After the default field read, a stream whose version is below 38 gets density and specific
    * heat set to the same defaults as the short constructor; otherwise they would keep whatever
    * defaultReadObject left, which is null when the stream lacks them.
    */
   private void readObject(final ObjectInputStream in) throws IOException,ClassNotFoundException
      {
      in.defaultReadObject();
      if(EltaBexObjectInputStream.getVersion(in) < 38)
         {
         d_beadDensity = SIUS.newud(8908,UnitSystem.DENSITY);
         d_beadSpecHeat = SIUS.newud(0.44,UnitSystem.SPEC_HEAT);
         }
      }

   public void setBeadDiameter(UnitDouble diameter)
      {
      d_beadDiameter = diameter;
      changedEvt();
      }

   public UnitDouble getBeadDiameter()
      { return d_beadDiameter; }

   public void setEmissivity(double emiss)
      {
      d_emissivity = emiss;
      changedEvt();
      }

   public double getEmissivity()
      { return d_emissivity; }

   public void setBeadDensity(UnitDouble density)
      {
      d_beadDensity = density;
      changedEvt();
      }

   public UnitDouble getBeadDensity()
      { return d_beadDensity; }

   public void setBeadSpecHeat(UnitDouble specHeat)
      {
      d_beadSpecHeat = specHeat;
      changedEvt();
      }

   public UnitDouble getBeadSpecHeat()
      { return d_beadSpecHeat; }
   }
