package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Lists;

/**
 * Renders {@link Zone}s.
 */
public class ZoneRenderer extends AFDS6Renderer {

	/* Mapping from zone to its integer index in this file. */
	private Map<Zone, Integer> d_zoneIxes = new IdentityHashMap<>();

	/* Prevents unintentional mutual ingestion of leak area */
	private Set<Leak> d_renderedLeaks = Collections.newSetFromMap(new IdentityHashMap<>());

	/* Mapping from zone to its dependent leaks */
	private Map<Zone, List<Leak>> d_leaks = new IdentityHashMap<>();

	/**
	 * Returns the list of types this renderer handles to load objects of
	 * those types into memory to call {@link #render(IFDSRecordRenderer, IPyroObject)}.
	 * @param types A collection of classes from {@link IPyroObject} designating
	 *				the compatible types
	 */
	@Override
	public void getPyroTypes(final Set<Class<? extends IPyroObject>> types)
	{
		types.add(Zone.class);
		types.add(Leak.class);
	}

	/**
	 * Returns the index of the given zone in this file. This method
	 * must only be called from within {@link #render(IFDSRecordRenderer, IPyroObject)}.
	 * @param zone The zone to get the index of.
	 * @return The one-indexed index in the list starting with the second
	 *		   zone.
	 */
	public Integer indexOf(final Zone zone)
	{
		/* The outer zone always has index 0. */
		if (zone.isOuter()) return 0;
		// Returns null for a zone not seen by render(props, objs); callers must handle that.
		return d_zoneIxes.get(zone);
	}

	private void mapZoneLeak(final Zone zone, final Leak leak)
	{
		// A leak is listed under both of its zones, so each zone sees all its leaks.
		List<Leak> zoneLeaks = d_leaks.get(zone);
		if (zoneLeaks == null)
		{
			zoneLeaks = new ArrayList<>();
			d_leaks.put(zone, zoneLeaks);
		}

		zoneLeaks.add(leak);
	}

	@Override
	public boolean render(final IFDSRecordRenderer props,
		final Collection<? extends IPyroObject> objs)
	{
		for (final IPyroObject obj : objs)
		{
			if (obj instanceof final Leak leak)
			{
				mapZoneLeak(leak.zone1, leak);
				mapZoneLeak(leak.zone2, leak);
			}
			else if (obj instanceof final Zone zone)
			{
				// Non-outer zones are numbered 1, 2, ... in input order, leaving 0 for the outer
				// zone. Numbering happens before any record is written, so the first zone can
				// already refer to later ones.
				if (zone.isOuter()) continue;
				d_zoneIxes.put(zone, d_zoneIxes.size() + 1);
			}
		}

		return super.render(props, objs);
	}

	/**
	 * Renders the given scalar object.
	 * @param props The record renderer to save data into.
	 * @param o The scalar object to render. This object must be
	 *			of a supported type.
	 * @return True if the object was rendered, false otherwise.
	 */
	@Override
	protected boolean render(final IFDSRecordRenderer props, final IPyroObject o)
	{
		// Leaks produce no record of their own; their area goes into the LEAK_AREA of a zone.
		if (o instanceof Leak) return true; /* Suppress rendering */

		if (o instanceof Zone)
		{
			if (((Zone)o).isOuter()) return false;

			final Zone zone = (Zone)o;
			final FDSRenderRecord rec = FDS6Const.newRenderRecord("ZONE");

			rec.setValue("ID", zone.getName());

			/* Render XYZ */
			final UnitPoint3D xyzPoint = new UnitPoint3D(
				zone.getLocation().loc, Geometry.LU);
			// A 3x8 array is allocated, but only column 0 is filled with the zone's point.
			final FDSArray<UnitDouble> xyzArray
				= new FDSArray<>(new int[] { 3, 8 });
			xyzArray.set(xyzPoint.xu(), 0, 0);
			xyzArray.set(xyzPoint.yu(), 1, 0);
			xyzArray.set(xyzPoint.zu(), 2, 0);
			rec.setValue("XYZ", xyzArray);

			/* Render leak areas */
			final List<UnitDouble> leakAreas
				= Lists.filled(d_zoneIxes.size() + 1, null);
			final List<Leak> leaks = d_leaks.get(zone);
			if (leaks != null)
			{
				for (final Leak leak : leaks)
				{
					// A leak shared by two zones is written only by whichever zone renders first,
					// so the area is not counted in both directions. The set is never cleared, so
					// a second pass writes no leaks.
					if (!d_renderedLeaks.add(leak)) continue;

					final Zone otherZone = leak.otherZone(zone);
					final Integer otherix = indexOf(otherZone);

					/* Should never occur */
					if (otherix == null) continue;

					// Leaks to the same other zone add up in its slot.
					final UnitDouble area = leakAreas.get(otherix);
					leakAreas.set(otherix, area == null ? leak.area : area.add(leak.area));
				}
			}

			rec.setValue("LEAK_AREA", leakAreas, false);

			props.render(rec, o);
			return true;
		}

		return false;
	}
}
