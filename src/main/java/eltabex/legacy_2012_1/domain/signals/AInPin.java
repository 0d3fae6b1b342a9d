/*
 * An abstract input pin is bound to one signal sink, and subclasses supply the set of out pins
 * connected to it. From that set it derives equality, the hash, the connected sources and a
 * dependency snapshot. It also filters candidate replacement sources and builds an undoable task
 * that moves connections from one source to same-named pins on another. Here connect and
 * disconnect do nothing; subclasses that store connections override them and call super.
 */
package eltabex.legacy_2012_1.domain.signals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.ICloneRequired;
import eltabex.legacy_2012_1.thunderheadeng.util.JavaHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.ListSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

public abstract class AInPin implements IInPin, ICloneRequired, Serializable {
   static final long serialVersionUID = 1;

   @SkipDep private ISignalSink d_attachedSink;

   // -------------------------------------------------------------
   // constructors
   public AInPin(ISignalSink sink) {
      d_attachedSink = sink;
   }
   // -------------------------------------------------------------
   // Object overrides
   public Object clone() { // ICloneRequired
      try {
         AInPin clone = (AInPin) super.clone();
         // A plain clone has no sink until clone(ISignalSink) or setSink attaches one.
         clone.d_attachedSink = null;
         return clone;
      } catch (CloneNotSupportedException e) {
         // The assert marks this branch as unreachable. With assertions off, the method returns
         // null.
         assert false;
         return null;
      }
   }
   public boolean equals(Object obj) { 
      if (!(obj instanceof AInPin)) return false;
      AInPin pin = (AInPin) obj;
      Set<? extends IOutPin> pins1 = getConnections();
      Set<? extends IOutPin> pins2 = pin.getConnections();

      // A set of two or more pins is copied into a ListSet with JavaHasher, so the comparison no
      // longer depends on the hasher of the subclass's set; AMultiInPin stores its pins with
      // IdentityHasher. Empty and single-pin sets are compared as they are.
      if (pins1.size() > 1) pins1 = new ListSet<IOutPin>(JavaHasher.INSTANCE, pins1);
      if (pins2.size() > 1) pins2 = new ListSet<IOutPin>(JavaHasher.INSTANCE, pins2);
      
      return pins1.equals(pins2);
   }
   public int hashCode() { 
      // The hash adds up the connection hashes, so it does not depend on order, which matches the
      // set-based equals.
      int hash = 0x348fe;
      for (IOutPin outPin : getConnections())
         hash += outPin.hashCode();
      return hash;
   }
   // -------------------------------------------------------------
   // ICloneRequired interface
   public Object clone(ISignalSink newSink) {
      AInPin pin = (AInPin) clone();
      pin.d_attachedSink = newSink;
      return pin;
   }
   // -------------------------------------------------------------
   // IInPin interface
   public void setSink(ISignalSink sink) {
      d_attachedSink = sink;
   }
   /** Get the set of IOutPins which are currently connected to this object.
    * @return A possibly-modifiable set of IOutPins.
    * @see #getConnectedSources()
    */
   public abstract Set<? extends IOutPin> getConnections();

   /**
    * The LinkedHashSet keeps sources in their first-seen order and holds a source once even when
    * several of its pins are connected.
    */
   public Set<ISignalSource> getConnectedSources() {
      Set<ISignalSource> sources = new LinkedHashSet<ISignalSource>();
      for (IOutPin outPin : getConnections())
         sources.add(outPin.getAttachedSource());
      return sources;
   }
   public ISignalSink getAttachedSink() { return d_attachedSink; }
   public boolean canConnect(IOutPin pin2) {
      // A pin is refused when its source is this pin's own sink, so a node cannot feed itself.
      // Otherwise the subclass's isCompatible decides.
      return pin2.getAttachedSource() != getAttachedSink() && isCompatible(pin2);
   }
   public void connect(IOutPin pin2) {
   }
   public boolean disconnect(IOutPin pin2) {
      return true;
   }
   public void takeDepSnapshot(DepList deps) {
      // Each connected source is recorded as a weak dependency.
      for(IOutPin outPin : getConnections())
         deps.add(DLink.WEAK, outPin.getAttachedSource());
   }
   /**
    * Candidates that are not signal sources are dropped first. A remaining candidate is then
    * removed when it lacks an out pin named like any pin now connected from old, or when that pin
    * is incompatible. For example, if this pin takes old's "a" and "b", a candidate that has only
    * "a" is removed. Null entries are skipped and kept.
    */
   public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
      eltabex.legacy_2012_1.util.Util.removeAllNotOfType(objs, ISignalSource.class);

      List<IOutPin> connectedPins = getConnectedPins((ISignalSource) old);
      Iterator<T> objit = objs.iterator();
      while (objit.hasNext()) {
         ISignalSource source = (ISignalSource) objit.next();
         if (source == null) continue;
         for (IOutPin connectedPin : connectedPins) {
            IOutPin pin = Util.getPin(source, connectedPin.getName());
            if (pin == null || !isCompatible(pin)) {
               objit.remove();
               break;
            }
         }
      }
   }
   /**
    * Sources are matched by identity, not by equals.
    */
   private List<IOutPin>getConnectedPins(ISignalSource connectedSrc) {
      Set<? extends IOutPin> connections = getConnections(); 
      List<IOutPin> connectedPins = new ArrayList<IOutPin>(connections.size());
      for (IOutPin connectedPin : connections)
         if (connectedPin.getAttachedSource() == connectedSrc)
            connectedPins.add(connectedPin);
      return connectedPins;
   }
   /**
    * run disconnects every pin coming from old. If a replacement is given, it connects the
    * replacement's pin of the same name for each one and records both lists for undo. The
    * replacement must have each name, which the assert checks; candidates that passed
    * removeInvalidReplacements meet this.
    */
   public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
      return new AUndoableTask() {
         private List<IOutPin> d_disconnectedPins, d_connectedPins;
         public void undo() {
            // d_connectedPins is null when run had no replacement, so there is nothing to take off
            // before the old pins are put back.
            if (d_connectedPins != null)
               for(IOutPin outPin : d_connectedPins)
                  disconnect(outPin);
            for(IOutPin outPin : d_disconnectedPins)
               connect(outPin);
         }
         public void run() {
            d_disconnectedPins = getConnectedPins((ISignalSource) old);
            for(IOutPin disconnectPin : d_disconnectedPins) {
               disconnect(disconnectPin);
            }
            if (replacement != null) {
               d_connectedPins = new ArrayList<IOutPin>(d_disconnectedPins.size());
               for (IOutPin disconnectPin : d_disconnectedPins) {
                  IOutPin newPin = Util.getPin((ISignalSource) replacement, disconnectPin.getName());
                  assert newPin != null;
                  connect(newPin);
                  d_connectedPins.add(newPin);
               }
            } else
               d_connectedPins = null;
         }
      };
   }
}
