/*
 * Holds two zone references that the dependency system sees as weak links. Zone updates need no
 * work here. A replacement overwrites one of the two slots through an undoable task that remembers
 * which slot it wrote. Candidate replacements are narrowed with Util.keepOnlyNull.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.zones.Zone;
import eltabex.util.Util;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A pair of zones joined by a path, with no direction: (A, B) equals (B, A), and both
 * have the same hashCode.
 */
public class ZonePath implements Serializable, IDirectDependent
{
   static final long serialVersionUID = 1;

   //
   //  instance data

   private Zone d_zone1;
   private Zone d_zone2;

   //
   //  construction & initialization

   public ZonePath( Zone zone1, Zone zone2 ) {

      // Either zone may be null; equals handles it, and hashCode counts a null zone as 0.
      d_zone1 = zone1;
      d_zone2 = zone2;
   }

   //
   //  public methods

   public Zone[] getZones() {

      // Returns a new array on each call, so writing into it leaves this path unchanged.
      return new Zone[] { d_zone1, d_zone2 };
   }

   //
   //  Object implementation

   @Override
   public boolean equals( Object obj ) {

      if( obj == this )
         return true;

      if( !(obj instanceof ZonePath) )
         return false;

      ZonePath lsd = (ZonePath)obj;

      // For example, (A, B) against (B, A) fails the first clause and passes the second.
      return (theUtil.equal( d_zone1, lsd.d_zone1 ) &&
              theUtil.equal( d_zone2, lsd.d_zone2 )) ||
             (theUtil.equal( d_zone1, lsd.d_zone2 ) &&
              theUtil.equal( d_zone2, lsd.d_zone1 ));
   }

   @Override
   public int hashCode() {

      // The sum does not depend on order, matching equals.
      return (d_zone1 == null ? 0 : d_zone1.hashCode()) +
             (d_zone2 == null ? 0 : d_zone2.hashCode());
   }

   //
   //  IDirectDependent implementation

   @Override
   public <T extends IPyroObject> void
      removeInvalidReplacements( T oldRef, Set<T> replacements )
   {
      Util.keepOnlyNull( replacements );
   }

   @Override
   public Task taskReplaceDep( IPyroObject oldDep, IPyroObject newDep ) {

      return new thunderheadeng.util.AUndoableTask() {
                        private boolean d_replZone1;

                        @Override
                        public void run() {
                           // Uses an identity test at run time. If both slots hold oldDep, only
                           // the first is replaced, and any other oldDep is written to the second
                           // slot. The flag records which slot was written so that undo restores
                           // the same one.
                           if( oldDep == d_zone1 ) {
                              // newDep must be a Zone or null, or the cast throws.
                              d_zone1 = (Zone)newDep;
                              d_replZone1 = true;
                           }
                           else {
                              d_zone2 = (Zone)newDep;
                              d_replZone1 = false;
                           }
                        }

                        @Override
                        public void undo() {
                           if( d_replZone1 )
                              d_zone1 = (Zone)oldDep;
                           else
                              d_zone2 = (Zone)oldDep;
                        }
                     };
    }

   @Override
   public Task taskUpdateDep( IPyroObject dep,
                                     Collection<Object> updateTypes )
   {
      // Only references are held, so an update to a zone needs no work here.
      return EmptyTask.INSTANCE;
   }

   @Override
   public void takeDepSnapshot( DepList deps ) {

      // Both zones are registered together as weak links.
      deps.add( DLink.WEAK, d_zone1, d_zone2 );
   }
}
