/*
 * Accumulates the net effect of a batch of rasterization edits for listeners: objects added,
 * objects removed, objects changed with general, selection or visibility flags, and a preview mode
 * flag. The add, remove and change methods reconcile against one another. An object added and then
 * removed within one batch leaves no trace, while one removed and then added is reported as
 * changed. eventDispatched clears the batch but keeps the set of present objects, so the event can
 * go on collecting. merge folds an event that carries only a preview mode change into its
 * neighbour.
 */
package eltabex.legacy_2006_2.events;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2006_2.domain.rasterization.FDSObjectRasterization;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;

public class FDSRasterDomainEvent extends ADomainEvent
{
   /**
    * Bit flags OR-ed together in Change, so one object can carry several kinds at once. For
    * example, selection plus visibility gives 6.
    */
   public final static byte CHANGE_GENERAL = 1;
   public final static byte CHANGE_SELECTION = 2;
   public final static byte CHANGE_VISIBILITY = 4;

   /**
    * Objects considered present. eventDispatched does not clear it, so it carries across batches
    * and decides which later changes are recorded.
    */
   private final Set<FDSObjectRasterization> d_objs = new HashSet<FDSObjectRasterization>();
   private final Set<FDSObjectRasterization> d_objsAdded = new HashSet<FDSObjectRasterization>();
   private final Set<FDSObjectRasterization> d_objsRemoved = new HashSet<FDSObjectRasterization>();
   /**
    * At most one Change per object, and only for objects that are present and not added in this
    * batch.
    */
   private final Map<FDSObjectRasterization, Change> d_changes = new HashMap<FDSObjectRasterization, Change>();
   private boolean d_previewChanged = false;

   public static class Change
   {
      private byte d_changes = 0;
      private final FDSObjectRasterization d_obj;
      private Change(FDSObjectRasterization obj)
      {
         super();
         d_obj = obj;
      }
      private void addChange(byte change)
      {
         d_changes |= change;
      }
      public FDSObjectRasterization getObject()
      {
         return d_obj;
      }
      public int getChanges()
      {
         return d_changes;
      }
      public boolean isSelectionChanged()
      {
         return (d_changes & CHANGE_SELECTION) == CHANGE_SELECTION;
      }
      public boolean isVisbilityChanged()
      {
         return (d_changes & CHANGE_VISIBILITY) == CHANGE_VISIBILITY;
      }
      public boolean isChanged()
      {
         return (d_changes & CHANGE_GENERAL) == CHANGE_GENERAL;
      }
   }

   public boolean hasChanges()
   {
      return d_previewChanged || !d_objsAdded.isEmpty() || !d_objsRemoved.isEmpty() || !d_changes.isEmpty();
   }

   /**
    * Like hasChanges but ignoring the preview flag; merge uses it to spot events whose only
    * content is a preview mode change.
    */
   private boolean hasObjectChanges()
   {
      return !d_objsAdded.isEmpty() || !d_objsRemoved.isEmpty() || !d_changes.isEmpty();
   }

   public static FDSRasterDomainEvent previewModeChangedEvent()
   {
      FDSRasterDomainEvent evt = new FDSRasterDomainEvent();
      evt.previewModeChanged();
      return evt;
   }

   public void previewModeChanged()
   {
      d_previewChanged = true;
   }

   public boolean isPreviewModeChanged()
   {
      return d_previewChanged;
   }

   public void objectsAdded(FDSObjectRasterization ...objs)
   {
      for (FDSObjectRasterization obj : objs)
      {
         objectAdded(obj);
      }
   }

   public void objectsAdded(Collection<? extends FDSObjectRasterization> objs)
   {
      for (FDSObjectRasterization obj : objs)
      {
         objectAdded(obj);
      }
   }

   public void objectAdded(FDSObjectRasterization obj)
   {
      // Adding an object that is already present does nothing.
      if (d_objs.add(obj))
      {
         if (!d_objsRemoved.remove(obj)) // if not removed, finally added
         {
            d_objsAdded.add(obj);
         }
         else // remove-to-add, which means changed
         {
            // The object is now present and not in the added set, so objectChanged records a
            // general change for it.
            objectChanged(CHANGE_GENERAL, obj);
         }
      }
   }

   public Set<FDSObjectRasterization> getObjectsAdded()
   {
      return d_objsAdded;
   }

   public void objectsRemoved(FDSObjectRasterization ...objs)
   {
      for (FDSObjectRasterization obj : objs)
      {
         objectRemoved(obj);
      }
   }

   public void objectsRemoved(Collection<? extends FDSObjectRasterization> objs)
   {
      for (FDSObjectRasterization obj : objs)
      {
         objectRemoved(obj);
      }
   }

   public void objectRemoved(FDSObjectRasterization obj)
   {
      // Removing an object that is not present is ignored.
      if (d_objs.remove(obj))
      {
         // An object added in this batch and then removed cancels out and ends up in neither set.
         if (!d_objsAdded.remove(obj)) // if not added, finally removed
         {
            // Pending changes are dropped, since the removal is all that gets reported.
            d_changes.remove(obj);
            d_objsRemoved.add(obj);
         }
      }
   }

   public Set<FDSObjectRasterization> getObjectsRemoved()
   {
      return d_objsRemoved;
   }

   public void objectsChanged(byte change, FDSObjectRasterization ...objs)
   {
      for (FDSObjectRasterization obj : objs)
      {
         objectChanged(change, obj);
      }
   }

   public void objectsChanged(byte change, Collection<? extends FDSObjectRasterization> objs)
   {
      for (FDSObjectRasterization obj : objs)
      {
         objectChanged(change, obj);
      }
   }

   public void objectChanged(byte change, FDSObjectRasterization obj)
   {
      // Objects that are absent, or newly added in this batch, get no Change entry; a new object
      // is reported only as added.
      if (d_objs.contains(obj) && !d_objsAdded.contains(obj))
      {
         Change c = d_changes.get(obj);
         if (c == null)
         {
            c = new Change(obj);
            d_changes.put(obj, c);
         }
         c.addChange(change);
      }
   }

   public Collection<Change> getChanges()
   {
      return d_changes.values();
   }

   public void objectChanged(FDSObjectRasterization obj)
   {
      objectChanged(CHANGE_GENERAL, obj);
   }

   public void objectVisibilityChanged(FDSObjectRasterization obj)
   {
      objectChanged(CHANGE_VISIBILITY, obj);
   }

   public void objectSelectionChanged(FDSObjectRasterization obj)
   {
      objectChanged(CHANGE_SELECTION, obj);
   }

   @Override
   public void eventDispatched()
   {
      // d_objs is not cleared, so presence carries into the next batch.
      d_objsAdded.clear();
      d_objsRemoved.clear();
      d_changes.clear();
      d_previewChanged = false;
   }

   /**
    * Only preview mode changes are merged: whichever event carries only that flag passes it to the
    * other, and the event that has absorbed it is kept. All other combinations are kept as
    * separate events.
    */
   @Override
   public IDomainEvent.MergeResult merge(IDomainEvent nextEvent)
   {
      if (!(nextEvent instanceof FDSRasterDomainEvent))
         return IDomainEvent.MergeResult.keepBoth();

      FDSRasterDomainEvent evt = (FDSRasterDomainEvent)nextEvent;

      // Because the next event is checked first, when both events carry only a preview change, the
      // current one takes it and is kept.
      if (evt.isPreviewModeChanged() && !evt.hasObjectChanges())
      {
         previewModeChanged();
         return IDomainEvent.MergeResult.keepCurrent();
      }
      else if (isPreviewModeChanged() && !hasObjectChanges())
      {
         evt.previewModeChanged();
         return IDomainEvent.MergeResult.keepNext();
      }

      return IDomainEvent.MergeResult.keepBoth();
   }

   @Override
   public String toString()
   {
      String str = "";

      if (!d_objsAdded.isEmpty())
      {
         str = addMessage(str, d_objsAdded.size(), "Added");
      }
      if (!d_objsRemoved.isEmpty())
      {
         str = addMessage(str, d_objsRemoved.size(), "Removed");
      }
      if (!d_changes.isEmpty())
      {
         int numChangedGeneral = countChanges(CHANGE_GENERAL);
         if (numChangedGeneral > 0)
         {
            str = addMessage(str, numChangedGeneral, "Changed");
         }
         int numChangedVisibility = countChanges(CHANGE_VISIBILITY);
         if (numChangedVisibility > 0)
         {
            str = addMessage(str, numChangedVisibility, "Visibility Changed");
         }
         int numChangedSelection = countChanges(CHANGE_SELECTION);
         if (numChangedSelection > 0)
         {
            str = addMessage(str, numChangedSelection, "Selection Changed");
         }
      }
      if (isPreviewModeChanged())
      {
         // The count shown for a preview mode change is every present object, not only the changed
         // ones.
         str = addMessage(str, d_objs.size(), "Preview Mode Changed");
      }
      return str;
   }

   private String addMessage(String str, int count, String type)
   {
      if (str.length() > 0)
         str += System.getProperty("line.separator");
      str += "FDSRasterDomainEvent: " + type + " (" + count + " objects)";
      return str;
   }

   /**
    * Counts entries whose bits include all bits of type. With a single-bit flag, this is the
    * number of objects carrying that flag.
    */
   private int countChanges(int type)
   {
      int numChanges = 0;
      for (Change c : d_changes.values())
      {
         if ((c.getChanges() & type) == type)
         {
            numChanges++;
         }
      }
      return numChanges;
   }
}
