/*
 * Describes one solid-phase quantity parameter: a name, a short and a long description, an integer
 * unit type and a default value. All of these are set once in the constructor, held in final
 * fields and returned as stored by the getters.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class SolidPhaseQuantityParam
   implements
      Serializable
{
   static final long serialVersionUID = 1L;
   private final String d_sName;
   private final String d_sShortDesc;
   private final String d_sDesc;
   /**
    * Kept as the raw integer given, and its meaning is left to whatever reads getUnitType.
    */
   private final int d_unitType;
   /**
    * getDefaultValue returns this same reference, so callers share the UnitDouble passed in.
    */
   private final UnitDouble d_udDefValue;

   public SolidPhaseQuantityParam(String name, String shortDesc, String desc, int unitType, UnitDouble defValue)
   {
      this.d_sName = name;
      this.d_sShortDesc = shortDesc;
      this.d_sDesc = desc;
      this.d_unitType = unitType;
      this.d_udDefValue = defValue;
   }

   public String getName()
   {
      return this.d_sName;
   }

   public String getShortDesc()
   {
      return this.d_sShortDesc;
   }

   public String getDesc()
   {
      return this.d_sDesc;
   }

   public int getUnitType()
   {
      return this.d_unitType;
   }

   public UnitDouble getDefaultValue()
   {
      return this.d_udDefValue;
   }
}
