/*
 * Holds the settings of a smoke-activated link model: an activation obscuration, an optional smoke
 * species reference (ExSpec), a free-text note, and an ISpec that is either the Cleary or the
 * Heskestad form defined here. The species reference takes part in dependency tracking.
 * takeDepSnapshot records it as a weak link, taskReplaceDep builds a task that swaps it through
 * setSmokeSpecies, and removeInvalidReplacements narrows the candidate replacements to ExSpec
 * objects. Setters store the value and call changedEvt without comparing it to the old one.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.devices.IDeviceModel;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.Util;

public class SmokeLinkModel extends NamedPyroObject implements IDeviceModel, IDirectDependent {
   static final long serialVersionUID = 1L;

   /**
    * An empty marker interface. Extending Serializable lets any ISpec held in d_spec serialize
    * along with the model.
    */
   public static interface ISpec extends Serializable {
   }

   public static class Cleary implements ISpec {
      static final long serialVersionUID = 1L;

      public Cleary() {
         // Defaults are coefficients 1.8, 1, 0 and 1, in constructor argument order.
         this(1.8, 1, 0, 1);
      }

      public Cleary(double cAlpha, double cBeta, double eAlpha, double eBeta) {
         d_cAlpha = cAlpha;
         d_cBeta = cBeta;
         d_eAlpha = eAlpha;
         d_eBeta = eBeta;
      }

      public boolean equals(Object obj) {
         if (!(obj instanceof Cleary))
            return false;

         Cleary spec = (Cleary) obj;

         return d_cAlpha == spec.d_cAlpha &&
            d_cBeta == spec.d_cBeta &&
            d_eAlpha == spec.d_eAlpha &&
            d_eBeta == spec.d_eBeta;
      }

      public int hashCode() {
         // Hashes the sum of the four coefficients, so specs with the same coefficients in a
         // different order share a hash. For example, (1.8, 1, 0, 1) and (1, 1.8, 0, 1) both sum
         // to 3.8. Equal specs have identical fields and therefore equal sums.
         return theUtil.hashCode(d_cAlpha + d_cBeta + d_eAlpha + d_eBeta);
      }

      public final double d_cAlpha;
      public final double d_cBeta;
      public final double d_eAlpha;
      public final double d_eBeta;
   }

   public static class Heskestad implements ISpec {
      static final long serialVersionUID = 1L;

      public Heskestad() {
         this(new UnitDouble(1.8, SI.METER));
      }

      public Heskestad(UnitDouble length) {
         d_length = length;
      }

      public boolean equals(Object obj) {
         if (!(obj instanceof Heskestad))
            return false;

         return d_length.equals(((Heskestad) obj).d_length);
      }

      public int hashCode() {
         return -2092433667 + d_length.hashCode();
      }

      public final UnitDouble d_length;
   }

   public SmokeLinkModel(String name) {
      // Defaults are 3.28 in the obscuration unit, no smoke species, and a default Cleary spec.
      this(name, SIUS.newud(3.28, UnitSystem.OBSCURATION), null, new Cleary());
   }

   public SmokeLinkModel(String name, UnitDouble actObsc, ExSpec smokeSpec, ISpec spec) {
      super(name);

      d_actObsc = actObsc;

      d_smokeSpecies = smokeSpec;

      d_spec = spec;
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

      if (!(obj instanceof SmokeLinkModel))
         return false;

      SmokeLinkModel mod = (SmokeLinkModel) obj;

      // The species may be null, so it is compared through theUtil.equal. The obscuration and the
      // spec must be non-null, because their equals is called directly.
      return d_actObsc.equals(mod.d_actObsc) &&
         theUtil.equal(d_smokeSpecies, mod.d_smokeSpecies) &&
         d_spec.equals(mod.d_spec);
   }

   public int propHash() {
      return d_actObsc.hashCode() + theUtil.hashCode(d_smokeSpecies) + d_spec.hashCode();
   }

   public void takeDepSnapshot(DepList deps) {
      deps.add(DLink.WEAK, d_smokeSpecies);
   }

   /**
    * Only an ExSpec reference can be replaced; for any other old object the method returns null.
    * The returned task calls setSmokeSpecies, so the swap also fires changedEvt.
    */
   public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
      if (old instanceof ExSpec)
         return new AReplaceRefTask<ExSpec>(old, replacement) {
            protected void set(ExSpec obj) {
               SmokeLinkModel.this.setSmokeSpecies(obj);
            }
         };

      return null;
   }

   /**
    * When the old object is a species, Util.removeAllNotOfType drops non-ExSpec candidates from
    * objs. For other types the set is left untouched.
    */
   public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
      if (old instanceof ExSpec) {
         Util.removeAllNotOfType(objs, ExSpec.class);
      }
   }

   public UnitDouble getActivationObscuration() {
      return d_actObsc;
   }

   public void setActivationObscuration(UnitDouble actObs) {
      d_actObsc = actObs;

      changedEvt();
   }

   public ExSpec getSmokeSpecies() {
      return d_smokeSpecies;
   }

   public void setSmokeSpecies(ExSpec spec) {
      d_smokeSpecies = spec;

      changedEvt();
   }

   public ISpec getSpec() {
      return d_spec;
   }

   public void setSpec(ISpec spec) {
      d_spec = spec;

      changedEvt();
   }

   private String d_fyi;

   private UnitDouble d_actObsc;

   private ExSpec d_smokeSpecies;

   private ISpec d_spec;
}
