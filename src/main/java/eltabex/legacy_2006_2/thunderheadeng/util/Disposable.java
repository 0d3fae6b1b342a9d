package eltabex.legacy_2006_2.thunderheadeng.util;

/**
 * This interface describes a reference-counted object: dispose runs once release drops the count
 * to zero.
 */
public interface Disposable {
    public void acquire();

    /**
     * Each call undoes one acquire, and the last release triggers dispose.
     */
    public void release();

    public void dispose();
}
