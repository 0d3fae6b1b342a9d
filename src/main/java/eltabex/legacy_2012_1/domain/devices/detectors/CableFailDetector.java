/*
 * Models a point detector placed at a FreePointLoc that carries a CableInfo, a fixed set of four
 * unit-bearing cable properties. CableInfo fields are final, so changing a property means building
 * a new CableInfo and passing it to setCableInfo. setCableInfo calls changedEvt only when the new
 * value differs by equals. Every instance shares one static blue vertex style for display.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import java.awt.Color;
import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class CableFailDetector extends APointDetector {
   static final long serialVersionUID = 1L;

   /**
    * A value holder that cannot change after construction. Its equals calls equals on each of the
    * four quantities, so each must be non-null or a NullPointerException is thrown.
    */
   public static class CableInfo implements Serializable {
      static final long serialVersionUID = 1L;

      /**
       * Defaults are 0.5 kg/m mass per length, 400 °C failure temperature, 0.02 m diameter and
       * 0.002 m jacket thickness.
       */
      public CableInfo() {
         this(new UnitDouble(0.5, SI.KILOGRAM.divide(SI.METER)), new UnitDouble(400, SI.CELSIUS), new UnitDouble(0.02, SI.METER), new UnitDouble(0.002, SI.METER));
      }

      public CableInfo(UnitDouble massPerLength, UnitDouble failureTemp, UnitDouble diameter, UnitDouble jacThick) {
         this.massPerLength = massPerLength;
         this.failureTemp = failureTemp;
         this.diameter = diameter;
         this.jacketThickness = jacThick;
      }

      public boolean equals(Object obj) {
         if (obj == this)
            return true;

         if (!(obj instanceof CableInfo))
            return false;

         CableInfo ci = (CableInfo) obj;

         return massPerLength.equals(ci.massPerLength)
            && failureTemp.equals(ci.failureTemp)
            && diameter.equals(ci.diameter)
            && jacketThickness.equals(ci.jacketThickness);
      }

      public final UnitDouble massPerLength;
      // temperature at which failure occurs
      public final UnitDouble failureTemp;
      public final UnitDouble diameter;
      public final UnitDouble jacketThickness;
   }

   public CableFailDetector(String name, FreePointLoc mm, CableInfo mti) {
      super(name, mm);

      d_cableInfo = mti;
   }

   public boolean equals(Object obj) {
      if (obj == this)
         return true;

      if (!(obj instanceof CableFailDetector))
         return false;

      CableFailDetector cm = (CableFailDetector) obj;

      // Compares the inherited state first, then the cable properties by value.
      return super.equals(obj) && d_cableInfo.equals(cm.d_cableInfo);
   }

   public CableInfo getCableInfo() {
      return d_cableInfo;
   }

   public void setCableInfo(CableInfo ci) {
      // ci must be non-null. An equal value returns early, so no change event fires.
      if (ci.equals(d_cableInfo))
         return;

      d_cableInfo = ci;

      changedEvt();
   }

   private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.BLUE, 10);

   protected IPrimProps getPrimProps() {
      return s_primProps;
   }

   private CableInfo d_cableInfo;
}
