package eltabex.io.eltabexV5V6;

//----------------------------------------------------------------------------

/***************************************************************
 * A simple wrapper to pass around references that may have their
 * values initialized later.
 * ***************************************************************/
public class DelayedRef<T>
{
    /**
     * Tracked separately from d_obj because null is a valid value once it has been set.
     */
    private boolean d_isSet;
    private T d_obj;

    //------------------------------------------------------------------------

    public DelayedRef()
    {
        d_isSet = false;
        d_obj   = null;
    }

    /**
     * Creates a reference that is already set, so get() works at once and set() must not be
     * called.
     */
    public DelayedRef(T obj)
    {
        d_isSet = true;
        d_obj   = obj;
    }

    // may only be set once, and must be set before get is called
    public void set(T obj)
    {
        assert (!d_isSet);
        d_obj   = obj;
        d_isSet = true;
    }

    public T get()
    {
        assert (d_isSet) : "DelayedRef not set";
        return d_obj;
    }
}

//----------------------------------------------------------------------------
