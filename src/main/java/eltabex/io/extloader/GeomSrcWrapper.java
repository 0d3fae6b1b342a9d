/*
 * Exposes a domain object to the loader as a geometry source with a type code, name, child
 * sources, colors, surfaces, primitive properties, UV coordinates and a display node. The
 * constructor fixes the display geometry and surface list once. Grids are shown as their bounding
 * box with uniform face properties; other objects use their own display geometry or an empty one.
 * The accessors read that display geometry and turn native objects into loader objects through the
 * shared store.
 */
package eltabex.io.extloader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomNode;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroPrimProps;
import pyroloader.IPyroSurface;
import pyroloader.PyroPoint2d;

import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.theUtil;

public class GeomSrcWrapper implements IPyroGeomSrc {
	private final DataStore store;
	private final IPyroObject geom;
	private final DisplayGeom dispGeom;
	private final Surface[] surfs;

	public GeomSrcWrapper(DataStore store, IPyroObject geom) {
		this.store = store;
		this.geom = geom;
		if (geom instanceof Grid) {
			Grid grid = (Grid)geom;
			DisplayGeom dg = grid.getDisplayGeom(store.getDisplayProps());
			AABox box = grid.getBounds();
			// The domain's default surface is used only when the grid has a domain; otherwise the
			// faces carry no material and the surface list stays empty.
			Surface mat = grid.getDomain() != null ? grid.getDomain().getSimParams().getMisc().getSurfDefault() : null;
			IPrimProps fprops = FDSUtil.newObstFaceProps(grid.getColor(), mat, 0);
			// The grid's display node supplies only its elements; the shape itself is replaced by
			// a box of the grid bounds.
			this.dispGeom = new DisplayGeom(GeomNodeUtil.newNode(new AABoxGeom(box), dg.node.getLocalElements()),
					new UniformProps(fprops));
			surfs = mat != null ? new Surface[] { mat } : new Surface[0];
		} else {
			if (this.geom instanceof ISurfObj) surfs = ((ISurfObj)geom).getSurfaces();
			else surfs = new Surface[0];

			if (geom instanceof eltabex.domain.IPyroGeomSrc) dispGeom = ((eltabex.domain.IPyroGeomSrc)geom).getDisplayGeom(store.getDisplayProps());
			else dispGeom = DisplayGeom.EMPTY;
		}
	}

	@Override
	public int getType() {
		// Checks run in this order and the first match wins, so an object that is both a Vent and
		// an IObstruction reports 2.
		if (geom instanceof Vent) return 2;
		else if (geom instanceof IObstruction) return 3;
		else if (geom instanceof IHole) return 4;
		else if (geom instanceof Grid) return 5;
		else if (geom instanceof ModelComposite) return 1;
		else return 0;
	}

	@Override
	public String getName() {
		return geom instanceof INamed ? ((INamed)geom).getName() : "";
	}

	@Override
	public Collection<IPyroGeomSrc> getChildren() {
		// Only composites have children, and members rejected by store.include are left out; any
		// other object returns null rather than an empty collection.
		if (geom instanceof ModelComposite) {
			ModelComposite group = (ModelComposite)geom;
			ArrayList<IPyroGeomSrc> children = new ArrayList<>(group.getMembers().size());
			for (IPyroObject obj : group.getMembers()) {
				if (!store.include(obj)) continue;
				children.add(new GeomSrcWrapper(store, obj));
			}
			return children;
		} else return null;
	}

	@Override
	public Color[] getColors() {
		int numPrims = dispGeom.node.getNumPrims(7);
		// When every primitive has the same properties the result collapses to one entry, so five
		// primitives sharing one color give a one-element array.
		if (dispGeom.props.getUniformCount(0, numPrims) == numPrims) numPrims = 1;
		Color[] colors = new Color[numPrims];
		for (int m = 0; m < numPrims; m++) colors[m] = dispGeom.props.get(m).getColor();
		return colors;
	}

	@Override
	public IPyroSurface[] getSurfaces() {
		Surface[] surfs = this.surfs;
		IPyroSurface[] result = new IPyroSurface[surfs.length];
		for (int m = 0; m < surfs.length; m++) result[m] = store.getSurface(surfs[m]);
		return result;
	}

	@Override
	public IPyroPrimProps[] getPrimProps() {
		int numPrims = dispGeom.node.getNumPrims(7);
		// No primitives gives an empty array.
		if (numPrims == 0) return new IPyroPrimProps[0];
		if (dispGeom.props.getUniformCount(0, numPrims) == numPrims) numPrims = 1;
		IPyroPrimProps[] resultProps = new IPyroPrimProps[numPrims];
		for (int m = 0; m < numPrims; m++) {
			IPrimProps pprops = dispGeom.props.get(m);
			resultProps[m] = store.getProps(pprops);
		}
		return resultProps;
	}

	@Override
	public IPyroGeomNode getGeomRoot() {
		return store.getNode(dispGeom.node);
	}

	@Override
	public TexCoords getTexCoords() {
		// The display node is flattened and its primitives exploded without a parent transform,
		// then UVs are fetched per primitive with the display properties in the same order.
		IGeomNode fnode = dispGeom.node.flatten();
		List<IPrimitive> prims = GeomUtil.explode(fnode.getLocalGeom(), IPrimitive.class);
		PyroPoint2d[][] uvs = GeomNodeWrapper.getElements(store, fnode, prims, IPyroGeomNode.UV,
				dispGeom.props.iterator());
		int[][] ixes = new int[uvs.length][];

		// Shared UV coordinates get one index each, in first-seen order
		Map<PyroPoint2d, Integer> uvixMap = new LinkedHashMap<>();
		for (int m = 0; m < uvs.length; m++) {
			PyroPoint2d[] primuv = uvs[m];
			// Primitives without UVs keep a null index row.
			if (primuv == null) continue;
			int[] ix = new int[primuv.length];
			ixes[m] = ix;
			for (int n = 0; n < primuv.length; n++) {
				// Each new index is the map size before insertion, so indices run 0, 1, 2 and so
				// on; triangles with UVs (0,0),(1,0),(0,1) and then (1,0),(0,0),(1,1) get {0,1,2}
				// and {1,0,3}.
				int pix = uvixMap.computeIfAbsent(primuv[n], uv -> uvixMap.size());
				ix[n] = pix;
			}
		}
		return new TexCoords(theUtil.toArray(uvixMap.keySet(), PyroPoint2d.class), ixes);
	}

	@Override
	public IPyroGeom getGeom() {
		return store.getNodeAsGeom(dispGeom.node);
	}
}
