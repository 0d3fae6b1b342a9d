/*
 * Describes a coloring that picks droplet quantities by integer code. The constants name codes 0
 * to 24, and an instance holds the chosen codes as a set. Two instances are equal when they hold
 * the same codes in any order. The hash adds a fixed offset to the set's hash, so it agrees with
 * that equality.
 */
package eltabex.domain.particle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.util.Sets;

public class DropletColoring implements IColoring
{
    static final long serialVersionUID = 1L;

    public static final int TEMPERATURE             = 0;
    public static final int DIAMETER                = 1;
    public static final int VELOCITY                = 2;
    public static final int MASS                    = 3;
    public static final int AGE                     = 4;
    public static final int PHASE                   = 5;
    public static final int WEIGHTING_FACTOR        = 6;
    public static final int U                       = 7;
    public static final int V                       = 8;
    public static final int W                       = 9;
    public static final int X                       = 10;
    public static final int Y                       = 11;
    public static final int Z                       = 12;
    public static final int ACCEL_X                 = 13;
    public static final int ACCEL_Y                 = 14;
    public static final int ACCEL_Z                 = 15;
    public static final int DRAG_FORCE_X            = 16;
    public static final int DRAG_FORCE_Y            = 17;
    public static final int DRAG_FORCE_Z            = 18;
    public static final int DRAG_COEFFICIENT        = 19;
    public static final int BULK_DENSITY            = 20;
    public static final int HEAT_TRANSFER_COEFFICIENT=21;
    public static final int RADIATIVE_HEAT_FLUX     = 22;
    public static final int CONVECTIVE_HEAT_FLUX    = 23;
    public static final int TOTAL_HEAT_FLUX         = 24;

    /**
     * Public and final: the reference never changes after construction, but any caller reading the
     * field gets the set itself.
     */
    public final Set<Integer> d_properties;

    public DropletColoring(Integer... properties)
    {
        d_properties = Sets.fromArrayLHS(properties);
    }

    /**
     * Copies the codes into a new LinkedHashSet, which keeps first-seen order and drops repeats:
     * [DIAMETER, DIAMETER, MASS] becomes {1, 3}. A null collection is rejected by the
     * LinkedHashSet constructor.
     */
    public DropletColoring(Collection<Integer> properties)
    {
        d_properties = new LinkedHashSet<Integer>(properties);
    }

    /**
     * Set equality ignores order, so codes {1, 3} and {3, 1} compare equal. Any object that is not
     * a DropletColoring, null included, gives false.
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof DropletColoring &&
               d_properties.equals(((DropletColoring) obj).d_properties);
    }

    /**
     * Set hashes do not depend on order, so instances that are equal above always get the same
     * value.
     */
    @Override
    public int hashCode()
    {
        return -1835645134 + d_properties.hashCode();
    }

    /**
     * Only the default field reading runs here; no stream-version conversion is done.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }
}
