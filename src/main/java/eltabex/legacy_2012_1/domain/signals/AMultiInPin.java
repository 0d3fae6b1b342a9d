/*
 * A concrete pin store for inputs that accept several out pins, up to a fixed maximum. Connections
 * are kept in an identity-hashed ListSet. connect, disconnect and clone keep that list in step,
 * and callers see it only as a read-only view.
 */
package eltabex.legacy_2012_1.domain.signals;

import java.util.Collections;
import java.util.Set;

import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.ListSet;

public abstract class AMultiInPin extends AInPin {
   static final long serialVersionUID = 1;

   /**
    * This is the upper bound on connections. Integer.MAX_VALUE means unbounded.
    */
   private final int d_maxConnections;
   @SkipDep private ListSet<IOutPin> d_connections;

   // -------------------------------------------------------------
   // constructors
   public AMultiInPin(ISignalSink sink, int numPossibleConnections) {
      super(sink);

      // A finite bound presizes the list. The unbounded case uses the default capacity, which
      // avoids an allocation of MAX_VALUE slots.
      if (numPossibleConnections != Integer.MAX_VALUE)
         d_connections = new ListSet<IOutPin>(numPossibleConnections, IdentityHasher.INSTANCE);
      else
         d_connections = new ListSet<IOutPin>(IdentityHasher.INSTANCE);

      d_maxConnections = numPossibleConnections;
   }

   // -------------------------------------------------------------
   // Object overrides
   public Object clone() { // ICloneRequired
      AMultiInPin clone = (AMultiInPin) super.clone();
      // The clone gets its own list holding the same out pin objects, so connecting or
      // disconnecting on one copy does not change the other.
      clone.d_connections = new ListSet<IOutPin>(IdentityHasher.INSTANCE, d_connections);
      return clone;
   }
   public boolean equals(Object obj) { 
      if (!(obj instanceof AMultiInPin)) return false;
      AMultiInPin pin = (AMultiInPin) obj;
      return super.equals(obj) && d_maxConnections == pin.d_maxConnections;
   }
   public int hashCode() { return super.hashCode() + 0x3884f + d_maxConnections; }
   
   // -------------------------------------------------------------
   // IInPin interface
   public boolean canConnect(IOutPin pin2) {
      // A pin that is otherwise acceptable is still refused once the list holds d_maxConnections
      // entries.
      return super.canConnect(pin2) && d_connections.size() < d_maxConnections;
   }
   public void connect(IOutPin pin2) {
      // Callers must check canConnect first. With assertions off, a full or incompatible pin is
      // added anyway.
      assert canConnect(pin2);
      d_connections.add(pin2);
      super.connect(pin2);
   }
   public boolean disconnect(IOutPin pin2) {
      // When the pin was not connected, this returns false at once and does not call super.
      if (!d_connections.remove(pin2))
         return false;
      return super.disconnect(pin2);
   }
   /**
    * The list is emptied directly, without calling disconnect for each pin, and the result is
    * always true.
    */
   public boolean disconnectAll() {
      d_connections.clear();
      return true;
   }

   public Set<? extends IOutPin> getConnections() { return Collections.unmodifiableSet(d_connections); }

}
