package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.Collection;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.thunderheadeng.gui.IDomainObject;
import eltabex.legacy_2012_1.thunderheadeng.util.ICloneRequired;

public interface IPyroObject extends ICloneRequired, IDomainObject<PyroMod>, Serializable {
  static final long serialVersionUID = 1;

  /**
   * Redeclared so implementers see equality is part of the contract.
   */
  boolean equals(Object obj);

  /**
   * An optional event method for notification of object changes.  This method is generally
   * also registered with related objects to listen for their changes.  The method can be
   * invoked in cases where the implementation may need to perform some action following a
   * change.
   * <p>
   * Implementations must handle <tt>null</tt> properly.
   *
   * @param source An object related to the invoking object.  May be <tt>null</tt>.
   * @return <tt>true</tt> if the object actually changed (i.e. this object is now <em>dirty</em>).
   */
  boolean changedEvt(Object... source);

  boolean isMixFracOnly();

  boolean invokesMixFrac();

  boolean isEnabled();
  void setEnabled(boolean b);

  /**
   * Sets the domain of the object to the given domain, and any child objects who have not already
   * been assigned a domain.
   * <p>
   * This method is obsolete; use {@link #setDomain(PyroMod, IPyroObject)} instead.
   *
   * @param domain The new domain
   */
  @Deprecated
  void setDomain(PyroMod domain);

  /**
   * Sets the domain of the object to the given domain, and any child objects who have not already
   * been assigned to a parent, and sets the new parent.
   *
   * @param domain The new domain
   * @param parent The new parent object.  May be <tt>null</tt> to designate a root object.
   */
  void setDomain(PyroMod domain, IPyroObject parent);

  /**
   * Null for a root object; Hierarchy walks upward through this.
   */
  IPyroObject getParent();

  /**
   * Direct members; Hierarchy's flatten and containsDeep recurse through these.
   */
  Collection<? extends IPyroObject> getMembers();

}
