package eltabex.legacy_2012_1.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.LineSeg3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.EdgeUse;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.Face;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.FaceLoop;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.Model;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.ICurve;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.util.Util;

/**
 * Utility functions related to meshes and vents.
 *
 */
public class GridUtil {
	/**
	 * Grid face types.
	 *
	 */
	public enum GridFace {
		XMIN, XMAX, YMIN, YMAX, ZMIN, ZMAX;

		/**
		 * Get the plane corresponding to this enum relative to the grid.
		 * @param grid
		 * @return the plane.
		 */
		public Plane3d getPlane(Grid grid) {
			AABox gbounds = grid.getBounds();

			switch(this) {
			// The normal points out of the box, with d chosen so that n·p + d = 0 on the face; for
			// example XMIN at x=2 gives -x + 2 = 0.
			case XMIN : return new Plane3d(-1, 0, 0, gbounds.getMinX());
			case XMAX : return new Plane3d(1, 0, 0, -gbounds.getMaxX());
			case YMIN : return new Plane3d(0, -1, 0, gbounds.getMinY());
			case YMAX : return new Plane3d(0, 1, 0, -gbounds.getMaxY());
			case ZMIN : return new Plane3d(0, 0, -1, gbounds.getMinZ());
			case ZMAX : return new Plane3d(0, 0, 1, -gbounds.getMaxZ());				
			}
			assert false;
			return null;
		}
	}
	
	/**
	 * Create a list of vents from the faces of each grid specified by the input.
	 * If a face in the input matches grid type requested then vents will be created from it.
	 * @param grids Input grids.
	 * @param gridBoundaries Input boundary faces from the merge of the given grids.
	 * (Note, this can be fewer, or possibly more than the grids passed in.)
	 * @param surf Surface to assign to each vent, since it doesn't matter if, for example, 
	 * the grid's XMIN surface is not the same as the outer boundary's corresponding XMIN face.
	 * @param faces Faces to create vents for.
	 * @return a vent for every appropriate face passed in.
	 */
	public static List<Pair<Grid,List<Vent>>> constructVents(Collection<? extends Grid> grids, 
			Map<Grid, GridMergeUtil.BoundaryInfo> gridBoundaries, Surface surf, GridFace... faces ) {
		List<Pair<Grid,List<Vent>>> resultVents = new ArrayList<Pair<Grid, List<Vent>>>();
		for(Grid grid : grids) {
			GridMergeUtil.BoundaryInfo bi = gridBoundaries.get(grid);
			// Grids that have no entry in the merge result are skipped.
			if( bi == null ) continue;
			
			// Compute each vent in the grid.
			List<Vent> vents = new ArrayList<Vent>();
			for(Face face : bi.faces) {
				for(GridFace gf : faces) {
					// Planes match in either orientation, so a face with a flipped normal still
					// counts as this grid side.
					if( equal(face.plane, gf.getPlane(grid), 1e-9) ) {
						Collection<Face> splitFaces = divideFaces(face);
						for(Face splitFace : splitFaces) {
							AABox sfBounds = splitFace.getBounds();
							AARectangle rface = AARectangle.construct(sfBounds.getMin(), sfBounds.getMax() );
							if( rface == null ) {
								System.err.println("Could not construct vent face from mesh boundary.");
								continue;
							}
							
							String name = String.format(Intl.intl("Mesh Vent: %1$s [%2$s]"), grid.getName(), gf.name());
							Vent v = new Vent(name, surf, rface);
							vents.add(v);							
						}
						
						// A face is made into vents for the first matching side only, so no face
						// is made into vents twice.
						break;
					}
				}
			}
			// Grids without any vents are left out of the result.
			if( vents.isEmpty() ) continue;
			vents = Util.sort(vents);
			resultVents.add( new Pair<Grid,List<Vent>>(grid, vents) );
		}
		
		return resultVents;
	}
	
	private static Collection<Face> divideFaces(Face face) {
		// Assumes the face is planar.

		// Compute the axis closest to the face normal.
		int faxis = Util3D.getClosestAxis( face.plane.getNormal() );
		// Pick a splitting axis.
		int splitAxis = faxis == 2 ? 0 : 2;
		
		List<LineSeg> linesToAdd = new ArrayList<LineSeg>();
		// Collect existing edges along the splitting axis.
		for(FaceLoop loop : face.edgeLoops) {
			for(EdgeUse eu : loop.edges) {
				Vector3d edir = eu.getTangent(0.0);
				int eaxis = Util3D.getClosestAxis(edir);
				if( eaxis == splitAxis ) {
					linesToAdd.add( new LineSeg(eu.v1().loc, eu.v2().loc) );
				}
			}
		}
		
		// A face with no edge along the split axis is returned whole.
		if( linesToAdd.isEmpty() ) return Arrays.asList(face);
		AABox bounds = face.getBounds();

		// Create a new model from just the face we want to divide.
		Model fmod = new Model();
		fmod.addFace(face, 0);
		for(LineSeg ls : linesToAdd) {
			Vector3d edir = ls.getTangent(0.0, ICurve.Orient.POSITIVE, false);
			// Each collinear edge is extended across the face's full bounds, so the added edge
			// cuts the face in two.
			double[] isect = Inter3D.lineAABoxIsect(ls.p1, edir, bounds.getMin(), bounds.getMax(), 1e-9);
			if( isect == null ) continue;
			// Add an edge along the selected axis that cuts face into two pieces.
			Point3d p1 = ls.evaluate( isect[0] );
			Point3d p2 = ls.evaluate( isect[1] );
			fmod.addEdge(0, new LineSeg3D(p1, p2));
		}
		
		return fmod.getFaces();
	}
	
	protected static boolean equal(Plane3d plane1, Plane3d plane2, double tol) {
		return plane1.epsilonEquals(plane2, tol) || 
		plane1.epsilonEquals(plane2.negate(), tol);
	}
}
