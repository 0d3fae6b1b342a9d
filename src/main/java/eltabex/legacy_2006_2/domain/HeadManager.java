package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Manages the single HEAD record of the model: size is always 1, so callers see exactly one
 * element.
 */
public class HeadManager extends APyroDomainManager<HeadRecord, HeadRecord>
{

   //
   //
   //HeadManager Members
   //
   //

   private final PyroMod d_mod;
   /**
    * Null until a record is set or added. Most methods below read it without a null check.
    */
   private HeadRecord d_headRec;

   public HeadManager( PyroMod mod )
   {
      super();
      // The mod is kept so that add can hand the new record to it.
      d_mod = mod;
   }

   public void setHeadRecord(HeadRecord rec)
   {
      d_headRec = rec;
   }

   public HeadRecord getHeadRecord()
   {
      return d_headRec;
   }

   //
   //
   //PyroDomainManager Members
   //
   //

   public Collection<? extends HeadRecord> toCollection()
   {
      return new PyroCollection<HeadRecord>( this );
   }

   protected boolean add( HeadRecord pyroObject )
   {
      super.add( pyroObject );
      // The mod stores the newly added record and points this manager at it.
      d_mod.setHeadRecord( pyroObject );
      fireDomainEvent( new PyroDomainEvent( this, pyroObject, HeadRecord.class, PyroDomainEvent.OBJECT_ADDED ) );
      // Always true: unlike the keyed managers, add never refuses a record.
      return true;
   }

   protected boolean remove( HeadRecord key )
   {
      super.remove( key );
      // Removal leaves the held record and the mod untouched; only the base bookkeeping and
      // listeners learn of it.
      fireDomainEvent( new PyroDomainEvent( this, key, HeadRecord.class, PyroDomainEvent.OBJECT_REMOVED ) );
      return true;
   }

   public boolean contains( HeadRecord key )
   {
      // Throws a NullPointerException if no record has been set yet.
      return getHeadRecord().equals(key);
   }

   public HeadRecord get( HeadRecord key )
   {
      // The key is ignored; any key returns the one held record.
      return getHeadRecord();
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

   public HeadRecord[] toArray()
   {
      // With no record set, this is a one-element array holding null.
      return new HeadRecord[]{getHeadRecord()};
   }

   public HeadRecord[] toArray( HeadRecord[] array )
   {
      // Writes into index 0 of the given array without checking its length, so a zero-length array
      // throws.
      array[0] = getHeadRecord();
      return array;
   }

   public Iterator<HeadRecord> iterator()
   {
      // Wraps the single record in a one-element collection; a null record still yields one null
      // element.
      Collection<HeadRecord> temp = new VectorFromArray<HeadRecord>( getHeadRecord() );
      return temp.iterator();
   }

   public Class<HeadRecord> getVClass()
   {
      return HeadRecord.class;
   }

   public Class<HeadRecord> getKClass()
   {
      return HeadRecord.class;
   }

   public boolean canMakeUnique( HeadRecord pyroObject )
   {
      // Records can never be made unique; describeObject and taskMakeUnique return null to match.
      return false;
   }

   public String describeObject( HeadRecord pyroObject )
   {
      return null;
   }

   public Task taskMakeUnique( HeadRecord pyroObject )
   {
      return null;
   }

   public Task taskAddAll( Collection<? extends HeadRecord> pyroObjects )
   {
      return new APyroManAddTask<HeadRecord, HeadRecord>( this, pyroObjects )
      {
         public boolean add( HeadRecord obj )
         {
            // Routes the task's add and remove back to this manager so events fire and the mod is
            // updated.
            return HeadManager.this.add( obj );
         }
         public boolean remove( HeadRecord obj )
         {
            return HeadManager.this.remove( obj );
         }
      };
   }

   public Task taskRemoveAll( List<HeadRecord> pyroObjects, List<HeadRecord> replacements )
   {
      // Replacements pass through add, so each one becomes the mod's HEAD record.
      return new APyroManReplaceTask<HeadRecord, HeadRecord>( this, pyroObjects, replacements )
      {
         public boolean add( HeadRecord obj )
         {
            return HeadManager.this.add( obj );
         }
         public boolean remove( HeadRecord obj )
         {
            return HeadManager.this.remove( obj );
         }
      };
   }

}
