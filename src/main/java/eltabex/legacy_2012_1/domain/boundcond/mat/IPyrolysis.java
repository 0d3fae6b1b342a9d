package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Collection;

/**
 * How a material decomposes: its pyrolysis reactions.
 */
public interface IPyrolysis extends Serializable {

   /** The reactions; never null. */
   public Collection<? extends Reaction> getReactions();

}
