/*
 * Maps the search package's Containment enum to legacy int codes for the deprecated int-returning
 * contains methods.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

/**
 * Enumeration of the 3 containment relationships, with conversion to integers.
 */
@Deprecated
public class Containment 
{
    public static final int INSIDE = 0;
    public static final int INTERSECTS = 1;
    public static final int OUTSIDE = 2;
    
    public static int convert(eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment ctmt)
    {
        switch (ctmt)
        {
            case INSIDE: return INSIDE;
            case INTERSECTS: return INTERSECTS;
            // Every constant other than INSIDE and INTERSECTS, OUTSIDE included, becomes OUTSIDE.
            default: return OUTSIDE;
        }
    }
}
