package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.util.Util;

/**
* Products from pyrolysis reactions.
*/
public class ReacByproducts implements IDirectDependent, Serializable {

   /**
    * Main constructor.
    * @param NuFuel Fractional weight of the fuel byproduct.
    * @param NuWater Fractional weight of the water byproduct.
    * @param NuResidue Fractional weight of the residue byproduct.
    * @param Residue Residue byproduct.
    * @param Heat Heat absorbed during the reaction.
    */
   public ReacByproducts(
      double NuFuel, double NuWater, double NuResidue, 
      Material Residue, UnitDouble Heat
   ) {
      // The three fractions may sum to at most 1, with a tolerance of 1e-6 for rounding. For
      // example, 0.5, 0.3 and 0.2 passes.
      assert NuFuel + NuWater + NuResidue <= 1 + 1e-6;
      d_nuFuel = NuFuel;
      d_nuWater = NuWater;
      d_nuResidue = NuResidue;
      // A residue is kept only when its fraction is positive; any residue passed with a zero
      // fraction is dropped.
      if (d_nuResidue > 0) {
         assert Residue != null;
         d_residue = Residue;
      }
      else {
         d_residue = null;
      }
      d_heat = Heat;
   }

   /**
    * Default constructor.
    */
   public ReacByproducts() {
      this(0, 0, 0, null, null);
   }

   public boolean equals(Object o) {
      if (!(o instanceof ReacByproducts)) {
         return false;
      }
      ReacByproducts byp = (ReacByproducts)o;
      return
         d_nuFuel == byp.d_nuFuel &&
         d_nuWater == byp.d_nuWater &&
         d_nuResidue == byp.d_nuResidue &&
         theUtil.equal(d_residue, byp.d_residue) &&
         theUtil.equal(d_heat, byp.d_heat);
   }

   /** Returns residue material. Null if d_nuResidue is 0. */
   public Material getResidue() {
      return d_residue;
   }

   /**
    * Returns whether the given residue creates a ref cycle.
    * @param residue Residue.
    */
   public boolean residueCreatesCycle(Material residue) {
      // This recurses through the candidate's residue chain and reports a cycle if any reaction
      // along the chain is this same byproduct object, compared by identity. A cycle already
      // present in the chain, but not passing through this object, would make the recursion
      // endless.
      for (Reaction reac : residue.getPyrolysis().getReactions()) {
         ReacByproducts byprod = reac.d_byproducts;
         if (
            byprod == this || 
            (byprod.d_residue != null && residueCreatesCycle(byprod.d_residue))
         ) {
            return true;
         }
      }
      return false;
   }

   public void takeDepSnapshot(DepList d) {
      // The residue is recorded as a weak link, and it may be null.
      d.add(DLink.WEAK, d_residue);
   }

   public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
      // After the filter, every remaining element is a Material or null, so the cast below is
      // sound.
      Util.removeAllNotOfType(objs, Material.class);
      Iterator<T> replit = objs.iterator();
      while (replit.hasNext()) {
         Material residue = (Material)replit.next();
         if (residue == null) {
            continue;
         }
         if (residueCreatesCycle(residue)) {
            replit.remove();
         }
      }
   }

   public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
      // Only a replacement of the current residue produces a task; any other object yields null.
      if (old != d_residue) {
         return null;
      }
      return
         new AUndoableTask() {
            public void undo() {
               d_residue = (Material)old;
               d_nuResidue = d_oldNu;
            }
            public void run() {
               // The old fraction is saved so that undo can restore it after a null replacement
               // has zeroed it.
               d_oldNu = d_nuResidue;
               d_residue = (Material)replacement;
               // Removing the residue also clears its fraction, which keeps the rule that a
               // non-null residue only goes with a positive fraction.
               if (d_residue == null) {
                  d_nuResidue = 0;
               }
            }

            private double d_oldNu;
         };
   }

   /** Fractional weight of the fuel byproduct. */
   public final double d_nuFuel;

   /** Fractional weight of the water byproduct. */
   public final double d_nuWater;

   /** Fractional weight of the residue byproduct. */
   public double d_nuResidue;

   /** Residue byproduct. Only allowed to be nonnull if nu is greater than 0. */
   private Material d_residue;

   /** Heat absorbed during the reaction. */
   public final UnitDouble d_heat;

   static final long serialVersionUID = 1;
}
