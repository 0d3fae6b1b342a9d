/*
 * Queue that can also remove one given element, returning whether it did.
 */
package eltabex.legacy_2012_1.thunderheadeng.util.Queue;

public interface UniqueQueue extends Queue
{
   public boolean removeElement(Object element);
}
