package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * DisposableObject is a helper abstract class that implements the reference counting 
 * neccessary for the Disposable interface.
 */
public abstract class DisposableObject implements Disposable
{
    /**
     * Like DisposableCounter, the count starts at 1 for the creator, and each release beyond that
     * count calls dispose again.
     */
    private int d_numReferences = 1;
    
    protected int getNumRefs()
    {
	return d_numReferences;
    }
    
    public void acquire()
    {
        ++d_numReferences;
    }
    
    public void release()
    {
        --d_numReferences;
	if(d_numReferences <= 0)
	{
	    dispose();
	}
    }
    
    // Override clone() to not clone the reference counter. It's always initialized to 1 reference.
    public Object clone() throws CloneNotSupportedException
    {
	DisposableObject clone_copy = (DisposableObject)super.clone();
	clone_copy.d_numReferences = 1;
	return clone_copy;
    }
}
