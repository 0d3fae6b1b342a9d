/*
 * Fills a target array in place from the matching DelayedRef slots when run is called. That call
 * must come after every reference has been set, because DelayedRef.get asserts it. Anyone already
 * holding the array sees the elements only after run.
 */
package eltabex.io.eltabexV5V6;

import java.lang.reflect.Method;

//----------------------------------------------------------------------------

/***************************************************************
 * Note about this class:
 *
 * The DelayedArrayLoader initializes the elements of a freshly
 * constructed array only after all the referenced objects have
 * been constructed.
 * ***************************************************************/
public class DelayedArrayLoader implements DelayedLoader
{
    Object[] d_newObjArray;
    DelayedRef[] d_elemRefs;

    //------------------------------------------------------------------------

    public DelayedArrayLoader(Object[] newObjs, DelayedRef[] delRefs)
    {
        assert newObjs.length == delRefs.length;

        d_newObjArray = newObjs;
        d_elemRefs = delRefs;
    }

    public DelayedArrayLoader(Object[] newObjs, DelayedRef[] delRefs, Object container, Method setMethod)
    {
        assert newObjs.length == delRefs.length;

        d_newObjArray = newObjs;
        d_elemRefs = delRefs;
    }

    //------------------------------------------------------------------------

    @Override
    public void run()
    {
        // Loops over the reference count, so a shorter target array throws
        // ArrayIndexOutOfBoundsException when assertions are off.
        for (int i=0;i<d_elemRefs.length;i++)
            d_newObjArray[i]=d_elemRefs[i].get();
    }
}

//----------------------------------------------------------------------------
