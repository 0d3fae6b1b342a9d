package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.TextureInfo;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Primitive;

/**
 * Represents the GE1 file format used in Smokeview <br>.ge1</br> files.
 */
public class GE1File {
	/**
	 * Used to give an index to materials in order to output them in drawing
	 * commands using indices within a list.
	 */
	private static class GE1Appearance {
		/**
		 * Each material is written to the file once, and faces refer to it by index.
		 */
		private final Material d_mat;
		private int d_index;
		
		public GE1Appearance(final Material mat) {
			assert(mat != null);
			d_mat = mat;
		}
	}
	
	/**
	 * Writes an entire GE1 file.  Only appearances and faces are written,
	 * all others sections are ignored.
	 * 
	 * @param filename File to write.
	 * @param mod where the obstructions will come from.
	 * @return <br>false<br> if a file wasn't written because there weren't
	 * any faces to write, otherwise <br>true</br>.
	 */
	public static boolean writeFile(String filename, PyroMod mod)
		throws IOException {
		Geometry g = new Geometry();
		// Collects all obstruction geometry in one place so that quads and triangles can be listed
		// together.
		mod.getObstructions().getGeometry(g); //get all obstruction geometry into
												// one neat place
		
		//material used to index into appearances list
		Map<Material, GE1Appearance> mats = collectFaceMats(mod, g);
		
		//don't write a file if it doesn't contain any faces to be drawn
		if (mats.isEmpty()) {
			return false;
		}
		
		GE1Appearance[] appearances 
			= mats.values().toArray(new GE1Appearance[mats.size()]);
		
		//assign indices to appearances so they can be retrieved in order in
		// listed order
		for (int m = 0; m < appearances.length; m++) {
			appearances[m].d_index = m;
		}
		
		//write out the file
		PrintWriter writer = new PrintWriter(
				new BufferedWriter(new FileWriter(filename)));
		
		writeAppearances(writer, appearances);
		writeFaces(writer, g, mats);
		
		// Not in a finally block, so an exception while writing leaves the file open.
		writer.close();
		
		return true;
	}
	
	private static Map<Material, GE1Appearance> collectFaceMats(PyroMod mod, 
			Geometry g) {
		Map<Material, GE1Appearance> mats = new HashMap<Material, GE1Appearance>(
				mod.getMaterials().size());
		
		collectPrimMats(g.getQuads(), mats);
		collectPrimMats(g.getTriangles(), mats);
		
		return mats;
	}
	
	private static void collectPrimMats(Collection<? extends Primitive> prims,
			Map<Material, GE1Appearance> matAppMap) {
		for (Primitive p : prims) {
			Material mat = p.getProps().getMaterial();
			if (mat == null) {
				continue;
			}

			GE1Appearance app = new GE1Appearance(mat);
			// A repeated material replaces its entry with a new appearance; the map stays
			// one-to-one because indices are assigned only afterwards.
			matAppMap.put(mat, app);
		}
	}
	
	private static void writeAppearances(PrintWriter writer,
			final GE1Appearance[] appearances) {
		Unit lu = FdsSISystem.getInstance().getLengthUnit();
		
		//write out appearances section
		writer.println("[APPEARANCE]");
		writer.println(appearances.length);
		
		float[] color = new float[4];
		for (GE1Appearance appearance : appearances) {
			final Material mat = appearance.d_mat;
			
			writer.println(mat.getName());
			Color c = mat.getColor();

			TextureInfo texinfo = mat.getTextureInfo();
			double width, height;
			String texname;
			// An untextured material is written with width and height 0 and an empty texture line.
			if (texinfo != null) {
				width = texinfo.getWidth().getValue(lu);
				height = texinfo.getHeight().getValue(lu);
				texname = texinfo.getTexID();
			} else {
				width = height = 0;
				texname = "";
			}
			
			// The alpha component lands in color[3] and is not written.
			c.getComponents(color);
			
			//index red green blue texWidth texHeight
			writer.printf("%d %f %f %f %f %f\n", appearance.d_index,
					color[0], color[1], color[2], width, height);
			writer.println(texname);
		}
	}
	
	private static void writeFaces(PrintWriter writer, Geometry g,
			Map<Material, GE1Appearance> appearances) {
		writer.println("[FACES]");
		// This count leaves out faces without a material, which writePrims skips.
		writer.println(countMatPrims(g.getQuads()) + countMatPrims(g.getTriangles()));

		writePrims(writer, g.getQuads(), appearances, 4);
		writePrims(writer, g.getTriangles(), appearances, 3);
	}
	
	private static int countMatPrims(Collection<? extends Primitive> prims) {
		int count = 0;
		for (Primitive p : prims) {
			if (p.getProps().getMaterial() != null) {
				count++;
			}
		}
		return count;
	}
	
	private static void writePrims(PrintWriter writer,
			Collection<? extends Primitive> prims, 
			Map<Material, GE1Appearance> appearances, final int numPoints) {
		//every face is written with four points; the last point is repeated
		//to fill up faces with fewer points
		final int numWriteLast = 4 - numPoints + 1;
		// A face with more than four points cannot be written in this format and is skipped.
		if (numWriteLast <= 0) {
			return;
		}
		
		final int lastIx = numPoints - 1;
		
		
		
		for (Primitive prim : prims) {
			Material mat = prim.getProps().getMaterial();
			if (mat == null) {
				continue;
			}
			
			Point3d[] points = prim.getPoints();
			assert(points.length == numPoints);
			
			for (int m = 0; m < lastIx; m++) {
				Point3d p = points[m];
				writer.printf("%f %f %f ", p.x, p.y, p.z);
			}
			
			Point3d last = points[lastIx];
			for (int m = 0; m < numWriteLast; m++) {
				writer.printf("%f %f %f ", last.x, last.y, last.z);
			}
			
			
			GE1Appearance app = appearances.get(mat);
			assert (app != null);
			
			writer.println(app.d_index);
		}
	}
}

//end GE1File
