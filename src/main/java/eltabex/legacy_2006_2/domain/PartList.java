/*
 * Keeps part records in insertion order in a vector and finds them by their string ID with linear
 * scans. The protected add rejects a record whose ID is already stored, which keeps IDs unique.
 * Remove matches by record equality instead. Both register the change with the base class and fire
 * a domain event. Public changes are made through tasks whose anonymous subclasses call back into
 * these protected methods, and the replacement task is also given the manager's domains.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import eltabex.legacy_2006_2.domain.dependencies.APyroManReplaceDepOnTask;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

public class PartList extends APyroDomainManager<String, PartRecord>
   implements Serializable, Cloneable
{

   //
   //
   //Static Members
   //
   //

   static final long serialVersionUID = 1;

   //
   //
   //Manager Instance Members
   //
   //

   private Vector<PartRecord> d_partList = new Vector<PartRecord>();

   public PartList()
   {
   }

   //
   //
   //PyroDomainManager Members
   //
   //

   public Collection<? extends PartRecord> toCollection()
   {
      return new PyroCollection<PartRecord>( this );
   }

   //
   //
   //java.lang.Object Members
   //
   //
   public Object clone()
   {
      // Each record is cloned and appended straight to the copy's vector without calling add, so
      // no duplicate check or domain events run for the copy.
      PartList temp = new PartList();
      for( int i = 0; i < d_partList.size(); i++ )
      {
         PartRecord tempRec = d_partList.elementAt( i );
         temp.d_partList.add( (PartRecord)tempRec.clone() );
      }
      return temp;
   }

   //
   //
   //PartList Members
   //
   //

   public PartRecord get( int index )
   {
      return d_partList.elementAt( index );
   }

   /**
    * Returns the first record whose ID equals the given one, or null if none does. A null id
    * matches nothing.
    */
   public PartRecord get( String id )
   {
      for( int m = 0; m < d_partList.size(); m++ )
      {
         PartRecord r = d_partList.get( m );
         if( r.getID().equals( id ) )
         {
            return r;
           
         }
      }
      return null;
   }

   public boolean contains( String id )
   {
      for( int m = 0; m < d_partList.size(); m++ )
      {
         PartRecord r = d_partList.get( m );
         if( r.getID().equals( id ) )
         {
            return true;
         }
      }
      return false;
   }

   public int size()
   {
      return d_partList.size();
   }

   public PartRecord[] toArray()
   {
      return d_partList.toArray( new PartRecord[d_partList.size()] );
   }

   protected boolean add( PartRecord newPartRecord )
   {
      // Duplicate check: if 'WALL' is already stored, adding another 'WALL' returns false before
      // the base class is touched or any event fires.
      PartRecord oldPart = get( newPartRecord.getID() );
      if( oldPart != null )
         return false;

      super.add( newPartRecord );
      boolean result = d_partList.add( newPartRecord );

      fireDomainEvent( new PyroDomainEvent( this, newPartRecord, PartRecord.class, PyroDomainEvent.OBJECT_ADDED ) );

      return result;
   }

   public Vector<String> getAllNames()
   {
      Vector<String> names = new Vector<String>();

      if( size() == 0 )
      {
         return names;
      }

      for( int i = 0; i < size(); i++ )
      {
         names.add( get( i ).getID() );
      }
      return names;
   }

   /**
    * Removal matches the record itself by equals, not by its ID. The event fires even when the
    * vector did not hold the record, and the result tells whether it did.
    */
   protected boolean remove( PartRecord rec )
   {
      boolean result = d_partList.remove( rec );
      super.remove( rec );

      fireDomainEvent( new PyroDomainEvent( this, rec, PartRecord.class, PyroDomainEvent.OBJECT_REMOVED ) );

      return result;
   }

   public boolean isEmpty()
   {
      return d_partList.isEmpty();
   }

   public PartRecord[] toArray( PartRecord[] array )
   {
      return d_partList.toArray( array );
   }

   public Iterator<PartRecord> iterator()
   {
      return d_partList.iterator();
   }

   public Class<PartRecord> getVClass()
   {
      return PartRecord.class;
   }

   /**
    * Keys are the part IDs as strings, which matches the String lookups used by get and contains.
    */
   public Class<String> getKClass()
   {
      return String.class;
   }

   public boolean canMakeUnique( PartRecord pyroObject )
   {
      return true;
   }

   public Task taskMakeUnique( PartRecord pyroObject )
   {
      return new AMakeUniqueNameTask<PartRecord>( getDomains(), pyroObject )
      {
         protected Task taskMakeUnique( PartRecord obj )
         {
            // Builds a rename task whose new ID comes from the base-class helper, using this list
            // and the object's current ID. The rename happens only when the returned task runs.
            return obj.taskSetID( APyroDomainManager.getUniqueName( PartList.this, obj.getID() ) );
         }
      };
   }

   public PartRecord get(PartRecord pyroObject)
   {
      return get( pyroObject.getID() );
   }

   public String describeObject( PartRecord pyroObject )
   {
      return pyroObject.getID();
   }

   public Task taskAdd( PartRecord pyroObject )
   {
      // The single-object add and remove wrap their arguments in one-element collections and
      // delegate to the bulk tasks.
      return taskAddAll( new VectorFromArray<PartRecord>( pyroObject ) );
   }

   public Task taskAddAll( Collection<? extends PartRecord> pyroObjects )
   {
      return new APyroManAddTask<String, PartRecord>( this, pyroObjects )
      {
         public boolean add( PartRecord obj )
         {
            return PartList.this.add( obj );
         }
         public boolean remove( PartRecord obj )
         {
            return PartList.this.remove( obj );
         }
      };
   }

   public Task taskRemove( PartRecord pyroObject, PartRecord replacement )
   {
      return taskRemoveAll( new VectorFromArray<PartRecord>( pyroObject ), new VectorFromArray<PartRecord>( replacement ) );
   }

   public Task taskRemoveAll( List<PartRecord> pyroObjects, List<PartRecord> replacements )
   {
      return new APyroManReplaceDepOnTask<String, PartRecord>( this, pyroObjects, replacements, getDomains() )
      {
         public boolean add( PartRecord obj )
         {
            return PartList.this.add( obj );
         }
         public boolean remove( PartRecord obj )
         {
            return PartList.this.remove( obj );
         }
      };
   }

}
