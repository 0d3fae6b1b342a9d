/*
 * Serializes one piece of displayable geometry into the native stream for the native side to draw,
 * and sends selection changes to it as a direct native method call. writeNativeData asks the
 * geometry source for its display geometry. writeGeom then dispatches on the runtime type: curves
 * and faces become meshes, and explodable groups are walked recursively. Each primitive uses
 * entries from the props source in order, and primOffset carries the next unused entry through the
 * recursion. Single primitives go out as a type tag, a property block, optional texture
 * coordinates and points; meshes add de-duplicated property blocks, and a GT_END tag closes the
 * data.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.ICurve;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPrimitive;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Mesh;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PolyLine;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Quad;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Triangle;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IGeomSource;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IMaterial;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPropsSrc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public class GeomDisplay extends ISceneObject {
	/**
	 * Primitive type tags written to the native stream.
	 */
	private static enum GeomType {
		/**
		 * The ordinals are the tags on the wire, so GT_END is 0 and GT_MESH is 7; reordering or
		 * inserting constants changes every tag.
		 */
		GT_END,
		GT_POINT,
		GT_LINE_STRIP,
		GT_LINESEG,
		GT_TRIANGLE,
		GT_QUAD,
		GT_POLYGON,
		GT_MESH,
		;
	}

    
    
	private static final long serialVersionUID = 6764469365996011489L;


	/**
	 * Index of the native method that setSelected invokes through Native.manager.execMethod.
	 */
	private static final int method_setSelected = 0;

	
	/**
	 * Holds the last selection state sent to the native side, so setSelected can skip repeat
	 * calls.
	 */
	private boolean d_selected = false;
	private INativeDisplayProps d_dispProps;
	private IGeomSource d_source;
	
	
	public GeomDisplay(INativeDisplayProps dispProps, IGeomSource source) {
		d_dispProps = dispProps;
		d_source = source;
		
		nativeConstructed(GeomDisplay.class);
	}
	
	@Override
	public Class resolveNativeClass() {
		return GeomDisplay.class;
	}
	
	
	public IDisplayable[] getDisplayObjs() {
		return new IDisplayable[] { this };
	}
	
	public INativeDisplayProps getDisplayProps() {
		return d_dispProps;
	}
	
	public void setSelected(boolean selected) {
		// If the state is unchanged, the method returns early and makes no native call.
		if (d_selected == selected) return;
		
		d_selected = selected;
		// Selection goes to the native side right away instead of through markNativeDirty, so the
		// geometry data is not written again.
		Native.manager.execMethod(GeomDisplay.class, this, method_setSelected, selected);
	}
	
	public boolean isSelected() {
		return d_selected;
	}
	
	
	public IGeomSource getSource() {
		return d_source;
	}
	
	public void setSource(IGeomSource s) {
		d_source = s;
		// Changing the source only flags the native copy as stale; nothing is written here.
		update();
	}
	
	public void update() {
		markNativeDirty();
	}
	
	@Override
	public void writeNativeData(INativeStream writer) {
		super.writeNativeData(writer);
		
		// Four zero ints sit between the superclass data and the geometry; keep them so every
		// later field stays at the same position in the stream.
		writer.writeInts(0, 0, 0, 0);
		
		
		// Geom
		DisplayGeom dg = d_source.getDisplayGeom(d_dispProps);
		IGeom geom = dg.geom;
		IPropsSrc props = dg.props;
		
		// Props indexing starts at 0. The returned offset is not needed because only one root
		// geometry is written.
		writeGeom(writer, geom, props, 0, dg.texuv);
		
		
		// End
		writer.writeInt(GeomType.GT_END.ordinal());
	}
	
	/**
	 * Returns primOffset advanced by the number of props entries this geometry used. For example,
	 * an exploded group of a Point and a Triangle, starting at 0, reads entries 0 and 1 and
	 * returns 2.
	 */
	private int writeGeom(INativeStream writer, IGeom geom, IPropsSrc props, int primOffset, ITexCoordGenerator texuv) {
		if (geom instanceof Point) {
			writePoint(writer, (Point) geom, props.get(primOffset++));
		}
		else if (geom instanceof LineSeg) {
			writeLineSeg(writer, (LineSeg) geom, props.get(primOffset++));
		}
		else if (geom instanceof PolyLine) {
			writeLineStrip(writer, (PolyLine) geom, props.get(primOffset++));
		}
		else if (geom instanceof Triangle) {
			// The props entry is read at the current offset, and that same offset goes to the
			// texture generator; the offset is only incremented afterwards.
			writeTriangle(writer, (Triangle) geom, props.get(primOffset), primOffset, texuv);
			++primOffset;
		}
		else if (geom instanceof Quad) {
			writeQuad(writer, (Quad) geom, props.get(primOffset), primOffset, texuv);
			++primOffset;
		}
		else if (geom instanceof IPolygon) {
			writePoly(writer, (IPolygon) geom, props.get(primOffset), primOffset, texuv);
			++primOffset;
		}
		else if (geom instanceof Mesh) {
			primOffset = writeMesh(writer, (Mesh) geom, props, primOffset, texuv, null);
		}
		else if (geom instanceof ICurve) {
			// The curve is written as the segment mesh at the display's curve error. Passing the
			// curve as source makes writeMesh use only one props entry for the whole mesh.
			Mesh mesh = ((ICurve) geom).getSegments(d_dispProps.getCurveError());
			primOffset = writeMesh(writer, mesh, props, primOffset, texuv, (ICurve) geom);
		}
		else if (geom instanceof IFace) {
			// The face is triangulated at the display's face error and, like a curve, uses a
			// single props entry.
			Mesh mesh = ((IFace) geom).triangulate(d_dispProps.getFaceError());
			primOffset = writeMesh(writer, mesh, props, primOffset, texuv, (IFace) geom);
		}
		else if (geom.canExplode()) {
			// Each piece is written in turn, and the returned offset is fed into the next call so
			// the pieces use consecutive props entries.
			Collection<IGeom> pieces = geom.explode(new ArrayList<IGeom>());
			
			for (IGeom g : pieces) {
				primOffset = writeGeom(writer, g, props, primOffset, texuv);
			}
		}
		else {
			// 7: count primitives of all types
			assert geom.getNumPrims(7) == 0;
			
			// The primitive count is added so later offsets stay aligned even though nothing is
			// written for this geometry.
			primOffset += geom.getNumPrims(7);
		}
		
		return primOffset;
	}
	
	/**
	 * Returns an empty list for untextured props, which write() then sends as a count of 0.
	 */
	private static List<Point2d> generateTexUV(IPolygon face, IPrimProps props, int pOffset, ITexCoordGenerator texuv) {
		if (needsTexUV(props)) {
        	List<Point2d> coords = new ArrayList<Point2d>();
        	texuv.generate(pOffset, face, props, coords);
        	return coords;
		}
		else
			return Collections.EMPTY_LIST;
	}
	
	/**
	 * Layout: a count, then one u,v float pair per coordinate, narrowed from double.
	 */
	private static void write(INativeStream writer, List<Point2d> tcoords) {
		writer.writeInt(tcoords.size());
		
		for (Point2d p : tcoords) {
			writer.writeFloat((float) p.x);
			writer.writeFloat((float) p.y);
		}
	}
	
	
	private void writePoint(INativeStream writer, Point point, IPrimProps props) {
		beginGeom(writer, point, GeomType.GT_POINT.ordinal(), props);
		write(writer, point.loc);
	}
	
	private void writeLineSeg(INativeStream writer, LineSeg line, IPrimProps props) {
		beginGeom(writer, line, GeomType.GT_LINESEG.ordinal(), props);
		write(writer, line.p1, line.p2);
	}
	
	private void writeLineStrip(INativeStream writer, PolyLine line, IPrimProps props) {
		beginGeom(writer, line, GeomType.GT_LINE_STRIP.ordinal(), props);
		writeArray(writer, line.verts);
	}
	
	private void writeTriangle(INativeStream writer, Triangle tri, IPrimProps props, int pOffset, ITexCoordGenerator texuv) {
		beginGeom(writer, tri, GeomType.GT_TRIANGLE.ordinal(), props);
		// In every face record the texture coordinates come before the vertices.
		write(writer, generateTexUV(tri, props, pOffset, texuv));
		write(writer, tri.p1, tri.p2, tri.p3);
	}
	
	private void writeQuad(INativeStream writer, Quad quad, IPrimProps props, int pOffset, ITexCoordGenerator texuv) {
		beginGeom(writer, quad, GeomType.GT_QUAD.ordinal(), props);
		write(writer, generateTexUV(quad, props, pOffset, texuv));
		write(writer, quad.p1, quad.p2, quad.p3, quad.p4);
	}
	
	private void writePoly(INativeStream writer, IPolygon poly, IPrimProps props, int pOffset, ITexCoordGenerator texuv) {
		beginGeom(writer, poly, GeomType.GT_POLYGON.ordinal(), props);
		write(writer, generateTexUV(poly, props, pOffset, texuv));
		
		// Layout: a loop count, then for each loop its point count and points. A square with a
		// triangular hole writes 2, then 4 and four points, then 3 and three points.
		writer.writeInt(poly.getNumLoops());
		
		for (int m = 0; m < poly.getNumLoops(); ++m) {
			writer.writeInt(poly.getNumPoints(m));
			
			for (int n = 0; n < poly.getNumPoints(m); ++n) {
				Point3d p = poly.getPoint(m, n);
				write(writer, p);
			}
		}
	}
	
	/**
	 * Layout: the mesh tag, a smoothNormals boolean, the primitive tag, the props count, the
	 * property blocks, an optional per-primitive index array, then vertices, UVs and indices.
	 * Returns pOffset plus the props entries used.
	 */
	private int writeMesh(INativeStream writer, Mesh mesh, IPropsSrc props, int pOffset, ITexCoordGenerator texuv, IPrimitive source) {
		writer.writeInt(GeomType.GT_MESH.ordinal());
		
		// Flag 2 of the mesh is sent as the smoothNormals boolean.
		boolean smoothNormals = mesh.testFlag(2);
		writer.writeBoolean(smoothNormals);
		
		
		// Mesh primitive type: 0 points, 1 lines, 2 triangles, 3 quads
		switch (mesh.primtype) {
		case 0:
			writer.writeInt(GeomType.GT_POINT.ordinal());
			break;
		case 1:
			writer.writeInt(GeomType.GT_LINESEG.ordinal());
			break;
		case 2:
			writer.writeInt(GeomType.GT_TRIANGLE.ordinal());
			break;
		case 3:
			writer.writeInt(GeomType.GT_QUAD.ordinal());
			break;
		default:
			assert false;
		}
		
		// Only triangle and quad meshes can get texture coordinates.
		boolean isFaceType = mesh.primtype == 3 || mesh.primtype == 2;
		boolean needsTexUV = false;
		
		// Write material and other properties
		int numPrims = mesh.getNumPrims(7);
		// A mesh built from a curve or face shares the single entry of its source; otherwise each
		// primitive has its own entry.
		int numProps = (source != null) ? 1 : numPrims;
		
		// When the props are uniform, one block stands for all primitives and no index array
		// follows.
		if (props.isUniform(pOffset, numProps)) {
			writer.writeInt(1);
			
			IPrimProps meshProps = props.get(pOffset);
			writeMeta(writer, mesh, meshProps);
			needsTexUV = isFaceType && needsTexUV(meshProps);
		}
		else {
			// Each props object not yet in the map gets the next index. For props A, B, A the
			// indices are [0, 1, 0], the count is 2, blocks A and B are written, and then the
			// index array.
			Map<IPrimProps, Integer> metas = new LinkedIdentityHashMap<IPrimProps, Integer>();
			int[] ixes = new int[numProps];
			
			for (int m = 0; m < numProps; ++m) {
				IPrimProps pprops = props.get(pOffset + m);
				// Texture coordinates are needed if any primitive is textured.
				needsTexUV = needsTexUV || (isFaceType && needsTexUV(pprops));
				
				Integer ix = metas.get(pprops);
				
				if (ix == null) {
					ix = metas.size();
					metas.put(pprops, ix);
				}
				
				ixes[m] = ix;
			}
			
			writer.writeInt(metas.size());
			
			// A single distinct object is written like the uniform case, with no index array. With
			// zero primitives, only the count 0 is written.
			if (metas.size() == 1) {
				writeMeta(writer, mesh, metas.keySet().iterator().next());
			}
			else if (!metas.isEmpty()) {
				for (IPrimProps pprops : metas.keySet()) {
					writeMeta(writer, mesh, pprops);
				}
				
				writeArray(writer, ixes);
			}
		}
		
		List<Point2d> texCoords = Collections.emptyList();
		
		if (needsTexUV) {
			if (source != null) {
				texCoords = new ArrayList<Point2d>();
				// The generator gets the whole source face together with the mesh and fills in the
				// coordinates.
				texuv.generate(pOffset, (IFace) source, props.get(pOffset), mesh, texCoords);
			}
			else {
				// Per-primitive generation may add vertices, so both the mesh and the coordinates
				// are taken from the result.
				Pair<Mesh, List<Point2d>> result = generateTexUV(texuv, mesh, props, pOffset, numPrims);
				
				// These might be changed by generateTexUV
				mesh = result.v1;
				texCoords = result.v2;
			}
		}
		
		// Write mesh geometry.
		writeArray(writer, mesh.vertices);
		// The UVs sit between the vertex and index arrays.
		write(writer, texCoords);
		writeArray(writer, mesh.indices);
		
		return pOffset + numProps;
	}

	/**
	 * True only when a material is present and it has a second diffuse or specular value, or a
	 * normal entry.
	 */
	private static boolean needsTexUV(IPrimProps props) {
		IMaterial mat = props.getMaterial();
		return mat != null &&
				(mat.getDiffuse().v2 != null || mat.getNormal() != null || mat.getSpecular().v2 != null);
	}

	/**
	 * Gives each vertex one UV. A vertex whose textured primitives ask for different UVs is copied
	 * to the end of the vertex list, and the later primitive's index is moved to the copy. Returns
	 * a new mesh whose UV list matches its vertex list in length.
	 */
	private static Pair<Mesh, List<Point2d>> generateTexUV(
			ITexCoordGenerator texGen,
			Mesh mesh,
			IPropsSrc props, int propix, int numPrims) {
		
		Point2d defuv = new Point2d(0, 0);
		List<Point2d> uvs = new ArrayList<Point2d>(mesh.vertices.length);
		
		for (int m = 0; m < mesh.vertices.length; ++m) {
			uvs.add(null);
		}
		
		List<Point3d> locs = new ArrayList<Point3d>(Arrays.asList(mesh.vertices));
		int[] ixes = new int[mesh.indices.length];
		
		// Only triangle and quad meshes reach here, so any type other than 3 is treated as
		// triangles.
		int numVertsPerPrim = (mesh.primtype == 3) ? 4 : 3;
		List<Point2d> tempUV = new ArrayList<Point2d>(numVertsPerPrim);
		
		// Primitive primix uses props entry propix + primix, which matches the per-primitive
		// entries in writeMesh.
		for (int m = 0, primix = 0; m < mesh.indices.length; m += numVertsPerPrim, ++primix) {
			IPrimProps primProps = props.get(propix + primix);
			IPolygon poly;
			
			// An untextured primitive keeps its original indices and sets no UVs.
			if (!needsTexUV(primProps)) {
				// This prim is not textured, so use existing values.
				for (int n = 0; n < numVertsPerPrim; ++n) {
					ixes[m+n] = mesh.indices[m+n];
				}
			}
			else {
				if (mesh.primtype == 2) {
					poly = new Triangle(
							mesh.vertices[mesh.indices[m+0]],
							mesh.vertices[mesh.indices[m+1]],
							mesh.vertices[mesh.indices[m+2]]
							);
				}
				else { // Quad
					poly = new Quad(
							mesh.vertices[mesh.indices[m+0]],
							mesh.vertices[mesh.indices[m+1]],
							mesh.vertices[mesh.indices[m+2]],
							mesh.vertices[mesh.indices[m+3]]
							);
				}
				
				tempUV.clear();
				texGen.generate(propix + primix, poly, primProps, tempUV);
				assert tempUV.size() == numVertsPerPrim;

				for (int n = 0; n < numVertsPerPrim; ++n) {
					int oldix = mesh.indices[m + n];
					int newix = oldix;
					Point2d existingUV = uvs.get(oldix);
					Point2d newUV = tempUV.get(n);
					
					// Example: vertex 5 gets (0,1) from the first quad. The second quad asks for
					// (1,1), so vertex 5 is appended at index N with (1,1), and the second quad
					// refers to N.
					if (existingUV == null) {
						// Free space.
						uvs.set(oldix, newUV);
					}
					else if (!existingUV.equals(newUV)) {
						// Duplicate vertex and index.
						newix = locs.size();
						locs.add(mesh.vertices[oldix]);
						uvs.add(newUV);
					}
					
					ixes[m + n] = newix;
				}
			}
		}
		
		// Fill in any vertex UVs that were missed. This will happen if a vertex has no primitives attached to it.
		for (int m = 0; m < uvs.size(); ++m) {
			// Vertices that no textured primitive touched get the shared (0,0) value.
			if (uvs.get(m) == null) uvs.set(m, defuv);
		}
		
		// If no vertex was added, the original vertex array is reused.
		Point3d[] newverts = (locs.size() == mesh.vertices.length) ? mesh.vertices : locs.toArray(new Point3d[locs.size()]);
		mesh = new Mesh(newverts, ixes, mesh.primtype, mesh.flags);
		
		return new Pair<Mesh, List<Point2d>>(mesh, uvs);
	}
	
	
	/**
	 * Every single-primitive record starts with its type tag, followed by the property block.
	 */
	private void beginGeom(INativeStream writer, IGeom geom, int type, IPrimProps props) {
		writer.writeInt(type);
		writeMeta(writer, geom, props);
	}
	
	/**
	 * Layout: the native material (or null), a has-color boolean, RGBA floats if a color is
	 * present, edge width, point size, then the cull-face boolean.
	 */
	private void writeMeta(INativeStream writer, IGeom geom, IPrimProps props) {
		IMaterial mat = props.getMaterial();
		Material nmat = null;
		
		if (mat != null) {
			// The display props map the scene material to its native Material.
			nmat = d_dispProps.getNativeMat(mat);
		}
		
		writer.write(nmat);
		
		Color color = props.getColor();
		
		assert color != null || mat != null: "Either a material or a color must be specified.";
		writer.writeBoolean(color != null);
		if (color != null) write(writer, color);
		
		writer.writeFloat((float) props.getEdgeWidth());
		writer.writeFloat((float) props.getPointSize());
		writer.writeBoolean(props.getCullFace());
	}
	
	
	private void write(INativeStream writer, Color color) {
		float[] comps = new float[4];
		// Fills the color components and alpha as four floats.
		color.getComponents(comps);
		writer.writeFloats(comps[0], comps[1], comps[2], comps[3]);
	}
	
	private void writeArray(INativeStream writer, Point3d...points) {
		// A count followed by x,y,z floats for each point.
		writer.writeInt(points.length);
		
		write(writer, points);
	}
	
	private void write(INativeStream writer, Point3d...points) {
		for (Point3d t : points) {
			write(writer, t);
		}
	}
	
	private void writeArray(INativeStream writer, int...vals) {
		// A count followed by each int.
		writer.writeInt(vals.length);

		for (int v : vals) {
			writer.writeInt(v);
		}
	}
	
	private void write(INativeStream writer, Point3d t) {
		// Coordinates are narrowed from double to float.
		writer.writeFloats((float) t.x, (float) t.y, (float) t.z);
	}
}
