package eltabex.legacy_2006_2.thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class KeyableObject implements Serializable, Keyable, Cloneable
{
    static final long serialVersionUID = 1;

    /**
     * One generator shared by all instances, so keys are unique across every KeyableObject.
     */
    public static KeyGenerator KEY_GENERATOR = new KeyGenerator();

    /**
     * Transient, so a deserialized object gets a new key in readObject.
     */
    private transient Integer d_key = null;

    public KeyableObject()
    {
        ensureKeyed();
    }

    /**
     * Generates and registers a new key, unregistering any previous one.
     * Called at the end of the constructor, and is called in
     * readObject() streaming magic
     */
    protected void ensureKeyed()
    {
        // Unregisters the old key, but does not hand it back to the generator.
        if (d_key != null)
        {
            KEY_GENERATOR.unregisterObject(this, d_key);
        }

        d_key = KEY_GENERATOR.generateKey();
        // If the key space is used up, d_key is null and registration is skipped.
        KEY_GENERATOR.registerObject(this, d_key);
    }

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();

        // This method gets called BEFORE the constructor is called,
        //  so no key has been assigned.  Just set it now so it's set
        //  in the KEY_GENERATOR
        ensureKeyed();
    }

    protected void finalize() throws Throwable
    {
        // Frees the key once the object is collected so it can be reused.
        KEY_GENERATOR.unregisterObject(this, d_key);
        KEY_GENERATOR.returnKey(d_key);
        d_key = null;
    }

    // Implementation of Keyable
    public void setKey(Integer key)
    {
        if (key != null && key.equals(d_key))
        {
            return;
        }
        // The old key is released before the new one is taken. A null key is ignored by both
        // calls.
        KEY_GENERATOR.unregisterObject(this, d_key);
        KEY_GENERATOR.returnKey(d_key);

        d_key = key;
        KEY_GENERATOR.registerObject(this, d_key);
    }

    public Integer getKey()
    {
        return d_key;
    }
    public Object clone()
    {
        KeyableObject cloned = null;
        try
        {
            // grab clone from Object class, constructor is not called
            cloned = (KeyableObject) super.clone();
            // mark as un-originated (key will get assigned by ensureKeyed())
            cloned.d_key = null;
            // assign key to clone
            cloned.ensureKeyed();
        }
        catch (CloneNotSupportedException e)
        {
            // if their class supports Cloneable, this will not happen.
            //  don't worry about it
        }

        return cloned;
    }
}
