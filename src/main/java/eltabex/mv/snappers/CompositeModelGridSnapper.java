/*
 * Keeps one ModelGridSnapper per model grid and passes visibility, bounds, active-floor and
 * picking calls on to each of them. addAll builds the snappers from the model's flattened grid
 * tree, and processEvents keeps the map in step with grid change, add and remove events. Whenever
 * the map changes, update() hands this composite to the mediator's geometry locator. The active
 * floor is stored here so that snappers created later receive it as well.
 */
package eltabex.mv.snappers;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.mv.displays.GridDisplayManager;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

/**
 * Composite snapper based on the loaded data model.
 * This finds all visible grids, and snaps to their grid-lines.
 */
public class CompositeModelGridSnapper
	implements IGridSnapper
{
	private final GridDisplayManager d_dispMgr;
	/**
	 * Identity map, so grids are matched by reference rather than equals; each grid has at most
	 * one snapper.
	 */
	private final Map<Grid, ModelGridSnapper> d_snappers;
	/** The visibility of this composite snapper. */
	private boolean d_visible;
	/** The active floor. This is passed to each grid snapper. */
	private Floor d_activeFloor;

	public CompositeModelGridSnapper(final GridDisplayManager dispMgr)
	{
		d_dispMgr = dispMgr;
		final Map<Grid, ModelGridSnapper> m = new IdentityHashMap<Grid, ModelGridSnapper>();
		d_snappers = m;
		// Default to visible.
		d_visible = true;
		d_activeFloor = null;
	}

	@Override
	public void setVisible(final boolean visible)
	{
		d_visible = visible;
	}

	@Override
	public boolean isVisible()
	{
		// Visible only when this composite's own flag is on and at least one child reports
		// visible; an empty map therefore gives false.
		if (!d_visible)
			return false;
		for (final ModelGridSnapper snapper : d_snappers.values())
		{
			if (snapper.isVisible())
				return true;
		}
		return false;
	}

	public void setActiveFloor(final Floor activeFloor)
	{
		d_activeFloor = activeFloor;
		// Stored as well as forwarded, so existing snappers and those made later by create share
		// the same floor.
		for (final ModelGridSnapper snapper : d_snappers.values())
			snapper.setActiveFloor(activeFloor);
	}

	@Override
	public AABox getBounds()
	{
		final AABox bounds = new AABox();
		// Union of every child's bounds; with no snappers the default-constructed AABox is
		// returned unchanged.
		for (final ModelGridSnapper snapper : d_snappers.values())
			bounds.add(snapper.getBounds());
		return bounds;
	}

	public void removeAll()
	{
		d_snappers.clear();
		update();
	}

	public void addAll(final PyroMod mod)
	{
		// put replaces any snapper already mapped to the same grid, while mapped grids that are
		// missing from mod stay in the map.
		for (final Grid grid : mod.getGridManager().flatten())
			d_snappers.put(grid, create(grid));
		update();
	}

	private ModelGridSnapper create(final Grid grid)
	{
		final ModelGridSnapper snapper = new ModelGridSnapper(d_dispMgr, grid);
		snapper.setActiveFloor(d_activeFloor);
		return snapper;
	}

	protected void update()
	{
		// Called after every change to the map so the locator is given the current set of
		// snappers.
		d_dispMgr.getMediator().getGeomLocator().update(this);
	}

	public void processEvents(final Events events)
	{
		boolean modified = false;
		final IEventRecord<Grid> gevts = events.getEvents(Grid.class);
		// Changed grids not yet mapped are skipped here; a grid added in this batch gets a fresh
		// snapper below.
		for (final Grid grid : gevts.getChangedObjs(EventChannel.EVT_GENERAL))
		{
			final ModelGridSnapper snapper = d_snappers.get(grid);
			if (snapper != null)
				snapper.resetData();
			// modified is set even for unmapped grids, so any change event leads to an update.
			modified = true;
		}
		// Added grids are handled after changes, so a grid both added and changed in one batch
		// is mapped here with a fresh snapper.
		for (final Grid grid : gevts.getAddedObjs())
		{
			d_snappers.put(grid, create(grid));
			modified = true;
		}
		for (final Grid grid : gevts.getRemovedObjs())
		{
			// Removing a grid that was never mapped does nothing to the map, but it still marks
			// the batch as modified.
			d_snappers.remove(grid);
			modified = true;
		}
		if (modified)
			update();
	}

	@Override
	public DisplayGeom getDisplayGeom(final IDisplayProps props)
	{
		// The composite draws nothing itself; picking goes to the children.
		return DisplayGeom.EMPTY;
	}

	public void pickBox(final IBoxCollector result,
		final IIsectFilter filter, final ConvexHull box)
	{
		// The type check is done once here, and each child then applies its own per-object filter.
		if (!filter.acceptPickObjType(ModelGridSnapper.class))
			return;
		for (final ModelGridSnapper snapper : d_snappers.values())
			snapper.pickBox(result, filter, box);
	}

	@Override
	public void getAll(final Consumer<Object> result,
		final IIsectFilter filter)
	{
		if (!filter.acceptPickObjType(ModelGridSnapper.class))
			return;
		for (final ModelGridSnapper snapper : d_snappers.values())
			snapper.getAll(result, filter);
	}

	public void pickPoints(final IIsectCollector isects,
		final IIsectFilter filter, final Point3d rayBegin,
		final Vector3d rayDirN, final double maxDist,
		final ITest<AABox> tester)
	{
		if (!filter.acceptPickObjType(ModelGridSnapper.class))
			return;
		for (final ModelGridSnapper snapper : d_snappers.values())
		{
			// Invisible snappers and those whose bounds fail the tester are skipped before any ray
			// work; pickBox and getAll make no such check here.
			if (!snapper.isVisible())
				continue;
			final AABox bounds = snapper.getBounds();
			if (!tester.test(bounds).positive)
				continue;
			snapper.pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester);
		}
	}

	@Override
	public void pickCells(final IIsectCollector isects, final Point3d rayBegin,
		final Vector3d rayDir, final ITest<AABox> tester)
	{
		// Unlike pickPoints, no filter is consulted here; only child visibility and the bounds
		// test decide which children are asked.
		for (final ModelGridSnapper snapper : d_snappers.values())
		{
			if (!snapper.isVisible())
				continue;
			final AABox bounds = snapper.getBounds();
			if (!tester.test(bounds).positive)
				continue;
			snapper.pickCells(isects, rayBegin, rayDir, tester);
		}
	}
}
