package eltabex.domain.boundcond.mat;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * A pyrolysis reaction of a material; subclasses add the reaction rate. Equality needs equal
 * byproducts.
 */
public abstract class Reaction implements Serializable {
	static final long serialVersionUID = 1L;

	public final ReacByproducts d_byproducts;

	public Reaction(ReacByproducts byproducts) {
		d_byproducts = byproducts;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		// Only the byproducts enter the hash, the same field equals compares, so equal reactions
		// always hash alike.
		hash = 31*hash+theUtil.hashCode(d_byproducts);
		return(hash);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Reaction))
			return(false);

		Reaction reac = (Reaction) obj;
		// Any two reactions with equal byproducts are equal here, whatever their concrete class.
		return(theUtil.equal(d_byproducts, reac.d_byproducts));
	}
}
