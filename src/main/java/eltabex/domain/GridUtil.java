/*
 * Builds vents on the parts of each grid's boundary that lie on chosen sides of that grid's
 * bounding box. constructVents looks up each grid's BoundaryInfo and tests every boundary face
 * plane against the requested GridFace planes with equal, which accepts either normal orientation.
 * A matching face is cut into strips by divideFaces. The bounds of each strip become an
 * axis-aligned rectangle, which is wrapped in a named Vent. Grids that end up with no vents are
 * dropped, and the rest are paired with their sorted vent lists.
 */
package eltabex.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.Pair;

public class GridUtil {

    /**
     * The six sides of a grid's axis-aligned bounding box.
     */
    public static enum GridFace{
        XMIN, XMAX, YMIN, YMAX, ZMIN, ZMAX;

        /**
         * Builds the plane of this side from the grid's current bounds. The normal points outward
         * along one axis, and the fourth argument holds that side's bound, negated for the max
         * sides.
         */
        public Plane3d getPlane(Grid grid){
            AABox gbounds = grid.getBounds();
            switch(this){
                case XMIN:
                    return new Plane3d(-1,0,0, gbounds.getMinX());
                case XMAX:
                    return new Plane3d(1,0,0, -gbounds.getMaxX());
                case YMIN:
                    return new Plane3d(0,-1, 0, gbounds.getMinY());
                case YMAX:
                    return new Plane3d(0,1,0, -gbounds.getMaxY());
                case ZMIN:
                    return new Plane3d(0,0,-1, gbounds.getMinZ());
                case ZMAX:
                    return new Plane3d(0,0,1, -gbounds.getMaxZ());
            }
            // Unreachable, since the switch covers all six constants; with assertions disabled the
            // method returns null.
            assert(false);
            return null;
        }
    }

    /**
     * Creates vents corresponding to some mesh's multi-mesh linkages. Creates &amp; configures vents
     * using the supplied <code>surf</code> for the boundary surface, then gives the vents a matching
     * name.
     */
    public static List<Pair<Grid, List<Vent>>> constructVents(Collection<? extends Grid> grids, Map<Grid, GridMergeUtil.BoundaryInfo> gridBoundaries, Surface surf, GridFace... faces) {
        List<Pair<Grid, List<Vent>>> resultVents = new ArrayList<>();
        for(Grid grid : grids) {
            GridMergeUtil.BoundaryInfo bi = gridBoundaries.get(grid);
            // Grids without boundary info get no vents and no entry in the result.
            if (bi == null) continue;

            List<Vent> vents = new ArrayList<>();
            for (Face face : bi.faces) {
                //Check if this is a linkage face
                for(GridFace gf : faces) {
                    // The tolerance is 1e-09, and equal also accepts the negated plane, so the
                    // direction of the face normal does not matter.
                    if(equal(face.plane, gf.getPlane(grid), 1e-09)) {
                        //Divide the face up along the split axis
                        Collection<Face> splitFaces = divideFaces(face);
                        for(Face splitFace : splitFaces) {
                            //Construct an AARectangle to represent the face
                            AABox sfBounds = splitFace.getBounds();
                            // Uses the min and max corners of the strip's bounds with a 1e-06
                            // tolerance. A null result is logged and that strip is skipped.
                            AARectangle rface = AARectangle.construct(sfBounds.getMin(), sfBounds.getMax(), 1e-06, false);
                            if (rface == null){
                                System.err.println("Could not construct vent face from mesh boundary.");
                                continue;
                            }

                            // The name holds only the grid name and the side's constant name, so
                            // every vent cut from one side of a grid gets the same name.
                            String name = String.format(Intl.intl("Mesh Vent: %1$s [%2$s]"),
                                    grid.getName(),
                                    gf.name());
                            Vent v = new Vent(name, surf, rface);
                            vents.add(v);
                        }
                        //Only the first matching grid face is used for this face
                        break;
                    }
                }
            }
            // A grid whose matching faces produced no rectangles is left out, so the result can
            // hold fewer pairs than there are grids.
            if (vents.isEmpty()) continue;

            //Sort vents
            vents = Util.sort(vents);

            resultVents.add(new Pair<>(grid, vents));
        }
        return resultVents;
    }

    /**
     * Divides a face into planar pieces perpendicular to one of the faces principal axis.
     */
    private static Collection<Face> divideFaces(Face face) {
        // The split axis is x (0) when the face normal lies closest to z, and z otherwise. For a
        // face on XMIN, the normal lies closest to axis 0, so the edges collected are those
        // running along z.
        final int faxis = Util3D.getClosestAxis(face.plane.getNormal());
        final int splitAxis = (faxis == 2) ? 0 : 2;

        List<LineSeg> linesToAdd = new ArrayList<>();
        for (FaceLoop loop : face.edgeLoops) {
            for(EdgeUse eu : loop.edges) {
                Vector3d edir = eu.getTangent(0);
                int eaxis = Util3D.getClosestAxis(edir);
                if(eaxis == splitAxis) {
                    linesToAdd.add(new LineSeg(eu.v1().loc, eu.v2().loc));
                }
            }
        }
        // With no edges along the split axis there is nothing to cut along, so the face comes back
        // whole as a single-element list.
        if (linesToAdd.isEmpty()) {
            return Arrays.asList(face);
        }

        AABox bounds = face.getBounds();
        Model fmod = new Model();
        fmod.addFace(face, new int[]{0});
        for(LineSeg ls : linesToAdd) {
            Vector3d edir = ls.getTangent(0, ICurve.Orient.POSITIVE, false);
            // Extends each collected edge's line to where it enters and leaves the face's bounding
            // box, so the new edge crosses the whole face. A miss yields null and that edge is
            // skipped.
            double[] isect = Inter3D.lineAABoxIsect(ls.p1, edir, bounds.getMin(), bounds.getMax(), 1e-09);
            if(isect == null) continue;
            Point3d p1 = ls.evaluate(isect[0]);
            Point3d p2 = ls.evaluate(isect[1]);
            fmod.addEdge(0, new LineSeg3D(p1, p2));
        }
        // Returns the faces the model holds after the extended edges have been added.
        return fmod.getFaces();
    }

    /**
     * Planes count as equal when they match within tol either directly or with one of them
     * negated.
     */
    protected static boolean equal(Plane3d plane1, Plane3d plane2, double tol){
        return plane1.epsilonEquals(plane2, tol) || plane1.epsilonEquals(plane2.negate(), tol);
    }
}
