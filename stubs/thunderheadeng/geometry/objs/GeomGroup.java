// Stand-in for the maker's thunderheadeng geometry library (not available): a group of geometries treated as one; primitive indices run over the children in order.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * Child geometries in order. The primitives of child k follow those of children 0..k-1.
 */
public class GeomGroup implements IGeom, IManipulatable
{
	private static final long serialVersionUID = 1L;

	public final List<IGeom> children;

	public GeomGroup(Collection<? extends IGeom> children)
	{
		this.children = Collections.unmodifiableList(new ArrayList<IGeom>(children));
	}

	@Override
	public GeomGroup optimize(IPointOptimizer pool)
	{
		boolean modified = false;
		List<IGeom> nchildren = new ArrayList<IGeom>(children.size());
		for (IGeom child : children) {
			IGeom nchild = child.optimize(pool);
			nchildren.add(nchild);
			modified |= nchild != child;
		}
		return modified ? new GeomGroup(nchildren) : this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		for (IGeom child : children)
			child.getBoundingBox(aabb);
		return aabb;
	}

	@Override
	public IDOF getDOF()
	{
		Set<IDOF> dofs = new LinkedHashSet<IDOF>();
		for (IGeom child : children)
			dofs.add(child.getDOF());
		return IDOF.group(dofs);
	}

	@Override
	public IDOF getRetainingDOF()
	{
		Set<IDOF> dofs = new LinkedHashSet<IDOF>();
		for (IGeom child : children)
			dofs.add(child.getRetainingDOF());
		return IDOF.group(dofs);
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		List<IGeom> nchildren = new ArrayList<IGeom>(children.size());
		for (IGeom child : children)
			nchildren.add(child.transform(ti, options));
		return new GeomGroup(nchildren);
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform)
	{
		return false;
	}

	@Override
	public boolean isShell()
	{
		if (children.isEmpty())
			return true;
		for (IGeom child : children)
			if (child.isShell())
				return true;
		return false;
	}

	@Override
	public boolean canExplode()
	{
		return !children.isEmpty();
	}

	@Override
	public int getNumPrims(int types)
	{
		int n = 0;
		for (IGeom child : children)
			n += child.getNumPrims(types);
		return n;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset)
	{
		List<Byte> types = new ArrayList<Byte>();
		for (IGeom child : children)
			child.iteratePrimTypes(0).forEachRemaining(types::add);
		return types.subList(Math.min(offset, types.size()), types.size()).iterator();
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims)
	{
		prims.addAll(children);
		return prims;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
		IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
	{
		int offset = 0;
		AABox bb = new AABox();
		for (IGeom child : children) {
			isects.validate();
			bb.reset();
			if (tester == null || tester.test(child.getBoundingBox(bb)).positive)
				child.pickPoints(new OffsetIsects(isects, offset), filter, source, creases, rayBegin,
					rayDirN, maxDist, tester);
			offset += child.getNumPrims(7);
		}
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
		ConvexHull region, IBoxCollector isects) throws CancelObjectPicking
	{
		int offset = 0;
		for (IGeom child : children) {
			final int off = offset;
			child.pickBox(source, visFaceEdges, filter, region,
				(obj, type, primIx) -> isects.add(obj, type, primIx < 0 ? primIx : primIx + off));
			offset += child.getNumPrims(7);
		}
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		int offset = 0;
		for (IGeom child : children) {
			final int off = offset;
			child.find(test, (found, c) -> result.mark(new FoundPrimitive(found.prim, found.primIx + off), c));
			offset += child.getNumPrims(7);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		for (IGeom child : children)
			child.getAll(result);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj != null && obj.getClass() == getClass() && ((GeomGroup) obj).children.equals(children));
	}

	@Override
	public int hashCode()
	{
		return children.hashCode() + 5;
	}

	/** The handles of a lone manipulatable child; larger groups offer none. */
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		if (children.size() != 1 || !(children.get(0) instanceof IManipulatable))
			return;
		((IManipulatable) children.get(0)).generateManipHandles(h -> handles.accept(new Handle(this, 0, h)));
	}

	/** A child's handle whose edits rebuild the group with the edited child. */
	private static class Handle implements IHandle
	{
		private GeomGroup d_geom;
		private final int d_ix;
		private final IHandle d_handle;

		Handle(GeomGroup geom, int ix, IHandle handle)
		{
			d_geom = geom;
			d_ix = ix;
			d_handle = handle;
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof Handle && ((Handle) obj).d_ix == d_ix
				&& ((Handle) obj).d_handle.equals(d_handle));
		}

		@Override
		public int hashCode()
		{
			return d_handle.hashCode() + d_ix;
		}

		@Override
		public IGeomNode getGeom()
		{
			return d_handle.getGeom();
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return d_handle.getPickFilter();
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc)
		{
			return d_handle.getConstraint(handleLoc);
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint)
		{
			d_handle.begin(handleLoc, constraint);
		}

		@Override
		public Object modify(Point3d newLoc) throws ManipException
		{
			d_geom = rebuild(d_handle.modify(newLoc));
			return d_geom;
		}

		@Override
		public Object end()
		{
			d_geom = rebuild(d_handle.end());
			return d_geom;
		}

		private GeomGroup rebuild(Object mod)
		{
			if (!(mod instanceof IGeom))
				return d_geom;
			List<IGeom> nchildren = new ArrayList<IGeom>(d_geom.children);
			nchildren.set(d_ix, (IGeom) mod);
			return new GeomGroup(nchildren);
		}
	}

	/** Shifts the primitive indices of a child's hits to the group's numbering. */
	private static class OffsetIsects implements IIsectCollector
	{
		private final IIsectCollector d_base;
		private final int d_offset;

		OffsetIsects(IIsectCollector base, int offset)
		{
			d_base = base;
			d_offset = offset;
		}

		private int shift(int primIx)
		{
			return primIx < 0 ? primIx : primIx + d_offset;
		}

		@Override
		public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
			Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps props)
		{
			d_base.addFace(obj, p, shift(primIx), getPrim, getNormal, faceElements, props);
		}

		@Override
		public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements)
		{
			d_base.addNonFace(obj, p, type, shift(primIx), primElements);
		}

		@Override
		public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
		{
			d_base.addInfinite(obj, p, type, prim);
		}

		@Override
		public void validate() throws CancellationException
		{
			d_base.validate();
		}
	}
}
