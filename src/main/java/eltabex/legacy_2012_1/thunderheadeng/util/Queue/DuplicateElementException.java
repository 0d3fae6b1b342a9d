/*
 * Unchecked exception with no message, created only through its no-argument constructor.
 */
package eltabex.legacy_2012_1.thunderheadeng.util.Queue;

public class DuplicateElementException
   extends RuntimeException
{
   private static final long serialVersionUID = -2973955900587347588L;

   public DuplicateElementException()
   {
      super();
   }
}
