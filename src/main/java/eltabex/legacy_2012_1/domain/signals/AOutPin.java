/*
 * An abstract named output pin is attached to one signal source. Its equality and hash combine the
 * name with the attached source. Cloning drops the source until clone(ISignalSource) or setSource
 * sets a new one, and renaming through a task has no effect.
 */
package eltabex.legacy_2012_1.domain.signals;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.thunderheadeng.util.EmptyTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

public abstract class AOutPin extends NamedPyroObject implements IOutPin {
   static final long serialVersionUID = 1;

   @SkipDep private ISignalSource d_attachedSource;
   // -------------------------------------------------------------
   // constructors
   public AOutPin(ISignalSource source, String name) {
      super(name);
      d_attachedSource = source;
   }

   // -------------------------------------------------------------
   // Object overrides
   public Object clone() { // ICloneRequired
      AOutPin pin = (AOutPin) super.clone();
      pin.d_attachedSource = null;
      return pin;
   }
   public boolean equals(Object obj) { 
      if (obj == this) return true;
      // Pins are equal when the superclass equals holds and the attached sources are equal. Both
      // equals and hashCode dereference the source, so a pin must have a source before it goes
      // into a hashed set.
      return obj instanceof AOutPin && 
             super.equals(obj) && 
             d_attachedSource.equals(((AOutPin) obj).d_attachedSource);
   }
   public int hashCode() { return getName().hashCode() - 2088795266 + d_attachedSource.hashCode(); }
   // -------------------------------------------------------------
   // IOutPin interface
   public ISignalSource getAttachedSource() { return d_attachedSource; }
   public Object clone(ISignalSource newSource) {
      AOutPin clone = (AOutPin) clone();
      clone.d_attachedSource = newSource;
      return clone;
   }
   /**
    * Renaming returns a task that does nothing, so the pin name stays as it was built.
    */
   public Task taskSetName(String id) { return EmptyTask.INSTANCE; }
   public void setSource(ISignalSource source) { d_attachedSource = source; }
}
