package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theObservable;

/**
 * Utility class designed to filter objects that should not be rendered in
 * the model view.
 *
 */
public class DisplayFilter extends theObservable {

   private final Map<Class<?>, Predicate<?>> d_filters = new HashMap<>();
   private final Map<Class<?>, Predicate<?>[]> d_cachedFilters = new HashMap<>();
   
   /**
    * Every change drops the per-class hierarchy cache, because any registration can change the
    * filters that apply to a subclass.
    */
   public void changed(Class type) {
      clearCache();
      setChanged();
      tryFireNotification(type);
   }
   
   /** Registers a filter for the given type. */
   public <T> void registerFilter(Class<T> clazz, Predicate<? super T> filter) {
      // A null filter is rejected because removing a filter goes through removeFilter.
      assert (filter != null) : 
         "Filter must not be null. To remove a filter, use the method, " +
         "removeFilter.";
      Predicate<?> oldFilter = d_filters.put(clazz, filter);
      // Observers are notified only when the predicate really changes; registering an equal filter
      // again does nothing.
      if (!filter.equals(oldFilter)) {
         changed(clazz);
      }
   }
   
   /** Filter all objects of a given type. */
   public <T> void filterAllOfType(Class<T> type) {
      // This relies on rejectAll returning the same alwaysFalse instance, since isFilteringAllOf
      // checks for it by identity.
      registerFilter(type, Filters.rejectAll(type));
   }
   
   /** Removes the filter for the given type. */
   public <T> void removeFilter(Class<T> clazz) {
      Predicate<?> existing = d_filters.remove(clazz);
      if (existing != null) {
         changed(clazz);
      }
   }
   
   /** Checks if the passed type is being filtered. 
    * Returns true iff a filter in the type's hierarchy is 
    * Predicates::alwaysFalse. */
   public <T> boolean isFilteringAllOf(Class<T> type) {
      Predicate<?>[] filters = getHierarchyFilters(type);
      for (Predicate<?> filter : filters) {
         // Identity comparison: only the shared alwaysFalse instance counts, not an equivalent
         // predicate.
         if (filter == Predicates.alwaysFalse()) {
            return true;
         }
      }
      
      return false;
   }
   
   private void clearCache() {
      d_cachedFilters.clear();
   }
   
   /**
    * Calls filter with object.getClass(). Returns true if any filter rejects
    * the object.
    */
   public boolean filter(Object obj) { return filter(obj, obj.getClass()); }
   
   private boolean filter(Object obj, Class level) {
      Predicate<?>[] filters = getHierarchyFilters(level);
      for (Predicate filter : filters) {
         // One rejecting filter anywhere in the hierarchy is enough to hide the object.
         if (!filter.test(obj)) {
            return true;
         }
      }
      return false;
   }

   @SuppressWarnings("unchecked")
   private Predicate<?>[] getHierarchyFilters(Class clazz) {
      // synchronized to prevent concurrent modification of d_cachedFilters
      synchronized (d_cachedFilters) {
         // Results are cached per concrete class and stay valid until the next changed call.
         Predicate<?>[] filters = d_cachedFilters.get(clazz);
         if (filters == null) {
            List<Predicate<?>> flist = new ArrayList<>();
            getHierarchyFilters(clazz, flist);
            filters = flist.toArray(new Predicate<?>[flist.size()]);
            d_cachedFilters.put(clazz, filters);
         }
         
         return filters;
      }
   }
   

   private void getHierarchyFilters(
      Class clazz, List<Predicate<?>> filters
   ) {
      // collects the filters registered for the class, its superclasses and
      // its interfaces
      Predicate<?> filter = d_filters.get(clazz);
      if (filter != null) {
         filters.add(filter);
      }
      
      // Walks superclasses and interfaces recursively. An interface reached by more than one path
      // adds its filter more than once, which does not change the result.
      Class superClass = clazz.getSuperclass();
      if (superClass != null) {
         getHierarchyFilters(superClass, filters);
      }

      for (Class iface : clazz.getInterfaces()) {
         getHierarchyFilters(iface, filters);
      }
   }

}
