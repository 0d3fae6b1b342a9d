package eltabex.legacy_2012_1.thunderheadeng.util.Queue;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Doubly linked queue with an optional size cap; head_node and tail_node are both null exactly
 * when the queue is empty.
 */
public class QImpl
implements Queue
{
   protected int        num_elem = 0;

   protected QNodeImpl  head_node;
   protected QNodeImpl  tail_node;
   private int          max_size;

/**
 * Defaults to Integer.MAX_VALUE, which leaves the size effectively uncapped.
 */
public QImpl() {
   this(Integer.MAX_VALUE);
}

public QImpl(int maxSize)
{
   max_size = maxSize;
   head_node = null;
   tail_node = null;
}
   /**
    * A smaller cap is enforced only on the next insert, which trims until num_elem fits.
    */
   public void setMaxSize(int maxSize)
   {
      max_size = maxSize;
   }
   public int getMaxSize()
   {
      return max_size;
   }

public String toString() {
   final StringBuffer   buf = new StringBuffer();

   buf.append("----" + num_elem + " elements in Queue-----\n");
   // Also prints the header to standard output as a side effect of building the string.
   System.out.println("----" + num_elem + " elements in Queue-----\n");
   Enumeration e = elements();
   int i = 0;
   while (e.hasMoreElements()) {
      buf.append(i++ + ": " + e.nextElement() + "\n");
   }

   buf.append("--------End of Queue-------\n");
   return buf.toString();
}
   /**
    *  Return the last element from the Q without removing it.
    *  @return java.lang.Object
    *  @exception NoSuchElementException
    **/
   public synchronized Object lastElement()
   throws NoSuchElementException
   {
      if (tail_node == null)
         throw (new NoSuchElementException());

      return (tail_node.elem);
   }
/**
 * Return the first element from the Q without removing it.
 * @return java.lang.Object
 * @exception NoSuchElementException
 */
public synchronized Object firstElement()
throws NoSuchElementException
{
   if (head_node == null)
      throw (new NoSuchElementException());

   return (head_node.elem);
}
   /**
    *  Insert an object into the front of the Q, dropping
    *  elements from the back if max size is exceeded.
    *  @param elem java.lang.Object
    **/
   public synchronized void insertFirst(Object elem)
   {
      // An empty queue gets one node that is both head and tail.
      if (head_node == null) {
         head_node = tail_node = new QNodeImpl(elem);
      }
      else {
         QNodeImpl   temp = new QNodeImpl (elem, null, head_node);
         head_node.prev = temp;
         head_node = temp;
      }

      num_elem ++;

      // The overflow is dropped from the opposite end, so the new element survives unless max_size
      // is zero or below; then the loop removes it too, and a negative cap ends in
      // NoSuchElementException once the queue is empty.
      while (num_elem > max_size)
         removeLast();
   }
   /**
    *  Insert an object into the back of the Q, overwriting
    *  least recent object if max size is exceeded.
    *  @param elem java.lang.Object
    **/
   public synchronized void insertLast(Object elem)
   {
      // Same as insertFirst but mirrored: appending to the tail drops from the head when the cap
      // is passed.
      if (head_node == null) {
         head_node = tail_node = new QNodeImpl(elem);
      }
      else {
         QNodeImpl   temp = new QNodeImpl (elem, tail_node, null);
         tail_node.next = temp;
         tail_node = temp;
      }

      num_elem ++;
      // With max_size 3 and elements A,B,C, inserting D leaves B,C,D.
      while (num_elem > max_size)
         removeFirst();
   }
   /**
    *  Remove the first element from the Q.
    *  @return First element of the Q.
    *  @exception NoSuchElementException
    */
   public synchronized Object removeFirst()
   throws NoSuchElementException
   {
      if (head_node == null) {
         throw (new NoSuchElementException());
      }

      Object   result = head_node.elem;
      num_elem --;

      // A single node is both head and tail, so both ends must be cleared together.
      if (head_node == tail_node) {
         tail_node = null;
         head_node = null;
      }
      else {
         QNodeImpl   newhead = head_node.next;
         // Unlinks the old head so the new head has no back reference.
         newhead.prev = null;
         head_node = newhead;
      }

      return (result);
   }
   /**
    *  Remove the last element from the Q.
    *  @return Last element of the Q.
    *  @exception NoSuchElementException
    */
   public synchronized Object removeLast()
   throws NoSuchElementException
   {
      if (head_node == null) {
         throw (new NoSuchElementException());
      }

      Object   result = tail_node.elem;
      num_elem --;

      // A single node is both head and tail, so both ends must be cleared together.
      if (head_node == tail_node) {
         tail_node = null;
         head_node = null;
      }
      else {
         QNodeImpl   newtail = tail_node.prev;
         newtail.next = null;
         tail_node = newtail;
      }

      return (result);
   }

public synchronized int size() {
   return (num_elem);
}
   /**
    *  Return an enumeration of objects in the que.
    *  @return java.lang.Enumeration
    **/
   public synchronized Enumeration elements()
   {
      // Snapshots the elements into a fixed enumeration, so later queue changes do not affect it.
      int         len=num_elem;
      FixEnumImpl  the_enum = new FixEnumImpl (len);
      QNodeImpl   cur_node = head_node;

      for (int indx=0; indx<len; indx ++) {
         the_enum.addMember(cur_node.elem);
         cur_node = cur_node.next;
      }

      return (the_enum);
   }

/**
 * Synchronized, like the other mutators.
 */
public synchronized void clear() {
   num_elem = 0;
   head_node = null;
   tail_node = null;
}
   /**
    *  Return a copy of the current object holding the same elements.
    *  @return  an object
    **/
   public synchronized Object clone()
   {
      // The copy always gets the default uncapped size, not this queue's max_size.
      QImpl   result = new QImpl();
      int         len=num_elem;
      QNodeImpl   cur_node = head_node;

      for (int indx=0; indx<len; indx ++) {
         result.insertLast(cur_node.elem);
         cur_node = cur_node.next;
      }
      return (result);
   }
}
