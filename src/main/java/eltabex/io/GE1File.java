/*
 * Exports the model's visible faces as a text file with an [APPEARANCE] section and a [FACES]
 * section. writeFile first calls getPolys, which gathers faces from the mesh boundaries (when that
 * preference is on) and from enabled, visible model objects. Each face becomes counter-clockwise
 * polygons of three or four points, and every other shape is triangulated. Each face's colour,
 * texture, size and sidedness is reduced to a shared Appearance, and getAppearance numbers each
 * distinct Appearance in the order it is first seen. writeAppearances then writes the numbered
 * appearances, and writePrims writes every polygon as four points followed by its appearance
 * number.
 */
package eltabex.io;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.FDSVersion;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.Version;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.Vent;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.GridDisplay;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Writes out the EltaBex scene as a ".ge1" file.
 */
public class GE1File {
   /**
    * Passes Version.FDS_DESIGN as the version, which decides in writeAppearances whether colours
    * are written as 0–1 floats or 0–255 integers.
    */
   public static boolean writeFile(String filename, PyroMod mod, 
                                   Map<IImage,String> imgFilenames) throws IOException {
      return writeFile(filename, mod, Version.FDS_DESIGN, imgFilenames);
   }
   
   /**
    * Returns true once both sections are written; an IOException from opening the file reaches the
    * caller.
    */
   public static boolean writeFile(String filename, PyroMod mod, FDSVersion smvVersion,
                                   Map<IImage,String> imgFilenames) 
            throws IOException {
      System.out.println("Writing GE1 File...");
      theTimer timer = new theTimer();
      
      // getPolys fills both lists; the appearances list comes back in the same order as the
      // numbers stored in each PolyInfo.
      List<PolyInfo> polys = new ArrayList<>();
      List<Appearance> appearances = new ArrayList<>();
      getPolys(mod, appearances, polys);
      System.out.println(String.format("   %d polys", polys.size()));
      System.out.println(String.format("   %d appearances", appearances.size()));
      
      // open file and write out
      PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
      // Each section header is followed by its record count, so a reader knows how many records
      // follow.
      writer.println("[APPEARANCE]");
      writer.println(appearances.size());
      writeAppearances(writer, appearances, smvVersion, imgFilenames);
      writer.println("[FACES]");
      writer.println(polys.size());
      writePrims(writer, polys);
      writer.close();
      
      System.out.println("GE1 Written in " + formatDbl(timer.curr() * 1000.0) + " ms");
      return true;
   }
   
   /**
    * Pairs an output polygon with its position in the appearances list; writeQuad writes that
    * number at the end of the face line.
    */
   private static class PolyInfo {
      public final IPolygon poly;
      public final int appearanceIx;
      
      public PolyInfo(IPolygon poly, int appearanceIx) {
         this.poly = poly;
         this.appearanceIx = appearanceIx;
      }
   }
   
   private static void getPolys(PyroMod mod, List<Appearance> appearances, List<PolyInfo> polyInfos) {
      // create some objects to convert objects to polys
      Map<Appearance,Integer> appearanceMap = new LinkedHashMap<>();
      
      // Faces whose surface is mirror, open or periodic are left out, and the mesh boundaries are
      // left out when the default surface is one of these.
      Predicate<Surface> surfFilter = 
            Filters.reject(
               mod.getSurfaceMgr().get(PredefSurf.MIRROR), 
               mod.getSurfaceMgr().get(PredefSurf.OPEN),
               mod.getSurfaceMgr().get(PredefSurf.PERIODIC));
      // Only surface objects and generic geometry sources are exported; objFilter is the predicate
      // passed to flatten below.
      Predicate<IModelObj> validObjTypes = 
            (obj) -> obj instanceof ISurfObj || obj instanceof GenericGeomSrc;
      Predicate<IModelObj> objFilter =
            validObjTypes;
      // Flattens the display node and breaks it into primitives. primIx indexes the per-primitive
      // props and orientations, while fix counts only faces, so the filter sees face numbers. For
      // primitives [edge, face, face], primIx values 1 and 2 reach the filter as faces 0 and 1.
      BiConsumer<DisplayGeom,IntPredicate> faceCollector = 
            (dispGeom, faceFilter) -> {
         IPropsSrc props = dispGeom.props;
         IGeomNode flattened = dispGeom.node.flatten();
         IElemSource<Elements.Orient> orients = flattened.getElements(Elements.ORIENT);
         List<IPrimitive> prims = GeomUtil.explode(flattened.getLocalGeom(), IPrimitive.class);
         int fix = 0;
         for (int primIx = 0; primIx < prims.size(); primIx++) {
            IPrimitive prim = prims.get(primIx);
            if (prim instanceof IFace) {
               // fix is advanced before the skip so that skipped faces still use up their face
               // number.
               boolean skip = !faceFilter.test(fix);
               ++fix;
               if (skip)
                  continue;
               IFace face = (IFace)prim;
               
               // add face to collection
               IPrimProps fprops = props.get(primIx);
               int appIx = getAppearance(fprops, appearanceMap);
               Elements.Orient orient = orients.getPrimElement(primIx);
               Consumer<IPolygon> addPoly;
               // Clockwise faces are flipped, so every polygon added to polyInfos is
               // counter-clockwise.
               if (orient == Elements.Orient.CCW)
                  addPoly = (p) -> polyInfos.add(new PolyInfo(p, appIx));
               else
                  addPoly = (p) -> polyInfos.add(new PolyInfo(p.flipOrient(), appIx));
               List<IPolygon> polys = eltabex.domain.GeomUtil.toPolys(
                  face, 0.1, false);
               for (IPolygon poly: polys) {
                  // A single-loop polygon of up to four points is kept as is; polygons with holes
                  // or more points are triangulated, because writePrims can only write three- or
                  // four-point shapes.
                  if (poly.getNumLoops() <= 1 && poly.getNumPoints(0) <= 4) {
                     addPoly.accept(poly);
                  }
                  else {
                     Mesh mesh = 
                        poly.triangulate(0.1);
                     // Mesh indices are read three at a time, and each triple becomes one
                     // triangle.
                     for (int n = 0; n < mesh.indices.length;) {
                        Point3d p1 = mesh.vertices[mesh.indices[n++]];
                        Point3d p2 = mesh.vertices[mesh.indices[n++]];
                        Point3d p3 = mesh.vertices[mesh.indices[n++]];
                        addPoly.accept(new Triangle(p1, p2, p3));
                     }
                  }
               }
            }
         }
      };
      
      // export the mesh boundaries... we only do this for the
      // default surface
      // this code draws a version of the mesh bounds as
      // GridDisplay code would, but it only draws the faces
      Collection<Grid> grids = mod.getGridManager().flatten(new EnabledFilter());
      if (PyroPrefs.getBoolean(PyroPrefs.RESULTS_MESHBOUNDS)) {
         Surface defSurf = mod.getSimParams().getMisc().getSurfDefault();
         // The boundary faces are drawn with the default surface, so they are skipped when that
         // surface is filtered out.
         if (surfFilter.test(defSurf)) {
            Collection<Vent> vents = mod.getObstructions().flatten(Vent.class);
            // Merges the enabled grids with the model's vents and gives the boundary faces for
            // each grid.
            Map<Grid,GridMergeUtil.BoundaryInfo> gridFaces = GridMergeUtil.mergeGrids(grids, vents).faces;
            for (Map.Entry<Grid,GridMergeUtil.BoundaryInfo> entry: gridFaces.entrySet()) {
               // orient the faces to point away from the grid center
               Grid g = entry.getKey();
               // Invisible grids add nothing, but the loop above still merges them with the
               // others.
               if (!g.isVisible())
                  continue;
               Point3d gcenter = g.getBounds().getCenter();
               for (Face face: entry.getValue().faces) {
                  // plane is (n, pt no) so if plane dot the
                  // center point is negative we need to flip
                  // the face
                  if (face.plane.dot(gcenter) < 0)
                     face.flipOrient();
               }
               
               // Option 2 is the same bit that getAppearance reads with testOptions(2) as the
               // one-sided flag, so boundary faces get one-sided appearances.
               GridDisplay.DisplayData ddata = GridDisplay.generateDisplayData(entry.getValue().faces, 
                     Collections.EMPTY_LIST, defSurf, true);
               IGeomNode geom = ddata.getGeom(false);
               int options = 2;
               IPrimProps fprops = new IPrimProps.Face(defSurf.getColor(), 
                     (defSurf.getAppearance() == null ? null : defSurf), options);
               // Every boundary face is kept; surface filtering has already been done for the
               // whole grid.
               faceCollector.accept(
                  new DisplayGeom(geom, fprops), 
                  (i) -> true);
            }
         }
      }
      
      // iterate faces
      IPyroDisplayProps dprop = new IPyroDisplayProps() {
         // The face and curve tolerances of 0.1 match the tolerance used by toPolys and
         // triangulate in faceCollector.
         @Override
         public double getFaceError() {
            return 0.1;
         }
         @Override
         public double getCurveError() {
            return 0.1;
         }
         @Override
         public Predicate<IHole> getHoleFilter(IObstruction obst) {
            return Predicates.alwaysTrue();
         }
         
         // A one-element array caches the merge result, so the grids are merged at most once per
         // export and only if an object asks. Unlike the boundary export, this merge uses no
         // vents.
         private GridMergeUtil.MergeResult[] mergedGrids = new GridMergeUtil.MergeResult[1];
         @Override
         public GridMergeUtil.MergeResult getMergedMeshes() {
            if (mergedGrids[0] == null)
               mergedGrids[0] = GridMergeUtil.mergeGrids(grids, Collections.EMPTY_LIST);
            return mergedGrids[0];
         }

         @Override
         public FDSRasterization getRasterizer() {
            // Exporting needs no rasterizer, clipping, wireframe or vent-orientation display.
            return null;
         }
         
         @Override
         public boolean isWireframe(Object linkedObj) {
            return false;
         }

         @Override
         public ClippingManager getClippingManager() {
            return null;
         }

         @Override
         public boolean getVentOrientVisible() {
            return false;
         }
      };
      // A single BitSet is reused for every object and cleared at the top of each pass. The face
      // filter lambda reads it when faceCollector runs, so the bits always belong to the current
      // object.
      BitSet skipFaces = new BitSet();
      for (IModelObj obj: mod.getObstructions().flatten(objFilter)) {
         skipFaces.clear();
         
         if (!obj.isEnabled() || !obj.isVisible())
            continue;
         
         // compute set of faces to skip
         if (obj instanceof ISurfObj) {
            ISurfObj sobj = (ISurfObj)obj;
            int numFaces = sobj.getNumFaces();
            Surface[] surfs = sobj.getSurfaces();
            for (int faceIx = 0; faceIx < numFaces; faceIx++) {
               // A single surface covers every face; otherwise each face has its own entry in
               // surfs.
               Surface surf = (surfs.length == 1 ? surfs[0] : surfs[faceIx]);
               if (!surfFilter.test(surf))
                  skipFaces.set(faceIx);
            }
            // When every face would be skipped, the object is dropped before its display geometry
            // is built.
            if (skipFaces.cardinality() == numFaces)
               continue;
         }
         DisplayGeom dispGeom = obj.getDisplayGeom(dprop);
         // The face numbers set in skipFaces are tested against the face counter fix inside
         // faceCollector.
         faceCollector.accept(dispGeom, (i) -> !skipFaces.get(i));
      }
      
      // LinkedHashMap keeps insertion order, so list positions match the numbers given out in
      // getAppearance.
      appearances.addAll(appearanceMap.keySet());
   }
   
   /**
    * Writes three lines per appearance. The first is the toString label. The second holds the
    * index, colour, width and height, alpha, a 0.0 value, three zeros and the one-sided flag (1 or
    * 0). The third is the texture file name, or an empty line.
    */
   private static void writeAppearances(PrintWriter writer, Collection<Appearance> appearances,
                                       FDSVersion smvVersion, Map<IImage,String> imgFilenames) {
      float[] ccomps = new float[3];
      Iterator<Appearance> appIt = appearances.iterator();
      for (int i = 0; i < appearances.size(); i++) {
         Appearance app = appIt.next();
         Color c = app.d_color;
         IImage img = app.d_surf;
         
         // output line 1 (appearance info)
         writer.println(app.toString());
         
         // output line 2 ("color texname")
         String texname = "";
         // Uses the name supplied in imgFilenames when there is one; otherwise it uses the image
         // file's own name without its directories.
         if (img != null) {
            texname = imgFilenames.get(img);
            if (texname == null)
               texname = new File(img.getFilename()).getName();
         }
         writer.print(i);
         writer.print(' ');
         // For major version below 6, opaque red is written as "1.000000 0.000000 0.000000"; from
         // version 6 on it is written as "255 0 0".
         if (smvVersion.major < 6) {
            c.getColorComponents(ccomps);
            writer.printf(
               formatFloat(ccomps[0]) + " " + formatFloat(ccomps[1]) + " " + formatFloat(ccomps[2]));
         }
         else {
            writer.printf("%d %d %d", c.getRed(), c.getGreen(), c.getBlue());
         }
         // Width and height are separated by a comma; both are 0 when the appearance has no
         // texture.
         writer.printf(" " + formatDbl(app.d_width) + ", " + formatDbl(app.d_height));
         writer.print(" ");
         // Alpha is scaled to 0–1, so an alpha of 255 becomes "1.000000" and an alpha of 0 becomes
         // "0.000000".
         writer.print(formatFloat(c.getAlpha() / 255.0f));
         writer.print(" ");
         writer.print(formatFloat(0.0f));
         writer.print(" 0 0 0");
         writer.print(" ");
         writer.print(app.d_oneSided ? 1 : 0);
         writer.println();
         writer.println(texname);
      }
   }
   
   /**
    * Only the first loop is written. Triangles are written as quads by repeating the third point,
    * and polygons with any other point count are not written.
    */
   private static void writePrims(PrintWriter writer, List<PolyInfo> polys) {
      for (int i = 0; i < polys.size(); i++) {
         PolyInfo pi = polys.get(i);
         int numPoints = pi.poly.getNumPoints(0);
         if (numPoints == 3)
            writeQuad(writer, pi.appearanceIx, 
                  pi.poly.getPoint(0, 0), 
                  pi.poly.getPoint(0, 1), 
                  pi.poly.getPoint(0, 2), 
                  pi.poly.getPoint(0, 2));
         else if (numPoints == 4)
            writeQuad(writer, pi.appearanceIx, 
                  pi.poly.getPoint(0, 0), 
                  pi.poly.getPoint(0, 1), 
                  pi.poly.getPoint(0, 2), 
                  pi.poly.getPoint(0, 3));
      }
   }
   
   /**
    * Each face line holds four points of three coordinates each, followed by the appearance index.
    */
   private static void writeQuad(PrintWriter writer, int appearance, 
         Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
      writePoint(writer, p1);
      writePoint(writer, p2);
      writePoint(writer, p3);
      writePoint(writer, p4);
      writer.println(appearance);
   }
   
   /**
    * Coordinates are narrowed to float and each is followed by a space, so the appearance index
    * follows directly after the last point.
    */
   private static void writePoint(PrintWriter writer, Point3d p) {
      writer.print(formatFloat((float)p.x));
      writer.print(" ");
      writer.print(formatFloat((float)p.y));
      writer.print(" ");
      writer.print(formatFloat((float)p.z));
      writer.print(" ");
   }
   
   /**
    * Gets the appearance index for the given props.
    */
   private static int getAppearance(IPrimProps props, Map<Appearance,Integer> appearanceMap) {
      // The props material is cast to Surface; a null material gives no texture, with width and
      // height 0.
      Surface surface = (Surface)props.getMaterial();
      IImage img = null;
      double width = 0.0;
      double height = 0.0;
      // Texture and size are taken only from a diffuse texture, and the width and height are
      // converted to the SI length unit.
      if (surface != null && surface.getAppearance() != null) {
         Material appearance = surface.getAppearance();
         
         // get values from the material
         IMatAttrs attrs = appearance.getAttributes();
         Texture tex = attrs.getTexture(MatChannel.DIFFUSE);
         if (tex != null) {
            Unit lu = SIUS.getInstance().getLengthUnit();
            img = tex.image;
            width = appearance.getWidth().getValue(lu);
            height = appearance.getHeight().getValue(lu);
         }
      }
      
      // find an appearance that matches the object.
      Appearance app = new Appearance(
         getColor(props),
         img,
         width,
         height,
         props.testOptions(2));
      // A new appearance gets the current map size as its index. The first three distinct
      // appearances get 0, 1 and 2, and a repeated appearance gets its earlier number.
      Integer ix = appearanceMap.get(app);
      if (ix == null) {
         ix = appearanceMap.size();
         appearanceMap.put(app, ix);
      }
      return ix;
   }
   
   /**
    * Materials without a diffuse texture use their diffuse colour with opacity; textured or
    * missing materials fall back to the props colour.
    */
   private static Color getColor(IPrimProps props) {
      if (props.getMaterial() != null && 
            props.getMaterial().getAttributes().getTexture(MatChannel.DIFFUSE) == null) {
         Color c = props.getMaterial().getAttributes().getDiffuseColorWithOpacity();
         assert c != null;
         return c;
      }
      assert props.getColor() != null;
      return props.getColor();
   }
   
   /**
    * Value key for grouping faces. Two faces share an index only if they match in colour, texture
    * image, width, height and one-sidedness.
    */
   private static class Appearance {
      public Appearance(Color color, IImage texImg, double wid, double ht, boolean oneSided) {
         d_surf = texImg;
         d_width = wid;
         d_height = ht;
         d_color = color;
         d_oneSided = oneSided;
      }
      
      public final Color d_color;
      public final IImage d_surf;
      public final double d_width;
      public final double d_height;
      public final boolean d_oneSided;
      
      /**
       * Combines the same fields that equals compares, using the image's hashable form in place of
       * the image itself.
       */
      @Override
      public int hashCode() {
         return 0x223fa3b ^
            ((d_surf == null ? 0 : d_surf.makeHashable().hashCode()) + 
            theUtil.hashCode(d_width) + 
            theUtil.hashCode(d_height) +
            theUtil.hashCode(d_color) +
            theUtil.hashCode(d_oneSided));
      }

      @Override
      public boolean equals(Object o) {
         if (o == this)
            return true;
         if (!(o instanceof Appearance))
            return false;
         Appearance ao = (Appearance)o;
         return (d_width == ao.d_width &&
                 d_height == ao.d_height &&
                 theUtil.equal(ao.d_color, d_color) &&
                 pseudoEquals(ao.d_surf, d_surf) &&
                 d_oneSided == ao.d_oneSided);
      }
      
      /**
       * Two nulls are equal and one null is not. Otherwise the hashable form of the first image is
       * compared with the second image.
       */
      private static boolean pseudoEquals(IImage img1, IImage img2) {
         // images are compared through their hashable form
         // rather than by instance
         if (img1 == null) {
            return img2 == null;
         }
         else if (img2 != null) {
            return img1.makeHashable().equals(img2);
         }
         else {
            return false;
         }
      }
      
      /**
       * Written as the first line of each appearance record; an absent image or colour becomes an
       * empty field.
       */
      @Override
      public String toString() {
         String surfStr;
         if (d_surf != null)
            surfStr = d_surf.getFilename();
         else
            surfStr = "";
         
         String colorStr;
         if (d_color != null)
            colorStr = String.format("r=%d,g=%d,b=%d,a=%d", d_color.getRed(), d_color.getGreen(),
                  d_color.getBlue(), d_color.getAlpha());
         else
            colorStr = "";
         return String.format("Appearance[%s,%s,%b]", surfStr, colorStr, d_oneSided);
      }
   }

   /**
    * Locale.US with "%f" always gives a dot and six decimals, so 1.5 is written as "1.500000"
    * whatever the default locale is.
    */
   private static String formatFloat(float f) {
      return String.format(Locale.US, "%f", f);
   }

   private static String formatDbl(double d) {
      return String.format(Locale.US, "%f", d);
   }
}
