package eltabex.legacy_2012_1.thunderheadeng.util.Queue;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration over a fixed number of members, added in order before it is read.
 */
public class FixEnumImpl implements Enumeration
{
   private final Object[] members;
   private int num_added;
   private int next_ix;

   public FixEnumImpl(int len)
   {
      // Capacity is fixed at len; adding more members than that throws
      // ArrayIndexOutOfBoundsException.
      members = new Object[len];
   }

   public void addMember(Object obj)
   {
      members[num_added++] = obj;
   }

   public boolean hasMoreElements()
   {
      // Counts only members added so far, so members added while reading become visible.
      return next_ix < num_added;
   }

   public Object nextElement()
   {
      if (next_ix >= num_added)
         throw new NoSuchElementException();
      return members[next_ix++];
   }
}
