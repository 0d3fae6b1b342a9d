package eltabex.legacy_2006_2.thunderheadeng.rasterization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3i;

/**
 * Joins the cells of rasterizations into boxes of adjacent cells whose frag generators may be
 * merged, so that fewer fragments are built.
 */
public class Raster3DMerger
{
	/**
	 * A box of cells from x1..x2, y1..y2, z1..z2 (inclusive).
	 */
	public static class MergedCell
	{
		public final int x1, y1, z1, x2, y2, z2;

		public MergedCell(int x1, int y1, int z1, int x2, int y2, int z2)
		{
			this.x1 = x1;
			this.y1 = y1;
			this.z1 = z1;
			this.x2 = x2;
			this.y2 = y2;
			this.z2 = z2;
		}
	}

	/**
	 * Boxes grow only toward +x, +y and +z from their seed, so in this order a box claims only
	 * cells after its seed.
	 */
	private static final Comparator<Point3i> ZYX_ORDER = new Comparator<Point3i>()
	{
		public int compare(Point3i a, Point3i b)
		{
			if(a.z != b.z) return a.z < b.z ? -1 : 1;
			if(a.y != b.y) return a.y < b.y ? -1 : 1;
			if(a.x != b.x) return a.x < b.x ? -1 : 1;
			return 0;
		}
	};

	/**
	 * Grows boxes greedily from the lowest free cell (z, then y, then x): first along x, then by
	 * whole rows along y, then by whole layers along z. A cell joins a box when it is free and its
	 * rasterization is the box's own or has a generator that can merge with the box's.
	 *
	 * @return each box mapped to the rasterization of its first cell, whose generator builds it
	 */
	public static <T> Map<MergedCell, IRasterization<? extends T>> mergeCells(Collection<? extends IRasterization<? extends T>> rasts)
	{
		final Map<Point3i, IRasterization<? extends T>> owners = new HashMap<Point3i, IRasterization<? extends T>>();
		// When a cell is in several rasterizations, the last one in the iteration order of rasts
		// keeps it here.
		for(IRasterization<? extends T> rast : rasts)
			for(Point3i cell : rast.getCells())
				owners.put(cell, rast);

		final List<Point3i> order = new ArrayList<Point3i>(owners.keySet());
		Collections.sort(order, ZYX_ORDER);

		// Sized at twice the cell count so marking every cell does not force a rehash.
		final Set<Point3i> used = new HashSet<Point3i>(owners.size() * 2);
		final Map<MergedCell, IRasterization<? extends T>> result = new LinkedHashMap<MergedCell, IRasterization<? extends T>>();
		// One reusable lookup key for canJoin. It is never stored, so changing it does not disturb
		// the maps or sets.
		final Point3i probe = new Point3i();

		for(Point3i seed : order)
		{
			if(used.contains(seed))
				continue;

			final IRasterization<? extends T> rast = owners.get(seed);
			int x2 = seed.x;
			// Example: free joinable cells at x = 0..3 on the seed row, with x = 4 absent, give x2
			// = 3.
			while(canJoin(owners, used, rast, probe, x2+1, seed.y, seed.z))
				x2++;

			int y2 = seed.y;
			// A row is added only when every cell from seed.x to x2 in it can join, which keeps
			// the box rectangular.
			while(canJoinBox(owners, used, rast, probe, seed.x, x2, y2+1, y2+1, seed.z, seed.z))
				y2++;

			int z2 = seed.z;
			while(canJoinBox(owners, used, rast, probe, seed.x, x2, seed.y, y2, z2+1, z2+1))
				z2++;

			for(int z = seed.z; z <= z2; z++)
				for(int y = seed.y; y <= y2; y++)
					for(int x = seed.x; x <= x2; x++)
						used.add(new Point3i(x, y, z));

			// Every owned cell ends up in exactly one box. A cell with no joinable neighbours
			// becomes a 1x1x1 box.
			result.put(new MergedCell(seed.x, seed.y, seed.z, x2, y2, z2), rast);
		}

		return result;
	}

	private static <T> boolean canJoinBox(Map<Point3i, IRasterization<? extends T>> owners, Set<Point3i> used,
		IRasterization<? extends T> rast, Point3i probe, int x1, int x2, int y1, int y2, int z1, int z2)
	{
		for(int z = z1; z <= z2; z++)
			for(int y = y1; y <= y2; y++)
				for(int x = x1; x <= x2; x++)
					if(!canJoin(owners, used, rast, probe, x, y, z))
						return false;
		return true;
	}

	private static <T> boolean canJoin(Map<Point3i, IRasterization<? extends T>> owners, Set<Point3i> used,
		IRasterization<? extends T> rast, Point3i probe, int x, int y, int z)
	{
		probe.set(x, y, z);
		final IRasterization<? extends T> other = owners.get(probe);
		if(other == null || used.contains(probe))
			return false;
		// Only the seed's generator is asked, so the cells of one box need to merge with the seed,
		// not with each other.
		return other == rast || rast.getFragGenerator().canMerge(other.getFragGenerator());
	}
}
