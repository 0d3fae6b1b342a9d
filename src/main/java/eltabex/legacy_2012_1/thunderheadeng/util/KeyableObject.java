package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * An object with a unique key from the shared {@link #KEY_GENERATOR}, by which it can be found
 * again (the native side refers to objects by key).
 */
public class KeyableObject implements Serializable, Keyable, Cloneable
{
	static final long serialVersionUID = 1;

	/** One generator shared by all instances, so keys are unique across every KeyableObject. */
	public static final KeyGenerator KEY_GENERATOR = new KeyGenerator();

	/** Transient, so a deserialized object gets a new key in readObject. */
	private transient Integer d_key;

	public KeyableObject()
	{
		d_key = KEY_GENERATOR.generateKey(this);
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		stream.defaultReadObject();
		// The constructor was not run, so no key has been assigned yet.
		d_key = KEY_GENERATOR.generateKey(this);
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Frees the key once the object is collected so it can be reused.
		KEY_GENERATOR.returnKey(d_key);
		// Cleared once returned, so getKey gives null rather than a key another object may now
		// hold.
		d_key = null;
		super.finalize();
	}

	@Override
	public Integer getKey()
	{
		return d_key;
	}

	/** The clone gets its own key from the generator. */
	@Override
	public Object clone()
	{
		try {
			KeyableObject copy = (KeyableObject) super.clone();
			// super.clone copied the original's key; without a new one both objects would share
			// it.
			copy.d_key = KEY_GENERATOR.generateKey(copy);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cloneable is implemented, so this does not happen.
			throw new InternalError(e);
		}
	}
}
