package eltabex.io.fds.v6.renderers;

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
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Renders a IObstruction PyroObject.
 */
public class ObstructionRenderer extends AFDSObjRenderer<IObstruction> implements IObstructionRenderer {

	
	private final PinConnectionRenderer d_pinConns;
	
	/**
	 * Map from obstruction objects to a list of the obst indexes created from that object.
	 */
	private final Map<IObstruction, List<Integer>> d_obstIxes = new LinkedIdentityHashMap<>();
	
	private int d_obstIx = 0;
	
	public ObstructionRenderer(final FDSRasterization raster, final PinConnectionRenderer pinConns) {
		super(raster); 
		d_pinConns = pinConns;
	}

	/* (non-Javadoc)
	 * @see eltabex.io.fds.v6.renderers.IObstructionRenderer#getObstIxes()
	 */
	@Override
	public Map<IObstruction, List<Integer>> getObstIxes() {
		return d_obstIxes;
	}
	
	@Override
	protected boolean renderBlock(final IFDSRecordRenderer props, AABoxGeom geom, Collection<IObstruction> srcObjs, FaceProps[] faceProps) {
		Color colors[] = new Color[faceProps.length];
		Surface surfs[] = new Surface[faceProps.length];
		for(int i = 0; i < faceProps.length; i++) {
			colors[i] = faceProps[i].color;
			surfs[i] = faceProps[i].surface;
		}
		
		return renderBlock(props, geom, srcObjs, colors, surfs);
	}



	@Override
	protected boolean renderBlock(final IFDSRecordRenderer props, IObstruction obj) {
		return renderBlock(props, obj.getGeom().flatten().getLocalGeom(), Collections.singleton(obj), obj.getColors(), obj.getSurfaces());
	}



	public boolean renderBlock(final IFDSRecordRenderer props, IGeom geom, Collection<IObstruction> srcObjs, Color colors[], Surface surfs[]) 
	{
		// Only the first source object supplies ID, color, options and pins; the others only share
		// the obstruction index, so callers must pass a non-empty collection.
		IObstruction propSource = srcObjs.iterator().next();
		FDSRenderRecord rec = FDS6Const.newRenderRecord("OBST");
		rec.setValue("ID", propSource.getName());
		rec.setComment(propSource.getDesc());
		
		renderAABox(rec, "XB", geom.getBoundingBox(new AABox()));
		renderEvac(rec, "EVACUATION", "MESH_ID", propSource.getEvac());
		// Only the first face decides the record color, even when faces differ.
		Color color = resolveSurfaceColor(colors[0], surfs[0]);
		renderColor(rec, propSource.isVisible(), color, "RGB", "COLOR", "TRANSPARENCY");
		
		// obstruction option flags
		rec.setValue("PERMIT_HOLE", propSource.getOptions(IObstruction.OPTION_PERMIT_HOLE), false);
		rec.setValue("THICKEN", propSource.getOptions(IObstruction.OPTION_THICKEN), false);
		rec.setValue("ALLOW_VENT", propSource.getOptions(IObstruction.OPTION_ALLOW_VENT), false);
		rec.setValue("BNDF_OBST", propSource.getOptions(IObstruction.OPTION_BNDF_OBST), false);
		rec.setValue("OUTLINE", propSource.getOptions(IObstruction.OPTION_OUTLINE), false);
		rec.setValue("REMOVABLE", propSource.getOptions(IObstruction.OPTION_REMOVABLE), false);
		
		UnitDouble dens = propSource.getBulkDensity();
		if(dens != null)
			rec.setValue("BULK_DENSITY", dens, false);
		
		fillMaterialRecords(geom, surfs, rec); 
		
		// Render texture origin record
		renderTextureOrigin(rec, "TEXTURE_ORIGIN", propSource, propSource.getTextureOrigin());
		
		renderCustomFDSProps(rec, propSource);
		
		// pin connections
		d_pinConns.markForInputRetrieval(propSource.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
		d_pinConns.renderConnections(props, propSource);
		
		// update obst mapping
		for(IObstruction obst : srcObjs)
			d_obstIxes.computeIfAbsent(obst, o -> new ArrayList<>()).add(d_obstIx);
		
		// Indexes count rendered OBST records in order, so this must run once per record and only
		// after the mapping above.
		d_obstIx++;
		return true;
	}
	
	/**
	 * Parse the collection of surfaces that apply to this OBST out into the FDS records
	 */
	protected static void fillMaterialRecords(final IGeom geom, Surface surfs[], FDSRenderRecord rec) {
		
		// A single or uniform surface collapses to SURF_ID; a default surface writes nothing and
		// leaves the choice to FDS.
		if(surfs.length == 1 || GeomUtil.isUniform(surfs)) {
			if(!(surfs[0] instanceof DefaultSurface))
				rec.setValue("SURF_ID", surfs[0].getName());
			return;
		}
		
		// if the array has any combination of faces other than six, then something is wrong
		assert(surfs.length == 6);
		
		// If the geom is a box, then the faces can be swizzled to appropriatly order
		// the surface assignments. If the geom is something else, then we just have
		// to give FDS our best guess.
		surfs = swizzleSurfs(geom, surfs);
		
		// Swizzling fills unmapped slots with surfs[0], which can make a mixed array uniform
		// again, so the check is repeated.
		if(GeomUtil.isUniform(surfs)) {
			// If after wizzling, the surfs are still uniform, then its possible that
			// unassigned faces were resolved to default surfs that are not identical.
			// .. but the actual assigned surfs are identical.
			if(!(surfs[0] instanceof DefaultSurface))
				rec.setValue("SURF_ID", surfs[0].getName());
			return;
		}
		
		// If the OBSTRUCTION has a default surface, then look up that
		// suface's default name.  If we don't do this, then FDS will
		// complain that it can't find the surface name.
		String matNames[] = {
			surfs[0] instanceof DefaultSurface ? ((DefaultSurface)surfs[0]).getDefaultSurfaceName() : surfs[0].getName(),
			surfs[1] instanceof DefaultSurface ? ((DefaultSurface)surfs[1]).getDefaultSurfaceName() : surfs[1].getName(),
			surfs[2] instanceof DefaultSurface ? ((DefaultSurface)surfs[2]).getDefaultSurfaceName() : surfs[2].getName(),
			surfs[3] instanceof DefaultSurface ? ((DefaultSurface)surfs[3]).getDefaultSurfaceName() : surfs[3].getName(),
			surfs[4] instanceof DefaultSurface ? ((DefaultSurface)surfs[4]).getDefaultSurfaceName() : surfs[4].getName(),
			surfs[5] instanceof DefaultSurface ? ((DefaultSurface)surfs[5]).getDefaultSurfaceName() : surfs[5].getName()
		};
		
		// Slots 0-3 are the -x, +x, -y, +y sides after swizzling; when they match, SURF_IDS takes
		// top (+z, slot 5), sides, bottom (-z, slot 4).
		if(surfs[0] == surfs[1] && surfs[0] == surfs[2] && surfs[0] == surfs[3]) {
			// All four side faces share a surface, so the shorter top/sides/bottom
			// SURF_IDS form can be used.
			FDSArray<String> mats = new FDSArray<>(matNames[5], matNames[0], matNames[4]);
			rec.setValue("SURF_IDS", mats);
		}
		else {
			FDSArray<String> mats = new FDSArray<>(matNames[0], matNames[1], matNames[2], matNames[3], matNames[4], matNames[5]);
			rec.setValue("SURF_ID6", mats);
		}
	}
	

	
	/**
	 * Reorders the face surfaces to match what FDS expects
	 */
	private static Surface[] swizzleSurfs(IGeom geom, Surface surfs[]) {
		int[] normals = getFDSFaceNormals(geom);
		if(normals == null)
			return surfs;
		
		assert(normals.length == surfs.length);
		
		// Faces with normal 0 leave their slot empty; the loop below fills any empty slot with
		// surfs[0], so no null reaches the name lookup.
		Surface[] resultSurfs = new Surface[surfs.length];
		for(int i =0; i < resultSurfs.length; i++) {
			int normal = normals[i];
			if(normal == 0)
				continue;
			else
				resultSurfs[getFDSIndex(normal)] = surfs[i];
		}
		
		for(int i = 0; i < resultSurfs.length; i++) {
			if(resultSurfs[i] == null) 
				resultSurfs[i] = surfs[0];
		}
		
		return resultSurfs;
	}
	
	/**
	 * Maps a signed axis (+-1 x, +-2 y, +-3 z) to FDS face order -x, +x, -y, +y, -z, +z, e.g. -2
	 * gives 2.
	 */
	private static int getFDSIndex(int fdsNormal) {
		switch(fdsNormal) {
			case -1: return 0;
			case +1: return 1;
			
			case -2: return 2;
			case +2: return 3;
		
			case -3: return 4;
			case +3: return 5;
		}
		return -1;	// hmmm, bad to return -1
	}
	
	/**
	 * returns an array of normals for each face. 
	 * If the face is to be swizzled, then its normal 
	 * is returned. If the face normal is not to be swizzled then
	 * 0 is returned. 
	 */
	private static int[] getFDSFaceNormals(IGeom geom) {
		
		if(geom instanceof AABoxGeom) 
			return getFDSFaceNormals((AABoxGeom)geom);
		else
			return getGeneralFDSFaceNormals(geom);
	}
	
	/**
	 * For non-box geometry each face normal is flipped to point away from the bounding-box center,
	 * then snapped to a signed axis; degenerate faces give 0 and keep the fallback surface.
	 */
	private static int[] getGeneralFDSFaceNormals(IGeom geom) {
		AABox bounds = geom.getBoundingBox(new AABox());
		Point3d center = bounds.getCenter();
		
		// orient each face normal so that it points away from the
		// center of the bounding box
		List<IFace> faces = thunderheadeng.geometry.objs.GeomUtil.explode(geom, IFace.class);
		assert(faces.size() == 6);
		
		Vector3d[] normals = new Vector3d[faces.size()];
		for(int i = 0; i < faces.size(); i++) {
			assert(faces.get(i) instanceof IPolygon);
			IPolygon face = (IPolygon)faces.get(i);
			Vector3d norm = face.getNormal(true);
			if(norm.lengthSquared() > 0) {
				Plane3d plane = new Plane3d(norm, face.getPoint(0,0));
				// A positive plane value means the center lies on the normal's side, so the normal
				// points inward and is negated.
				if(plane.dot(center) > 0)
					norm = Util3D.negate(norm);
				normals[i] = norm;
			}
			else
				normals[i] = null;
		}
		
		
		int[] fdsNormals = new int[normals.length];
		for(int i = 0; i < normals.length; i++) {
			if(normals[i] == null)
				fdsNormals[i] = 0;
			else
				fdsNormals[i] = eltabex.io.fds.v6.common.GeomUtil.toFDSVec(normals[i]);
		}
		
		return fdsNormals;
	}
	
	/**
	 * Converts the box's own face order to signed FDS axes; unknown face names give 0 and are left
	 * unswizzled.
	 */
	private static int[] getFDSFaceNormals(AABoxGeom box) {
		int[] boxNameOrder = box.getIndexToNameFaceOrder();
		int[] result = new int[boxNameOrder.length];
		for(int i = 0; i < boxNameOrder.length; i++)
			result[i] = boxNameToFDSVec(boxNameOrder[i]);
		
		return result;
	}
	
	private static int boxNameToFDSVec(int boxName) {
		switch(boxName) {
		case 0: 	return -1;
		case 1: 	return 1;
		case 2: 	return -2;
		case 3: 	return 2;
		case 4: 	return -3;
		case 5: 	return 3;
		}
		
		return 0;
	}
	
}
