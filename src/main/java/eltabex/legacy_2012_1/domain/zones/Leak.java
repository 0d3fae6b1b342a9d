package eltabex.legacy_2012_1.domain.zones;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.EmptyTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

/**
 * Represents a link (leak path) between two zones in the model. Two zones
 * are connected via an area of a specific size, as represented by an instance
 * of this class.
 */
public class Leak extends APyroObject implements Serializable, IDirectDependent
{
    /** The serialization version */
    static final long serialVersionUID = 1L;

    /** The two zones we are connecting. */
    public final Zone zone1, zone2;

    /** The area of the leak path. */
    public final UnitDouble area;

    // Constructors ----------------------------------------------------------------------------

    public Leak(Zone zone1, Zone zone2, UnitDouble area)
    {
        this.zone1 = zone1;
        this.zone2 = zone2;
        this.area = area;
    }

    // Public methods --------------------------------------------------------------------------

    /**
     * For a given zone returns the zone that it is connected to in this leak.
     */
    public Zone otherZone(Zone zone)
    {
        // This uses identity comparison. A zone that is neither end of the leak returns zone1.
        return zone == zone1 ? zone2 : zone1;
    }

    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof Leak)) return false;

        Leak leak = (Leak) obj;

        // A leak is undirected: (A,B) equals (B,A) when the areas are equal. Zones are compared by
        // identity.
        return ((zone1 == leak.zone1 && zone2 == leak.zone2) ||
                (zone1 == leak.zone2 && zone2 == leak.zone1))
                && area.equals(leak.area);
    }

    public int hashCode()
    {
        // Summing the hashes keeps the result independent of zone order, which matches equals.
        return 232753806 + zone1.hashCode() + zone2.hashCode() + area.hashCode();
    }

    // IDirectDependent ------------------------------------------------------------------------

    @Override
    public void takeDepSnapshot(DepList deps)
    {
        // The leak depends strongly on both zones.
        deps.add(DLink.STRONG, zone1, zone2);
    }

    /**
     * Checks for valid replacements from a set of possible replacements.
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> replacements)
    {
        // Every non-null candidate is removed
        Iterator<T> i = replacements.iterator();
        // Only null entries survive, so no object can replace one this leak depends on.
        while (i.hasNext())
            if (i.next() != null) i.remove();
    }

    @Override 
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // Zones are never replacement targets for a leak, since all candidates were removed above.
        assert !(old instanceof Zone);
        return EmptyTask.INSTANCE;
    }

}
