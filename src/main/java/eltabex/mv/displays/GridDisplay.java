/*
 * Mirrors a grid into a native 3D display object and builds the triangle and outline data it
 * draws. Setters change visibility, selection, colors, active floor or boundary data and then
 * either mark the mirror dirty, so writeNativeData later streams the whole state, or call a native
 * method directly. generateDisplayData turns faces and boundary edges into shared vertex,
 * triangle, per-corner texture and line-index arrays held in an immutable DisplayData. That
 * DisplayData can also be rebuilt as meshes or a geometry node whose creases follow the boundary
 * edges.
 */
package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.geom.Geometry;
import eltabex.geom.TexCoordGenerator;
import eltabex.geom.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.Application;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.INativelyMirrored;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.io.nativexfer.NativeMirroredHelper;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

public class GridDisplay extends Object3D implements IPyroDisplay, IDisplayable, INativelyMirrored
{
    private static final long   serialVersionUID    = -8831175380220269835L;

    /**
     * Method indices passed to Native.manager.execMethod by setSelected and setVisible.
     */
    private static final int method_setSelected = 0;
    private static final int method_setVisible  = 1;
    
    /**
     * Shared empty arrays used by the no-argument DisplayData, so every empty instance reuses
     * them.
     */
    private static final Point3d [] s_emptyP3dArr = new Point3d [0];
    private static final int [] s_emptyIntArr = new int [0];

    private final Grid d_grid;
    private Floor           d_activeFloor;
    private NativeMaterial  d_boundaryDisp;
    private Surface         d_surface;
    private boolean         d_outlineVis;
    private boolean         d_meshVis;
    private boolean         d_boundaryVis;
    private Color           d_outlineColor;
    private Color           d_meshColor;
    private boolean         d_selected = false;
    
    private final NativeMirroredHelper d_mirrorHelper = new NativeMirroredHelper(this);

    /**
     * Current geometry, replaced as a whole by setData; starts empty, so a new display writes zero
     * vertices, triangles and lines.
     */
    private DisplayData d_dispData;

    /**
     * Outline and mesh are visible by default while boundary visibility starts false; updateColors
     * needs the running application to be an EltaBex, because it casts Application.getApp().
     */
    public GridDisplay (Grid g, NativeMaterial boundaryDisp, Surface surface)
    {
        d_grid = g;
        d_activeFloor = null;
        d_boundaryDisp = boundaryDisp;
        d_surface = surface;
        d_meshVis = true;
        d_outlineVis = true;
        d_dispData = new DisplayData ();

        updateColors ();
        nativeConstructed (GridDisplay.class);
    }
    
    public Class resolveNativeClass () { return GridDisplay.class; }

    /**
     * Only the NORMAL target receives this object; any other target gets nothing added.
     */
    @Override
    public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> displays)
    {
        switch (target)
        {
        case NORMAL:
            displays.add (this);
            break;
        }
    }

    /**
     * The sequence of writes here is the stream layout, so reordering, adding or removing a write
     * changes what is sent. Box corners are clipped in z to the active floor, and the grid's own
     * color, when set, replaces both the outline and mesh colors.
     */
    public void writeNativeData (INativeStream writer)
    {
        writer.writeBoolean(d_selected);
        
        final Unit lu = Geometry.LU;
        Point3d min = d_grid.getMinPoint().getPoint3dValue(lu);
        Point3d max = d_grid.getMaxPoint().getPoint3dValue(lu);
        
        if (d_activeFloor != null)
        {
            double bottom = d_activeFloor.getSlabBottom().getValue(Geometry.LU);
            double top = d_activeFloor.getCeilingLoc().getValue(Geometry.LU);
            
            // Floor bounds only narrow the box, compared with a 1e-09 tolerance; e.g. grid z 0..10
            // and a floor from 3 to 6 give z 3..6.
            if (theUtil.gt(bottom, min.z, 1e-09)) min.z = bottom;
            if (theUtil.lt(top, max.z, 1e-09)) max.z = top;
            
            // A floor outside the grid would invert the box; e.g. grid z 0..10 and a floor from 12
            // to 15 give min.z 12 and max.z 10, so min.z drops to 10 and the box is flat.
            if (max.z < min.z) min.z = max.z;
        }

        writer.writeDoubles(new double[] { min.x, min.y, min.z });              // 3 doubles
        writer.writeDoubles(new double[] { max.x, max.y, max.z });              // 3 doubles
        
        double [] xlines = Util.convertArray(d_grid.getXLinePositions(), lu);            // variable doubles
        double [] ylines = Util.convertArray(d_grid.getYLinePositions(), lu);            // variable doubles
        double [] zlines = Util.convertArray(d_grid.getZLinePositions(), lu);            // variable doubles
        
        writer.writeInt(xlines.length);
        writer.writeDoubles(xlines);
        
        writer.writeInt(ylines.length);
        writer.writeDoubles(ylines);
        
        writer.writeInt(zlines.length);
        writer.writeDoubles(zlines);
        
        writer.write(d_boundaryDisp);
        
        // Each vertex is written as three floats after the count.
        writer.writeInt(d_dispData.verts.length);
        for (int m = 0; m < d_dispData.verts.length; m++) writeAsP3f(writer, d_dispData.verts [m]);
        
        writer.writeInt(d_dispData.tris.length);
        writer.writeInts(d_dispData.tris);
        
        // Texture coordinates may number zero when the surface has no texture; otherwise there is
        // one pair per triangle corner.
        writer.writeInt(d_dispData.texuv.length);
        for (Point2d p2d : d_dispData.texuv)
        {
            writer.writeFloat((float) p2d.x);
            writer.writeFloat((float) p2d.y);
        }

        writer.writeInt(d_dispData.boundaryLines.length);
        writer.writeInts(d_dispData.boundaryLines);

        // Booleans go out as boundary, outline, mesh, unlike the order used by setVisible and
        // getVisibility.
        writer.writeBooleans(new boolean [] { d_boundaryVis, d_outlineVis, d_meshVis }); // 3 booleans
        
        // outline, mesh and face colors; the grid's own color overrides outline and mesh
        final Color gridColor = d_grid.getColor();
        final Color outlineColor = gridColor != null ? gridColor : d_outlineColor;
        final Color meshColor   = gridColor != null ? gridColor : d_meshColor;
        final Color faceColor   = d_surface.getColor();
        
        writer.writeFloats(outlineColor.getComponents(new float [4]));    // 4 floats
        writer.writeFloats(meshColor.getComponents(new float [4]));       // 4 floats
        writer.writeFloats(faceColor.getComponents(new float [4]));       // 4 floats
    }
    
    /**
     * Narrows each coordinate from double to float.
     */
    private static void writeAsP3f (INativeStream stream, Point3d p)
    {
        stream.writeFloats(new float [] { (float) p.x, (float) p.y, (float) p.z });
    }
    
    @Override
    public void update ()
    {
        markNativeDirty ();
    }
    
    public void markNativeDirty ()
    {
        d_mirrorHelper.markNativeDirty();
    }
    
    public void pauseUpdates ()
    {
        d_mirrorHelper.pauseUpdates();
    }

    public void resumeUpdates ()
    {
        d_mirrorHelper.resumeUpdates();
    }

    public void markNativeClean ()
    {
        d_mirrorHelper.markNativeClean();
    }

    /**
     * Assigning the same floor reference returns early, so no redundant native rewrite is
     * scheduled.
     */
    public void setActiveFloor (Floor floor)
    {
        if (d_activeFloor == floor) return;
        
        d_activeFloor = floor;
        update ();
    }
    
    /**
     * Reads both colors from the application's color manager and marks dirty so the next write
     * sends them.
     */
    public void updateColors ()
    {
        EltaBexColors colors = ((EltaBex) Application.getApp()).getColorManager();

        d_outlineColor = colors.getColor(EltaBexColors.BOUNDARY_LINE_COLOR);
        d_meshColor = colors.getColor(EltaBexColors.SNAP_TO_GRID_COLOR);
        markNativeDirty ();
    }
    
    /**
     * Both mesh getters build on whatever DisplayData is current at call time.
     */
    public Mesh getSurfaceMesh ()
    {
        return new Mesh(d_dispData.verts, d_dispData.tris, (byte) 2);
    }
    
    public Mesh getOutlineMesh ()
    {
        return new Mesh(d_dispData.verts, d_dispData.boundaryLines, (byte) 1);
    }
    
    /**
     * Holds one rendering of grid geometry: tris holds three vertex indices per triangle,
     * boundaryLines two per segment, and texuv one entry per triangle corner or none.
     */
    public static class DisplayData
    {
        public final Point3d[]      verts;
        public final int[]          tris;
        public final Point2d[]      texuv;
        public final int[]          boundaryLines;

        public DisplayData()
        {
            this(s_emptyP3dArr, s_emptyIntArr, new Point2d[0], s_emptyIntArr);
        }
        
        public DisplayData(Point3d[] verts, int[] tris, Point2d[] texuv, int[] boundaryLines)
        {
            this.verts = verts;
            this.tris = tris;
            this.texuv = texuv;
            this.boundaryLines = boundaryLines;
        }

        /**
         * Unordered vertex pair used to match triangle edges against boundary segments.
         */
        private static class HashableEdge
        {
            public final int    i1;
            public final int    i2;

            public HashableEdge(int i1, int i2)
            {
                this.i1 = i1;
                this.i2 = i2;
            }

            @Override
            public int hashCode()
            {
                // XOR gives both orientations the same hash, e.g. (5,9) and (9,5) both hash to 12,
                // which equals needs since it accepts either order.
                return i1 ^ i2;
            }

            @Override
            public boolean equals(Object obj)
            {
                if (obj == this)
                    return true;

                if (obj == null || !obj.getClass().equals(getClass()))
                    return false;

                HashableEdge be = (HashableEdge) obj;
                return (i1 == be.i1 && i2 == be.i2) || (i1 == be.i2 && i2 == be.i1);
            }
        }
        
        /**
         * Without boundaryEdgesAsCreases every edge is treated as a crease; with it, only triangle
         * edges that match a boundary segment in either direction are flagged.
         */
        public IGeomNode getGeom (boolean boundaryEdgesAsCreases)
        {
            Mesh                    mesh = getSurfaceMesh ();
            IElemSource<Point2d>    uv = getUV ();
            IElemSource<Boolean>    creases = Elements.ALL_CREASE;
            
            if (boundaryEdgesAsCreases)
            {
                Set<HashableEdge>           bedges = new HashSet<> ();
                
                // Consumes boundaryLines two entries at a time, so it relies on an even length,
                // which generateDisplayData keeps by always adding pairs.
                for (int m = 0; m < boundaryLines.length; )
                {
                    int     i1 = boundaryLines [m ++], i2 = boundaryLines [m ++];
                    
                    bedges.add(new HashableEdge(i1, i2));
                }

                // Mark each triangle edge that is also a boundary edge as a crease.
                Boolean []      cedges = new Boolean [mesh.indices.length];
                
                // cedges holds one flag per triangle corner, in the same order as mesh.indices,
                // matching the PER_PRIM_VERTEX mapping built below.
                for (int m = 0, cedgeix = 0; m < mesh.indices.length; )
                {
                    int     [] tri = new int []         {
                            mesh.indices [m ++],
                            mesh.indices [m ++],
                            mesh.indices [m ++]
                    };
                
                    for (int n = 0; n < 3; n ++)
                    {
                        // Pairs corner n with the corner picked by PLUS1MOD3, so each triangle
                        // yields three edges.
                        int i1 = tri [n],                 i2 = tri [GeomUtil.PLUS1MOD3 [n]];
                        cedges [cedgeix ++] = bedges.contains(new HashableEdge (i1, i2));
                    }
                }

                creases = new ElementMesh (ElementMesh.Mapping.PER_PRIM_VERTEX, cedges, 3);
            }
            
            IPropertySet    elements = Elements.newElements(new Object [] { "teciuv0x193fa", uv, Elements.CREASE, creases });
            return GeomNodeUtil.newNode(mesh, elements);
        }
        
        public Mesh getSurfaceMesh ()
        {
            return new Mesh(verts, tris, (byte) 2);
        }
        
        public IElemSource<Point2d> getUV ()
        {
            return new ElementMesh (ElementMesh.Mapping.PER_PRIM_VERTEX, texuv, 3);
        }
        
        public Mesh getOutlineMesh ()
        {
            return new Mesh(verts, boundaryLines, (byte) 1);
        }
    }

    /**
     * Vertices are shared between triangles and boundary lines through one point-to-index map; ccw
     * selects the winding passed to the texture generator.
     */
    public static DisplayData generateDisplayData (Collection<Face> faces, Collection<Edge> boundaryEdges, Surface surf, boolean ccw)
    {
        // LinkedHashMap keeps insertion order, so keySet order matches the indices as long as each
        // value is its insertion position, as getIx assigns.
        Map<Point3d, Integer>           pointIxMap = new LinkedHashMap<> ();
        
        if (!faces.isEmpty () || !boundaryEdges.isEmpty ())
        {
            /*
             * Triangulating the faces sorts out 'dupe' vertices for us.
             */
            List<Integer>           resultTris = new ArrayList<> ();

            for (Face face : faces) face.triangulate (Face.NO_REFINEMENT, pointIxMap, resultTris);
            
            ArrayList<Integer>      resultEdges = new ArrayList<> (boundaryEdges.size ());
            
            for (Edge edge : boundaryEdges)
            {
                // Endpoints already produced by triangulation reuse their index; new ones are
                // appended, e.g. after four face vertices an unseen endpoint gets index 4.
                Integer     i1 = getIx (pointIxMap, edge.v1.loc), i2 = getIx (pointIxMap, edge.v2.loc);

                resultEdges.add (i1);
                resultEdges.add (i2);
            }
        
            // Falls through to an empty DisplayData when no vertex or no primitive was produced.
            if (!pointIxMap.isEmpty () && (!resultTris.isEmpty () || !resultEdges.isEmpty ()))
            {
                Point3d []      verts = pointIxMap.keySet ().toArray(new Point3d [pointIxMap.size ()]);
                int []          tris = theUtil.toIntArray(resultTris);
                int []          boundaryLines = theUtil.toIntArray(resultEdges);
                Point2d []      texuv = new Point2d [0];
                
                // UVs are generated only for textured appearances, so untextured surfaces keep an
                // empty texuv.
                if (surf.getAppearance () != null && surf.getAppearance ().getAttributes ().hasTexture ())
                {
                    IElemSource<Point2d>    texGen = (IElemSource) TexCoordGenerator.newGenerator(new Point3d(0, 0, 0));
                    IPrimProps              props = new IPrimProps.Face (surf.getColor (), surf, 0);
                    IPropsSrc               uprops = new UniformProps (props);
                    Mesh                    mesh = new Mesh(verts, tris, (byte) 2);
                    ElementMesh<Point2d>    uvmesh = texGen.generate(Point2d.class, mesh, ccw ? Elements.CCW : Elements.CW, uprops);
                    
                    if (uvmesh != null)
                    {
                        // A direct per-corner result is used as is; any other layout is expanded
                        // below into one entry per triangle corner so the array lines up with
                        // tris.
                        if (uvmesh.indices == ElementMesh.DIRECT && uvmesh.mapping == ElementMesh.Mapping.PER_PRIM_VERTEX)
                        {
                            assert uvmesh.elements.length == tris.length;
                            
                            texuv = uvmesh.elements;
                        }
                        else
                        {
                            texuv = new Point2d [tris.length];
                            
                            int     numPrims = mesh.getNumPrims (7);
                            
                            assert numPrims == tris.length;
                            
                            // ix walks texuv in triangle-then-corner order, matching the order of
                            // tris.
                            for (int m = 0, ix = 0; m < numPrims; m ++)
                                for (int n = 0; n < 3; n ++)
                                    texuv [ix ++] = uvmesh.getPrimVertElement(m, n);
                        }
                    }
                    else
                    {
                        assert false;
                        texuv = new Point2d [tris.length];
                        Arrays.fill(texuv, GeomConstants.PNT3D_ORIGIN);
                    }
                }

                return new DisplayData (verts, tris, texuv, boundaryLines);
            }
        }
        
        return new DisplayData ();
    }

    /**
     * Always passes false for ccw, so texture coordinates are generated with clockwise winding.
     */
    public void setData (Collection<Face> faces, Collection<Edge> boundaryEdges)
    {
        d_dispData = generateDisplayData(faces, boundaryEdges, d_surface, false);
        markNativeDirty ();
    }

    /**
     * Assigns the next free index, equal to the current map size, to a point not yet seen, keeping
     * indices dense from zero.
     */
    private static Integer getIx (Map<Point3d, Integer> map, Point3d p)
    {
        Integer             ix = map.get(p);

        if (ix == null)
        {
            ix = map.size ();
            map.put (p, ix);
        }

        return ix;
    }

    /**
     * The update* setters only mark dirty, so the change reaches native on the next full write
     * rather than through a direct method call.
     */
    public void updateOutlineVisible (boolean vis)
    {
        d_outlineVis = vis;
        markNativeDirty ();
    }

    public void updateMeshVisible (boolean vis)
    {
        d_meshVis = vis;
        markNativeDirty ();
    }

    public void updateBoundaryVisible (boolean vis)
    {
        d_boundaryVis = vis;
        markNativeDirty ();
    }

    public void updateSelected (boolean selected)
    {
        d_selected  = selected;
        markNativeDirty ();
    }

    /**
     * Order here is mesh, boundary, outline.
     */
    public boolean[] getVisibility()
    {
        return new boolean[] { d_meshVis, d_boundaryVis, d_outlineVis };
    }

    /**
     * Sends just the three flags through a direct native call, in outline, boundary, mesh order,
     * without marking the mirror dirty.
     */
    public void setVisible (boolean outline, boolean boundary, boolean mesh)
    {
        d_outlineVis = outline;
        d_meshVis = mesh;
        d_boundaryVis = boundary;

        Native.manager.execMethod(GridDisplay.class, this, method_setVisible, new Object [] { d_outlineVis, d_boundaryVis, d_meshVis });
    }

    /**
     * Like setVisible, pushes only the flag through a direct native call instead of a full
     * rewrite.
     */
    @Override
    public void setSelected (boolean selected)
    {
        d_selected = selected;
        Native.manager.execMethod(GridDisplay.class, this, method_setSelected, new Object [] { d_selected });
    }
    
    /**
     * The surface supplies the face color written natively and drives texture generation in later
     * setData calls.
     */
    public void updateBoundarySurface (NativeMaterial display, Surface surf)
    {
        d_boundaryDisp = display;
        d_surface = surf;
        
        markNativeDirty ();
    }

    public Grid getObject()
    {
        return d_grid;
    }

    public Object getSelectionObject()
    {
        return d_grid;
    }

    /**
     * The grid display contributes no results to enumeration, box picking or ray picking.
     */
    public void getAll(Consumer<Object> result, IIsectFilter filter)
    {
        // nothing
    }

    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region)
    {
        // nothing
    }

    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            ITest<AABox> tester)
    {
        // nothing
    }

    /**
     * Comes from the grid itself, so it is not clipped to the active floor the way the written box
     * is.
     */
    @Override
    public AABox getBounds()
    {
        return d_grid.getBounds();
    }
}
