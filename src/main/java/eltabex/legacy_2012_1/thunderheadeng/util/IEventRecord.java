package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Set;

/**
 * An interface for userspace objects defined by 'ObjT' to query an armada of
 * ease-of-access goodies. All of which (to be) implemented by Events. 
 * 
 * @param <ObjT>
 *           to-be-specifid object type
 */
public interface IEventRecord<ObjT> {
   /** Indicates if any changes where recorded */
   boolean isModified();

   /** Indicates if any objects were added. */
   boolean hasAddedObjs();

   /** Returns a copy of the set of added objects. */
   Set<ObjT> getAddedObjs();

   /** Indicates if any objects were removed. */
   boolean hasRemovedObjs();

   /** Returns a copy of the set of removed objects. */
   Set<ObjT> getRemovedObjs();

   /** Indicates if any type of object has changed */
   boolean hasChangedObjs();

   /** Returns a copy of the set of all change-types. */
   Set<Object> getChanges();
   
   /** Indicates if any of the objects of the given change-types have changed. */
   boolean hasChangedObjs(Object... changes);

   /** Indicates if the given change-types are the only changes (across all objects). */
   boolean areChangesExclusiveTo(Object... changes);

   /** Returns a copy of the set of objects of the given change-types that have changed. */
   Set<ObjT> getChangedObjs(Object... changes);

   /** Returns a copy of the set of objects that have changed, but not of the givern change-types. */
   Set<ObjT> getChangedNotOfType(Object... changes);

   /** Returns true if any type of modification was to the given object. */
   boolean isChanged(Object obj);
   
   /** Returns true if the given obj is modified in any way (regardless of change), and false otherwise. 
    * @param obj The object to check for modification.
    * @return <code>true</code> if the given object was modified, otherwise <code>false</code>.
    */
   boolean containsChange(Object obj);

   /**
    * Convenience method for checking for only adds. If the only modifications that occured were 
    * additions, then true will be returned, and otherwise false.
    * 
    * @return Whether the only modifications that occurred were additions.
    */
   boolean areAddsOnly();

   /**
    * Convenience method for checking for only removes. If the only modifications that occurred were
    * removes, then true will be returned, and otherwise false.
    * 
    * @return Whether the only modifications that occurred were removes.
    */
   boolean areRemovesOnly();

   /**
    * Convenience method for checking for only changes. If the only modifications that occurred were
    * changes to existing objects, then true will be returned, and otherwise false.
    * 
    * @return Whether the only modifications that occurred were changes.
    */
   boolean areChangesOnly();
}
