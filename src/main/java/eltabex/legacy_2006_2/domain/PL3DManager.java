/*
 * Manages a single PL3DRecord held in one field and presents it through the domain-manager
 * interface as a one-element collection. Adds and removes go through the base class and then fire
 * domain events. An add also hands the record to the mediator given at construction. The bulk add
 * and replace tasks are anonymous subclasses that call back into the protected add and remove.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

public class PL3DManager extends APyroDomainManager<PL3DRecord, PL3DRecord>
{

   //
   //
   //PL3DManager Members
   //
   //

   private final PyroMod d_mod;
   private PL3DRecord d_pl3dRec;

   public PL3DManager( PyroMod mod )
   {
      super();
      d_mod = mod;
   }

   public void setPL3DRecord(PL3DRecord rec)
   {
      d_pl3dRec = rec;
   }

   public PL3DRecord getPL3DRecord()
   {
      return d_pl3dRec;
   }

   //
   //
   //PyroDomainManager Members
   //
   //

   public Collection<? extends PL3DRecord> toCollection()
   {
      return new PyroCollection<PL3DRecord>( this );
   }

   /**
    * Registers the record with the base class, passes it to the mediator, then notifies listeners.
    * This method does not assign the local field; only setPL3DRecord does.
    */
   protected boolean add( PL3DRecord pyroObject )
   {
      super.add( pyroObject );
      d_mod.setPL3DRecord( pyroObject );
      fireDomainEvent( new PyroDomainEvent( this, pyroObject, PL3DRecord.class, PyroDomainEvent.OBJECT_ADDED ) );
      return true;
   }

   /**
    * Fires OBJECT_REMOVED and returns true no matter what the base removal did, and leaves the
    * held record field unchanged.
    */
   protected boolean remove( PL3DRecord key )
   {
      super.remove( key );
      fireDomainEvent( new PyroDomainEvent( this, key, PL3DRecord.class, PyroDomainEvent.OBJECT_REMOVED ) );
      return true;
   }

   public boolean contains( PL3DRecord key )
   {
      return getPL3DRecord().equals(key);
   }

   /**
    * The key is ignored, so whatever record is currently held is returned.
    */
   public PL3DRecord get( PL3DRecord key )
   {
      return getPL3DRecord();
   }

   /**
    * Reports one element even when no record has been set; isEmpty likewise always answers false.
    */
   public int size()
   {
      return 1;
   }

   public boolean isEmpty()
   {
      return false;
   }

   public PL3DRecord[] toArray()
   {
      return new PL3DRecord[]{getPL3DRecord()};
   }

   /**
    * The caller's array must have length of at least one. Only slot 0 is written and the same
    * array is returned, so any further entries keep their old values.
    */
   public PL3DRecord[] toArray( PL3DRecord[] array )
   {
      array[0] = getPL3DRecord();
      return array;
   }

   public Iterator<PL3DRecord> iterator()
   {
      Collection<PL3DRecord> temp = new VectorFromArray<PL3DRecord>( getPL3DRecord() );
      return temp.iterator();
   }

   public Class<PL3DRecord> getVClass()
   {
      return PL3DRecord.class;
   }

   public Class<PL3DRecord> getKClass()
   {
      return PL3DRecord.class;
   }

   public boolean canMakeUnique( PL3DRecord pyroObject )
   {
      return false;
   }

   public String describeObject( PL3DRecord pyroObject )
   {
      return null;
   }

   public Task taskMakeUnique( PL3DRecord pyroObject )
   {
      return null;
   }

   public Task taskAddAll( Collection<? extends PL3DRecord> pyroObjects )
   {
      return new APyroManAddTask<PL3DRecord, PL3DRecord>( this, pyroObjects )
      {
         public boolean add( PL3DRecord obj )
         {
            return PL3DManager.this.add( obj );
         }
         public boolean remove( PL3DRecord obj )
         {
            return PL3DManager.this.remove( obj );
         }
      };
   }

   public Task taskRemoveAll( List<PL3DRecord> pyroObjects, List<PL3DRecord> replacements )
   {
      return new APyroManReplaceTask<PL3DRecord, PL3DRecord>( this, pyroObjects, replacements )
      {
         public boolean add( PL3DRecord obj )
         {
            return PL3DManager.this.add( obj );
         }
         public boolean remove( PL3DRecord obj )
         {
            return PL3DManager.this.remove( obj );
         }
      };
   }

}
