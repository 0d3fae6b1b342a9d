/*
 * Keeps smoke detector records in an ordered list, keyed by a label that matches without regard to
 * case, and also hands each record to the base manager. add turns away a record whose label is
 * already present, and otherwise stores it in both places and fires an added event. remove takes
 * it out of both and fires a removed event. The task factories are anonymous subclasses whose add
 * and remove call back into this list, so the shared add, replace and make-unique logic changes
 * this list through those two methods. Lookups, size, iteration and arrays read only the local
 * list.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.domain.dependencies.APyroManReplaceDepOnTask;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class SmodList
extends
   APyroDomainManager<String, SmodRecord>
implements
   Serializable
{
   static final long serialVersionUID = 1698158972204305638L;

   /**
    * Local ordered store that indexOf, get, size, iteration and toArray all read, so add and
    * remove must keep it in step with the base manager.
    */
   private final List<SmodRecord> d_recs;

   public SmodList()
   {
      d_recs = new ArrayList<SmodRecord>();
   }


   public boolean add(SmodRecord smod)
   {
      // A duplicate label is turned away before any change, so no event fires. Labels compare
      // without regard to case, so "smod" blocks "SMOD".
      if (this.contains(smod.getLabel()))
      {
         return false;
      }
      // ArrayList.add returns true, so the base manager's add always runs, and its result becomes
      // the return value.
      boolean ret = d_recs.add(smod) && super.add(smod);
      fireDomainEvent(new PyroDomainEvent(this,smod,SmodRecord.class,PyroDomainEvent.OBJECT_ADDED));
      return ret;
   }

   public boolean remove(SmodRecord smod)
   {
      // When the record is not in the local list, short-circuiting skips the base manager's
      // remove, and the removed event below still fires.
      boolean ret = d_recs.remove(smod) && super.remove(smod);
      fireDomainEvent(new PyroDomainEvent(this,smod,SmodRecord.class,PyroDomainEvent.OBJECT_REMOVED));
      return ret;
   }

   /**
    * Returns the index of the first occurrence of the specified ID in this list.
    */
   public int indexOf(String label)
   {
      // Linear scan in which the first match wins. It returns -1 when no label matches, which
      // includes an empty list.
      for (int i = 0; i < this.d_recs.size(); i++)
      {
         if (d_recs.get(i).getLabel().equalsIgnoreCase(label))
         {
            return i;
         }
      }
      return -1;
   }

   public Task taskAddAll(final Collection<? extends SmodRecord> streams)
   {
      return new APyroManAddTask<String, SmodRecord>(this, streams)
      {
         public boolean add(SmodRecord obj)
         {
            return SmodList.this.add(obj);
         }

         public boolean remove(SmodRecord obj)
         {
            return SmodList.this.remove(obj);
         }

      };
   }

   /**
    * Hands the records to remove, their replacements and the domains to the replace task, whose
    * add and remove call back into this list.
    */
   public Task taskRemoveAll(List<SmodRecord> streams, List<SmodRecord> replacements)
   {
      return new APyroManReplaceDepOnTask<String, SmodRecord>(this,streams,replacements,getDomains())
      {
          public boolean add(SmodRecord obj)
          {
             return SmodList.this.add(obj);
          }

          public boolean remove(SmodRecord obj)
          {
             return SmodList.this.remove(obj);
          }
      };
   }

   public boolean contains(String name)
   {
      return indexOf(name) >= 0;
   }

   public SmodRecord get(String name)
   {
      int ix = indexOf(name);
      if (ix >= 0)
      {
         // indexOf runs a second time here and gives the same index as ix.
         return this.d_recs.get(indexOf(name));
      }
      else
      {
         return null;
      }
   }

   public SmodRecord get(SmodRecord pyroObj)
   {
      return this.get(pyroObj.getLabel());
   }

   public boolean canMakeUnique(SmodRecord pyroObj)
   {
      return true;
   }

   public Task taskMakeUnique(SmodRecord pyroObj)
   {
      // The new name comes from getUniqueName over this list and the record's current label. It is
      // applied through the record's own label task.
      return new AMakeUniqueNameTask<SmodRecord>(getDomains(),pyroObj)
      {
         protected Task taskMakeUnique(SmodRecord obj)
         {
            return obj.taskSetLabel(
               APyroDomainManager.getUniqueName(
                  SmodList.this, obj.getLabel()));
         }
      };
   }

   public String describeObject(SmodRecord pyroObj)
   {
      return pyroObj.getLabel();
   }

   public int size()
   {
      return this.d_recs.size();
   }

   public boolean isEmpty()
   {
      return this.d_recs.isEmpty();
   }

   public SmodRecord[] toArray()
   {
      return this.d_recs.toArray(
         new SmodRecord[this.size()]);
   }

   public SmodRecord[] toArray(SmodRecord[] the)
   {
      return this.d_recs.toArray(the);
   }

   public Class<SmodRecord> getVClass()
   {
      return SmodRecord.class;
   }

   public Class<String> getKClass()
   {
      return String.class;
   }

   public Collection<? extends SmodRecord> toCollection()
   {
      return new
         PyroCollection<SmodRecord>(this);
   }

   public Iterator<SmodRecord> iterator()
   {
      return this.d_recs.iterator();
   }
}
