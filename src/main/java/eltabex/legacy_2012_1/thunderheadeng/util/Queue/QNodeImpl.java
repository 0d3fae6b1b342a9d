/*
 * Doubly linked node holding one element, whose public prev and next links the queue classes
 * rewire directly.
 */
package eltabex.legacy_2012_1.thunderheadeng.util.Queue;

public class QNodeImpl {
   public Object   elem;
   public QNodeImpl   prev;
   public QNodeImpl   next;

public QNodeImpl(Object content) {
   elem = content;
   prev = null;
   next = null;
}
public QNodeImpl(Object content, QNodeImpl p, QNodeImpl n) {
   elem = content;
   prev = p;
   next = n;
}
   /**
    * Both neighbours must be non-null, so this only unlinks interior nodes, never the head or
    * tail.
    */
   public void remove()
   {
      next.prev = prev;
      prev.next = next;
      next = null;
      prev = null;
   }
   public void insert(QNodeImpl prevnode, QNodeImpl nextnode)
   {
      nextnode.prev = this;
      prevnode.next = this;
      prev = prevnode;
      next = nextnode;
   }
}
