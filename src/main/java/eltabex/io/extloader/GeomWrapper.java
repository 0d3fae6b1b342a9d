/*
 * Adapts one geometry node to the loader's IPyroGeom view, first exploding it until it reaches a
 * kind the load options list as supported or can no longer be split. getType sorts a node into a
 * numeric kind: transformed first, then group, then the class of its local geometry, with any kind
 * the loader does not list reported as 0. Each accessor returns data only when the wrapped node is
 * of its matching kind, and null (or 0/false) otherwise. Coordinates always pass through the
 * DataStore, which turns them into PyroPoint3d values, and child geometry is wrapped through the
 * same store.
 */
package eltabex.io.extloader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

import pyroloader.IPyroGeom;
import pyroloader.PyroPoint3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;

public class GeomWrapper implements IPyroGeom {
	
	private final DataStore d_store;
	private final IGeomNode d_geom;
	/**
	 * Built on the first getBaseGeom call and reused on later calls.
	 */
	private IPyroGeom d_baseGeom = null;
	
	/**
	 * The loop stops when the node is supported, cannot be split, or splits into nothing; two or
	 * more pieces are rejoined under one new node, so the next pass sees a group.
	 */
	public GeomWrapper(DataStore store, IGeomNode geom) {
		d_store = store;
		final int[] supportedGeomTypes = store.getLoadOptions().getSupportedGeomTypes();
		// explode out this geometry into something we can represent
		while (getType(geom, supportedGeomTypes) == 0 && canExplode(geom)) {
			List<IGeomNode> exploded = new ArrayList<>();
			explode(geom, exploded);
			if (exploded.isEmpty())
				break;
			else if (exploded.size() == 1)
				geom = exploded.iterator().next();
			else
				geom = GeomNodeUtil.newNode(exploded);
		}
		d_geom = geom;
	}
	
	/**
	 * True when the local geometry can split itself or the node has child nodes.
	 */
	private static boolean canExplode(IGeomNode geom) {
		return geom.getLocalGeom().canExplode() || !geom.getChildren().isEmpty();
	}
	
	/**
	 * A node with child nodes counts as a group even when its local geometry is not a GeomGroup.
	 */
	private static boolean isGroup(IGeomNode geom) {
		return geom.getLocalGeom() instanceof GeomGroup || !geom.getChildren().isEmpty();
	}
	
	private static boolean isTransformed(IGeomNode geom) {
		return !geom.getLocalTransform().isIdentity();
	}
	
	/**
	 * Pieces of the local geometry keep the node's own local transform, and each piece gets the
	 * slice of element properties matching its primitive count. For example, pieces of 4 and 6
	 * primitives take element ranges starting at 0 and at 4. Child nodes instead have the local
	 * transform applied to them.
	 */
	private static void explode(IGeomNode geom, List<IGeomNode> exploded) {
		if (geom.getLocalGeom().canExplode()) {
			int poffset = 0;
			List<IGeom> geoms = new ArrayList<>();
			geom.getLocalGeom().explode(geoms);
			for (IGeom subgeom : geoms) {
				final int numPrims = subgeom.getNumPrims(7);
				final IPropertySet elems = Elements.subset(geom.getLocalElements(), poffset, numPrims);
				exploded.add(GeomNodeUtil.newNode(geom.getLocalTransform(), subgeom, elems));
				poffset += numPrims;
			}
		}
		TransformInfo ti = geom.getLocalTransform().getInfo();
		for (IGeomNode child : geom.getChildren()) {
			exploded.add(child.transform(ti));
		}
	}
	
	// gets the type of this geometry
	public int getType() {
		return getType(d_geom, d_store.getLoadOptions().getSupportedGeomTypes());
	}
	
	/**
	 * The order of checks matters: a transformed group reports 2 and a group reports 1, whatever
	 * its local geometry is. Local geometry of none of the listed classes stays 0.
	 */
	public static int getType(IGeomNode geom, final int[] supportedTypes) {
		int type = 0;
		if (isTransformed(geom))
			type = 2;
		else if (isGroup(geom))
			type = 1;
		else {
			IGeom subgeom = geom.getLocalGeom();
			if (subgeom instanceof Mesh)
				type = 3;
			else if (subgeom instanceof AABoxGeom)
				type = 4;
			else if (subgeom instanceof IPolygon)
				type = 5;
			else if (subgeom instanceof PolyLine)
				type = 6;
			else if (subgeom instanceof Point)
				type = 7;
		}
		
		// types not supported by the loader are reported as 0
		if (type != 0 && !contains(supportedTypes, type))
			type = 0;
		
		return type;
	}
	
	private static boolean contains(int[] arr, int val) {
		for (int arrval : arr) {
			if (arrval == val)
				return true;
		}
		return false;
	}
	
	@Override
	public PyroPoint3d[] getBoundingBox() {
		// A fresh AABox is passed in for the node to fill with its bounds.
		AABox bb = d_geom.getBoundingBox(new AABox());
		return d_store.getPoints(bb.getMin(), bb.getMax());
	}
	
	@Override
	public int getNumPrims() {
		return d_geom.getNumPrims(7);
	}
	
	/**
	 * For a group, transient children come first: either the members of a GeomGroup, or the
	 * non-empty local geometry itself as one child. Resident child nodes are added after them.
	 * Returns null for anything that is not a group.
	 */
	@Override
	public Collection<? extends IPyroGeom> getChildren() {
		if (isGroup(d_geom)) {
			List<IPyroGeom> children = new ArrayList<>();
			if (d_geom.getLocalGeom() instanceof GeomGroup) {
				GeomGroup group = (GeomGroup) d_geom.getLocalGeom();
				// add all the transient children as separate nodes
				for (IGeom geom : group.children)
					children.add(d_store.getGeom(geom));
			} else if (d_geom.getLocalGeom() != EmptyGeom.INSTANCE)
				children.add(d_store.getGeom(d_geom.getLocalGeom()));
			
			// add all the resident children
			for (IGeomNode child : d_geom.getChildren())
				children.add(d_store.getNodeAsGeom(child));
			
			return children;
		} else
			return null;
	}
	
	@Override
	public IPyroGeom getBaseGeom() {
		if (isTransformed(d_geom)) {
			if (d_baseGeom == null)
				d_baseGeom = new GeomWrapper(d_store, d_geom.applyLocalTransform(TransformUtil.IDENTITY));
			return d_baseGeom;
		} else
			return null;
	}
	
	@Override
	public double[] getTransform() {
		if (isTransformed(d_geom)) {
			Matrix4d mat = d_geom.getLocalTransform().toMatrix(false);
			// The 4x4 matrix is flattened row by row into 16 values, m00 through m33.
			return new double[] {
				mat.m00, mat.m01, mat.m02, mat.m03, mat.m10, mat.m11, mat.m12, mat.m13,
				mat.m20, mat.m21, mat.m22, mat.m23, mat.m30, mat.m31, mat.m32, mat.m33
			};
		} else
			return null;
	}
	
	@Override
	public int getSubType() {
		if (d_geom.getLocalGeom() instanceof Mesh) {
			// Mesh primtype values 0 to 3 map to sub-types 1 to 4; any other primtype, or a
			// non-mesh, gives 0.
			switch (((Mesh) d_geom.getLocalGeom()).primtype) {
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 3;
			case 3:
				return 4;
			default:
				break;
			}
		}
		return 0;
	}
	
	@Override
	public PyroPoint3d[] getVerts() {
		if (d_geom.getLocalGeom() instanceof Mesh) {
			Mesh mesh = (Mesh) d_geom.getLocalGeom();
			return d_store.getPoints(mesh.vertices);
		} else
			return null;
	}
	
	@Override
	public int[] getIndices() {
		if (d_geom.getLocalGeom() instanceof Mesh) {
			Mesh mesh = (Mesh) d_geom.getLocalGeom();
			// The mesh's own indices array is returned rather than a copy, so callers share it
			// with the mesh.
			return mesh.indices;
		} else
			return null;
	}
	
	@Override
	public PyroPoint3d[] getCorners() {
		if (d_geom.getLocalGeom() instanceof AABoxGeom) {
			AABoxGeom box = (AABoxGeom) d_geom.getLocalGeom();
			return d_store.getPoints(box.min, box.max);
		} else
			return null;
	}
	
	@Override
	public short getFaceSwizzle() {
		return (d_geom.getLocalGeom() instanceof AABoxGeom ? ((AABoxGeom) d_geom.getLocalGeom()).swizzle : 0);
	}
	
	@Override
	public boolean isCW() {
		return (d_geom.getLocalGeom() instanceof AABoxGeom ? ((AABoxGeom) d_geom.getLocalGeom()).cw : false);
	}
	
	@Override
	public PyroPoint3d[][] getLoops() {
		if (d_geom.getLocalGeom() instanceof IPolygon) {
			IPolygon poly = (IPolygon) d_geom.getLocalGeom();
			// Loops with no points are skipped, so the result can hold fewer arrays than
			// getNumLoops reports. For example, three loops with an empty middle one give two
			// arrays.
			List<PyroPoint3d[]> loops = new ArrayList<>(poly.getNumLoops());
			for (int i = 0; i < poly.getNumLoops(); ++i) {
				int numPoints = poly.getNumPoints(i);
				if (numPoints != 0) {
					PyroPoint3d[] plist = new PyroPoint3d[numPoints];
					for (int j = 0; j < numPoints; ++j)
						plist[j] = d_store.getPoint(poly.getPoint(i, j));
					loops.add(plist);
				}
			}
			return loops.toArray(new PyroPoint3d[loops.size()][]);
		} else
			return null;
	}
	
	@Override
	public PyroPoint3d[] getPoints() {
		if (d_geom.getLocalGeom() instanceof PolyLine) {
			PolyLine line = (PolyLine) d_geom.getLocalGeom();
			return d_store.getPoints(line.verts);
		} else
			return null;
	}
	
	@Override
	public PyroPoint3d getLocation() {
		if (d_geom.getLocalGeom() instanceof thunderheadeng.geometry.objs.Point) {
			return d_store.getPoint(((thunderheadeng.geometry.objs.Point) d_geom.getLocalGeom()).loc);
		} else
			return null;
	}
}
