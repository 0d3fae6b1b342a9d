/*
 * Turns obstructions into FDS GEOM records, with MOVE records for transforms that FDS can express,
 * and sends the rest to an ObstructionRenderer for rasterization. The per-object render walks each
 * obstruction's geometry node tree through the two constructGeomRecords overloads. Each record is
 * registered through newRec in the shared per-pass state d_ri, together with its parent and child
 * links. The collection render then merges chains of single-use records, writes the records, and
 * rasterizes what is left. d_ri is replaced at the start and end of each collection pass, so the
 * per-object render and the helpers depend on running inside that pass.
 */
package eltabex.io.fds.v7.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import lombok.SneakyThrows;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.IdentityXform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.objs.transform.TranslateXform;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class GeomRenderer extends AFDS7Renderer implements IObstructionRenderer {
	/**
	 * Length limit passed when generating GEOM IDs; MOVE IDs are generated without it.
	 */
	public static final int MAX_ID_LENGTH = 30;

	/**
	 * Receives every obstruction or leftover clone that cannot be written as GEOM records, and
	 * answers getObstIxes.
	 */
	private final ObstructionRenderer d_obstRend;
	/**
	 * Holds the state of the pass in progress; the helpers read it, so they are only valid during
	 * render(props, objs).
	 */
	private RenderInfo d_ri;

	public GeomRenderer(FDSRasterization raster, PinConnectionRenderer pinRenderer) {
		d_obstRend = new ObstructionRenderer(raster, pinRenderer);
	}

	@Override
	public Map<IObstruction, List<Integer>> getObstIxes() {
		return d_obstRend.getObstIxes();
	}

	/**
	 * True when the record carries its own transform; two such records are never merged, because
	 * one record holds only one MOVE_ID.
	 */
	private static boolean hasTransform(FDSRenderRecord rec) {
		return rec.contains("MOVE_ID");
	}

	/**
	 * Link data for one GEOM record: referencing lists the child records named in its GEOM_IDS,
	 * and referencedBy lists its parents. compOnly stays true unless the record is the top-level
	 * record of an obstruction.
	 */
	private static class RecordInfo {
		public boolean compOnly = true;
		public final IObstruction obst;
		public List<FDSRenderRecord> referencing;
		public final List<FDSRenderRecord> referencedBy = new ArrayList<FDSRenderRecord>();

		public RecordInfo(IObstruction obst, List<FDSRenderRecord> referencing) {
			this.obst = obst;
			this.referencing = referencing;
		}
	}

	private static class RenderInfo {
		/**
		 * Shared for the whole pass, so every generated GEOM and MOVE ID is unique among the
		 * records written together.
		 */
		public final FDSNameMap nameMap = new FDSNameMap();
		// Obstructions that need to be rasterized.
		public final List<IObstruction> toRasterize = new ArrayList<IObstruction>();
		// Records for geometries that can be rendered.
		public final Map<Pair<IGeom, List<Surface>>, Pair<FDSRenderRecord, RasterizeGeom>> geomRecords = new HashMap<Pair<IGeom, List<Surface>>, Pair<FDSRenderRecord, RasterizeGeom>>();
		// Records and their associated leftover geometries for geometry nodes that can
		// be rendered.
		public final Map<Pair<IGeomNode, List<Surface>>, Pair<FDSRenderRecord, RasterizeGeom>> geomNodeRecords = new HashMap<Pair<IGeomNode, List<Surface>>, Pair<FDSRenderRecord, RasterizeGeom>>();
		// Maps records to rendering information.
		public final Map<FDSRenderRecord, RecordInfo> records = new LinkedIdentityHashMap<FDSRenderRecord, RecordInfo>();
		// Maps records that have an associated MOVE_ID to a placeholder MOVE record.
		public final Map<FDSRenderRecord, FDSRenderRecord> recordswithMove = new HashMap<FDSRenderRecord, FDSRenderRecord>();
	}

	/**
	 * Runs the superclass pass first, which fills d_ri through the per-object render. It then
	 * merges records, writes the survivors and their MOVE records, and rasterizes the collected
	 * obstructions last. The result is true if either stage wrote anything.
	 */
	@Override
	public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
		d_ri = new RenderInfo();
		boolean result = super.render(props, objs);
		RenderInfo ri = d_ri;
		FDSRenderRecord recMove = null;
		// Multi-line rendering is set only for the GEOM output; the finally block pops it back
		// even if rendering throws.
		props.props().pushProps();
		props.props().setRenderMultiLine(true);
		try {
			// "unique" records (referenced by exactly one record, which references
			// no other) get collapsed as an optimization
			Iterator<Map.Entry<FDSRenderRecord, RecordInfo>> entryit = ri.records.entrySet().iterator();
			// Records were inserted children-first, so a chain is folded bottom-up. For example,
			// if root R's only child is C, C's only parent is R, and at most one of them has a
			// MOVE_ID, then C is removed. R takes over C's children and copies C's properties that
			// R lacks, so R keeps its own ID.
			while (entryit.hasNext()) {
				Map.Entry<FDSRenderRecord, RecordInfo> entry = entryit.next();
				FDSRenderRecord record = entry.getKey();
				// Remembers the MOVE record of the current record, so it can move to the parent if
				// this record is folded away.
				if (ri.recordswithMove.get(record) != null) {
					recMove = ri.recordswithMove.get(record);
				}
				RecordInfo recinfo = entry.getValue();
				if (recinfo.compOnly && recinfo.referencedBy.size() == 1
						&& ri.records.get(recinfo.referencedBy.get(0)).referencing.size() == 1
						&& !(hasTransform(record) && hasTransform(recinfo.referencedBy.get(0)))) {
					entryit.remove();
					FDSRenderRecord parent = recinfo.referencedBy.get(0);
					RecordInfo parentInfo = ri.records.get(parent);
					parentInfo.referencing = recinfo.referencing;
					// Drops the parent's GEOM_IDS, which named the record that is being removed.
					parent.setValue("GEOM_IDS", null);
					for (Map.Entry<String, Object> pentry : record.getProperties().entrySet())
						if (!parent.contains(pentry.getKey()))
							parent.setValue(pentry.getKey(), pentry.getValue());
					// The folded record's transform now belongs to the parent, so its MOVE record
					// is re-keyed to the parent.
					if (ri.recordswithMove.get(record) != null) {
						ri.recordswithMove.remove(record);
						ri.recordswithMove.put(parent, recMove);
					}
				}
			}
			// Render out as appropriate
			for (Map.Entry<FDSRenderRecord, RecordInfo> entry : ri.records.entrySet()) {
				// Writes the survivors in insertion order, so a child is written before any record
				// that references it.
				FDSRenderRecord rec = entry.getKey();
				RecordInfo recinfo = entry.getValue();
				rec.setValue("COMPONENT_ONLY", recinfo.compOnly, false);
				props.render(rec, recinfo.obst);
				recMove = ri.recordswithMove.get(rec);
				if (recMove != null) {
					// A MOVE record is written right after the GEOM record that refers to it by
					// MOVE_ID.
					props.render(recMove, recinfo.obst);
					// Render this MOVE_ID record
				}
			}
		} finally {
			props.props().popProps();
		}
		// Render the obstructions that have to be rasterized.
		result |= d_obstRend.render(props, ri.toRasterize);
		// Drops the pass state, so records and geometry are not held after the pass.
		d_ri = new RenderInfo();
		return result;
	}

	/**
	 * An obstruction is written as GEOM only when it allows GEOM output and its input pin has no
	 * connections; otherwise it goes whole to rasterization. In both cases this returns true,
	 * except when GEOM export produces neither records nor leftover geometry.
	 */
	@Override
	@SneakyThrows
	protected boolean render(IFDSRecordRenderer props, IPyroObject obj) {
		IObstruction obst = (IObstruction) obj;
		if (obst.getOptions(IObstruction.OPTION_WRITEGEOM) && obst.getInputPin().getConnections().isEmpty()) {
			// We can render this in terms of GEOM records!
			RenderInfo ri = d_ri;
			String geomName = obst.getName();
			String name = nextName(geomName);
			int nfaces = obst.getNumFaces();
			// Surfaces and colors are expanded to one entry per primitive, so the recursion can
			// slice them in step with the primitives.
			Pair<FDSRenderRecord, RasterizeGeom> result = constructGeomRecords(obst, obst.getGeom(),
					Arrays.asList(GeomUtil.matchPrimCount(obst.getSurfaces(), Surface.class, false, nfaces)),
					Arrays.asList(GeomUtil.matchPrimCount(obst.getColors(), Color.class, false, nfaces)));
			FDSRenderRecord rec = result.v1;
			RasterizeGeom rasterGeom = result.v2;
			// Treats an empty leftover like none, so an obstruction fully expressed as records is
			// not also rasterized.
			if (rasterGeom != null && rasterGeom.isEmpty()) {
				rasterGeom = null;
			}
			if (rec == null && rasterGeom == null) {
				return false;
			}
			if (rec != null) {
				// Wraps the tree in a named root, so each obstruction has exactly one top-level
				// record with COMPONENT_ONLY false.
				FDSRenderRecord root = newRec(name, null, obst, Collections.singletonList(rec));
				rec = root;
				ri.records.get(rec).compOnly = false;
			}
			if (rasterGeom != null) {
				// With no records, the original obstruction is rasterized. Otherwise a clone
				// holding only the leftover geometry is rasterized, each piece baked with its
				// accumulated transform and paired with the leftover surfaces and colors.
				if (rec == null) {
					ri.toRasterize.add(obst);
				} else {
					IObstruction obstClone = (IObstruction) obst.clone();
					List<IGeom> geoms = new ArrayList<IGeom>(rasterGeom.geoms.size());
					for (Pair<TransformInfo, IGeom> geom : rasterGeom.geoms) {
						geoms.add(geom.v2.transform(geom.v1, 0));
					}
					obstClone.setGeom(GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(geoms)));
					obstClone.setSurfaces(GeomUtil.optimize(theUtil.toArray(rasterGeom.surfs, Surface.class)));
					obstClone.setColors(GeomUtil.optimize(theUtil.toArray(rasterGeom.colors, Color.class)));
					ri.toRasterize.add(obstClone);
				}
			}
			return true;
		} else {
			// Not eligible for GEOM export; rasterize it as an ordinary obstruction.
			d_ri.toRasterize.add(obst);
			return true;
		}
	}

	/**
	 * Geometry left over from record building, each piece paired with the transform it still
	 * needs. Surfaces and colors are kept in parallel lists in primitive order.
	 */
	private static class RasterizeGeom {
		public final List<Pair<TransformInfo, IGeom>> geoms = new ArrayList<Pair<TransformInfo, IGeom>>();
		public final List<Surface> surfs;
		public final List<Color> colors;
		public TransformInfo defti = TransformUtil.IDENTITY_INFO;

		public RasterizeGeom(TransformInfo defti) {
			surfs = new ArrayList<Surface>();
			colors = new ArrayList<Color>();
			this.defti = defti;
		}

		public RasterizeGeom(int nprims, TransformInfo defti) {
			surfs = new ArrayList<Surface>(nprims);
			colors = new ArrayList<Color>(nprims);
			this.defti = defti;
		}

		public boolean isEmpty() {
			return geoms.isEmpty();
		}

		public void add(RasterizeGeom rg) {
			add(defti, rg);
		}

		/**
		 * Prefixes ti onto each incoming transform, so leftovers of nested nodes accumulate every
		 * ancestor transform. The surface and color lists are appended in the same order as the
		 * geometry.
		 */
		public void add(TransformInfo ti, RasterizeGeom rg) {
			for (Pair<TransformInfo, IGeom> geom : rg.geoms)
				this.geoms.add(new Pair<TransformInfo, IGeom>(ti.concatenate(geom.v1.xform), geom.v2));
			this.surfs.addAll(rg.surfs);
			this.colors.addAll(rg.colors);
		}
	}

	// Return the GEOM records for the specified node and the geometry that could
	// not be rendered in terms of FDS records.
	private Pair<FDSRenderRecord, RasterizeGeom> constructGeomRecords(IObstruction obst, IGeomNode node,
			List<Surface> surfs, List<Color> colors) {
		// This should be superfluous, but just in case...
		node = node.flatten(2);
		// The compact surface list is used only as part of the cache key below.
		List<Surface> oSurfList = optimizeSurfList(surfs);
		FDSTransform fdsxform = getFDSTransform(node.getLocalTransform().getInfo());
		Matrix4d mat = node.getLocalTransform().getInfo().xform.toMatrix(false);
		// A null result means the local transform cannot be written as a MOVE, so it is baked into
		// the geometry and the matrix is reset to identity.
		if (fdsxform == null) {
			// There's no point in trying to construct a MOVE record if the local transform
			// won't work, so flatten the node instead.
			node = node.flatten();
			fdsxform = FDS_IDENTITY;
			mat.setIdentity();
		}
		List<FDSRenderRecord> childRecs = new ArrayList<FDSRenderRecord>();
		RasterizeGeom childRG = new RasterizeGeom(node.getLocalTransform().getInfo());
		// Construct the local GEOM record.
		IGeom lgeom = node.getLocalGeom();
		IElemSource<Elements.Orient> lorients = node.getLocalElements()
				.get(Elements.ORIENT);
		// The node's own geometry owns the first nprims entries of the surface and color lists,
		// and the children follow in order. For example, local 4 and children with 2 and 3
		// primitives give slices [0,4), [4,6) and [6,9).
		int nprims = lgeom.getNumPrims(7);
		Pair<FDSRenderRecord, RasterizeGeom> localGeomRec = constructGeomRecords(obst, lgeom, lorients,
				surfs.subList(0, nprims), colors.subList(0, nprims));
		if (localGeomRec.v1 != null) {
			childRecs.add(localGeomRec.v1);
		}
		if (localGeomRec.v2 != null) {
			childRG.add(localGeomRec.v2);
		}
		// Process all children.
		int propOffset = nprims;
		for (IGeomNode child : node.getChildren()) {
			int nChildPrims = child.getNumPrims(7);
			Pair<FDSRenderRecord, RasterizeGeom> rec = constructGeomRecords(obst, child,
					surfs.subList(propOffset, propOffset + nChildPrims),
					colors.subList(propOffset, propOffset + nChildPrims));
			if (rec.v1 != null) {
				childRecs.add(rec.v1);
			}
			if (rec.v2 != null) {
				childRG.add(rec.v2);
			}
			propOffset += nChildPrims;
		}
		FDSRenderRecord rec = null;
		FDSRenderRecord recMove = null;
		if (!childRecs.isEmpty()) {
			// A single child under an identity transform needs no wrapper, so the child is used
			// directly after being given an ID if it lacks one.
			if (childRecs.size() == 1 && node.getLocalTransform().isIdentity()) {
				generateName(obst, childRecs.get(0));
				rec = childRecs.get(0);
			} else {
				String geomName = obst.getName();
				String moveName = null;
				if (geomName != null) {
					// The MOVE_ID is a unique name built from the obstruction name plus the string _MOVE
					moveName = d_ri.nameMap.generateName("MOVE", geomName + "_MOVE");
				}
				String obstName = nextName(geomName);
				rec = newRec(obstName, moveName, obst, childRecs);
				recMove = d_ri.recordswithMove.get(rec);
				rec.setValue("ID", obstName);
				rec.setValue("MOVE_ID", moveName);
				// T34 gets the twelve values column by column: the three columns of the 3x3 linear
				// part, then the translation column.
				if (recMove != null) {
					recMove.setValue("ID", moveName);
					ArrayList<Double> matrixValue = new ArrayList<Double>();
					matrixValue.add(mat.m00);
					matrixValue.add(mat.m10);
					matrixValue.add(mat.m20);
					matrixValue.add(mat.m01);
					matrixValue.add(mat.m11);
					matrixValue.add(mat.m21);
					matrixValue.add(mat.m02);
					matrixValue.add(mat.m12);
					matrixValue.add(mat.m22);
					matrixValue.add(mat.m03);
					matrixValue.add(mat.m13);
					matrixValue.add(mat.m23);
					recMove.setValue("T34", matrixValue, false);
				}
			}
		}
		d_ri.geomNodeRecords.put(new Pair<IGeomNode, List<Surface>>(node, oSurfList),
				new Pair<FDSRenderRecord, RasterizeGeom>(rec, childRG));
		return new Pair<FDSRenderRecord, RasterizeGeom>(rec, childRG);
	}

	/**
	 * Builds a unique GEOM ID from baseName, within MAX_ID_LENGTH.
	 */
	private String nextName(String baseName) {
		return d_ri.nameMap.generateName("GEOM", baseName, MAX_ID_LENGTH);
	}

	/**
	 * Keeps an existing ID; otherwise names the record after the obstruction with a _part suffix
	 * and stores that ID on it.
	 */
	private String generateName(IObstruction obst, FDSRenderRecord rec) {
		String name = rec.getString("ID");
		if (name == null) {
			name = nextName(obst.getName() + "_part");
			rec.setValue("ID", name);
		}
		return name;
	}

	private List<String> generateNames(IObstruction obst, Collection<FDSRenderRecord> records) {
		List<String> names = new ArrayList<String>();
		for (FDSRenderRecord rec : records) {
			names.add(generateName(obst, rec));
		}
		return names;
	}

	/**
	 * Shared default: unit scale, no rotation, zero offset.
	 */
	private static final FDSTransform FDS_IDENTITY = new FDSTransform();

	/**
	 * Feeds the optimized transform chain first to last into addXform. Any exception, such as a
	 * wrong order, a repeated kind or an unknown kind, triggers one retry with the whole chain
	 * collapsed into a single matrix to decompose. If that matrix fails too, null is returned and
	 * the caller flattens the node.
	 */
	private static FDSTransform getFDSTransform(TransformInfo ti) {
		if (ti.isIdentity()) {
			return FDS_IDENTITY;
		}
		try {
			FDSTransform transform = new FDSTransform();
			// A one-element array, because the lambda cannot assign a local variable.
			Integer iter[] = { 0 };
			TransformUtil.iterateFirstToLast(ti.xform.optimize(), xform -> {
				iter[0] = addXform(transform, xform, iter[0]);
			});
			return transform;
		} catch (Throwable t) {
			if (!(ti.xform instanceof MatrixXform)) {
				Matrix4d mat = ti.xform.toMatrix(false);
				return getFDSTransform(new MatrixXform(mat).getInfo());
			} else {
				System.err.println("Non-standard transform");
				return null;
			}
		}
	}

	private static class FDSTransform {
		private static final UnitDouble ZERO = new UnitDouble(0, SI.METER);
		public Double scale[] = { 1.0, 1.0, 1.0 };
		public Double gaxis[] = { 0.0, 0.0, 0.0 };
		public UnitDouble grotate = new UnitDouble(0, NonSI.DEGREE_ANGLE);
		public UnitDouble xyz[] = { ZERO, ZERO, ZERO };
	}

	/**
	 * i is the stage reached: 0 none, 1 scale, 2 rotate, 3 translate. Each kind is accepted only
	 * before its own stage, so each kind can appear at most once and only in the order scale,
	 * rotate, translate. For example, scale then translate gives 1 then 3, while translate then
	 * rotate throws because 3 > 1. Identity leaves i unchanged.
	 */
	private static int addXform(FDSTransform transform, ITransform xform, int i) {
		if (xform instanceof IdentityXform) {
			// Nothing to see here, move on.
		} else if (xform instanceof ScaleXform) {
			if (i > 0)
				// We can do at most one of each transform in FDS.
				throw new RuntimeException();
			ScaleXform s = (ScaleXform) xform;
			transform.scale = new Double[] { s.x, s.y, s.z };
			i = 1;
		} else if (xform instanceof RotateXform) {
			if (i > 1)
				// We can do at most one of each transform in FDS.
				throw new RuntimeException();
			RotateXform r = (RotateXform) xform;
			AxisAngle4d aa = r.getAxisAngle();
			Vector3d axis = new Vector3d(aa.x, aa.y, aa.z);
			Util3D.safeNormalize(axis, 0);
			transform.gaxis = new Double[] { axis.x, axis.y, axis.z };
			// The angle is stored negated, in radians.
			transform.grotate = new UnitDouble(-aa.angle, SI.RADIAN);
			i = 2;
		} else if (xform instanceof TranslateXform) {
			if (i > 2)
				// We can do at most one of each transform in FDS.
				throw new RuntimeException();
			TranslateXform t = (TranslateXform) xform;
			transform.xyz = new UnitDouble[] { new UnitDouble(t.x, Geometry.LU), new UnitDouble(t.y, Geometry.LU),
					new UnitDouble(t.z, Geometry.LU) };
			i = 3;
		}

		else if (xform instanceof MatrixXform) {
			// Decompose the matrix into scale, rotation and translation and add those.
			MatrixXform m = (MatrixXform) xform;
			final AxisAngle4d[] rotate = { null };
			final Vector3d[] offset = { null };
			final Vector3d[] scale = { null };
			Integer[] dcount = { 0 };
			// Decomposes the matrix with tolerance 1e-09, counting the callbacks, and all three
			// parts must be reported. They then pass through the same stage rules, so a matrix
			// that follows another transform in the chain fails.
			thunderheadeng.geometry.objs.GeomUtil.decompose(m.xform, 1e-09, off -> {
				dcount[0]++;
				offset[0] = off;
			}, rot -> {
				dcount[0]++;
				rotate[0] = rot;
			}, scale2 -> {
				dcount[0]++;
				scale[0] = scale2;
			});
			if (dcount[0] != 3) {
				throw new RuntimeException();
			}
			i = addXform(transform, TransformUtil.scale(scale[0].x, scale[0].y, scale[0].z), i);
			i = addXform(transform, TransformUtil.rotate(rotate[0]), i);
			i = addXform(transform, TransformUtil.translate(offset[0].x, offset[0].y, offset[0].z), i);
		} else {
			throw new RuntimeException();
		}
		return i;
	}

	// Return the GEOM records for the specified geometry and the
	// geometry that could not be rendered in terms of FDS records.
	private Pair<FDSRenderRecord, RasterizeGeom> constructGeomRecords(IObstruction obst, IGeom geom,
			IElemSource<Elements.Orient> orients, List<Surface> surfList, List<Color> colorList) {
		int nprims = geom.getNumPrims(7);
		if (nprims == 0) {
			return new Pair<FDSRenderRecord, RasterizeGeom>(null, null);
		}
		List<Surface> oSurfList = optimizeSurfList(surfList);
		FDSRenderRecord rec = null;
		if (geom instanceof GeomGroup) {
			GeomGroup group = (GeomGroup) geom;
			// Collect the children's records.
			RasterizeGeom rg = new RasterizeGeom(TransformUtil.IDENTITY_INFO);
			List<FDSRenderRecord> childRecs = new ArrayList<FDSRenderRecord>();
			int poffset = 0;
			for (IGeom child : group.children) {
				int pcount = child.getNumPrims(7);
				Pair<FDSRenderRecord, RasterizeGeom> childRec = constructGeomRecords(obst, child,
						orients.subset(poffset, pcount), surfList.subList(poffset, poffset + pcount),
						colorList.subList(poffset, poffset + pcount));
				if (childRec.v1 != null) {
					childRecs.add(childRec.v1);
				}
				if (childRec.v2 != null) {
					rg.add(childRec.v2);
				}
				poffset += pcount;
			}
			if (!childRecs.isEmpty()) {
				rec = newRec(null, null, obst, childRecs);
			}
			d_ri.geomRecords.put(new Pair<IGeom, List<Surface>>(geom, oSurfList),
					new Pair<FDSRenderRecord, RasterizeGeom>(rec, rg));
			return new Pair<FDSRenderRecord, RasterizeGeom>(rec, rg);
		}
		// Construct list of faces and other vertex data.
		Iterator<Surface> surfit = surfList.iterator();
		// Surface names are numbered from 1 in order of first use.
		Map<String, Integer> surfs = new LinkedIdentityHashMap<String, Integer>();
		// Equal points share one index, numbered from 1 in order of first use, which is also the
		// map's iteration order.
		Map<Point3d, Integer> verts = new LinkedHashMap<Point3d, Integer>();
		List<Integer> faces = new ArrayList<Integer>();
		// Appends four entries per triangle: three vertex indices, reversed when not
		// counter-clockwise, and then the surface index. For example, the first triangle (a,b,c),
		// counter-clockwise with surface S, adds 1,2,3,1.
		IFaceConsumer addFace = (p1, p2, p3, surf, ccw) -> {
			int i1 = indexOf(verts, p1);
			int i2 = indexOf(verts, p2);
			int i3 = indexOf(verts, p3);
			// Trivial zero area face test.
			if (i1 == i2 || i1 == i3 || i2 == i3)
				return;
			if (ccw) {
				faces.add(i1);
				faces.add(i2);
				faces.add(i3);
			} else {
				faces.add(i3);
				faces.add(i2);
				faces.add(i1);
			}
			String surfName = surf.getName();
			if (surf instanceof DefaultSurface) {
				surfName = ((DefaultSurface) surf).getDefaultSurfaceName();
			}
			faces.add(indexOf(surfs, surfName));
		};
		int primIx = 0;
		for (IPrimitive prim : thunderheadeng.geometry.objs.GeomUtil.explodeToTypes(geom, 7)) {
			// The surface iterator advances for every primitive, including non-faces, so surfaces
			// stay aligned with primIx.
			Surface surf = surfit.next();
			if (!(prim instanceof IFace)) {
				primIx++;
				continue;
			}
			IFace face = (IFace) prim;
			boolean ccw = orients.getPrimElement(primIx).isCCW();
			if (face instanceof Triangle) {
				Triangle tri = (Triangle) prim;
				addFace.add(tri.p1, tri.p2, tri.p3, surf, ccw);
			} else {
				// Other faces are split into triangles with tolerance 0.1, and every triangle
				// shares the face's surface and orientation.
				Mesh triMesh = face.triangulate(0.1);
				Point3d[] mverts = triMesh.vertices;
				int[] mtris = triMesh.indices;
				for (int m = 0; m < triMesh.indices.length; m += 3)
					addFace.add(mverts[mtris[m + 0]], mverts[mtris[m + 1]], mverts[mtris[m + 2]], surf, ccw);
			}
			primIx++;
		}
		if (faces.isEmpty()) {
			// No faces, apparently. Cache the fact and be done with it.
			d_ri.geomRecords.put(new Pair<IGeom, List<Surface>>(geom, oSurfList),
					new Pair<FDSRenderRecord, RasterizeGeom>(null, null));
			return new Pair<FDSRenderRecord, RasterizeGeom>(null, null);
		}
		// Initialize a record if we haven't done so already.
		if (rec == null) {
			rec = newRec(null, null, obst, Collections.<FDSRenderRecord>emptyList());
		}
		// Set the value of the SURF_IDs.
		fillSurfRecords(surfs, rec);
		// Flattens the vertices to x,y,z triples in index order, so FACES index k refers to the
		// k-th triple.
		List<Double> vertcomps = new ArrayList<Double>(verts.size() * 3);
		for (Point3d p : verts.keySet()) {
			vertcomps.add(p.x);
			vertcomps.add(p.y);
			vertcomps.add(p.z);
		}
		rec.setValue("VERTS", vertcomps);
		rec.setValue("FACES", faces);
		d_ri.geomRecords.put(new Pair<IGeom, List<Surface>>(geom, oSurfList),
				new Pair<FDSRenderRecord, RasterizeGeom>(rec, null));
		return new Pair<FDSRenderRecord, RasterizeGeom>(rec, null);
	}

	/**
	 * Creates and registers a GEOM record, sets GEOM_IDS to the children's IDs (naming any child
	 * that has none), and adds this record to each child's referencedBy. Children must already be
	 * registered in this pass. A MOVE record is kept only when moveName is given.
	 */
	private FDSRenderRecord newRec(String name, String moveName, IObstruction obst,
			List<FDSRenderRecord> children) {
		FDSRenderRecord rec = FDS7Const.newRenderRecord("GEOM");
		// MOVE is the name of the namelist group
		FDSRenderRecord recMove = FDS7Const.newRenderRecord("MOVE");
		d_ri.records.put(rec, new RecordInfo(obst, children));
		if (name != null) {
			rec.setValue("ID", name);
		}
		if (moveName != null) {
			d_ri.recordswithMove.put(rec, recMove);
			recMove.setValue("ID", moveName);
		}
		if (!children.isEmpty()) {
			rec.setValue("GEOM_IDS", generateNames(obst, children));
		}
		for (FDSRenderRecord child : children) {
			d_ri.records.get(child).referencedBy.add(rec);
		}
		return rec;
	}

	private interface IFaceConsumer {
		void add(Point3d p1, Point3d p2, Point3d p3, Surface s, boolean ccw);
	}

	// Create a canonical list with only one surface if it is uniform.
	private static List<Surface> optimizeSurfList(List<Surface> surfs) {
		if (surfs.isEmpty()) {
			return Collections.emptyList();
		} else if (theUtil.isUniform(surfs)) {
			// For example, [S,S,S] becomes [S], so uniform lists of any length give equal cache
			// keys.
			return Collections.singletonList(surfs.iterator().next());
		} else {
			return surfs;
		}
	}

	/**
	 * Returns the existing index, or assigns the next one from 1; the first new key gets 1.
	 */
	private static <T> int indexOf(Map<T, Integer> verts, T p) {
		Integer ix = verts.get(p);
		if (ix == null) {
			ix = verts.size() + 1;
			verts.put(p, ix);
		}
		return ix;
	}

	/**
	 * The list keeps the map's first-use order, so position k (from 1) matches surface index k in
	 * FACES.
	 */
	protected static void fillSurfRecords(Map<String, Integer> surfsMap, FDSRenderRecord rec) {
		rec.setValue("SURF_ID", new ArrayList<String>(surfsMap.keySet()));
	}

}
