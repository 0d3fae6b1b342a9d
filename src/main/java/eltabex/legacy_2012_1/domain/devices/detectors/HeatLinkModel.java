/*
 * Holds the settings of a heat-activated link model: an RTI, an activation temperature, an
 * optional initial temperature and a free-text note. Each setter stores its value and then calls
 * changedEvt, without comparing it to the old value. propEquals and propHash cover only the RTI,
 * activation and initial temperature, so two models that differ only in their note are
 * property-equal.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDeviceModel;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;

public class HeatLinkModel extends NamedPyroObject implements IDeviceModel {
   static final long serialVersionUID = 1L;

   private String d_fyi;
   private UnitDouble d_rti;

   private UnitDouble d_activationTemp;

   /**
    * May be null, because the one- and three-argument constructors pass null for it. That is why
    * it is compared and hashed through theUtil.
    */
   private UnitDouble d_initTemp;

   public HeatLinkModel(String name) {
      // Defaults are RTI 100 in the unit system's RTI unit, no initial temperature, and activation
      // at 74 °C.
      this(name, new UnitDouble(100, SIUS.getInstance().getRtiUnit()), null, new UnitDouble(74, SI.CELSIUS));
   }

   /**
    * The argument order differs from the four-argument form: the activation temperature comes last
    * here, and the initial temperature is left null.
    */
   public HeatLinkModel(String name, UnitDouble rti, UnitDouble actTemp) {
      this(name, rti, null, actTemp);
   }

   public HeatLinkModel(String name, UnitDouble rti, UnitDouble initTemp, UnitDouble actTemp) {
      super(name);

      d_rti = rti;

      d_activationTemp = actTemp;

      d_initTemp = initTemp;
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
      if (!(obj instanceof HeatLinkModel))
         return false;

      HeatLinkModel mod = (HeatLinkModel) obj;

      return d_rti.equals(mod.d_rti) && d_activationTemp.equals(mod.d_activationTemp) &&
         theUtil.equal(d_initTemp, mod.d_initTemp);
   }

   public int propHash() {
      return d_rti.hashCode() + d_activationTemp.hashCode() + theUtil.hashCode(d_initTemp);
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
}
