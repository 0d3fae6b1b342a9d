package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainObject;
import eltabex.legacy_2006_2.thunderheadeng.util.ICloneRequired;

/**
 * Objects kept by an IPyroManager. Equality is field based, which lets get(V) find a stored object
 * from a prototype.
 */
public interface IPyroObject extends ICloneRequired, IDomainObject<PyroMod> {

	/**
	 * Returns a description of this object's type.
	 */
	public String getTypeDescription();

	/**
	 * Does a simple comparison of fields between this and other. If all fields
	 * are identical, returns <code>true</code>. Otherwise, returns <code>false</code>
	 */
	public boolean equals(Object other);
}
