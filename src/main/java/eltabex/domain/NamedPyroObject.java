package eltabex.domain;

import java.util.Objects;

/**
 * Simple implementation of a named object. The name is registered with the model's name
 * generator for the object's type while the object belongs to a model.
 */
public class NamedPyroObject extends AWriteablePyroObject implements INamed {
	static final long serialVersionUID = 1L;

	private String d_name;

	public NamedPyroObject() { this(null); }

	public NamedPyroObject(String name) { d_name = name; }


	//########################################################################
	//# java.lang.Object
	//########################################################################

	/**
	 * Equality is by name, across all NamedPyroObject subclasses; subclasses add their own fields.
	 * hashCode is not overridden, so hashed collections keep working when an object is renamed.
	 */
	@Override
	public boolean equals(Object obj) {
		// Two objects with null names are equal. Fields added by subclasses are not compared here.
		return obj instanceof NamedPyroObject && Objects.equals(d_name, ((NamedPyroObject) obj).d_name);
	}

	@Override
	public boolean isEquiv(Object other) {
		return equals(other);
	}


	//########################################################################
	//# INamed
	//########################################################################

	@Override
	public String getName() { return d_name; }

	/**
	 * Fires a change event only when the name actually changes. While the object belongs to a
	 * model, the registered name follows the change.
	 */
	@Override
	public void setName(String name) {
		if (Objects.equals(name, d_name))
			return;
		// Must run before d_name is assigned, because the registry is updated from the old name.
		if (getDomain() != null)
			getDomain().getNames(this).updateRegisteredName(d_name, name);
		d_name = name;
		changedEvt();
	}
}
