package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Manages the single PIPE record of the model: size is always 1, so callers see exactly one
 * element.
 */
public class PipeManager extends APyroDomainManager<PipeRecord, PipeRecord>
{

   //
   //
   //PipeManager Members
   //
   //

   private final PyroMod d_mod;
   /**
    * Null until a record is set or added. Most methods below read it without a null check.
    */
   private PipeRecord d_pipeRec;

   public PipeManager( PyroMod mod )
   {
      super();
      // The mod is kept so that add can hand the new record to it.
      d_mod = mod;
   }

   public void setPipeRecord(PipeRecord rec)
   {
      d_pipeRec = rec;
   }

   public PipeRecord getPipeRecord()
   {
      return d_pipeRec;
   }

   //
   //
   //PyroDomainManager Members
   //
   //

   public Collection<? extends PipeRecord> toCollection()
   {
      return new PyroCollection<PipeRecord>( this );
   }

   protected boolean add( PipeRecord pyroObject )
   {
      super.add( pyroObject );
      // The mod stores the newly added record and points this manager at it.
      d_mod.setPipeRecord( pyroObject );
      fireDomainEvent( new PyroDomainEvent( this, pyroObject, PipeRecord.class, PyroDomainEvent.OBJECT_ADDED ) );
      // Always true: unlike the keyed managers, add never refuses a record.
      return true;
   }

   protected boolean remove( PipeRecord key )
   {
      super.remove( key );
      // Removal leaves the held record and the mod untouched; only the base bookkeeping and
      // listeners learn of it.
      fireDomainEvent( new PyroDomainEvent( this, key, PipeRecord.class, PyroDomainEvent.OBJECT_REMOVED ) );
      return true;
   }

   public boolean contains( PipeRecord key )
   {
      // Throws a NullPointerException if no record has been set yet.
      return getPipeRecord().equals(key);
   }

   public PipeRecord get( PipeRecord key )
   {
      // The key is ignored; any key returns the one held record.
      return getPipeRecord();
   }

   public int size()
   {
      // Fixed at 1, even with no record set, matching isEmpty and the one-element iterator.
      return 1;
   }

   public boolean isEmpty()
   {
      return false;
   }

   public PipeRecord[] toArray()
   {
      // With no record set, this is a one-element array holding null.
      return new PipeRecord[]{getPipeRecord()};
   }

   public PipeRecord[] toArray( PipeRecord[] array )
   {
      // Writes into index 0 of the given array without checking its length, so a zero-length array
      // throws.
      array[0] = getPipeRecord();
      return array;
   }

   public Iterator<PipeRecord> iterator()
   {
      // Wraps the single record in a one-element collection; a null record still yields one null
      // element.
      Collection<PipeRecord> temp = new VectorFromArray<PipeRecord>( getPipeRecord() );
      return temp.iterator();
   }

   public Class<PipeRecord> getVClass()
   {
      return PipeRecord.class;
   }

   public Class<PipeRecord> getKClass()
   {
      return PipeRecord.class;
   }

   public boolean canMakeUnique( PipeRecord pyroObject )
   {
      // Records can never be made unique; describeObject and taskMakeUnique return null to match.
      return false;
   }

   public String describeObject( PipeRecord pyroObject )
   {
      return null;
   }

   public Task taskMakeUnique( PipeRecord pyroObject )
   {
      return null;
   }

   public Task taskAddAll( Collection<? extends PipeRecord> pyroObjects )
   {
      return new APyroManAddTask<PipeRecord, PipeRecord>( this, pyroObjects )
      {
         public boolean add( PipeRecord obj )
         {
            // Routes the task's add and remove back to this manager so events fire and the mod is
            // updated.
            return PipeManager.this.add( obj );
         }
         public boolean remove( PipeRecord obj )
         {
            return PipeManager.this.remove( obj );
         }
      };
   }

   public Task taskRemoveAll( List<PipeRecord> pyroObjects, List<PipeRecord> replacements )
   {
      // Replacements pass through add, so each one becomes the mod's PIPE record.
      return new APyroManReplaceTask<PipeRecord, PipeRecord>( this, pyroObjects, replacements )
      {
         public boolean add( PipeRecord obj )
         {
            return PipeManager.this.add( obj );
         }
         public boolean remove( PipeRecord obj )
         {
            return PipeManager.this.remove( obj );
         }
      };
   }

}
