/*
 * Stores the value of a DelayedRef into one field of an already built object by reflection when
 * run is called, which must happen after the reference has been set. getDelRef exposes the pending
 * reference to callers.
 */
package eltabex.io.eltabexV5V6;

import java.lang.reflect.Field;

//----------------------------------------------------------------------------

/***************************************************************
 * Note about this class:
 *
 * The DelayedObjectLoader sets a target field from a delayed
 * reference once the referenced object has been constructed.
 * ***************************************************************/
public class DelayedObjectLoader implements DelayedLoader
{
    Object d_newObj;
    Field d_field;
    DelayedRef d_ref;

    //------------------------------------------------------------------------

    public DelayedObjectLoader(Object newObj, Field field, DelayedRef delRef)
    {
        d_newObj = newObj;
        d_field  = field;
        d_ref    = delRef;
    }

    //------------------------------------------------------------------------

    @Override
    public void run()
    {
        try
        {
            // Opens non-public fields to reflection before the write.
            if (!d_field.isAccessible())
                d_field.setAccessible(true);
            d_field.set(d_newObj, d_ref.get());
        }
        catch (Throwable t)
        {
            String message = String.format("Problem setting field: %s of type %s", d_field.getName(), d_field.getType());
            // Any failure, including a wrong value type or an unset reference under assertions, is
            // rethrown unchecked with the field's name and type.
            throw new RuntimeException(message, t);
        }
    }

    //------------------------------------------------------------------------

    public DelayedRef getDelRef()
    {
        return d_ref;
    }
}

//----------------------------------------------------------------------------
