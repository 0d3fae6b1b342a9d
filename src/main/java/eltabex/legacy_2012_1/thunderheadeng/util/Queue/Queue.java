package eltabex.legacy_2012_1.thunderheadeng.util.Queue;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Double-ended queue: elements can be added and removed at either end.
 */
public interface Queue  extends Cloneable
{
   /**
    *  Return the last element from the Q without removing it.
    *  @return java.lang.Object
    *  @exception NoSuchElementException
    **/
   public Object lastElement()
   throws NoSuchElementException;
   /**
    *  Return the first element from the Q without removing it.
    *  @return java.lang.Object
    *  @exception NoSuchElementException
    **/
   public Object firstElement()
   throws NoSuchElementException;
   /**
    *  Insert an object into the front of the Q.
    *  @param elem java.lang.Object
    **/
   public void insertFirst(Object elem);
   /**
    *  Insert an object into the back of the Q.
    *  @param elem java.lang.Object
    **/
   public void insertLast(Object elem);
   /**
    *  Remove the first element from the Q.
    *  @return First element of the Q.
    *  @exception NoSuchElementException
    **/
   public Object removeFirst()
   throws NoSuchElementException;
   /**
    *  Remove the last element from the Q.
    *  @return Last element of the Q.
    *  @exception NoSuchElementException
    **/
   public Object removeLast()
   throws NoSuchElementException;
   /**
    *  Return number of objects in the Q.
    *  @return  number of elements.
    **/
   public int size();
   /**
    *  Return an enumeration of objects in the que.
    *  @return java.lang.Enumeration
    **/
   public Enumeration elements();
   /**
    *  Clear the Q (i.e., remove all elements).
    **/
   public void clear();
   /**
    *  Return a copy of the current object.
    *  @return  an object
    **/
   public Object clone();
}
