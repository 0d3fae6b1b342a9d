/*
 * Models solid pyrolysis as a heat of combustion plus a collection of solid reactions, both fixed
 * at construction. Equality and hashing combine the two. getReactions returns the collection
 * passed to the constructor, so callers and this object share it.
 */
package eltabex.domain.boundcond.mat;

import java.util.ArrayList;
import java.util.Collection;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class SolidPyrolysis implements IPyrolysis {
	static final long serialVersionUID = 1;
	
	/*** ENCAPSULATED STATE ***/
	
	public final UnitDouble d_heatOfCombustion;
	private final Collection<SolidReaction> d_reactions;
	
	/*** CONSTRUCTORS ***/
	
	public SolidPyrolysis() {this(null, new ArrayList<SolidReaction>());}
	public SolidPyrolysis(UnitDouble heatOfCombustion, Collection<SolidReaction> reacs) {
		d_heatOfCombustion = heatOfCombustion;
		d_reactions = reacs;
	}
	
	/*** UTILITY METHODS ***/
	
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31*hash+theUtil.hashCode(d_heatOfCombustion);
		hash = 31*hash+theUtil.hashCode(d_reactions);
		return(hash);
	}
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SolidPyrolysis))
			return(false);
		
		SolidPyrolysis py = (SolidPyrolysis) obj;
		return(theUtil.equal(d_heatOfCombustion, py.d_heatOfCombustion) && d_reactions.equals(py.d_reactions));
	}
	
	@Override
	public Collection<SolidReaction> getReactions() {return(d_reactions);}
}
