package eltabex.legacy_2012_1.io;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.FDSVersion;
import eltabex.Version;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPrimitive;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Mesh;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Triangle;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPropsSrc;
import eltabex.legacy_2012_1.thunderheadeng.util.theTimer;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;

/**
 * Writes the model geometry to a GE1 file that Smokeview can read.
 */
public class GE1File
{
    public static boolean writeFile(String filename, PyroMod mod) throws IOException
    {
        return writeFile(filename, mod, Version.FDS_DESIGN);
    }
    
    public static boolean writeFile(String filename, PyroMod mod, FDSVersion smvVersion) throws IOException
    {
        System.out.println("Writing GE1 File...");
        
        final theTimer timer = new theTimer();
        final List<PolyInfo> polys = new ArrayList<PolyInfo>();
        final List<Appearance> appearances = new ArrayList<Appearance>();
        getPolys(mod, appearances, polys);
        
        System.out.println(String.format("   %d polys", polys.size()));
        System.out.println(String.format("   %d appearances", appearances.size()));
        
        // The appearance block must come before the face block, because faces refer to appearances
        // by index.
        final PrintWriter writer   = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
        {
            // write out the appearance count
            writer.println("[APPEARANCE]");
            writer.println(appearances.size());            
                        
            // write out the appearances
            writeAppearances(writer, appearances, smvVersion);
            
            // write out the total polygon count
            writer.println("[FACES]");
            writer.println(polys.size());
            
            // write out the polygon data
            writePrims(writer, polys);
        } writer.close();
        
        System.out.println("GE1 Written in " + timer.curr()*1000.0 + " ms");
        return true;
    }
    
    /**
     * Look up struct for a polygon
     */
    private static class PolyInfo {
        public final IPolygon poly;
        public final int      appearanceIx;
        
        public PolyInfo(IPolygon poly, int appearanceIx) {
            this.poly         = poly;
            this.appearanceIx = appearanceIx;
        }
    }
    
    /**
     * Gets all of the polygons and appearance indices in a model. Fills the
     * poly list with model polygons paired up with appearance indices. 
     * The passed-in lists will be populated with new information from the
     * passed-in model.
     * @param polyInfos
     * @param appearances
     * @param mod
     */
    private static void getPolys(PyroMod mod, List<Appearance> appearances, List<PolyInfo> polyInfos)
    {
        final Map<Appearance, Integer> appearanceMap = new LinkedHashMap<Appearance, Integer>();
        
        // traverse all components
        for(IPyroGeomSrc obj: mod.getObstructions().flatten()) {
            final DisplayGeom dispGeom = obj.getDisplayGeom(null);
            final IPropsSrc   props    = dispGeom.props;
            
            // decompose geometry into a list of primitives. Only process polys
            final List<IPrimitive> prims = GeomUtil.explode(dispGeom.geom, IPrimitive.class);
            
            for(int m=0; m<prims.size(); ++m) {
                final IPrimitive prim = prims.get(m);
                if (!(prim instanceof IFace)) continue;
                final IFace face = (IFace)prim;
                // The props are looked up by the primitive's position m in the exploded list, so
                // skipping non-faces must not shift that index.
                final IPrimProps fprops = props.get(m);
                
                final int       appIx = getAppearance(fprops, appearanceMap); 
                final List<IPolygon> polys = eltabex.legacy_2012_1.domain.GeomUtil.toPolys(face, 0.1, false);
                for(IPolygon poly: polys) {  
                    // A GE1 face holds at most four points. Polygons with holes or more than four
                    // points are triangulated, and each triangle is written as a separate face.
                    if (poly.getNumLoops() > 1 || poly.getNumPoints(0) > 4) {
                        // triangulate
                        final Mesh mesh = poly.triangulate(0.1);
                        // The mesh indices come in groups of three per triangle, so the loop
                        // advances n by three each pass.
                        for(int n=0; n<mesh.indices.length; ) {
                            final Point3d p1 = mesh.vertices[mesh.indices[n++]];
                            final Point3d p2 = mesh.vertices[mesh.indices[n++]];
                            final Point3d p3 = mesh.vertices[mesh.indices[n++]];
                            
                            polyInfos.add(new PolyInfo(new Triangle(p1,p2,p3), appIx));
                        }
                    } else {
                        // just add quad
                        polyInfos.add(new PolyInfo(poly, appIx));
                    }
                }               
            }
        }
        
        appearances.addAll(appearanceMap.keySet());
    }
    
    /**
     * Writes out the appearances to a GE1 file
     * @param writer
     * @param appearances
     */
    private static void writeAppearances(PrintWriter writer, Collection<Appearance> appearances, FDSVersion smvVersion)
    {
        // write out the appearances
        final Unit lu                    = SIUS.getInstance().getLengthUnit();
        final float[] ccomps             = new float[3];
        final Iterator<Appearance> appIt = appearances.iterator();        
        // The loop index i is the appearance id. It matches the index that getAppearance stored,
        // because the list was built from a LinkedHashMap in insertion order.
        for(int i=0; i<appearances.size(); ++i) {            
            final Appearance app = appIt.next();
            final Surface    surf= app.d_surf;
            final Color      c   = (app.d_color != null) ? app.d_color : Color.WHITE;
            
            writer.println(app.toString());
                
            // now get the image and size information if we need it
            TextureInfo texinfo = null;
            if (surf != null) {
                texinfo = surf.getTextureInfo();
            }
            
            double width   = 0;
            double height  = 0;
            String texname = "";
            if (texinfo != null) {
                width   = texinfo.getWidth().getValue(lu);
                height  = texinfo.getHeight().getValue(lu);
                texname = texinfo.getTexID();
            }
            
            // spec: <APPEARANCE_ID> R G B [w h] [t]            
            // spec: w is the texture width, h is the texture height, t is the opacity
            writer.print(i);
            writer.print(' ');
            // Smokeview older than version 6 takes float color components in 0..1, while version 6
            // and later take integers in 0..255. For example, pure red is written as 1.000000
            // 0.000000 0.000000 or as 255 0 0.
            if (smvVersion.major < 6) {
                c.getColorComponents(ccomps);
                writer.printf("%f %f %f", ccomps[0], ccomps[1], ccomps[2]);
            } else {
                writer.printf("%d %d %d", c.getRed(), c.getGreen(), c.getBlue());
            }
            // The width and height are 0 when there is no texture. They are converted to the SI
            // length unit.
            writer.printf(" %f, %f", width, height);
            // Opacity is written only when the color is not fully opaque, as alpha/255. For
            // example, an alpha of 128 is written as about 0.502.
            if (c.getAlpha() < 255) {
                writer.print(", ");
                writer.print((float)c.getAlpha()/255);
            }
            writer.println();
            // An empty line is written when there is no texture name, so each appearance always
            // takes exactly three lines.
            writer.println(texname);
        }
    }
    
    /**
     * Writes all of the primitive data to a GE1 file.
     * @param writer
     * @param polys
     */
    private static void writePrims(PrintWriter writer, List<PolyInfo> polys)
    {
        for(int m=0; m<polys.size(); ++m) {
            final PolyInfo pi = polys.get(m);
            final int numPoints = pi.poly.getNumPoints(0);
            
            // spec: <X1> <Y1> <Z1> <X2> <Y2> <Z2> <X3> <Y3> <Z3> <X4> <Y4> <Z4> [A]
            if (numPoints == 3) {
                // write as a quad
                writeQuad(
                    writer, pi.appearanceIx, pi.poly.getPoint(0,0), pi.poly.getPoint(0,1), pi.poly.getPoint(0,2), pi.poly.getPoint(0,2)
                );
            } else if (numPoints == 4) {
                writeQuad(
                    writer, pi.appearanceIx, pi.poly.getPoint(0,0), pi.poly.getPoint(0,1), pi.poly.getPoint(0,2), pi.poly.getPoint(0,3)
                );
            } 
        }
    }
    
    /**
     * Writes out a GE1 polygon
     * @param writer
     * @param p1
     * @param p2
     * @param p3
     * @param p4
     */
    private static void writeQuad(PrintWriter writer, int appearance, Point3d p1, Point3d p2, Point3d p3, Point3d p4)
    {
        writePoint(writer, p1);
        writePoint(writer, p2);
        writePoint(writer, p3);
        writePoint(writer, p4);
        // The appearance index ends each face line, after the twelve coordinates.
        writer.println(appearance);
    }
    
    /**
     * Writes out a point to the GE1 file
     * @param writer
     * @param p
     */
    private static void writePoint(PrintWriter writer, Point3d p)
    {
        writer.print((float)p.x);
        writer.print(" ");
        writer.print((float)p.y);
        writer.print(" ");
        writer.print((float)p.z);
        writer.print(" ");
    }
        
    /**
     * Converts props info to an appearance
     * @param props
     * @return
     */
    private static int getAppearance(IPrimProps props, Map<Appearance, Integer> appearanceMap)
    {        
        Surface surface  = (Surface)props.getMaterial();
        Appearance    app      = new Appearance(surface, getColor(props));
        Integer       ix       = appearanceMap.get(app);
        if (ix == null) {
            // A new appearance gets the next index, which equals the current map size, so indices
            // run 0, 1, 2, and so on with no gaps. Equal surface and color pairs share one index.
            ix = appearanceMap.size();
            appearanceMap.put(app, ix);
        }
        
        return ix;        
    }
    
    /**
     * Represents an appearance for a given primitive
     */
    private static class Appearance {
        public final Surface d_surf;        
        public final Color   d_color;
        
        public Appearance(Surface surf, Color color) {
            d_surf      = surf;
            d_color     = color;
        }
        
        @Override
        public int hashCode()
        {
            // Equal appearances have equal hashes, since both the hash and equals are based on the
            // surface and the color; either may be null.
            return 35912251 + theUtil.hashCode(d_surf) + theUtil.hashCode(d_color);
        }
        
        @Override
        public boolean equals(Object o)
        {
            if (o == this) {
                return true;
            } else if (!(o instanceof Appearance)) {
                return false;
            } else {
                final Appearance ao = (Appearance)o;
                return theUtil.equal(ao.d_color, d_color) &&
                       theUtil.equal(ao.d_surf,  d_surf);
            }
        }    
        
        @Override
        public String toString()
        {
            String surfStr = (d_surf != null) ? d_surf.getName() : "";
            String colorStr = (d_color != null) ? String.format("r=%d,g=%d,b=%d,a=%d",
                    d_color.getRed(), d_color.getGreen(), d_color.getBlue(), d_color.getAlpha()) : "";
            
            return String.format("Appearance[%s,%s]", surfStr, colorStr);
        }
    }
    
    /**
     * Gets the display color for a given primitive
     * @param props
     * @return
     */
    private static Color getColor(IPrimProps props)
    {
        if (props.getColor() != null) {
            return props.getColor();
        } else if (props.getMaterial() != null) {
            // When there is no explicit color, the material's diffuse color is used.
            return props.getMaterial().getDiffuse().v1;
        } else {
            return null;
        }
    }
}
