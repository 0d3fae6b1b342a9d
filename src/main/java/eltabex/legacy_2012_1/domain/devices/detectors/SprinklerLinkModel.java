/*
 * Holds the settings of a sprinkler link model: an RTI, an activation temperature, an optional
 * initial temperature, a C-factor and a free-text note. Each setter stores its value and calls
 * changedEvt without comparing it to the old value. propEquals and propHash cover the four
 * quantities but not the note, and equals adds the inherited comparison on top.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDeviceModel;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class SprinklerLinkModel extends NamedPyroObject implements IDeviceModel {
   static final long serialVersionUID = 1L;

   private String d_fyi;
   private UnitDouble d_rti;
   private UnitDouble d_activationTemp;
   /**
    * May be null, because the one-argument constructor passes null. Equality and hashing therefore
    * handle it through theUtil rather than calling its methods directly.
    */
   private UnitDouble d_initTemp;
   private UnitDouble d_cFactor;

   public SprinklerLinkModel(String name) {
      // Defaults are RTI 100 in the unit system's RTI unit, no initial temperature, activation at
      // 74 °C, and a C-factor of 0.
      this(name, new UnitDouble(100, SIUS.getInstance().getRtiUnit()), null, new UnitDouble(74, SI.CELSIUS), SIUS.newud(0, UnitSystem.C_FACTOR));
   }

   public SprinklerLinkModel(String name, UnitDouble rti, UnitDouble initTemp, UnitDouble actTemp, UnitDouble cFactor) {
      super(name);

      d_rti = rti;

      d_activationTemp = actTemp;

      d_initTemp = initTemp;

      d_cFactor = cFactor;
   }

   public String getFYI() {
      return d_fyi == null ? "" : d_fyi;
   }

   public void setFYI(String fyi) {
      d_fyi = fyi;

      changedEvt();
   }

   public boolean equals(Object obj) {
      if (obj == this)
         return true;

      return super.equals(obj) && propEquals(obj);
   }

   public boolean propEquals(Object obj) {
      if (obj == this)
         return true;

      if (!(obj instanceof SprinklerLinkModel))
         return false;

      SprinklerLinkModel desc = (SprinklerLinkModel) obj;

      // The C-factor, RTI and activation temperature must be non-null here, because their equals
      // is called directly.
      return d_cFactor.equals(desc.d_cFactor) && d_rti.equals(desc.d_rti) &&
         d_activationTemp.equals(desc.d_activationTemp) && theUtil.equal(d_initTemp, desc.d_initTemp);
   }

   public int propHash() {
      return d_cFactor.hashCode() + d_rti.hashCode() + d_activationTemp.hashCode() + theUtil.hashCode(d_initTemp);
   }

   public UnitDouble getRti() {
      return d_rti;
   }

   public void setRti(UnitDouble rti) {
      d_rti = rti;

      changedEvt();
   }

   public UnitDouble getInitialTemp() {
      return d_initTemp;
   }

   public void setInitialTemp(UnitDouble initTemp) {
      d_initTemp = initTemp;

      changedEvt();
   }

   public UnitDouble getActivationTemp() {
      return d_activationTemp;
   }

   public void setActivationTemp(UnitDouble actTemp) {
      d_activationTemp = actTemp;

      changedEvt();
   }

   public UnitDouble getCFactor() {
      return d_cFactor;
   }

   public void setCFactor(UnitDouble cFactor) {
      d_cFactor = cFactor;

      changedEvt();
   }
}
