package eltabex.domain;

import java.io.Serializable;
import java.util.Collection;

import eltabex.PyroMod;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.ICloneRequired;

/**
 * An object in the {@link PyroMod}.
 */
public interface IPyroObject extends ICloneRequired, IDomainObject<PyroMod>, Serializable  {

	/**
	 * Serialized form of every implementer depends on this; changing it breaks reading of existing
	 * saved models.
	 */
	static final long serialVersionUID = 0x0000000000000001L;

	/**
	 *			*** Must implement correctly! ***
	 * The default Object.equals() simply asks for object identity and should
	 * be overridden with a proper comparator.
	 */
	@Override
	boolean equals(Object o);

	/**
	 * Raises a change notification; args identify what changed, such as a property key or event
	 * constant.
	 */
	boolean changedEvt(final Object... args);

	boolean isEnabled();
	public void setEnabled(boolean enabled);

	/**
	 * -1 is the default, used when the object has no results identifier.
	 */
	default long getResultsId() {
		return -1L;
	}

	@Deprecated
	@Override
	void setDomain(PyroMod o);
	/**
	 * Preferred over the deprecated one-argument form because it also records the owning object
	 * returned by getParent().
	 */
	void setDomain(PyroMod o, IPyroObject owner);

	IPyroObject getParent();
	Collection<? extends IPyroObject> getMembers();

	/** @see {@link Object#equals(Object)} */
	boolean isEquiv(Object obj);
}
