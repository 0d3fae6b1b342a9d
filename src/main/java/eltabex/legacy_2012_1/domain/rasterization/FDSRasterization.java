/*
 * Turns FDS objects into sets of axis-aligned boxes that follow each enabled grid's cell lines,
 * keeping one raster per grid in an identity map that update keeps in step with model and grid
 * events. A rasterize call splits objects by their IFragGenerator and gathers the distinct face
 * properties of each group. For every enabled grid it then writes each object piece into that
 * grid's raster under ids that pack the object index together with a face group. After each grid,
 * the raster's cell listings are decoded back into objects and face groups and turned into boxes
 * that carry per-face properties, optionally merged into larger blocks first. Objects whose boxes
 * end up in a shared list are returned together, and objects that yielded no boxes come back in
 * one result with an empty box array.
 */
package eltabex.legacy_2012_1.domain.rasterization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.geom.Util;
import eltabex.legacy_2012_1.geom.rasterization.IRaster3D;
import eltabex.legacy_2012_1.geom.rasterization.Raster3D_V2;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PolyUtil;
import eltabex.legacy_2012_1.thunderheadeng.util.AdjacencyMerger;
import eltabex.legacy_2012_1.thunderheadeng.util.EventChannel;
import eltabex.legacy_2012_1.thunderheadeng.util.Events;
import eltabex.legacy_2012_1.thunderheadeng.util.MergedCell;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.SortCache;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class FDSRasterization {
    
    /**
     * Marks a cell or face that belongs to no single face group: the inside of a solid whose faces
     * differ, or a thickened cell. Because it is -1, it survives encodeId and decodeId unchanged,
     * since decoding uses an arithmetic right shift.
     */
    private static final int INTERIOR_GROUP = -1;
    
    private final PyroMod d_domain;
    /**
     * Keyed by identity, so two Grid objects that compare equal still get separate rasters. Each
     * raster holds its grid's line positions in Geometry.LU units and is reused by every rasterize
     * call.
     */
    private final Map<Grid,IRaster3D> d_gridRasterMap = new IdentityHashMap<>();
    
    public FDSRasterization(PyroMod mediator) {
        d_domain = mediator;
    }
    
    public FDSRasterization(PyroMod mediator, Collection<? extends Grid> grids) {
        this(mediator);
        addRasters(grids);
    }
    
    private static IRaster3D createRaster(double[] xDiv, double[] yDiv, double[] zDiv) {
        return new Raster3D_V2(xDiv, yDiv, zDiv);
    }
    
    public RasterizationOptions getRastOptions() {
        return d_domain.getRastOptions();
    }
    
    /**
     * Duplicate FaceProps fold together in the set. The position of a value in the returned
     * SortCache becomes the face group id that goes into the encoded raster ids. Objects with no
     * raster props add nothing.
     */
    private SortCache<FaceProps> getFaceProps(Collection<? extends FDSObject> objs) {
        Set<FaceProps> faceProps = new HashSet<FaceProps>();
        for (FDSObject obj : objs) {
            IFDSObjProps fragGen = retrieveRasterProps(obj, d_gridRasterMap.values());
            if (fragGen == null)
                continue;
            int numFaces = obj.getGeom().getNumPrims(1);
            for (int m = 0; m < numFaces; m++)
                faceProps.add(fragGen.getFace(m));
        }
        return new SortCache<FaceProps>(faceProps, false);
    }
    
    /**
     * Yields at most one result, since a single object lands either in the no-box result or in one
     * box list. Returns null when the object is not rasterized at all or has no face properties.
     */
    public FDSObjectRasterization rasterize(FDSObject obj) {
        FDSObjectRasterization[] rast = rasterize(Arrays.asList(obj));
        return rast.length > 0 ? rast[0] : null;
    }
    
    public FDSObjectRasterization[] rasterize(FDSObject... objs) {
        return rasterize(Arrays.asList(objs));
    }
    
    /**
     * Each IFragGenerator group is rasterized on its own, so face group ids and the width of the
     * object index are local to one group. Objects that retrieveRasterProps rejects appear in no
     * result.
     */
    public FDSObjectRasterization[] rasterize(Collection<? extends FDSObject> objs) {
        Map<IFragGenerator,List<FDSObject>> separated = separateByFragGen(objs);
        List<FDSObjectRasterization> rast = new ArrayList<>(separated.size());
        for (Map.Entry<IFragGenerator,List<FDSObject>> entry : separated.entrySet())
            rasterize(rast, entry.getKey(), entry.getValue());
        return rast.toArray(new FDSObjectRasterization[rast.size()]);
    }

    /**
     * Uses HashMap equality, so generators that compare equal share a group. Objects that should
     * not be rasterized are dropped here and never reach the per-group rasterize.
     */
    private Map<IFragGenerator,List<FDSObject>> separateByFragGen(Collection<? extends FDSObject> objs) {
        Map<IFragGenerator,List<FDSObject>> map = new HashMap<>();
        List<FDSObject> simObjs;
        for (FDSObject obj : objs) {
            IFDSObjProps rastProps = retrieveRasterProps(obj, d_gridRasterMap.values());
            if (rastProps == null)
                continue;
            IFragGenerator fragGen = rastProps.getFragGenerator(getRastOptions());
            simObjs = map.get(fragGen);
            if (simObjs == null) {
                simObjs = new ArrayList<FDSObject>(2);
                map.put(fragGen, simObjs);
            }
            simObjs.add(obj);
        }
        return map;
    }
    
    /**
     * Rasterizes each non-group piece of every object into each enabled grid, then reads the
     * filled raster back into boxes stored per object in result. Afterwards objects are bundled by
     * the identity of their box list. If the objects have no face properties at all, nothing is
     * added to rasts.
     */
    @SuppressWarnings("unchecked")
    protected void rasterize(List<FDSObjectRasterization> rasts, IFragGenerator fragGen, List<? extends FDSObject> objs) {
        SortCache<FaceProps> faceProps = getFaceProps(objs);
        if (faceProps.size() == 0)
            return;
        
        RasterizationOptions rastProps = d_domain.getRastOptions();

        AABox tempBounds = new AABox();
        
        // Reserves enough low bits to hold any object index: 1 object needs 0 bits, 3 or 4 objects
        // need 2, and 5 objects need 3.
        int encodeShift = calculateShift(objs.size());
        // Slot n holds the boxes of object n. Several slots come to share one list once their
        // cells meet in the same listing, and a slot stays null for an object that yields nothing
        // in any grid.
        List<Pair<IGeom,FaceProps[]>>[] result = new List[objs.size()];
        for (Map.Entry<Grid,IRaster3D> entry : d_gridRasterMap.entrySet()) {
            Grid grid = entry.getKey();
            IRaster3D finalRaster = entry.getValue();
            IRaster3D currRaster = null;
            
            if (!grid.isEnabled())
                continue;

            AABox gridBounds = grid.getGeom().getBoundingBox(new AABox());
            
            // Counts the pieces that touch this grid; disconnected parts are only split apart when
            // more than one piece was written.
            int rastCount = 0;
            for (int n = 0; n < objs.size(); n++) {
                FDSObject obj = objs.get(n);
                IFDSObjProps objProps = retrieveRasterProps(obj, d_gridRasterMap.values());
                if (objProps != null) {
                    // Groups are flattened so each leaf piece is tested against the grid with its
                    // own bounds. Its face offset maps the piece's local face m to the object's
                    // face m+offset.
                    List<Pair<IGeom,Integer>> rastObjs = flatten(obj.getGeom());
                    for (Pair<IGeom,Integer> rastObj : rastObjs) {
                        IGeom geom = rastObj.v1;
                        int faceOffset = rastObj.v2;
                        
                        tempBounds.reset();
                        AABox objBounds = geom.getBoundingBox(tempBounds);
                        
                        // Pieces that miss this grid's bounding box are skipped and not counted.
                        if (outsideMesh(gridBounds, objBounds))
                            continue;
                        
                        rastCount++;

                        // The first piece goes straight into the grid's raster. From the second
                        // piece on, a separate raster for the same grid is built once and reused,
                        // so each piece is cleared, filled and thickened on its own before it is
                        // merged in. Thickening therefore only ever sees the cells of one piece.
                        if (currRaster == null)
                            currRaster = finalRaster;
                        else if (currRaster == finalRaster)
                            currRaster = createRaster(grid);

                        // Before the first piece this also empties the grid's raster, so it starts
                        // with no cells even if an earlier call left data in it.
                        currRaster.clear();

                        rasterize(currRaster, objProps, geom, faceProps, faceOffset, encodeShift, n, result);
                        
                        // Thickened cells get the object's id paired with the interior group,
                        // which getProp later resolves to a real group of the same cell or to the
                        // default surface.
                        if (rastProps.forceThicken || objProps.thickenEnabled()) {
                            int id = encodeId(encodeShift, n, INTERIOR_GROUP);
                            currRaster.thicken(id);
                        }

                        if (currRaster != finalRaster)
                            finalRaster.merge(currRaster);
                    }
                }
            }
            
            // Runs once all pieces are merged and before any listings are read.
            finalRaster.finalizeData();
            boolean separateDisconnected = getRastOptions().separateDisconnected && rastCount > 1;
            retrieveRasterizations(finalRaster, faceProps, rastProps.largeBlocks, separateDisconnected, encodeShift, result);
            // Only the raster's divisions carry over to the next call.
            finalRaster.clear();
        }
        
        // Objects whose slot stayed null still get one result, with an empty box array, so each
        // object that reached this group is returned.
        List<FDSObject> nonRastObjs = new ArrayList<>();
        // Keyed by list identity, so objects that getGeomList tied to one list come out as a
        // single rasterization, for example two objects whose cells met in one listing.
        Map<List<Pair<IGeom,FaceProps[]>>,List<FDSObject>> map = new IdentityHashMap<>();
        for (int m = 0; m < objs.size(); m++) {
            FDSObject obj = objs.get(m);
            List<Pair<IGeom,FaceProps[]>> geomList = result[m];
            if (geomList != null) {
                List<FDSObject> objList = map.get(geomList);
                if (objList == null) {
                    objList = new ArrayList<>();
                    map.put(geomList, objList);
                }
                objList.add(obj);
            }
            else
                nonRastObjs.add(obj);
        }
        
        if (!nonRastObjs.isEmpty()) {
            FDSObjectRasterization rast = new FDSObjectRasterization(fragGen, nonRastObjs, new Pair[0]);
            rasts.add(rast);
        }
        
        for (Map.Entry<List<Pair<IGeom,FaceProps[]>>,List<FDSObject>> entry : map.entrySet()) {
            List<Pair<IGeom,FaceProps[]>> list = entry.getKey();
            Pair<IGeom,FaceProps[]>[] arr = list.toArray(new Pair[list.size()]);
            FDSObjectRasterization rast = new FDSObjectRasterization(fragGen, entry.getValue(), arr);
            rasts.add(rast);
        }
    }

    /**
     * True when the piece lies outside the grid on any one of the three axes.
     */
    private static boolean outsideMesh(AABox gridBounds, AABox objBounds) {
        return outsideMesh(gridBounds.getMinX(), gridBounds.getMaxX(), objBounds.getMinX(), objBounds.getMaxX())
                || outsideMesh(gridBounds.getMinY(), gridBounds.getMaxY(), objBounds.getMinY(), objBounds.getMaxY())
                || outsideMesh(gridBounds.getMinZ(), gridBounds.getMaxZ(), objBounds.getMinZ(), objBounds.getMaxZ());
    }
    
    /**
     * Skips a piece that lies beyond a grid face on this axis, or that has real extent on this
     * axis and touches a grid face from outside. A piece that is flat on this axis is kept when it
     * lies on the boundary.
     */
    private static boolean outsideMesh(double gridMin, double gridMax, double objMin, double objMax) {
        // Example with a grid from 0 to 10: a piece spanning 10 to 12 is skipped, since 10 > 10 -
        // 1e-09, while a piece flat at 10 is kept, since 10 is not above 10 + 1e-09.
        if (theUtil.eq(objMin, objMax, 1e-09))
            return objMin > gridMax + 1e-09 || objMax < gridMin - 1e-09;
        return objMin > gridMax - 1e-09 || objMax < gridMin + 1e-09;
    }
    
    /**
     * Returns every non-group leaf in depth-first order, each paired with the index of its first
     * face within the whole geometry.
     */
    private static List<Pair<IGeom,Integer>> flatten(IGeom geom) { 
        List<Pair<IGeom,Integer>> nonGroups = new ArrayList<>();
        getNonGroups(geom, 0, nonGroups);
        return nonGroups;
    }
    
    private static void getNonGroups(IGeom geom, int faceOffset, List<Pair<IGeom,Integer>> nonGroups) {
        if (geom instanceof GeomGroup) {
            GeomGroup group = (GeomGroup) geom;
            for (IGeom child : group.children) {
                getNonGroups(child, faceOffset, nonGroups);
                // The offset advances by each child's getNumPrims(1) count, the same count
                // getFaceProps reads as the number of faces. For example, children with 6 and 4
                // faces get offsets 0 and 6, and a third child gets 10.
                faceOffset += child.getNumPrims(1);
            }
        }
        else
            nonGroups.add(new Pair<IGeom,Integer>(geom, faceOffset));
    }

    /**
     * Returns the box list to fill for the objects in sources. With one source, that object's list
     * is created on first use. With several, the largest existing list is kept, the other lists
     * are appended to it, and every source slot is pointed at it, so those objects share one list
     * from then on.
     */
    private static List<Pair<IGeom,FaceProps[]>> getGeomList(List<Pair<IGeom,FaceProps[]>>[] allGeoms, int... sources) {
        if (sources.length == 1) {
            List<Pair<IGeom,FaceProps[]>> objGeoms = allGeoms[sources[0]];
            if (objGeoms == null) {
                objGeoms = new ArrayList<>(2);
                allGeoms[sources[0]] = objGeoms;
            }
            return objGeoms;
        } else {
            List<Pair<IGeom,FaceProps[]>> objGeoms = null;
            for (int source : sources) {
                List<Pair<IGeom,FaceProps[]>> list = allGeoms[source];
                // A null pick is replaced by whatever the next slot holds; otherwise only a larger
                // non-null list replaces it.
                if (objGeoms == null || (list != null && list.size() > objGeoms.size()))
                    objGeoms = list;
            }
            if (objGeoms == null)
                objGeoms = new ArrayList<Pair<IGeom,FaceProps[]>>();
            for (int source : sources) {
                List<Pair<IGeom,FaceProps[]>> list = allGeoms[source];
                if (list != null && list != objGeoms)
                    objGeoms.addAll(list);
                allGeoms[source] = objGeoms;
            }
            return objGeoms;
        }
    }
    
    /**
     * Writes one leaf piece into raster with ids built from objid and the face group. When this
     * raster's check says the piece needs no rasterizing, the block itself is added to the
     * object's list with its six face properties instead, and nothing is written to the raster.
     */
    @SuppressWarnings("unchecked")
    private void rasterize(IRaster3D raster, IFDSObjProps fragGen, IGeom geom, SortCache<FaceProps> faceProps, int faceOffset, 
            int encodeShift, int objid, List<Pair<IGeom,FaceProps[]>>[] rastGeom) {
        assert !(geom instanceof GeomGroup);
        
        if (!shouldRasterize(geom, Arrays.asList(raster))) {
            // Reaching this branch means the piece reports itself an axis-aligned block, so its
            // bounding box describes it fully.
            AABoxGeom aaGeom = geom instanceof AABoxGeom ? (AABoxGeom)geom : new AABoxGeom(geom.getBoundingBox(new AABox()));
            FaceProps[] props = new FaceProps[6];
            for (int m = 0; m < 6; m++)
                props[m] = fragGen.getFace(m+faceOffset);
            // Six equal properties collapse to one, the same one-entry form that getProps
            // produces.
            if (areAllEqual(props))
                props = new FaceProps[] {props[0]};
            getGeomList(rastGeom, objid).add(new Pair<IGeom,FaceProps[]>(aaGeom, props));
        }
        else {
            List<IFace> faces = GeomUtil.explode(geom, IFace.class);

            // Non-shell geometry is rasterized as a solid with an interior id, while shell
            // geometry only marks the cells its polygons cross.
            if (!geom.isShell())
            {
                List<Integer> faceGroups = new ArrayList<Integer>(faces.size());
                List<Point3d[]> polys = new ArrayList<Point3d[]>(faces.size());
                for (int m = 0; m < faces.size(); m++) {
                    // Every polygon split from a face carries that face's group, so faceGroups and
                    // polys stay index-aligned for rasterizeSolid.
                    int faceGroup = faceProps.indexOf(fragGen.getFace(m+faceOffset));
                    IFace face = faces.get(m);
                    List<IPolygon> facePolys = eltabex.legacy_2012_1.domain.GeomUtil.toPolys(face, 0.1, true);
                    for (IPolygon poly : facePolys) {
                        polys.add(PolyUtil.getAllVerts(poly,false));
                        faceGroups.add(faceGroup);
                    }
                }

                int[] fGroups = theUtil.toIntArray(faceGroups);
                // The interior takes the common group when all faces share one, and INTERIOR_GROUP
                // otherwise; for example, groups {2,2,2} give 2 and {2,3} give -1.
                int intGroup = getInteriorGroup(fGroups);
                // Both the interior id and the face ids are packed with the object index, so the
                // merged raster can tell objects apart.
                intGroup =                                       encodeId(encodeShift, objid, intGroup);
                for (int m = 0; m < fGroups.length; m++)
                    fGroups[m] = encodeId(encodeShift, objid, fGroups[m]);

                raster.rasterizeSolid(intGroup, fGroups, polys.toArray(new Point3d[polys.size()][]));
            }
            else {
                for (int m = 0; m < faces.size(); m++) {
                    int fg = faceProps.indexOf(fragGen.getFace(m+faceOffset));
                    int id = encodeId(encodeShift, objid, fg);

                    IFace face = faces.get(m);
                    for (IPolygon poly : eltabex.legacy_2012_1.domain.GeomUtil.toPolys(face, 0.1, true)) {
                        Point3d[] verts = PolyUtil.getAllVerts(poly,false);
                        raster.rasterizePolygon(id, verts);
                    }
                }
            }
        }
    }
    
    /**
     * Returns ceil(log2(numObjs)) bits, enough for indices 0 to numObjs-1; 8 objects need 3 bits
     * and 9 need 4.
     */
    private static int calculateShift(int numObjs) {
        if (numObjs == 0)
            return 0;
        return (int)Math.ceil(Math.log(numObjs) / Math.log(2));
    }
    
    //Object index goes in the low bits, face group above them
    private static int encodeId(int shift, int objid, int facePropId) {
        // Example with shift 2: object 3 with group 5 gives (5<<2)|3 = 23, and object 1 with the
        // interior group -1 gives -4|1 = -3.
        int result = facePropId << shift;
        result |= objid;
        return result;
    }
    
    /**
     * Reverses encodeId: with shift 2, 23 gives object 23&3 = 3 and group 23>>2 = 5, and -3 gives
     * object 1 and group -1, because >> keeps the sign.
     */
    private static int[] decodeId(int shift, int groupId) {
        int objMask = (1 << shift) - 1;
        int objid = groupId & objMask;
        int facePropId = groupId >> shift;
        return new int[] {objid, facePropId};
    }
    
    /**
     * Empty input also yields INTERIOR_GROUP.
     */
    private static int getInteriorGroup(int[] faceGroups) {
        if (faceGroups.length > 0) {
            int group = faceGroups[0];
            for (int m = 1; m < faceGroups.length; m++)
                if (faceGroups[m] != group)
                    return INTERIOR_GROUP;
            return group;
        }
        else
            return INTERIOR_GROUP;
    }

    /**
     * Turns one finalized raster into boxes. Each listing's ids are decoded first, which also
     * finds the objects the listing came from, and its boxes then go to the list those objects
     * share. With merge set, neighbouring cells whose face groups agree are joined into larger
     * blocks before boxes are built.
     */
    @SuppressWarnings("unchecked")
    private void retrieveRasterizations(IRaster3D raster, SortCache<FaceProps> faceProps, boolean merge, boolean separateDisconnected, int encodeShift, List<Pair<IGeom,FaceProps[]>>[] rastGeom) {
        double[] divx = raster.getXDiv();
        double[] divy = raster.getYDiv();
        double[] divz = raster.getZDiv();
        
        IRaster3D.CellListing[] listings = raster.getListings(separateDisconnected);
        
        // extractSources has to run before any boxes are built, because it rewrites the listing
        // ids in place from packed ids to plain face groups.
        for (IRaster3D.CellListing listing : listings) {
            //Break up rasterization info by object
            int[] sources = extractSources(listing, encodeShift);
            
            //Set up list to add objects in, based on groups
            List<Pair<IGeom,FaceProps[]>> geoms = getGeomList(rastGeom, sources);
            
            //Find favored directions to merge in
            if (merge) {
                // Cells span one division on every axis and carry six face groups. The xy, xz and
                // yz planes are flat on z, y and x, and their two groups land in faces 4 and 5, 2
                // and 3, and 0 and 1.
                getFragGeom(mergeCells(listing.cell, new MultiPropMerger()), new int[] {1, 1, 1}, new int[] {0, 1, 2, 3, 4, 5}, divx, divy, divz, faceProps, geoms);
                getFragGeom(mergeCells(listing.xy, new PlaneMultiPropMerger(AdjacencyMerger.Dir.Z)), new int[] {1, 1, 0}, new int[] {4, 5}, divx, divy, divz, faceProps, geoms);
                getFragGeom(mergeCells(listing.xz, new PlaneMultiPropMerger(AdjacencyMerger.Dir.Y)), new int[] {1, 0, 1}, new int[] {2, 3}, divx, divy, divz, faceProps, geoms);
                getFragGeom(mergeCells(listing.yz, new PlaneMultiPropMerger(AdjacencyMerger.Dir.X)), new int[] {0, 1, 1}, new int[] {0, 1}, divx, divy, divz, faceProps, geoms);
            }
            else {
                // Builds the same boxes without merging, one per listed cell or plane.
                getFragGeom(listing.cell, new int[] {1, 1, 1}, new int[] {0, 1, 2, 3, 4, 5}, divx, divy, divz, faceProps, geoms);
                getFragGeom(listing.xy, new int[] {1, 1, 0}, new int[] {4, 5}, divx, divy, divz, faceProps, geoms);
                getFragGeom(listing.xz, new int[] {1, 0, 1}, new int[] {2, 3}, divx, divy, divz, faceProps, geoms);
                getFragGeom(listing.yz, new int[] {0, 1, 1}, new int[] {0, 1}, divx, divy, divz, faceProps, geoms);
            }
        }
    }
    
    /**
     * Collects the distinct object indices across all four arrays of a listing.
     */
    private static int[] extractSources(IRaster3D.CellListing listing, int shift) {
        Set<Integer> sources = new HashSet<Integer>();
        extractSources(listing.cell, sources, shift);
        extractSources(listing.xy, sources, shift);
        extractSources(listing.xz, sources, shift);
        extractSources(listing.yz, sources, shift);
        return theUtil.toIntArray(sources);
    }
    
    /**
     * Decodes in place: each id becomes its face group, and its object index goes into sources. A
     * cell whose groups all match is cut to one entry, for example {5,5,5,5,5,5} becomes {5},
     * which getProps and expand read as the same group on every face.
     */
    private static void extractSources(Pair<Point3i,int[]>[] cellListings, Set<Integer> sources, int shift) {
        for (int m = 0; m < cellListings.length; m++) {
            Pair<Point3i,int[]> pair = cellListings[m];
            for (int n = 0; n < pair.v2.length; n++) {
                int[] decoded = decodeId(shift, pair.v2[n]);
                sources.add(decoded[0]);
                pair.v2[n] = decoded[1];
            }
            if (areAllSame(pair.v2))
                cellListings[m] = new Pair<Point3i, int[]>(pair.v1, new int[] {pair.v2[0]});
        }
    }
    
    /**
     * Builds one box per listed cell, with one corner at the division indices in loc and the
     * opposite corner adds divisions further on each axis; a zero in adds gives a box that is flat
     * on that axis.
     */
    private void getFragGeom(Pair<Point3i,int[]>[] rast, int[] adds, int[] facePositions,
        double[] divx, double[] divy, double[] divz, SortCache<FaceProps> faceProps, 
        List<Pair<IGeom,FaceProps[]>> rastGeom)
    {
        for (Pair<Point3i,int[]> cell : rast) {
            //Add box
            Point3i loc = cell.v1;
            int[] groups = cell.v2;
            AABoxGeom geom = new AABoxGeom(new Point3d(divx[loc.x], divy[loc.y], divz[loc.z]), new Point3d(divx[loc.x+adds[0]], divy[loc.y+adds[1]], divz[loc.z+adds[2]]), 0);

            FaceProps[] props = getProps(faceProps, groups, facePositions);
            rastGeom.add(new Pair<IGeom,FaceProps[]>(geom, props));
        }
    }
    
    /**
     * Builds one box per merged block, from x1 to x2 plus adds on each axis.
     */
    private void getFragGeom(Collection<MergedCell<MultiProps>> rast, int[] adds, int[] facePositions, 
        double[] divx, double[] divy, double[] divz, SortCache<FaceProps> faceProps,
        List<Pair<IGeom,FaceProps[]>> rastGeom) 
    {
        for (MergedCell<MultiProps> cell : rast) {
            IGeom geom = new AABoxGeom(new Point3d(divx[cell.x1], divy[cell.y1], divz[cell.z1]), new Point3d(divx[cell.x2+adds[0]], divy[cell.y2+adds[1]], divz[cell.z2+adds[2]]), 0);
            FaceProps[] props = getProps(faceProps, cell.val.props, facePositions);
            rastGeom.add(new Pair<IGeom,FaceProps[]>(geom, props));
        }
    }
    
    /**
     * Cells with a single group get one shared FaceProps. Otherwise six slots start at groups[0],
     * and groups[m] goes to face facePositions[m]. For example, an xy plane with groups {2,7} gets
     * face 4 = group 2, face 5 = group 7, and group 2 on the other faces.
     */
    private FaceProps[] getProps(SortCache<FaceProps> faceProps, int[] groups, int[] facePositions) {
        FaceProps[] props;
        if (areAllSame(groups))
            props = new FaceProps[] {getProp(faceProps, groups, groups[0])};
        else {
            props = new FaceProps[6];
            Arrays.fill(props, getProp(faceProps, groups, groups[0]));
            for (int m = 0; m < Math.min(facePositions.length, 6); m++)
                props[facePositions[m]] = getProp(faceProps, groups, groups[m]);
        }
        return props;
    }
    
    /**
     * INTERIOR_GROUP borrows the first real group among the cell's groups. When the cell has none,
     * a new FaceProps with the domain's default surface is built.
     */
    private FaceProps getProp(SortCache<FaceProps> props, int[] allGroups, int groupid) {
        if (groupid == INTERIOR_GROUP) {
            for (int group : allGroups)
                if (group != INTERIOR_GROUP)
                    return props.get(group);
            return new FaceProps(d_domain.getDefaultSurface(), null);
        }
        else
            return props.get(groupid);
    }
    
    private static boolean areAllSame(int[] vals) {
        if (vals.length == 1)
            return true;
        int val = vals[0];
        for (int m = 1; m < vals.length; m++)
            if (vals[m] != val)
                return false;
        return true;
    }
    
    /**
     * Compares with equals, so distinct FaceProps objects that are equal count as the same.
     */
    private static <T> boolean areAllEqual(T[] vals) {
        if (vals.length == 1)
            return true;
        T val = vals[0];
        for (int m = 1; m < vals.length; m++)
            if (!vals[m].equals(val))
                return false;
        return true;
    }

    /**
     * Wraps a cell's group array, with one entry or one per face, as the value AdjacencyMerger
     * carries.
     */
    private static class MultiProps {
        public final int[] props;
        public MultiProps(int[] props) {
            this.props = props;
        }
    }
    
    /**
     * Merges plane cells lying side by side within the plane. It returns v1 when both group pairs
     * match, so the merged plane keeps v1's groups.
     */
    private static class PlaneMultiPropMerger implements AdjacencyMerger.IMergeQuery<MultiProps> {
        
        /**
         * Scratch buffers that expand fills when a cell has a single group; they are overwritten
         * on every merge call.
         */
        private final int[] props1 = new int[2];
        private final int[] props2 = new int[2];
        private final AdjacencyMerger.Dir dir;
        
        public PlaneMultiPropMerger(AdjacencyMerger.Dir dir) {
            this.dir = dir;
        }

        @Override
        public MultiProps merge(MultiProps v1, MultiProps v2, AdjacencyMerger.Dir dir) {
            // Joining along the plane's own normal would stack planes, so it is refused.
            if (dir.equals(this.dir))
                return null;
            int[] props1 = expand(v1.props, 2, this.props1);
            int[] props2 = expand(v2.props, 2, this.props2);
            if (props1[0] == props2[0] && props1[1] == props2[1])
                return v1;
            return null;
        }
        
    }
    
    /**
     * Merges full cells along an axis when the four side faces agree, with INTERIOR_GROUP matching
     * anything.
     */
    private static class MultiPropMerger implements AdjacencyMerger.IMergeQuery<MultiProps> {
        
        private final int[] props1 = new int[6];
        private final int[] props2 = new int[6];
        
        @Override
        public MultiProps merge(MultiProps v1, MultiProps v2, AdjacencyMerger.Dir dir) {
            switch (dir) {
            case X: return mergeX(v1, v2);
            case Y: return mergeY(v1, v2);
            case Z: return mergeZ(v1, v2);
            }
            return null;
        }

        /**
         * When merging along X, the Y faces (2,3) and Z faces (4,5) must agree, and the X faces
         * (0,1) are combined as in merge.
         */
        private MultiProps mergeX(MultiProps v1, MultiProps v2) {
            return merge(v1, v2, 2, 4);
        }
        
        private MultiProps mergeY(MultiProps v1, MultiProps v2) {
            return merge(v1, v2, 0, 4);
        }
        
        private MultiProps mergeZ(MultiProps v1, MultiProps v2) {
            return merge(v1, v2, 0, 2);
        }
        
        /**
         * Faces f0, f0+1, f1 and f1+1 must match. Even slots take v1's group and odd slots take
         * v2's, each falling back to the other cell's group when it is INTERIOR_GROUP; for
         * example, X faces {3,-1} in v1 and {-1,4} in v2 give {3,4}.
         */
        private MultiProps merge(MultiProps v1, MultiProps v2, int f0, int f1) {
            int[] props1 = expand(v1.props, 6, this.props1);
            int[] props2 = expand(v2.props, 6, this.props2);
            if (compareProps(props1[f0], props2[f0]) && compareProps(props1[f0+1], props2[f0+1]) &&
                compareProps(props1[f1], props2[f1]) && compareProps(props1[f1+1], props2[f1+1]))
            {
                int[] newProps = new int[6];
                for (int m = 0; m < 6; m += 2) {
                    newProps[m  ] = props1[m  ] != INTERIOR_GROUP ? props1[m  ] : props2[m  ];
                    newProps[m+1] = props2[m+1] != INTERIOR_GROUP ? props2[m+1] : props1[m+1];
                }
                return new MultiProps(newProps);
            }
            return null;
        }
    }
    
    /**
     * INTERIOR_GROUP acts as a wildcard.
     */
    private static boolean compareProps(int props1, int props2) {
        return props1 == INTERIOR_GROUP || props2 == INTERIOR_GROUP || props1 == props2;
    }
    
    /**
     * Spreads a one-entry array over count slots of result; any other array is returned as it is,
     * not copied.
     */
    private static int[] expand(int[] vals, int count, int[] result) {
        if (vals.length == 1) {
            for (int m = 0; m < count; m++)
                result[m] = vals[0];
            return result;
        }
        return vals;
    }
    
    /**
     * Starts each listed cell as a one-cell block, with x1 = x2 and likewise on the other axes,
     * and then lets AdjacencyMerger join them under the merger's rules.
     */
    private static Collection<MergedCell<MultiProps>> mergeCells(Pair<Point3i,int[]>[] rasts, AdjacencyMerger.IMergeQuery<MultiProps> merger) {
        Collection<MergedCell<MultiProps>> mergeCells = new ArrayList<MergedCell<MultiProps>>();
        for (Pair<Point3i,int[]> rast : rasts) {
            MergedCell<MultiProps> mcell = new MergedCell<MultiProps>(new MultiProps(rast.v2), rast.v1.x, rast.v1.x, rast.v1.y, rast.v1.y, rast.v1.z, rast.v1.z);
            mergeCells.add(mcell);
        }
        return AdjacencyMerger.mergeCells(mergeCells, merger);
    } 
    
    // Tracking/Rasterized Models ---------------------------------------------

    public void update(Events events) {
        // A model change in any PyroMod channel rebuilds every raster from the grid manager.
        // Otherwise each Grid channel's added, removed and changed grids are applied, in that
        // order.
        boolean reset = false;
        for (EventChannel<? extends PyroMod> evt : events.getAffectedChannels(PyroMod.class))
        {
            if (evt.containsChange(PyroMod.EVT_MODEL_CHANGED)) {
                reset = true;
                break;
            }
        }
        
        if (reset) {
            reset();
        }
        else {
            for (EventChannel<? extends Grid> evt : events.getAffectedChannels(Grid.class))
            {
                addRasters(evt.getAddedObjs());
                removeRasters(evt.getRemovedObjs());
                updateRasters(evt.getChangedObjs(EventChannel.EVT_GENERAL));
            }
        }
    }
    
    /**
     * Drops all rasters, then builds one for each grid that the grid manager's flatten returns;
     * with no domain the map stays empty.
     */
    private void reset() {
        d_gridRasterMap.clear();
        if (d_domain != null)
            addRasters(d_domain.getGridManager().flatten());
    }
    
    private static IRaster3D createRaster(Grid g) {
        Unit lu = Geometry.LU;
        // Converts the grid's line positions to Geometry.LU and uses them as the raster's
        // divisions.
        double[] xDiv = Util.convertArray(g.getXLinePositions(), lu);
        double[] yDiv = Util.convertArray(g.getYLinePositions(), lu);
        double[] zDiv = Util.convertArray(g.getZLinePositions(), lu);
        return createRaster(xDiv, yDiv, zDiv);
    }
    
    /**
     * Adding a grid that is already present replaces its raster with a fresh, empty one.
     */
    public void addRasters(Collection<? extends Grid> grids) {
        for (Grid g : grids) {
               IRaster3D raster = createRaster(g);
               d_gridRasterMap.put(g, raster);
        }
    }
    
    public void removeRasters(Collection<? extends Grid> grids) {
        for (Grid g : grids)
            d_gridRasterMap.remove(g);
    }
    
    /**
     * Keeps each raster object and only resets its divisions, so the grid must already have a
     * raster in the map.
     */
    public void updateRasters(Collection<? extends Grid> grids) {
        Unit lu = Geometry.LU;
        for (Grid g : grids) {
            IRaster3D raster = d_gridRasterMap.get(g);
            assert raster != null;
            
            double[] xDiv = Util.convertArray(g.getXLinePositions(), lu);
            double[] yDiv = Util.convertArray(g.getYLinePositions(), lu);
            double[] zDiv = Util.convertArray(g.getZLinePositions(), lu);
            raster.setDivisions(xDiv,yDiv,zDiv);
        }
    }
    
    /**
     * Returns the live map, not a copy, so later add, remove and reset calls show through it.
     */
    public Map<Grid,IRaster3D> getGridRasters() {
        return d_gridRasterMap;
    }
    
    public Collection<IRaster3D> getRasters() {
        return d_gridRasterMap.values();
    }
        
    public Collection<Grid> getRasterGrids() {
        return d_gridRasterMap.keySet();
    }

    /**
     * Objects without an IFragGenerator are never rasterized; for the rest the answer depends on
     * their geometry against all current rasters.
     */
    public boolean shouldRasterize(FDSObject obj) {
        return shouldRasterize(obj, getRasters());
    }
    
    private boolean shouldRasterize(FDSObject obj, Collection<? extends IRaster3D> rasters) {
        if (obj.getFragGenerator() == null)
            return false;
        return shouldRasterize(obj.getGeom(), rasters);
    }
    
    /**
     * Used with binarySearch to look up a vertex coordinate among a raster's divisions with a 1e-6
     * tolerance.
     */
    private static final theUtil.DoubleComparator s_gridAlignComp = new theUtil.DoubleComparator() {
        @Override
        public int compare(double v1, double v2) {
            return theUtil.compare(v2, v1, 1.0e-6);
        }
    };
    
    /**
     * Non-aligned geometry always needs rasterizing. When rasterizeAligned is off, an aligned
     * block never does. When it is on, an aligned block needs rasterizing only if some
     * bounding-box corner misses a division of some raster, so with no rasters the answer is
     * false.
     */
    private boolean shouldRasterize(IGeom geom, Collection<? extends IRaster3D> rasters) {
        if (!geom.isAxisAlignedBlock(null))
            return true;
        if (!d_domain.getRastOptions().rasterizeAligned)
            return false;
        AABox bounds = geom.getBoundingBox(new AABox());
        
        //Test points against gridlines for geom
        Point3d[] verts = bounds.getVerts();
        
        for (IRaster3D raster : rasters) {
            double[] xdiv = raster.getXDiv();
            double[] ydiv = raster.getYDiv();
            double[] zdiv = raster.getZDiv();
            for (Point3d p : verts) {
                int loc = theUtil.binarySearch(xdiv, p.x, s_gridAlignComp);
                // A negative result means the coordinate matched no division, so the block is off
                // this grid's lines.
                if (loc < 0)
                    return true;
                loc = theUtil.binarySearch(ydiv, p.y, s_gridAlignComp);
                if (loc < 0)
                    return true;
                loc = theUtil.binarySearch(zdiv, p.z, s_gridAlignComp);
                if (loc < 0)
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the object's IFragGenerator as its props only when the object should be rasterized,
     * and null otherwise; every caller treats null as a skip.
     */
    private IFDSObjProps retrieveRasterProps(FDSObject obj, Collection<? extends IRaster3D> rasters) {
        return shouldRasterize(obj, rasters) ? obj.getFragGenerator() : null;
    }
}
