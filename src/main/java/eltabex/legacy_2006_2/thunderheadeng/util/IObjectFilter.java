/*
 * A target type plus a per-object test; FilteredIterator keeps matches where shouldFilter is
 * false.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

public interface IObjectFilter<T>
{
    boolean shouldFilter(Object obj);
    Class<T> getType();
}
