/*
 * Colors droplets by a set of integer property codes, and equality and hashing depend only on that
 * set. Loading from older files can drop the obsolete PHASE code from the set.
 */
package eltabex.legacy_2012_1.domain.particle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.thunderheadeng.util.Sets;

public class DropletColoring implements IColoring {
	static final long serialVersionUID = 1L;

	/**
	 * These are the codes held in d_properties. PHASE may be removed on load, as readObject shows.
	 */
	public static final int	TEMPERATURE	= 0;
	public static final int	DIAMETER	= 1;
	public static final int	VELOCITY	= 2;
	public static final int	MASS		= 3;
	public static final int	AGE			= 4;
	@Deprecated
	public static final int	PHASE		= 5;

	public final Set<Integer>	d_properties;

	public DropletColoring(Integer... properties) {
		d_properties = Sets.fromArrayLHS(properties);
	}

	/**
	 * Copies the collection into a new LinkedHashSet, so later changes to properties do not affect
	 * this coloring, and iteration follows the collection's order.
	 */
	public DropletColoring(Collection<Integer> properties) {
		d_properties = new LinkedHashSet<Integer>(properties);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DropletColoring && d_properties.equals(((DropletColoring) obj).d_properties);
	}

	@Override
	public int hashCode() {
		return -1835645134 + d_properties.hashCode();
	}

	// Files older than version 28 may still hold the obsolete PHASE property.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// The version check runs only for EltaBexObjectInputStream. Any other stream keeps PHASE
		// if it was stored.
		if (in instanceof EltaBexObjectInputStream) {
			// Example: a stream reporting version 27 with {TEMPERATURE, PHASE} loads as
			// {TEMPERATURE}, while version 28 keeps PHASE.
			if (((EltaBexObjectInputStream) in).getVersion() < 28) {
				d_properties.remove(PHASE);
			}
		}
	}
}
