package eltabex.legacy_2012_1.thunderheadeng.util.Queue;

import java.util.Hashtable;

/**
 * Queue that holds each element at most once, as judged by equals; an insert moves an existing
 * equal element to the new end.
 */
public class UniqQImpl
extends
   QImpl
implements
   UniqueQueue
{
   /**
    * Looked up by element, falling back to a linear scan when the lookup misses.
    */
   protected Hashtable  hash_table = new Hashtable();

   public UniqQImpl()
   {
      super();
   }

   public UniqQImpl(int maxSize)
   {
      super(maxSize);
   }

   /**
    * Insert an object into the front of the Q, first removing any
    * equal element already in it.
    * @param elem java.lang.Object
    */
   public synchronized void insertFirst(Object elem)
   {
      // Removing first keeps at most one equal element, at the end just inserted.
      removeElement(elem);
      super.insertFirst(elem);
   }

   /**
    * Insert an object into the back of the Q, first removing any
    * equal element already in it.
    * @param elem java.lang.Object
    */
   public synchronized void insertLast(Object elem)
   {
      removeElement(elem);
      super.insertLast(elem);
   }

   /**
    * Remove the first element from the Q.
    * @return First element of the Q, or null if the Q is empty.
    */
   public synchronized Object removeFirst()
   {
      // Returns null on an empty queue instead of throwing as the base class does.
      if(head_node == null)
         return  null;
      // The key passed here is the node, not the element.
      hash_table.remove(head_node);
      return  super.removeFirst();
   }

   /**
    * Remove the last element from the Q.
    * @return Last element of the Q, or null if the Q is empty.
    */
   public synchronized Object removeLast()
   {
      if(tail_node == null)
         return  null;
      hash_table.remove(tail_node);
      return  super.removeLast();
   }

   public synchronized int size()
   {
      return  num_elem;
   }

   /**
    * Return a copy of the current object holding the same elements.
    * @return  an object
    */
   public synchronized Object clone()
   {
      // Inserting one by one also removes any duplicates, and the copy is uncapped.
      UniqQImpl  result = new UniqQImpl();
      int len=num_elem;
      QNodeImpl  cur_node = head_node;

      for(int indx=0; indx<len; indx ++)
      {
         result.insertLast(cur_node.elem);
         cur_node = cur_node.next;
      }

      return  result;
   }

   public synchronized void clear()
   {
      hash_table.clear();
      super.clear();
   }

   /**
    * Remove the node holding the given element, or an equal one.
    * @param element java.lang.Object
    * @return true if an element was removed
    */
   public synchronized boolean removeElement(Object element)
   {
      QNodeImpl   mynode;

      // Runs a linear equals scan when the table has no entry for the element.
      mynode = (QNodeImpl)hash_table.get(element);
      if (mynode == null)
      {
         if ((mynode = getEquivalentNode(element)) == null)
            return false;
      }

      hash_table.remove(element);
      boolean bRemove = true;
      // When the node is head or tail, only that end pointer is moved; the new end keeps its link
      // to the removed node.
      if (mynode == head_node)
      {
         head_node = mynode.next;
         bRemove = false;
      }
      if (mynode == tail_node)
      {
         tail_node = mynode.prev;
         bRemove = false;
      }

      if (bRemove)
         mynode.remove();
      // Counted down once whichever branch unlinked the node.
      num_elem--;

      return true;
   }

   /**
    * Scans at most num_elem nodes from the head; elements must be non-null because equals is
    * called on them.
    */
   private QNodeImpl getEquivalentNode(Object obj)
   {
        if (head_node == null)
            return null;
            
        QNodeImpl cur = head_node;
        for(int i=0; i<num_elem; i++)
        {
            if (cur.elem.equals(obj))
                return cur;
            cur = cur.next;
        }
        
        return null;
    }
}
