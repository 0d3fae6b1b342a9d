/*
 * Holds species injections keyed by their ExSpec, together with an injection type and a background
 * injection value, and takes part in dependency tracking so species can be swapped. The map is an
 * IdentityHashMap, so lookups compare species by reference. If the constructor's list has two
 * injections for the same species, the later one overwrites the earlier. takeDepSnapshot reports
 * the species keys, removeInvalidReplacements keeps only ExSpec candidates, and taskReplaceDep
 * builds an undoable task that moves an injection from the old species to its replacement.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.util.Util;

public class SpecInjList implements IDirectDependent, Serializable {

	static final long	serialVersionUID	= 1L;

	/**
	 * Values stored in injType; the no-argument constructor uses MASS_FLUX.
	 */
	public static final int	MASS_FLUX		= 0;
	public static final int	MASS_FRACTION	= 1;

	public final int		injType;
	public final TimeBasedValue<Object>	d_bgInjection;
	
	private final Map<ExSpec, SpeciesInjection>	d_injections;
	
	public SpecInjList() {
		this( MASS_FLUX, null, new ArrayList<SpeciesInjection>( 0 ) );
	}
	
	public SpecInjList( int injType, TimeBasedValue<Object> bgInjection, List<SpeciesInjection> injections ) {
		this.injType = injType;
		d_bgInjection = bgInjection;
		d_injections = new IdentityHashMap<ExSpec, SpeciesInjection>( injections.size() );
		for (SpeciesInjection inj : injections )
			d_injections.put( inj.species, inj );
	}
	
	@Override
	public boolean equals( Object obj ) {
		if ( !(obj instanceof SpecInjList) ) return false;
		SpecInjList list = (SpecInjList)obj;
		return injType == list.injType && theUtil.equal( d_bgInjection, list.d_bgInjection )
			&& Util.identityMapsEqual( d_injections, list.d_injections );
	}
	
	public Collection<SpeciesInjection> getInjections() {
		return d_injections.values();
	}
	
	public void takeDepSnapshot( DepList deps ) {
		deps.add( DLink.WEAK, d_injections.keySet() );
	}

	public <T extends IPyroObject> void removeInvalidReplacements( T old, Set<T> objs ) {
		Util.removeAllNotOfType( objs, ExSpec.class );
	}

	public Task taskReplaceDep( final IPyroObject old, final IPyroObject replacement ) {
		// Returns null instead of a task when old has no injection in this list.
		if ( !d_injections.containsKey( old ) ) return null;
		
		return new AUndoableTask() {
			
			private SpeciesInjection 	d_inj;
			private boolean				d_replAdded;

			public void undo() {							
				// The replacement's entry is removed only if run added it, so an injection the
				// replacement already had survives undo; then the saved injection goes back under
				// its original species.
				if ( d_replAdded )
					d_injections.remove( replacement );
				d_injections.put( d_inj.species, d_inj );
			}

			public void run() {
				// The removed injection is kept for undo. If replacement is null or already has
				// its own injection, the old one is just dropped and d_replAdded stays false.
				d_inj = d_injections.remove( old );
				if ( replacement != null 
					 && !d_injections.containsKey(replacement) ) {
					SpeciesInjection newInj = new SpeciesInjection( (ExSpec)replacement, d_inj.val, d_inj.func );
					d_injections.put( (ExSpec)replacement, newInj );
					
					d_replAdded = true;
				} else {
					d_replAdded = false;
				}
			}
			
		};
	}

}
