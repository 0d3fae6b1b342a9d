/*
 * Unordered pair of zones that takes part in dependency tracking, reporting both zones as
 * DLink.WEAK links. A zone can be replaced through an undoable task that records which slot it
 * changed.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.zones.Zone;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.util.Util;

public class ZonePath implements Serializable, IDirectDependent {

	static final long	serialVersionUID	= 1L;

	private Zone d_zone1;
	private Zone d_zone2;

	public ZonePath( Zone zone1, Zone zone2 ) {
		d_zone1 = zone1;
		d_zone2 = zone2;
	}

	public Zone[] getZones() {
		// Returns a new array on each call, so writing into it does not change the path.
		return new Zone[] { d_zone1, d_zone2 };
	}

	public boolean equals( Object obj ) {
		if ( obj == this ) return true;
		if ( !(obj instanceof ZonePath) ) return false;
		ZonePath lsd = (ZonePath) obj;
		// The order of the two zones does not matter: a path (A, B) equals a path (B, A).
		return theUtil.equal( d_zone1, lsd.d_zone1 ) && theUtil.equal( d_zone2, lsd.d_zone2 )
			|| theUtil.equal( d_zone1, lsd.d_zone2 ) && theUtil.equal( d_zone2, lsd.d_zone1 );
	}
	
	public <T extends IPyroObject> void removeInvalidReplacements( T old, Set<T> objs ) {
		Util.removeNonNull( objs );
	}

	public Task taskReplaceDep( final IPyroObject old, final IPyroObject replacement ) {
		return new AUndoableTask() {
				// Records which slot run changed so that undo restores that same slot.
				private boolean		d_replZone1;

				public void run() {
					// If old is zone1, only zone1 is replaced, even when both zones are the same
					// object. Otherwise zone2 is replaced, with no check that it equals old.
					if ( old == d_zone1 ) {
						d_zone1 = (Zone)replacement;
						d_replZone1 = true;
					} else {
						d_zone2 = (Zone)replacement;
						d_replZone1 = false;
					}
				}

				public void undo() {
					if ( d_replZone1 )
						d_zone1 = (Zone)old;
					else
						d_zone2 = (Zone)old;
				}
			};
	}
	
	public void takeDepSnapshot( DepList deps ) {
		deps.add( DLink.WEAK, d_zone1, d_zone2 );
	}
	
}
