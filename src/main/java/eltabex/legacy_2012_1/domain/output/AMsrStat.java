/*
 * Models an output measurement statistic that is tied to a quantity, a set of integer statistic
 * codes and one geometry: a point, an axis-aligned box, an axis-aligned rectangle or a
 * StatGeom.GridGeom. Geometry enters through the constructor or setGeom. getGeom hands out a
 * display form of it, and bounds and picking go through that form. getDisplayGeom instead draws
 * the stored geometry as it is. Dependency hooks register the quantity and any referenced grid.
 * They also build tasks that swap either one when the referenced object is replaced. Every setter
 * fires a change event after updating state.
 */
package eltabex.legacy_2012_1.domain.output;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityReplacer;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BlockGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IDOF;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IBoxCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.EmptyTask;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.util.Util;

public abstract class AMsrStat extends NamedPyroObject implements IMeasurementStat, IDirectDependent {
	static final long serialVersionUID = 1L;
	
	public abstract IObjectFilter<Quantity> getQuantityFilter();
	
	private IQuantity d_msr;
	/**
	 * Owned copy of the caller's collection; duplicates collapse, and it is mutated in place by
	 * setStats.
	 */
	private Set<Integer> d_stats;
	private IGeom d_geom;
	private boolean d_visible;
	
	/**
	 * The geometry check is an assert, so it only runs when assertions are enabled; stats are
	 * copied so later edits to the argument do not leak in.
	 */
	public AMsrStat(String name, IQuantity msr, Collection<Integer> stats, IGeom geom) {
		super(name);
		d_msr = msr;
		d_stats = new HashSet<>(stats);
		assert isValidGeom(geom);
		d_geom = geom;
		d_visible = true;
	}
	
	/**
	 * Name and visibility take no part in equality; two stats match on quantity, statistic set and
	 * geometry alone.
	 */
	@Override public boolean equals (Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof AMsrStat)) return false;
		AMsrStat stat = (AMsrStat)obj;
		return d_msr.equals(stat.d_msr) &&
			   d_stats.equals(stat.d_stats) &&
			   d_geom.equals(stat.d_geom);
	}
	
	@Override public Object clone () {
		AMsrStat clone = (AMsrStat)super.clone();
		// Without a fresh set, setStats on the clone would clear and refill the same set the
		// original holds.
		clone.d_stats = new HashSet<>(d_stats);
		return clone;
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Returning early keeps an unchanged visibility from firing EVT_VISIBILITY_CHANGED.
		if (d_visible == visible) return;
		d_visible = visible;
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}
	@Override public boolean isVisible() { return d_visible; }
	
	@Override public IQuantity getQuantity() { return d_msr; }
	
	@Override
	public void setStats(Collection<Integer> stats) {
		d_stats.clear();
		d_stats.addAll(stats);
		changedEvt();
	}
	/**
	 * Read-only view; changes must go through setStats so a change event is fired.
	 */
	@Override public Set<Integer> getStats() { return Collections.unmodifiableSet(d_stats); }
	
	public static boolean isValidGeom(IGeom geom) {
		return geom instanceof Point ||
			   geom instanceof AABoxGeom ||
			   geom instanceof AARectangle ||
			   geom instanceof StatGeom.GridGeom;
	}
	
	/**
	 * Rectangle copy that reports aligned degrees of freedom, used as the exposed form of a plain
	 * AARectangle.
	 */
	private static class RestrictedRect extends AARectangle {
		static final long serialVersionUID = 1L;
		
		public RestrictedRect(AARectangle baseRect) {
			super(baseRect.d_plane, baseRect.d_planeVal, baseRect.d_minx, baseRect.d_miny,
				  baseRect.d_maxx, baseRect.d_maxy);
		}

		/**
		 * Converts the base rectangle with the superclass fromLegacy and wraps the result, so the
		 * restricted kind survives conversion.
		 */
		@Override
		public eltabex.domain.output.AMsrStat.RestrictedRect fromLegacy(LegacyDictionary_2012_1 dict) {
			return new eltabex.domain.output.AMsrStat.RestrictedRect(super.fromLegacy(dict));
		}
		@Override public IDOF getDOF() { return IDOF.ALIGNED; }
	}
	
	/**
	 * A new BlockGeom or RestrictedRect is built on each call for box and rectangle geometry;
	 * d_geom itself is never replaced here. Since RestrictedRect extends AARectangle, its check
	 * must come before the AARectangle one, or an already restricted rectangle would be wrapped
	 * again.
	 */
	@Override
	public IGeom getGeom() {
		if (d_geom instanceof BlockGeom) return d_geom;
		if (d_geom instanceof AABoxGeom) {
			AABoxGeom g = (AABoxGeom)d_geom;
			return new BlockGeom(g.min, g.max, g.swizzle);
		}
		if (d_geom instanceof RestrictedRect) return d_geom;
		if (d_geom instanceof AARectangle) return new RestrictedRect((AARectangle)d_geom);
		return d_geom;
	}
	
	@Override
	public void setGeom(IGeom geom, boolean optimizeGeom) {
		// The finalized geometry is checked, not the argument; an unsupported result is dropped
		// silently with no event.
		geom = Geometry.finalize(geom, optimizeGeom);
		if (isValidGeom(geom)) {
			d_geom = geom;
			changedEvt();
		}
	}
	
	private static final Color s_boxColor = new Color(0.2f, 0.2f, 1.0f, 0.3f);
	private static final Color s_pointColor = new Color(0.2f, 0.2f, 1.0f, 1.0f);
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		// Points are drawn as opaque 10-size vertices, everything else as faces at 0.3 alpha.
		Color c = d_geom instanceof Point ? s_pointColor : s_boxColor;
		IPrimProps props = d_geom instanceof Point ?
			new IPrimProps.Vertex(c, 10.0) :
			new IPrimProps.Face(c, null, true);
		return new DisplayGeom(d_geom, props);
	}
	
	@Override
	public void takeDepSnapshot(DepList deps) {
		QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_msr);
		// A grid-based geometry makes the stat depend strongly on that grid as well as on the
		// quantity.
		if (d_geom instanceof StatGeom.GridGeom) {
			deps.add(DLink.STRONG, ((StatGeom.GridGeom)d_geom).grid);
		}
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		if (QuantityUtil.isQuantityRef(old, d_msr)) Util.removeNonNull(objs);
	}
	
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// A quantity reference may only be replaced by an equal one, matching
		// QuantReplacer.canReplaceQuant.
		if (QuantityUtil.isQuantityRef(old, d_msr)) {
			assert old.equals(replacement);
			QuantReplacer replacer = new QuantReplacer();
			return replacer.taskReplaceDep(old, replacement, d_msr);
		} else if (old instanceof Grid) {
			assert replacement != null;
			// The replacement grid is wrapped in a new GridGeom and passed through setGeom with
			// optimization on.
			return new AReplaceRefTask<Grid>(old, replacement) {
				@Override protected void set(Grid obj) {
					setGeom(new StatGeom.GridGeom(obj), true);
				}
			};
		}
		return EmptyTask.INSTANCE;
	}
	
	protected class QuantReplacer extends QuantityReplacer {
		public QuantReplacer() {
			super(getDomain());
		}
		@Override protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
			return old.equals(repl);
		}
		@Override protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
			assert newMsr != null;
			// The task records the current d_msr as the old value; applying it assigns the field
			// and fires a change event.
			return new AReplaceRefTask<IQuantity>(d_msr, newMsr) {
				@Override protected void set(IQuantity obj) {
					d_msr = obj;
					changedEvt();
				}
			};
		}
	}
	
	@Override public boolean isMixFracOnly() { return d_msr.get().mixFracOnly; }
	
	@Override
	public AABox getBounds() {
		// Uses the display form from getGeom, so box and rectangle bounds come from BlockGeom or
		// RestrictedRect.
		return getGeom().getBoundingBox(new AABox());
	}
	
	@Override
	public void getAll(IBoxCollector result, IIsectFilter filter) {
		if (filter.acceptPickObject(this)) result.add(this);
	}
	
	@Override
	public void pickBox (IBoxCollector result, IIsectFilter filter, ConvexHull box) {
		// The filter is checked before the geometry test, so rejected stats skip intersection
		// work.
		if (!filter.acceptPickObject(this)) return;
		if (getGeom().intersectsBox(this, filter, box)) result.add(this);
	}
	
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
						   Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
	{
		if (!filter.acceptPickObject(this)) return;
		getGeom().pickPoints(isects, filter, this, rayBegin, rayEnd, rayDirN, tester);
	}
}
