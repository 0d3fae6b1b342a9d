package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Collection;

/**
 * How a material decomposes: its pyrolysis reactions.
 */
public interface IPyrolysis extends Serializable {

	/**
	 * The pyrolysis reactions of the material.
	 */
	public Collection<? extends Reaction> getReactions();
}
