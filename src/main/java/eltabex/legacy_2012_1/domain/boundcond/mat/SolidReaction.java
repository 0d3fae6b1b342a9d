package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.Util;

/**
* A pyrolysis reaction for solids.
*/
@SuppressWarnings("serial")
public class SolidReaction extends Reaction {
   
   /**
    * Rate information for a solid reaction.
    */
   public static class Rate implements Serializable {

      /**
       * Specification for reaction rate.
       */
      static public interface ISpecification extends Serializable {}

      /**
       * Arrhenius equation specification.
       */
      static public class AESpec implements ISpecification {
         
         /**
          * Default constructor.
          */
         public AESpec() {
            // Default prefactor is 1.0e13 and activation energy is 0, both in the unit-system
            // units with those indices.
            this(SIUS.newud(1.0e13, UnitSystem.REAC_PRE_EXP_FACTOR), SIUS.newud(0, UnitSystem.ACTIVATION_ENERGY));
         }
         
         /**
          * Main constructor.
          * @param a The Arrhenius equation's prefactor.
          * @param e The Activation energy.
          */
         public AESpec(UnitDouble a, UnitDouble e) {
            d_a = a;
            d_e = e;
         }
         
         private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
            stream.defaultReadObject();
            if (stream instanceof EltaBexObjectInputStream) {
               EltaBexObjectInputStream pstrm = (EltaBexObjectInputStream)stream;
               // Only streams read through EltaBexObjectInputStream with a version below 34 are
               // rewritten. Plain streams keep the value exactly as stored.
               if (pstrm.getVersion() < 34) {
                  double val = d_a.getValueNoUnit();
                  // older files: reinterpret the stored prefactor value in the current unit
                  UnitDouble aNew = new UnitDouble(val, SIUS.unit(UnitSystem.REAC_PRE_EXP_FACTOR));
                  try {
                     // d_a is final, so the new value has to be assigned reflectively after the
                     // default read; a failure is reported as an IOException.
                     Util.assignFinalField(this, "d_a", aNew);
                  }
                  catch (Exception e) {
                     throw new IOException(e);
                  }
               }
            }
         }
         
         public boolean equals(Object o) {
            if (!(o instanceof AESpec)) {
               return false;
            }
            AESpec spec = (AESpec)o;
            return
               d_a.equals(spec.d_a) &&
               d_e.equals(spec.d_e);
         }

         /** The Arrhenius equation's prefactor. */
         public final UnitDouble d_a;
         
         /** The Activation energy. */
         public final UnitDouble d_e;
         
         static final long serialVersionUID = 1;
      }

      /**
       * Reference temperature specification.
       */
      static public class RefSpec implements ISpecification {
         
         /**
          * Default constructor.
          */
         public RefSpec() {
            // Defaults are a 100 °C reference temperature, an 80 °C range and a heating rate of 5
            // K/min.
            this(
               new UnitDouble(100, SI.CELSIUS), 
               new UnitDouble(80, SI.CELSIUS), 
               new UnitDouble(5, SI.KELVIN.divide(NonSI.MINUTE))
            );
         }
         
         /**
          * Main constructor.
          * @param refTemp Reference temperature.
          * @param range The Range between the reference and pyrolysis temperatures
          * @param heatingRate The Heating rate.
          */
         public RefSpec(
            UnitDouble refTemp, UnitDouble range, UnitDouble heatingRate
         ) {
            d_refTemp = refTemp;
            d_pyrolysisRange = range;
            d_heatingRate = heatingRate;
         }
         
         /** The Reference temperature. */
         public final UnitDouble d_refTemp;
         
         /** The Range between the reference and pyrolysis temperatures. */
         public final UnitDouble d_pyrolysisRange;
         
         /** The Heating rate. */
         public final UnitDouble d_heatingRate;
         
         public boolean equals(Object o) {
            if (!(o instanceof RefSpec)) {
               return false;
            }
            RefSpec spec = (RefSpec)o;
            return 
               d_refTemp.equals(spec.d_refTemp) &&
               d_pyrolysisRange.equals(spec.d_pyrolysisRange) &&
               d_heatingRate.equals(spec.d_heatingRate);
         }

         static final long serialVersionUID = 1;

         /**
          * Older streams may lack the range or heating rate. Both are then replaced together with
          * the defaults, even if only one of them is missing, and the reference temperature is
          * kept.
          */
         private Object readResolve()
            throws ObjectStreamException
         {
            UnitDouble pyrorange = d_pyrolysisRange;
            UnitDouble heatrate = d_heatingRate;
            if (pyrorange == null || heatrate == null) {
               RefSpec defSpec = new RefSpec();
               pyrorange = defSpec.d_pyrolysisRange;
               heatrate = defSpec.d_heatingRate;
            }
            return new RefSpec(d_refTemp, pyrorange, heatrate);
         }
      }

      /**
       * Default constructor.
       */
      public Rate() {
         // Defaults are a mass-fraction exponent of 1, a temperature exponent of 0, a threshold of
         // -273.15 °C, which is absolute zero, and a reference-temperature specification.
         this(
            1, 0, new UnitDouble(-273.15, 
            SI.CELSIUS), new RefSpec()
         );
      }

      /**
       * Main constructor.
       * @param fracExp The Mass fraction exponent.
       * @param tempExp The Temperature exponent.
       * @param thrTemp The Threshold temperature. 
       * @param spec Specification for reaction rate.
       */
      public Rate(
         double fracExp, double tempExp, 
         UnitDouble thrTemp, ISpecification spec
      ) {
         d_tempExponent = tempExp;
         d_massFracExponent = fracExp;
         d_thresholdTemp = thrTemp;
         d_spec = spec;
      }

      public boolean equals(Object o) {
         if (!(o instanceof Rate)) {
            return false;
         }
         Rate r = (Rate)o;
         // The exponents are compared with ==, so NaN never equals itself. The threshold may be
         // null, but d_spec must not be.
         return
            d_tempExponent == r.d_tempExponent &&
            d_massFracExponent == r.d_massFracExponent &&
            theUtil.equal(d_thresholdTemp, r.d_thresholdTemp) &&
            d_spec.equals(r.d_spec);
      }

      /** Specification for reaction rate. */
      public final ISpecification d_spec;

      /** The Temperature exponent. */
      public final double d_tempExponent;

      /** The Mass fraction exponent. */
      public final double d_massFracExponent;

      /** The Threshold temperature. */
      public final UnitDouble d_thresholdTemp;

      static final long serialVersionUID = 1;

   }

   /**
    * Default constructor.
    */
   public SolidReaction() {
      // The default byproducts have a null heat, which LiquidReaction would reject but solids
      // accept.
      this(new Rate(), new ReacByproducts());
   }

   /**
    * Main constructor.
    * @param rate Rate information.
    * @param byproducts Reaction byproducts.
    */
   public SolidReaction(Rate rate, ReacByproducts byproducts) {
      super(byproducts);
      d_rate = rate;
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof SolidReaction)) {
         return false;
      }
      SolidReaction reac = (SolidReaction)obj;
      return
         super.equals(obj) &&
         d_rate.equals(reac.d_rate);
   }

   /** Rate information. */
   public final Rate d_rate;
}
