package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.Serializable;

import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A pyrolysis reaction of a material; subclasses add the reaction rate. Equality needs equal
 * byproducts.
 */
public abstract class Reaction implements Serializable {

   static final long serialVersionUID = 1L;

   /** Reaction byproducts. */
   public final ReacByproducts d_byproducts;

   public Reaction(ReacByproducts byproducts) {
      d_byproducts = byproducts;
   }

   @Override
   public int hashCode() {
      // Only the byproducts are hashed, so subclasses that add their rate to equality keep a valid
      // hash.
      return 31*5 + theUtil.hashCode(d_byproducts);
   }

   @Override
   public boolean equals(Object obj) {
      // Accepts any subclass; subclasses check their own type and rate on top of this.
      return obj instanceof Reaction && theUtil.equal(d_byproducts, ((Reaction)obj).d_byproducts);
   }
}
