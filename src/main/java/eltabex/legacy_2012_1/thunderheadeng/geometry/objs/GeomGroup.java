/*
 * Treats an ordered list of child geometries as one geometry. Most queries, such as bounding
 * boxes, primitive counts, box intersection, picking and searching, visit each child in list
 * order. optimize and transform build a group from the children's results. fromLegacy converts the
 * children through the dictionary: if every child converts to a current geometry, it builds a
 * current group; otherwise it builds a node tree in which runs of geometry children become group
 * nodes. Editing handles exist only for groups with at most one child, and each one is wrapped in
 * Handle, which swaps the edited child into a working copy of the list.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IManipulatable;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.IResult;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.theUtil;

public class GeomGroup implements IGeom, IManipulatable {
  private static final long serialVersionUID = 1L;

  public final List<IGeom> children;

  public GeomGroup(Collection<? extends IGeom> children) {
    // Copies the given collection, so later changes to the caller's collection do not affect this
    // group.
    this.children = new ArrayList<>(children);
  }

  @Override
  public Object fromLegacy(LegacyDictionary_2012_1 dict) {

    // An empty group converts to the shared empty geometry instead of an empty group.
    if (children.isEmpty())
      return thunderheadeng.geometry.objs.EmptyGeom.INSTANCE;

    // Both helpers look at each child's converted form in the dictionary, not at the legacy child
    // itself.
    Predicate<IGeom> isGeom = g -> dict.get(g) instanceof thunderheadeng.geometry.objs.IGeom;
    Function<IGeom, thunderheadeng.geometry.objs.IGeom> gmapper = //
        g -> (thunderheadeng.geometry.objs.IGeom) dict.get(g);

    if (children.stream().allMatch(isGeom))
      return new thunderheadeng.geometry.objs.GeomGroup(theUtil.map(children, gmapper));

    List<IGeomNode> nodes = new ArrayList<>();
    // i is advanced inside the body, either past a run of geometry children or past one node
    // child.
    for (int i = 0; i < children.size();) {
      Object child = dict.get(children.get(i));
      if (child instanceof thunderheadeng.geometry.objs.IGeom) {
        // The children from i up to i + geomCount are gathered into one group node, and the loop
        // then skips past them.
        int geomCount = theUtil.getMatchCount(children.subList(i, children.size()), isGeom);
        List<thunderheadeng.geometry.objs.IGeom> geoms = new ArrayList<>();
        for (int j = i, end = i + geomCount; j < end; ++j)
          geoms.add(gmapper.apply(children.get(j)));
        nodes.add(GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(geoms)));
        i += geomCount;
      } else {
        // A converted child that is not a geometry is cast to IGeomNode and added as a node of its
        // own.
        nodes.add((IGeomNode) child);
        ++i;
      }
    }
    return GeomNodeUtil.newNode(nodes).prune();
  }

  /** {@inheritDoc} */
  @Override
  public GeomGroup optimize(IPointOptimizer pool) {
    boolean modified = false;
    List<IGeom> nchildren = new ArrayList<>(children.size());

    for (int i = 0; i < children.size(); ++i) {
      IGeom child = children.get(i);
      IGeom nchild = child.optimize(pool);
      nchildren.add(nchild);
      // Compares by identity, so the group is rebuilt only if some child returned a different
      // instance.
      modified |= child != nchild;
    }

    return modified ? new GeomGroup(nchildren) : this;
  }

  /** {@inheritDoc} */
  @Override
  public AABox getBoundingBox(AABox aabb) {
    for (int i = 0; i < children.size(); ++i)
      children.get(i).getBoundingBox(aabb);
    return aabb;
  }

  /** {@inheritDoc} */
  @Override
  public IDOF getDOF() {
    // Duplicate DOFs are merged, keeping first-seen order, before the set is passed to
    // GeomUtil.groupDOFs.
    Set<IDOF> dofs = new LinkedHashSet<>();
    for (IGeom child : children)
      dofs.add(child.getDOF());
    return GeomUtil.groupDOFs(dofs);
  }

  /** {@inheritDoc} */
  @Override
  public IGeom transform(Matrix4d xform, IGeom.XformOp op) {
    List<IGeom> newList = new ArrayList<>(children.size());
    for (IGeom child : children)
      newList.add(child.transform(xform, op));
    return new GeomGroup(newList);
  }

  /** {@inheritDoc} */
  @Override
  public boolean canExplode() {
    // Only a non-empty group can be exploded, and explode hands back its direct children, not
    // their primitives.
    return !children.isEmpty();
  }

  @Override
  public int getNumPrims(int types) {
    int count = 0;
    for (int i = 0; i < children.size(); ++i)
      count += children.get(i).getNumPrims(types);
    return count;
  }

  /** {@inheritDoc} */
  @Override
  public Collection<IGeom> explode(Collection<IGeom> prims) {
    prims.addAll(children);
    return prims;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isAxisAlignedBlock(Matrix4d parentXform) {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isShell() {
    // An empty group counts as a shell; otherwise the group is a shell as soon as any child is
    // one.
    if (children.isEmpty())
      return true;
    for (int i = 0; i < children.size(); ++i)
      if (children.get(i).isShell())
        return true;
    return false;
  }

  @Override
  public boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region) {
    for (IGeom geom : children)
      if (geom.intersectsBox(source, filter, region))
        return true;
    return false;
  }

  @Override
  public void pickPoints(//
      IIsectCollector isects, IIsectFilter filter, Object source, //
      Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
    // One box is reused for every child and reset before each child fills it.
    AABox testBox = new AABox();
    for (IGeom geom : children) {
      // The progress check runs once per child, before that child's bounds are computed.
      isects.getProgress().check();
      testBox.reset();
      geom.getBoundingBox(testBox);
      // Only children whose bounding box passes the test are asked to pick points, which prunes
      // whole subtrees.
      if (tester.test(testBox).positive)
        geom.pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
    }
  }

  @Override
  public void find(ITest<AABox> tester, IResult<? super IPrimitive> result) {
    AABox testBox = new AABox();
    for (IGeom geom : children) {
      testBox.reset();
      geom.getBoundingBox(testBox);
      if (tester.test(testBox).positive)
        geom.find(tester, result);
    }
  }

  @Override
  public void getAll(IResult<? super IPrimitive> result) {
    for (IGeom geom : children)
      geom.getAll(result);
  }

  @Override
  public Collection<? extends IHandle> generateManipHandles() {
    // A group with more than one child offers no handles, so a handle's child index is always 0.
    if (children.size() > 1)
      return Collections.emptyList();

    ArrayList<IHandle> handles = new ArrayList<>();
    for (int i = 0; i < children.size(); ++i) {
      IGeom child = children.get(i);
      if (child instanceof IManipulatable)
        for (IHandle handle : ((IManipulatable) child).generateManipHandles())
          handles.add(new Handle(this, i, handle));
    }

    return handles;
  }

  /**
   * Forwards the wrapped child handle's edits and rebuilds the owning group around each result;
   * begin must be called before modify or end, because both write into t_children.
   */
  private static class Handle implements IHandle {
    /**
     * Not final, because each modify or end replaces it with the rebuilt group.
     */
    private GeomGroup d_geom;
    private final int d_ix;
    private final IHandle d_handle;

    /**
     * Working copy of the children, created in begin and cleared in end.
     */
    private List<IGeom> t_children;

    public Handle(GeomGroup geom, int childIx, IHandle handle) {
      d_geom = geom;
      d_ix = childIx;
      d_handle = handle;
    }

    @Override
    public boolean equals(Object obj) {
      // Equality depends on the child index and the wrapped handle only, not on which group
      // instance is held.
      return obj == this
          || obj instanceof Handle && ((Handle) obj).d_ix == d_ix
              && ((Handle) obj).d_handle.equals(d_handle);
    }

    /** {@inheritDoc} */
    @Override
    public IGeom getGeom() {
      return d_handle.getGeom();
    }

    /** {@inheritDoc} */
    @Override
    public IIsectFilter getPickFilter() {
      return d_handle.getPickFilter();
    }

    /** {@inheritDoc} */
    @Override
    public ISnapConstraint getConstraint(Point3d handleLoc) {
      return d_handle.getConstraint(handleLoc);
    }

    @Override
    public void begin(Point3d handleLoc, ISnapConstraint constraint) {
      t_children = new ArrayList<>(d_geom.children);
      d_handle.begin(handleLoc, constraint);
    }

    /** {@inheritDoc} */
    @Override
    public Object modify(Point3d newLoc) throws Exception {
      Object mod = d_handle.modify(newLoc);
      // The constructor copies t_children, so each returned group keeps its own snapshot while
      // later edits keep writing into t_children.
      d_geom = modify(mod);
      return d_geom;
    }

    @Override
    public Object end() {
      // Applies the child's final result and then drops the working list.
      d_geom = modify(d_handle.end());
      t_children = null;
      return d_geom;
    }

    private GeomGroup modify(Object mod) {
      if (mod instanceof IGeom) {
        t_children.set(d_ix, (IGeom) mod);
        return new GeomGroup(t_children);
      }
      // A result that is not a geometry leaves the current group unchanged.
      return d_geom;
    }
  }
}
