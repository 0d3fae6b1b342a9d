package eltabex.legacy_2012_1.domain.quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.AcceptAllFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.util.Util;

/**
 * General-purpose class for replacing static and object quantities when an object is deleted.
 */
public abstract class QuantityReplacer {
  private final PyroMod d_domain;

  /**
   * Construct quantity replacer.  
   * @param domain domain containing quantities
   */
  public QuantityReplacer(PyroMod domain) {
    d_domain = domain;
  }

  /**
   * Quick check on whether a quantity replacement can work.  If this returns false, the parent
   * object isn't valid.  If this returns true, you must still check the details.
   * Default returns true for all cases; override as necessary.
   * @param old quantity that is going to be replaced
   * @param repl replacement quantity
   * @return {@code true} if replacement is potentially valid
   */
  protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
    return true;
  }
  
  /**
   * Get a task that will replace the specified quantity.  Note that {@code newQuant} may be null.
   * @param oldQuant old quantity in problem
   * @param newQuant new quantity (or <tt>null</tt> to delete)
   * @return task to change quantity
   */
  protected abstract Task taskReplaceQuant(IQuantity oldQuant, IQuantity newQuant);

  /**
   * Remove invalid replacements of specified quantity.
   * @param <T> replacement type
   * @param old old object to delete
   * @param objs set of possible replacement objects of type {@code T}
   * @param refedQuantity quantity referencing old object
   */
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs, IQuantity refedQuantity) {
    removeInvalidReplacements(old, objs, Arrays.asList(refedQuantity));
  }
  
  /** 
   * Remove invalid replacements of specified quantities.
   * @param <T> replacement type
   * @param old old object to delete
   * @param objs set of possible replacement objects of type {@code T}
   * @param refedQuantities quantities referencing old object
   */
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs, 
      Collection<? extends IQuantity> refedQuantities) {
    // References are computed once here and reused by both passes below, so each quantity is
    // scanned for the old object only once per call.
    List<Pair<ObjectQuantity, int[]>> quantRefs = getObjectRefs(old, refedQuantities);
    
    for (Pair<ObjectQuantity, int[]> ref : quantRefs) {
      for (int ix : ref.v2) {
        // Type and filter for index ix come from the quantity type, so a candidate must satisfy
        // every index that referred to the old object, across every referencing quantity.
        Util.removeAllNotOfType(objs, ref.v1.get().requiredTypes[ix]);
        
        IObjectFilter filter = ref.v1.get().typeFilters[ix];
        // AcceptAllFilter is skipped only to avoid a pointless pass over the set; running it would
        // remove nothing.
        if(!(filter instanceof AcceptAllFilter)){
          for (Iterator<T> it = objs.iterator(); it.hasNext();) {
            T obj = it.next();
            if(filter.shouldFilter(obj)){
              it.remove();
            }
          }
        }

      }
    }
    
    // Check remaining objects for out-of-scope problems
    for (Iterator<?> objit = objs.iterator(); objit.hasNext();) {
      // Elements are read as Object because the set may hold null, standing for replacing with
      // nothing.
      Object prod = objit.next();
      // May be null when we're replacing with null
      if (prod == null || !(prod instanceof IPyroObject))
        continue;
      for (Pair<ObjectQuantity, int[]> ref : quantRefs) {
        // A trial quantity is built with the candidate in place of the old object, then offered to
        // canReplaceQuant; one rejecting quantity is enough to drop the candidate.
        ObjectQuantity newQuant = replaceObjRef(ref.v1, ref.v2, (IPyroObject) prod);
        if (!canReplaceQuant(ref.v1, newQuant)) {
          objit.remove();
          // The candidate is already removed, so later quantities need not be checked and remove
          // must not be called twice.
          break;
        }
      }
    }
  }
  
  /**
   * Get a task to replace a dependency.  
   * @param old old parent object of quantity
   * @param replacement replacement object (or <tt>null</tt> to delete)
   * @param refedQuantity quantity to be replaced
   * @return task to change quantity
   * @see #taskReplaceQuant
   */
  public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement,
      IQuantity refedQuantity) {
    return taskReplaceDep(old, replacement, Arrays.asList(refedQuantity));
  }

  /**
   * Get a task to replace a dependency, in multiple quantities.
   * @param old old parent object of quantity
   * @param replacement replacement object for the parent (or <tt>null</tt> to delete)
   * @param refedQuantities quantities to be replaced
   * @return task to change quantity
   * @see #taskReplaceQuant
   */
  public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement,
      final Collection<? extends IQuantity> refedQuantities) {
    // Each reference becomes its own subtask, so the change is applied as one composite task
    // across all affected quantities.
    return new CompositeTask(d_domain) {
      @Override
      protected void queueBeginRuntimeTasks() {
        // References are collected when the task runs, not when it is created
        List<Pair<ObjectQuantity, int[]>> quantRefs = getObjectRefs(old, refedQuantities);
        
        for (Pair<ObjectQuantity, int[]> ref : quantRefs) {
          // A null replacement passes a null new quantity, which taskReplaceQuant takes as
          // deletion of the old quantity.
          ObjectQuantity newQuant = (replacement == null ? null : replaceObjRef(ref.v1, ref.v2, replacement));
          addTask(taskReplaceQuant(ref.v1, newQuant));
        }
      }
    };
  }

  
  /**
   * Get an object quantity with the same quantity type as the specified quantity, but with parent
   * {@code newObj}.  The {@code ixes} parameter specifies which indexes into the quantity should
   * have their parent swapped.  (Generally, there will be only one, but in some cases a quantity
   * may reference the same object in multiple indexes).
   * @param quant old quantity to be replaced
   * @param ixes index(es) into the quantity to swap out
   * @param newObj new object for the swapped parents
   * @return new object quantity based on old one
   */
  private static ObjectQuantity replaceObjRef(ObjectQuantity quant, int[] ixes, IPyroObject newObj) {
    // The old quantity's argument array is copied, never changed in place, so the old quantity
    // stays intact for undo or comparison.
    IPyroObject[] newArgs = Arrays.copyOf(quant.objects, quant.objects.length);
    for (int ix : ixes) {
      // Every index holding the old object is swapped; for example objects {A, B, A} with ixes {0,
      // 2} and new object C gives {C, B, C}.
      newArgs[ix] = newObj;
    }
    return quant.get().create(newArgs);
  }
  
  /**
   * Get all references to the given object from among the list of refed quantities
   * @param obj object to be checked 
   * @param refedQuants list of quantities to be checked
   * @return list of (quantity, index) pairs
   */
  private static List<Pair<ObjectQuantity, int[]>> getObjectRefs(IPyroObject obj, 
      Collection<? extends IQuantity> refedQuants) {
    List<Pair<ObjectQuantity, int[]>> result = new ArrayList<Pair<ObjectQuantity, int[]>>();
    // One scratch list is reused for every quantity and cleared only after a match is recorded;
    // when a quantity has no match it is already empty, so nothing carries over.
    List<Integer> ixes = new ArrayList<Integer>();
    
    for (IQuantity refedQuant : refedQuants) {
      // Only object quantities hold object arguments; static quantities can never refer to the
      // object and are skipped.
      if (!(refedQuant instanceof ObjectQuantity))  
        continue;
      ObjectQuantity oq = (ObjectQuantity) refedQuant;
      
      for (int m = 0; m < oq.objects.length; m++) {
        // Matching is by identity, not equals, so only the exact instance being deleted is found.
        if (oq.objects[m] == obj) {
          ixes.add(m);
        }
      }
      // Quantities that do not refer to the object produce no pair, so every pair in the result
      // has at least one index.
      if (ixes.isEmpty())  
        continue;
      result.add(new Pair<ObjectQuantity, int[]>(oq, theUtil.toIntArray(ixes)));
      
      ixes.clear();
    }
    return result;
  }
}
