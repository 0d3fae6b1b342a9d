package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * A filter to apply to an item. By implementing this interface you can define
 * Objects which represent filters on another Object.
 * 
 * @param <T>
 *           The type of object to filter.
 */
public interface IObjectFilter<T> {

   /**
    * Indicates whether the item should be filtered.
    * 
    * @param item
    *           to check.
    * @return true iff obj should be filtered (i.e. not used).
    */
   public boolean shouldFilter(T item);

}
