// Stand-in for the maker's CAD import/export library (thunderheadeng.cad, not available): reads only
// Wavefront OBJ files (vertices, faces, lines, groups and material colours); CadImporter names the formats
// it reads and opens an import session for a file.
package thunderheadeng.cad.in;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javafx.stage.FileChooser;

import javax.vecmath.Point3d;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * The CAD file formats that can be imported.
 */
public class CadImporter
{
	private static final FileChooser.ExtensionFilter EXT_FILTER_OBJ =
		new FileChooser.ExtensionFilter("Wavefront OBJ Files (*.obj)", "*.obj");

	/** The file formats read. */
	public static FileChooser.ExtensionFilter[] getSupportedFileFormats()
	{
		return new FileChooser.ExtensionFilter[] { EXT_FILTER_OBJ };
	}

	/**
	 * A session reading the file.
	 *
	 * @throws IOException if the file's format is not one of getSupportedFileFormats()
	 */
	public static IGeomImportSession open(File file) throws IOException
	{
		String ext = FilenameManager.getExtension(file.getName());
		if (ext.equalsIgnoreCase("obj"))
			return new ObjSession(file);
		throw new IOException(String.format("%s files are not supported.", ext));
	}

	/**
	 * Reads a Wavefront OBJ file: "v" vertices, "f" polygon faces (triangulated), "l" polylines,
	 * "o"/"g" names (one node per name for its faces and one for its lines, those before any name
	 * named after the file), and the colours (Kd, d/Tr) of the "usemtl" materials from the
	 * "mtllib" files. Texture coordinates, normals and smoothing groups are ignored; other
	 * statements (points, free-form geometry) are skipped with a warning.
	 */
	private static class ObjSession implements IGeomImportSession
	{
		private final File d_file;

		/** Faces and lines of one named part: vertex indices into the file's vertices, and their materials. */
		private static class Part
		{
			final String name;
			final List<int[]> faces = new ArrayList<int[]>();
			final List<String> mtls = new ArrayList<String>();
			final List<int[]> lines = new ArrayList<int[]>();
			final List<String> lineMtls = new ArrayList<String>();

			Part(String name)
			{
				this.name = name;
			}
		}

		/** The colour of an MTL material. */
		private static class MtlDef
		{
			float[] kd = { 1, 1, 1 };
			float alpha = 1;
		}

		ObjSession(File file)
		{
			d_file = file;
		}

		@Override
		public List<Node> read(BiFunction<String, IMatAttrs, IMaterial> matFactory, WarningReport<Warning> warnings)
			throws IOException
		{
			final List<Point3d> verts = new ArrayList<Point3d>();
			final Map<String, Part> parts = new LinkedHashMap<String, Part>();
			final Map<String, MtlDef> mtlDefs = new HashMap<String, MtlDef>();
			final Map<String, Integer> skipped = new LinkedHashMap<String, Integer>();
			final String defName = FilenameManager.splitFilename(d_file.getName())[0];
			int badFaces = 0;
			int badLines = 0;
			Part part = null;
			String mtl = null;

			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(d_file), StandardCharsets.UTF_8))) {
				String line;
				int lineNo = 0;
				while ((line = in.readLine()) != null) {
					lineNo++;
					final int firstLine = lineNo;
					// a backslash at the end joins the next line
					while (line.endsWith("\\")) {
						String next = in.readLine();
						lineNo++;
						line = line.substring(0, line.length() - 1) + " " + (next == null ? "" : next);
					}
					int hash = line.indexOf('#');
					if (hash >= 0)
						line = line.substring(0, hash);
					line = line.trim();
					if (line.isEmpty())
						continue;
					String[] tok = line.split("\\s+");
					String rest = line.substring(tok[0].length()).trim();
					switch (tok[0]) {
					case "v":
						verts.add(new Point3d(number(tok, 1, firstLine), number(tok, 2, firstLine), number(tok, 3, firstLine)));
						break;
					case "f":
						int[] face = vertices(tok, 3, verts.size(), firstLine);
						if (face == null) {
							badFaces++;
							break;
						}
						if (part == null)
							part = parts.computeIfAbsent(defName, Part::new);
						part.faces.add(face);
						part.mtls.add(mtl);
						break;
					case "l":
						int[] pline = vertices(tok, 2, verts.size(), firstLine);
						if (pline == null) {
							badLines++;
							break;
						}
						if (part == null)
							part = parts.computeIfAbsent(defName, Part::new);
						part.lines.add(pline);
						part.lineMtls.add(mtl);
						break;
					case "o":
					case "g":
						part = parts.computeIfAbsent(rest.isEmpty() ? defName : rest, Part::new);
						break;
					case "usemtl":
						mtl = rest;
						break;
					case "mtllib":
						for (int m = 1; m < tok.length; m++)
							readMtl(new File(d_file.getParentFile(), tok[m]), mtlDefs, warnings);
						break;
					case "vt":
					case "vn":
					case "s":
						// texture coordinates, normals and smoothing groups do not change the shape
						break;
					default:
						skipped.merge(tok[0], 1, Integer::sum);
					}
				}
			}

			// one props per material name, the material made once
			final Map<String, IPrimProps> props = new HashMap<String, IPrimProps>();
			final List<String> undefined = new ArrayList<String>();
			final List<Node> nodes = new ArrayList<Node>();
			for (Part p : parts.values()) {
				final Map<Integer, Integer> localIx = new HashMap<Integer, Integer>();
				final List<Point3d> pts = new ArrayList<Point3d>();
				final List<Integer> tris = new ArrayList<Integer>();
				final PropsBuilder pbuilder = new PropsBuilder();
				for (int f = 0; f < p.faces.size(); f++) {
					final int[] face = p.faces.get(f);
					final int[] fTris = triangulate(face, verts);
					if (fTris == null) {
						badFaces++;
						continue;
					}
					for (int ix : fTris) {
						tris.add(localIx.computeIfAbsent(face[ix], vix -> {
							pts.add(new Point3d(verts.get(vix)));
							return pts.size() - 1;
						}));
					}
					pbuilder.add(props.computeIfAbsent(p.mtls.get(f), n -> faceProps(n, mtlDefs, matFactory, undefined)),
						fTris.length / 3);
				}
				if (!tris.isEmpty()) {
					int[] ixes = new int[tris.size()];
					for (int m = 0; m < ixes.length; m++)
						ixes[m] = tris.get(m);
					Mesh mesh = new Mesh(pts.toArray(new Point3d[pts.size()]), ixes, Mesh.PT_TRIANGLES);
					nodes.add(newNode(p.name, GeomNodeUtil.newNode(mesh), pbuilder.finalizeProps()));
				}
				// the lines: curves in the colours of their materials
				if (p.lines.isEmpty())
					continue;
				final List<PolyLine> curves = new ArrayList<PolyLine>();
				final PropsBuilder lbuilder = new PropsBuilder();
				for (int l = 0; l < p.lines.size(); l++) {
					final int[] pline = p.lines.get(l);
					final Point3d[] lpts = new Point3d[pline.length];
					for (int m = 0; m < pline.length; m++)
						lpts[m] = new Point3d(verts.get(pline[m]));
					curves.add(new PolyLine(lpts));
					final Color c = props.computeIfAbsent(p.lineMtls.get(l), n -> faceProps(n, mtlDefs, matFactory, undefined)).getColor();
					lbuilder.add(new IPrimProps.Edge(c, 1, IPrimProps.DEF_STIPPLE, 0));
				}
				nodes.add(newNode(p.name, GeomNodeUtil.newNode(GeomUtil.group(curves)), lbuilder.finalizeProps()));
			}

			if (warnings != null) {
				for (Map.Entry<String, Integer> e : skipped.entrySet())
					warnings.addWarning(new Warning(String.format("%d \"%s\" statement(s) of %s are not supported.",
						e.getValue(), e.getKey(), d_file.getName()), "Skipped."));
				if (badFaces > 0)
					warnings.addWarning(new Warning(String.format("%d face(s) of %s have fewer than three vertices or no area.",
						badFaces, d_file.getName()), "Skipped."));
				if (badLines > 0)
					warnings.addWarning(new Warning(String.format("%d line(s) of %s have fewer than two vertices.",
						badLines, d_file.getName()), "Skipped."));
				for (String name : undefined)
					warnings.addWarning(new Warning(String.format("Material \"%s\" is not defined in a material library.", name),
						"Used white."));
			}
			return nodes;
		}

		private static Node newNode(String name, IGeomNode geom, IPropsSrc props)
		{
			return new Node(name, TransformUtil.IDENTITY, new DisplayGeom(geom, props), new NodeProps(BIMType.UNKNOWN),
				Collections.<Node>emptyList());
		}

		private static double number(String[] tok, int ix, int lineNo) throws IOException
		{
			if (ix >= tok.length)
				throw exc(lineNo, String.format("\"%s\" needs %d numbers.", tok[0], ix));
			try {
				return Double.parseDouble(tok[ix]);
			} catch (NumberFormatException e) {
				throw exc(lineNo, e.getLocalizedMessage());
			}
		}

		/**
		 * The vertex indices (0-based) of an "f" or "l" statement; entries are v, v/vt, v//vn or
		 * v/vt/vn, negative v counting back from the last vertex read.
		 *
		 * @return null for fewer than minVerts vertices
		 */
		private static int[] vertices(String[] tok, int minVerts, int numVerts, int lineNo) throws IOException
		{
			if (tok.length <= minVerts)
				return null;
			int[] face = new int[tok.length - 1];
			for (int m = 1; m < tok.length; m++) {
				int slash = tok[m].indexOf('/');
				String v = slash < 0 ? tok[m] : tok[m].substring(0, slash);
				int ix;
				try {
					ix = Integer.parseInt(v);
				} catch (NumberFormatException e) {
					throw exc(lineNo, e.getLocalizedMessage());
				}
				int vix = ix > 0 ? ix - 1 : numVerts + ix;
				if (ix == 0 || vix < 0 || vix >= numVerts)
					throw exc(lineNo, String.format("Vertex %d is not defined.", ix));
				face[m - 1] = vix;
			}
			return face;
		}

		/**
		 * Triangles covering the face, as indices into the face's vertices; null if the face has
		 * no area.
		 */
		private static int[] triangulate(int[] face, List<Point3d> verts)
		{
			Point3d[] pts = new Point3d[face.length];
			for (int m = 0; m < face.length; m++)
				pts[m] = verts.get(face[m]);
			// Newell normal: zero for faces without area
			double nx = 0, ny = 0, nz = 0;
			for (int m = 0; m < pts.length; m++) {
				Point3d a = pts[m], b = pts[(m + 1) % pts.length];
				nx += (a.y - b.y) * (a.z + b.z);
				ny += (a.z - b.z) * (a.x + b.x);
				nz += (a.x - b.x) * (a.y + b.y);
			}
			if (nx == 0 && ny == 0 && nz == 0)
				return null;
			if (pts.length == 3)
				return new int[] { 0, 1, 2 };
			int[] ixes = PolyUtil.newPoly(pts).triangulate(0).indices;
			return ixes.length == 0 ? null : ixes;
		}

		private static IPrimProps faceProps(String name, Map<String, MtlDef> mtlDefs,
			BiFunction<String, IMatAttrs, IMaterial> matFactory, List<String> undefined)
		{
			if (name == null)
				return new IPrimProps.Face(Color.WHITE, null, 0);
			MtlDef def = mtlDefs.get(name);
			if (def == null) {
				undefined.add(name);
				def = new MtlDef();
			}
			Color diffuse = new Color(def.kd[0], def.kd[1], def.kd[2]);
			int a = Math.round(def.alpha * 255);
			IMaterial mat = null;
			if (matFactory != null)
				mat = matFactory.apply(name, new MatAttrs(IMatAttrs.DIFFUSE_COLOR, diffuse, IMatAttrs.OPACITY_COLOR, new Color(a, a, a)));
			return new IPrimProps.Face(new Color(diffuse.getRed(), diffuse.getGreen(), diffuse.getBlue(), a), mat, 0);
		}

		/** Reads the colours of the materials of an MTL file: newmtl, Kd and d (or Tr). */
		private static void readMtl(File file, Map<String, MtlDef> mtlDefs, WarningReport<Warning> warnings) throws IOException
		{
			if (!file.isFile()) {
				if (warnings != null)
					warnings.addWarning(new Warning(String.format("Material library %s was not found.", file.getName()),
						"Its materials are white."));
				return;
			}
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				int lineNo = 0;
				MtlDef def = null;
				while ((line = in.readLine()) != null) {
					lineNo++;
					int hash = line.indexOf('#');
					if (hash >= 0)
						line = line.substring(0, hash);
					line = line.trim();
					if (line.isEmpty())
						continue;
					String[] tok = line.split("\\s+");
					if (tok[0].equals("newmtl")) {
						def = new MtlDef();
						mtlDefs.put(line.substring(tok[0].length()).trim(), def);
					} else if (def == null) {
						continue;
					} else if (tok[0].equals("Kd") && tok.length == 4) {
						for (int m = 0; m < 3; m++)
							def.kd[m] = clamp(number(tok, m + 1, lineNo));
					} else if (tok[0].equals("d")) {
						// "d -halo 0.5" also ends with the value
						def.alpha = clamp(number(tok, tok.length - 1, lineNo));
					} else if (tok[0].equals("Tr")) {
						def.alpha = 1 - clamp(number(tok, tok.length - 1, lineNo));
					}
				}
			} catch (IOException e) {
				throw new IOException(String.format("%s: %s", file.getName(), e.getLocalizedMessage()), e);
			}
		}

		private static float clamp(double v)
		{
			return (float) Math.max(0, Math.min(1, v));
		}

		private static IOException exc(int lineNo, String error)
		{
			return new IOException(String.format("Error on line %d: %s", lineNo, error));
		}
	}
}
