/*
 * Liquid pyrolysis model: an optional heat of combustion plus exactly one LiquidReaction, exposed
 * as a one-element reaction list. Equality and hash cover only those two fields, and the
 * deprecated vapor flux is always set to null and ignored.
 */
package eltabex.domain.boundcond.mat;

import java.util.Arrays;
import java.util.Collection;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class LiquidPyrolysis implements IPyrolysis {
	static final long serialVersionUID = 1L;

	public final UnitDouble d_heatOfCombust;	// optional
	public final LiquidReaction d_reaction;
	
	@Deprecated public final UnitDouble d_iniVaporFlux;	// always null

	public LiquidPyrolysis() { this(null, new LiquidReaction()); }
	public LiquidPyrolysis(UnitDouble heatOfCombust, LiquidReaction reac) {
		d_heatOfCombust = heatOfCombust;
		d_reaction = reac;
		d_iniVaporFlux = null;
	}
	
	@Override public int hashCode() {
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode(d_heatOfCombust);
		hash = 31 * hash + theUtil.hashCode(d_reaction);
		return hash;
	}
	
	/**
	 * d_reaction is dereferenced here, so compared instances need a non-null reaction.
	 */
	@Override public boolean equals(Object obj) {
		return((obj instanceof LiquidPyrolysis)
				&& theUtil.equal(d_heatOfCombust, ((LiquidPyrolysis) obj).d_heatOfCombust)
				&& (d_reaction.equals(((LiquidPyrolysis) obj).d_reaction)));
	}
	
	@Override public Collection<LiquidReaction> getReactions() { return Arrays.asList(d_reaction); }

}
