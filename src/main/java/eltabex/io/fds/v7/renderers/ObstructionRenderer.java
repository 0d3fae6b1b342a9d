/*
 * Writes FDS OBST records for obstructions. A block can be a rasterized box that merges several
 * source obstructions, with per-face colors and surfaces taken from FaceProps, or a single
 * obstruction's own flattened geometry. Both kinds go through the public renderBlock. The first
 * source obstruction supplies every non-geometric setting, and the block's running index is added
 * to each source obstruction's list in d_obstIxes, which getObstIxes returns directly. Face
 * surfaces are reordered into FDS axis order using face normals, taken from a box's face names or
 * computed from polygon normals, and are then written as SURF_ID, SURF_IDS or SURF_ID6.
 */
package eltabex.io.fds.v7.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;

public
class ObstructionRenderer extends AFDSObjRenderer<IObstruction> implements IObstructionRenderer
{
    public
    ObstructionRenderer (FDSRasterization raster, PinConnectionRenderer pinConns)
    {
        super(raster);
        
        d_pinConns = pinConns;
    }
    
    
    @Override
    public Map<IObstruction, List<Integer>>
    getObstIxes ()
    {
        return d_obstIxes;
    }
    
    
    /**
     * Splits FaceProps into parallel color and surface arrays, where index m in each array is face
     * m.
     */
    @Override
    protected boolean
    renderBlock (IFDSRecordRenderer props, AABoxGeom geom,
        Collection<IObstruction> srcObjs, FaceProps[] faceProps)
    {
        Color[] colors = new Color[faceProps.length];
        Surface[] surfs = new Surface[faceProps.length];
        
        for (int m = 0; m < faceProps.length; ++m)
        {
            colors[m] = faceProps[m].color;
            surfs[m] = faceProps[m].surface;
        }
        
        return renderBlock(props, geom, srcObjs, colors, surfs);
    }
    
    
    /**
     * A single obstruction is rendered from its own flattened local geometry, colors and surfaces,
     * with itself as the only source.
     */
    @Override
    protected boolean
    renderBlock (IFDSRecordRenderer props, IObstruction obj)
    {
        return renderBlock(props, obj.getGeom().flatten().getLocalGeom(),
            Collections.singleton(obj), obj.getColors(), obj.getSurfaces());
    }
    
    
    public boolean
    renderBlock (IFDSRecordRenderer props, IGeom geom,
        Collection<IObstruction> srcObjs, Color[] colors, Surface[] surfs)
    {
        // The first source obstruction supplies the name, comment, options, density, texture
        // origin, custom props and pins for the whole merged block. An empty srcObjs makes next()
        // throw NoSuchElementException.
        IObstruction propSource = srcObjs.iterator().next();
        
        FDSRenderRecord rec = FDS7Const.newRenderRecord("OBST");
        rec.setValue("ID", propSource.getName());
        rec.setComment(propSource.getDesc());
        
        renderAABox(rec, "XB", geom.getBoundingBox(new AABox()));
        
        renderEvac(rec, "EVACUATION", "MESH_ID", propSource.getEvac());
        
        // Only face 0's color and surface decide the record's color.
        Color color = resolveSurfaceColor(colors[0], surfs[0]);
        renderColor(rec, propSource.isVisible(), color, "RGB", "COLOR", "TRANSPARENCY");
        
        rec.setValue("PERMIT_HOLE", propSource.getOptions(IObstruction.OPTION_PERMIT_HOLE), false);
        rec.setValue("THICKEN", propSource.getOptions(IObstruction.OPTION_THICKEN), false);
        rec.setValue("ALLOW_VENT", propSource.getOptions(IObstruction.OPTION_ALLOW_VENT), false);
        rec.setValue("BNDF_OBST", propSource.getOptions(IObstruction.OPTION_BNDF_OBST), false);
        rec.setValue("OUTLINE", propSource.getOptions(IObstruction.OPTION_OUTLINE), false);
        rec.setValue("REMOVABLE", propSource.getOptions(IObstruction.OPTION_REMOVABLE), false);

        UnitDouble dens = propSource.getBulkDensity();
        if (dens != null)
        {
            rec.setValue("BULK_DENSITY", dens, false);
        }
        
        fillMaterialRecords(geom, surfs, rec);
        renderTextureOrigin(rec, "TEXTURE_ORIGIN", propSource, propSource.getTextureOrigin());
        renderCustomFDSProps(rec, propSource);
        
        // The input pin and the connections come only from propSource. Other merged obstructions
        // contribute their index below but no pins.
        d_pinConns.markForInputRetrieval(propSource.getInputPin(),
            rec, "CTRL_ID", "DEVC_ID");
        
        d_pinConns.renderConnections(props, propSource);
        
        // Every source of this block gets the same index, and the counter then advances. Example:
        // a first block merging A and B gives A:[0] and B:[0], and a later block from A alone
        // makes A:[0,1].
        for (IObstruction obst : srcObjs)
        {
            d_obstIxes.computeIfAbsent(obst, o -> new ArrayList<Integer>()).add(d_obstIx);
        }
        
        ++d_obstIx;
        
        return true;
    }
    
    
    /**
     * A surface array that has one entry or passes GeomUtil.isUniform becomes a single SURF_ID,
     * and a DefaultSurface writes nothing. Otherwise six faces are expected. They are reordered
     * into slots -x,+x,-y,+y,-z,+z and checked for uniformity again, because the reordering can
     * fill empty slots with copies of the first surface.
     */
    protected static void
    fillMaterialRecords (IGeom geom, Surface[] surfs, FDSRenderRecord rec)
    {
        if (surfs.length == 1 || GeomUtil.isUniform(surfs))
        {
            if (!(surfs[0] instanceof DefaultSurface))
            {
                rec.setValue("SURF_ID", surfs[0].getName());
            }
        }
        else
        {
            assert surfs.length == 6;

            surfs = swizzleSurfs(geom, surfs);

            if (GeomUtil.isUniform(surfs))
            {
                if (!(surfs[0] instanceof DefaultSurface))
                {
                    rec.setValue("SURF_ID", surfs[0].getName());
                }
                
                return;
            }
            
            // DefaultSurface faces are written by their default surface name, because each
            // position in these arrays needs an explicit ID.
            String[] surfIDs = new String[]
            {
                surfs[0] instanceof DefaultSurface ?
                    ((DefaultSurface) surfs[0]).getDefaultSurfaceName() : surfs[0].getName(),
                surfs[1] instanceof DefaultSurface ?
                    ((DefaultSurface) surfs[1]).getDefaultSurfaceName() : surfs[1].getName(),
                surfs[2] instanceof DefaultSurface ?
                    ((DefaultSurface) surfs[2]).getDefaultSurfaceName() : surfs[2].getName(),
                surfs[3] instanceof DefaultSurface ?
                    ((DefaultSurface) surfs[3]).getDefaultSurfaceName() : surfs[3].getName(),
                surfs[4] instanceof DefaultSurface ?
                    ((DefaultSurface) surfs[4]).getDefaultSurfaceName() : surfs[4].getName(),
                surfs[5] instanceof DefaultSurface ?
                    ((DefaultSurface) surfs[5]).getDefaultSurfaceName() : surfs[5].getName(),
            };

            // Check if the x and y faces are uniform.  If they are, we can use
            // the SURF_IDS record.  If not, we have to use SURF_ID6.
            // This is a little confusing, because the order of the materials
            // in SURF_IDS is different than in SURF_ID6.

            if (surfs[0] == surfs[1] && surfs[0] == surfs[2] && surfs[0] == surfs[3])
            {
                // x and y are the same.

                FDSArray<String> mats = new FDSArray<String>(
                    surfIDs[5], surfIDs[0], surfIDs[4]);

                rec.setValue("SURF_IDS", mats);
            }
            else
            {
                FDSArray<String> mats = new FDSArray<String>(surfIDs[0], surfIDs[1], surfIDs[2],
                    surfIDs[3], surfIDs[4], surfIDs[5]);

                rec.setValue("SURF_ID6", mats);
            }
        }
    }
    
    
    /**
     * Puts each face's surface into the slot for its FDS normal code, using getFDSIndex. Example:
     * a face with code 2 (+y) goes to slot 3. Faces with code 0 are skipped, a later face with the
     * same code overwrites an earlier one, and any slot left empty receives surfs[0].
     */
    private static Surface[]
    swizzleSurfs (IGeom geom, Surface[] surfs)
    {
        int[] normals = getFDSFaceNormals(geom);
        if (normals == null)
        {
            return surfs;
        }
        
        assert normals.length == surfs.length;
        
        Surface[] resultSurfs = new Surface[surfs.length];
    
        for (int m = 0; m < resultSurfs.length; ++m)
        {
            int normal = normals[m];
            
            if (normal != 0)
            {
                resultSurfs[getFDSIndex(normal)] = surfs[m];
            }
        }
        
        for (int m = 0; m < resultSurfs.length; ++m)
        {
            if (resultSurfs[m] == null)
            {
                resultSurfs[m] = surfs[0];
            }
        }
        
        return resultSurfs;
    }
    
    
    /**
     * Maps signed axis codes to slots in the order -x,+x,-y,+y,-z,+z. Example: -2 becomes 2 and 3
     * becomes 5. Any other code gives -1.
     */
    private static int
    getFDSIndex (int fdsNormal)
    {
        switch (fdsNormal)
        {
            case -1: return 0;
            case -2: return 2;
            case -3: return 4;
            case 1: return 1;
            case 2: return 3;
            case 3: return 5;
            default: return -1;
        }
    }
    
    
    private static int[]
    getFDSFaceNormals (IGeom geom)
    {
        if (geom instanceof AABoxGeom)
        {
            return getFDSFaceNormals((AABoxGeom) geom);
        }
        
        return getGeneralFDSFaceNormals(geom);
    }


    /**
     * Computes a signed axis code for each of the expected six polygon faces. The normal is
     * flipped whenever the plane through the face's first point has a positive dot with the
     * bounding-box center, which keeps it facing away from the center. A face whose normal has
     * zero length gets code 0, so swizzleSurfs leaves its slot to the fallback.
     */
    private static int[]
    getGeneralFDSFaceNormals (IGeom geom)
    {
        AABox bounds = geom.getBoundingBox(new AABox());
        Point3d center = bounds.getCenter();

        List<IFace> faces;
        faces = thunderheadeng.geometry.objs.GeomUtil.explode(geom, new Class[] { IFace.class });
        assert faces.size() == 6;

        Vector3d normals[] = new Vector3d[faces.size()];
        for (int m = 0; m < faces.size(); ++m)
        {
            assert faces.get(m) instanceof IPolygon;
            IPolygon face = (IPolygon) faces.get(m);

            Vector3d norm = face.getNormal(true);
            if (norm.lengthSquared() > 0.0)
            {
                Plane3d plane = new Plane3d(norm, face.getPoint(0, 0));
                if (plane.dot(center) > 0.0)
                {
                    norm = Util3D.negate(norm);
                }

                normals[m] = norm;
            }
            else
            {
                normals[m] = null;
            }
        }
        
        int[] fdsNormals = new int[normals.length];

        for (int m = 0; m < normals.length; ++m)
        {
            if (normals[m] == null)
            {
                fdsNormals[m] = 0;
            }
            else
            {
                fdsNormals[m] = eltabex.io.fds.v7.common.GeomUtil.toFDSVec(normals[m]);
            }
        }
        
        return fdsNormals;
    }
    
    
    /**
     * A box's face indexes are mapped through its face name order, so the result is in the same
     * order as the surfaces array.
     */
    private static int[]
    getFDSFaceNormals (AABoxGeom box)
    {
        int[] boxNameOrder = box.getIndexToNameFaceOrder();
        int[] result = new int[boxNameOrder.length];

        for (int m = 0; m < boxNameOrder.length; ++m)
        {
            result[m] = boxNameToFDSVec(boxNameOrder[m]);
        }

        return result;
    }


    /**
     * Face names 0 to 5 become -1,+1,-2,+2,-3,+3, meaning -x,+x,-y,+y,-z,+z. Any other name gives
     * 0, which swizzleSurfs skips.
     */
    private static int
    boxNameToFDSVec (int boxName)
    {
        switch ( boxName )
        {
            case 0:
                return -1;

            case 1:
                return 1;

            case 2:
                return -2;

            case 3:
                return 2;

            case 4:
                return -3;

            case 5:
                return 3;

            default:
                return 0;
        }
    }
    
    
    private final PinConnectionRenderer d_pinConns;
    /**
     * For each source obstruction, the indexes of the OBST records it contributed to, in rendering
     * order. getObstIxes exposes this map itself rather than a copy.
     */
    private final Map<IObstruction, List<Integer>> d_obstIxes = new LinkedIdentityHashMap<IObstruction, List<Integer>>();
    /**
     * Counts the OBST records made by this renderer and is used as the next record's index.
     */
    private int d_obstIx = 0;
}
