package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Manages the single RADI record of the model: size is always 1, so callers see exactly one
 * element.
 */
public class RadiManager extends APyroDomainManager<RadiRecord, RadiRecord>
{

   //
   //
   //RadiManager Members
   //
   //

   private final PyroMod d_mod;
   /**
    * Kept apart from the base bookkeeping; get, contains, toArray and iteration read only this
    * field.
    */
   private RadiRecord d_radiRec;

   public RadiManager( PyroMod mod )
   {
      super();
      d_mod = mod;
   }

   /**
    * Unlike add, this leaves the mod's stored record alone and fires no event.
    */
   public void setRadiRecord(RadiRecord rec)
   {
      d_radiRec = rec;
   }

   public RadiRecord getRadiRecord()
   {
      return d_radiRec;
   }

   //
   //
   //PyroDomainManager Members
   //
   //

   public Collection<? extends RadiRecord> toCollection()
   {
      // A live view: its size is always 1 and it yields whatever record is held when it is
      // iterated.
      return new PyroCollection<RadiRecord>( this );
   }

   protected boolean add( RadiRecord pyroObject )
   {
      super.add( pyroObject );
      // The model has no setter for its RADI record, so the stored record is replaced here and
      // the manager follows it.
      d_mod.ser.d_radi = pyroObject;
      d_radiRec = pyroObject;
      fireDomainEvent( new PyroDomainEvent( this, pyroObject, RadiRecord.class, PyroDomainEvent.OBJECT_ADDED ) );
      return true;
   }

   protected boolean remove( RadiRecord key )
   {
      super.remove( key );
      // Removal leaves the held record and the mod untouched; only the base bookkeeping and
      // listeners learn of it.
      fireDomainEvent( new PyroDomainEvent( this, key, RadiRecord.class, PyroDomainEvent.OBJECT_REMOVED ) );
      return true;
   }

   public boolean contains( RadiRecord key )
   {
      // Throws a NullPointerException if no record has been set yet.
      return getRadiRecord().equals(key);
   }

   public RadiRecord get( RadiRecord key )
   {
      // The key is ignored; any key returns the one held record.
      return getRadiRecord();
   }

   public int size()
   {
      // Fixed at 1 even before a record is set, to match the single element iteration always
      // yields.
      return 1;
   }

   public boolean isEmpty()
   {
      return false;
   }

   public RadiRecord[] toArray()
   {
      // Always one element, null while no record is set.
      return new RadiRecord[]{getRadiRecord()};
   }

   public RadiRecord[] toArray( RadiRecord[] array )
   {
      // Writes into index 0 of the given array without checking its length, so a zero-length array
      // throws.
      array[0] = getRadiRecord();
      return array;
   }

   public Iterator<RadiRecord> iterator()
   {
      // Wraps the single record in a one-element collection; a null record still yields one null
      // element.
      Collection<RadiRecord> temp = new VectorFromArray<RadiRecord>( getRadiRecord() );
      return temp.iterator();
   }

   public Class<RadiRecord> getVClass()
   {
      // The record serves as its own key, so the key and value classes are the same.
      return RadiRecord.class;
   }

   public Class<RadiRecord> getKClass()
   {
      return RadiRecord.class;
   }

   /**
    * Always false, so a caller that checks this first never reaches the null task from
    * taskMakeUnique.
    */
   public boolean canMakeUnique( RadiRecord pyroObject )
   {
      return false;
   }

   public String describeObject( RadiRecord pyroObject )
   {
      return null;
   }

   public Task taskMakeUnique( RadiRecord pyroObject )
   {
      return null;
   }

   public Task taskAddAll( Collection<? extends RadiRecord> pyroObjects )
   {
      return new APyroManAddTask<RadiRecord, RadiRecord>( this, pyroObjects )
      {
         public boolean add( RadiRecord obj )
         {
            // Routes the task's add and remove back to this manager so events fire and the mod is
            // updated.
            return RadiManager.this.add( obj );
         }
         public boolean remove( RadiRecord obj )
         {
            return RadiManager.this.remove( obj );
         }
      };
   }

   /**
    * Replacing goes through the same add, so a replacement also becomes the mod's stored RADI
    * record.
    */
   public Task taskRemoveAll( List<RadiRecord> pyroObjects, List<RadiRecord> replacements )
   {
      return new APyroManReplaceTask<RadiRecord, RadiRecord>( this, pyroObjects, replacements )
      {
         public boolean add( RadiRecord obj )
         {
            return RadiManager.this.add( obj );
         }
         public boolean remove( RadiRecord obj )
         {
            return RadiManager.this.remove( obj );
         }
      };
   }

}
