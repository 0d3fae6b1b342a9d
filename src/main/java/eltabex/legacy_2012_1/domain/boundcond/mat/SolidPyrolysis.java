package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.util.ArrayList;
import java.util.Collection;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
* Solid material's pyrolysis information.
*/
@SuppressWarnings("serial")
public class SolidPyrolysis implements IPyrolysis {

   /**
    * Constructor.
    * @param heatOfCombustion The heat of combustion.
    * @param reactions The reactions.
    */
   public SolidPyrolysis(
      UnitDouble heatOfCombustion, Collection<SolidReaction> reactions
   ) {
      d_heatOfCombustion = heatOfCombustion;
      d_reactions = reactions;
   }

   /**
    * Default constructor.
    */
   public SolidPyrolysis() {
      // The default has no heat of combustion and an empty, mutable list of reactions.
      this(null, new ArrayList<SolidReaction>());
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof SolidPyrolysis)) {
         return false;
      }
      SolidPyrolysis py = (SolidPyrolysis)obj;
      // Reactions are compared using the collection's own equals, so with lists the order of the
      // reactions matters.
      return
         theUtil.equal(d_heatOfCombustion, py.d_heatOfCombustion) &&
         d_reactions.equals(py.d_reactions);
   }

   /** Returns reactions. May not be null. */
   public Collection<SolidReaction> getReactions() {
      return d_reactions;
   }

   /** Heat of combustion. May be null. */
   public final UnitDouble d_heatOfCombustion;

   /** Reactions. Never null. */
   private final Collection<SolidReaction> d_reactions;

   static final long serialVersionUID = 1;
}
