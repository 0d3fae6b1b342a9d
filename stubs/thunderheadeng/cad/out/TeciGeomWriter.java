// Stand-in for the maker's CAD import/export library (thunderheadeng.cad, not available): writes only
// its own plain-text geometry format; TeciGeomWriter writes the objects of a model (triangulated faces
// and edge lines with their colours) and background images to a geometry file for viewing.
package thunderheadeng.cad.out;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.FileOutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Writes a geometry file. The file is UTF-8 text, one record per line, numbers separated by
 * spaces:
 * <pre>
 * TECIGEOM 1
 * ERRORS edgeError faceError
 * OBJECTS count
 *   OBJECT type id parentId        (type: a Type name; parentId 0 for none)
 *   NAME name
 *   IDS count id...
 *   VERTICES count                 (then one "x y z" line each)
 *   TRIANGLES count                (then one "v1 v2 v3 r g b a" line each, counter-clockwise
 *                                   seen from the front, colour components 0-255)
 *   LINES count                    (then one "v1 v2 r g b a" line each)
 * BGIMAGES count
 *   BGIMAGE file                   (then 4 "x y z" lines: the image's lower left, lower right,
 *                                   upper right and upper left corners)
 * </pre>
 * Vertex numbers count from 0 within an object. Points of the geometry are not written.
 */
public class TeciGeomWriter
{
	/** What a written object is. */
	public enum Type
	{
		/** Plain geometry. */
		GENERIC,
		/** A group: no geometry, the parent of other objects. */
		GROUP,
		/** An FDS mesh; its ids are the mesh numbers. */
		FDS_MESH,
		/** An FDS obstruction; its ids are the numbers of the OBSTs written for it. */
		FDS_OBST,
		/** An FDS vent; its ids are the numbers of the VENTs written for it. */
		FDS_VENT
	}

	/** An object to write. */
	public interface IObject
	{
		Type getType();

		String getName();

		DisplayGeom getGeom();

		/** The numbers of the FDS records written for the object. */
		Collection<Integer> getIds();

		/** The object's id, unique in the file. */
		long getId();

		/** The id of the object's group, 0 if none. */
		long getParentId();
	}

	public static class DefaultObj implements IObject
	{
		private final Type d_type;
		private final String d_name;
		private final DisplayGeom d_geom;
		private final Collection<Integer> d_ids;
		private final long d_id;
		private final long d_parentId;

		public DefaultObj(Type type, String name, DisplayGeom geom, Collection<Integer> ids, long id, long parentId)
		{
			d_type = type;
			d_name = name;
			d_geom = geom;
			d_ids = ids;
			d_id = id;
			d_parentId = parentId;
		}

		@Override
		public Type getType()
		{
			return d_type;
		}

		@Override
		public String getName()
		{
			return d_name;
		}

		@Override
		public DisplayGeom getGeom()
		{
			return d_geom;
		}

		@Override
		public Collection<Integer> getIds()
		{
			return d_ids;
		}

		@Override
		public long getId()
		{
			return d_id;
		}

		@Override
		public long getParentId()
		{
			return d_parentId;
		}
	}

	/** An image shown on a rectangle in the model. */
	public static class BGImage
	{
		public final File image;
		/** Lower left, lower right, upper right and upper left corner. */
		public final Point3d[] corners;

		public BGImage(File image, Point3d[] corners)
		{
			this.image = image;
			this.corners = corners;
		}
	}

	/** How closely curved geometry is followed. */
	public static class Options
	{
		/** Largest distance of an edge's line segments from the curve. */
		public final double edgeError;
		/** Largest distance of a face's triangles from the surface. */
		public final double faceError;

		public Options(double edgeError, double faceError)
		{
			this.edgeError = edgeError;
			this.faceError = faceError;
		}
	}

	/** Writes the objects and images to the file (replacing it). */
	public static void writeVis(File file, Options options, Collection<? extends IObject> objects,
		Collection<? extends BGImage> bgImages) throws IOException
	{
		try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			out.write("TECIGEOM 1\n");
			out.write("ERRORS " + options.edgeError + " " + options.faceError + "\n");
			out.write("OBJECTS " + objects.size() + "\n");
			for (IObject obj : objects)
				writeObject(out, options, obj);
			out.write("BGIMAGES " + bgImages.size() + "\n");
			for (BGImage img : bgImages) {
				out.write("BGIMAGE " + oneLine(img.image.getPath()) + "\n");
				for (Point3d p : img.corners)
					out.write(p.x + " " + p.y + " " + p.z + "\n");
			}
		}
	}

	private static void writeObject(Writer out, Options options, IObject obj) throws IOException
	{
		// vertices numbered in order of first use
		final Map<Point3d, Integer> verts = new LinkedHashMap<Point3d, Integer>();
		final List<String> tris = new ArrayList<String>();
		final List<String> lines = new ArrayList<String>();

		DisplayGeom dg = obj.getGeom();
		IGeom geom = dg.node.flatten().getLocalGeom();
		// props are indexed by primitive, in the geometry's order
		List<IPrimitive> prims = GeomUtil.explodeToTypes(geom, 7);
		for (int m = 0; m < prims.size(); m++) {
			IPrimitive prim = prims.get(m);
			if (prim instanceof IFace) {
				String color = color(dg.props.get(m));
				Mesh mesh = ((IFace) prim).triangulate(options.faceError);
				for (int i = 0; i + 2 < mesh.indices.length; i += 3) {
					tris.add(vertex(verts, mesh.vertices[mesh.indices[i]]) + " "
						+ vertex(verts, mesh.vertices[mesh.indices[i + 1]]) + " "
						+ vertex(verts, mesh.vertices[mesh.indices[i + 2]]) + " " + color);
				}
			} else if (prim instanceof ICurve) {
				String color = color(dg.props.get(m));
				Mesh segs = ((ICurve) prim).getSegments(options.edgeError);
				for (int i = 0; i + 1 < segs.indices.length; i += 2) {
					lines.add(vertex(verts, segs.vertices[segs.indices[i]]) + " "
						+ vertex(verts, segs.vertices[segs.indices[i + 1]]) + " " + color);
				}
			}
		}

		out.write("OBJECT " + obj.getType().name() + " " + obj.getId() + " " + obj.getParentId() + "\n");
		out.write("NAME " + oneLine(obj.getName()) + "\n");
		StringBuilder ids = new StringBuilder("IDS ").append(obj.getIds().size());
		for (Integer id : obj.getIds())
			ids.append(' ').append(id);
		out.write(ids.append('\n').toString());
		out.write("VERTICES " + verts.size() + "\n");
		for (Point3d p : verts.keySet())
			out.write(p.x + " " + p.y + " " + p.z + "\n");
		out.write("TRIANGLES " + tris.size() + "\n");
		for (String tri : tris)
			out.write(tri + "\n");
		out.write("LINES " + lines.size() + "\n");
		for (String line : lines)
			out.write(line + "\n");
	}

	private static int vertex(Map<Point3d, Integer> verts, Point3d p)
	{
		Integer ix = verts.get(p);
		if (ix == null) {
			ix = verts.size();
			verts.put(p, ix);
		}
		return ix;
	}

	private static String color(IPrimProps props)
	{
		Color c = props.getColor() != null ? props.getColor() : Color.WHITE;
		return c.getRed() + " " + c.getGreen() + " " + c.getBlue() + " " + c.getAlpha();
	}

	private static String oneLine(String s)
	{
		return s == null ? "" : s.replace('\r', ' ').replace('\n', ' ');
	}
}
