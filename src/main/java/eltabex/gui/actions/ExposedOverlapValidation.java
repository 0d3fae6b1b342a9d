/*
 * Finds enabled obstructions whose layered surfaces have an Exposed backing and that reach into
 * the boundary cells shared by two enabled meshes whose cells there are not one-to-one. The static
 * scan first gathers the exposed obstructions. It then builds one danger box for each adjacent
 * mesh pair through getAdjacentRegion, which uses getOverlap to find the shared face and
 * getLinesInRange with getLinesMatch to compare the grid lines on it. Finally each exposed
 * obstruction's geometry is searched inside each box. validateModel runs the scan on the app and
 * model held by the base class, and getPrompt reports the count.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Validator that checks to make sure that no Exposed obstructions are
 * in corners where meshes exist at unequal resolution.
 *
 * */
public class ExposedOverlapValidation extends ARunFDSValidation {
    public ExposedOverlapValidation(EltaBex app, PyroMod mod) {
        super(app, mod);
    }

    /**
     * Returns the collection of enabled, exposed obstructions that may be in
     * a corner overlapping two meshes without a one-to-one mesh resolution
     */
    public static Collection<IPyroObject> getExposedOverlapObst(EltaBex app, PyroMod pyMod) {
        final double tol = 1e-06;
        Collection<IObstruction> exposed = new ArrayDeque<>();
        // Only enabled obstructions are taken. An obstruction counts as exposed if any one of its
        // surfaces has a layered description whose composition backing is Exposed.
        for (IObstruction obst : pyMod.getObstructions()
                .flatten(IObstruction.class, (IObstruction o) -> o.isEnabled())) {
            for (Surface surf : obst.getSurfaces()) {
                if (surf.getSurfDesc() instanceof LayeredSurfDesc) {
                    SurfComposition surfcomp = ((LayeredSurfDesc)surf.getSurfDesc()).d_surfComp;
                    if (surfcomp.d_backing instanceof Backing.Exposed) {
                        exposed.add(obst);
                        // Stop at the first exposed surface so the obstruction is queued once,
                        // even when several of its surfaces are exposed.
                        break;
                    }
                }
            }
        }

        // With no exposed obstructions the pairwise mesh work is skipped entirely.
        if (exposed.isEmpty()) {
            return Collections.emptySet();
        }

        Deque<Grid> enabledMeshes = new ArrayDeque<>(
                pyMod.getGridManager().flatten((Grid g) -> g.isEnabled()));
        Deque<AABox> dangerZones = new ArrayDeque<>();
        // Removing the head and pairing it with what remains visits each unordered pair of enabled
        // meshes once: meshes A, B, C give the pairs AB and AC, then BC.
        while (!enabledMeshes.isEmpty()) {
            Grid g1 = enabledMeshes.removeFirst();
            for (Grid g2 : enabledMeshes) {
                AABox adjRegion = getAdjacentRegion(g1,g2);
                if (adjRegion != null) {
                    dangerZones.add(adjRegion);
                }
            }
        }

        if (dangerZones.isEmpty()) {
            return Collections.emptySet();
        }

        //Look for intersections between exposed obstructions and the danger zones
        Collection<IPyroObject> warnFor = new HashSet<>();
        // A cheap bounding-box test with tolerance filters out zones before the costlier geometry
        // search, which then checks each found primitive's own box against the zone.
        for (IObstruction exposedObst : exposed) {
            AABox exposedObstBB = exposedObst.getBounds();
            for (AABox zone : dangerZones) {
                if (exposedObstBB.intersects(zone,tol)) {
                    try {
                        // The callback throws CancellationException at the first primitive whose
                        // box tests positive against the zone, which ends the search for this
                        // zone, and the empty catch swallows it. Other zones are still checked,
                        // and the HashSet keeps the obstruction only once.
                        exposedObst.getGeom().find(zone, (fp, ctmt) -> {
                            AABox primAA = fp.prim.getBoundingBox(new AABox());
                            if (zone.test(primAA).positive) {
                                warnFor.add(exposedObst);
                                throw new CancellationException();
                            }
                        });
                    } catch (CancellationException e) {
                    }
                }
            }
        }

        // Holds each obstruction that touched any danger zone; it is empty if none did.
        return warnFor;
    }

    /**
     * Given two grids, returns the AABox around their shared boundary, expanded by one cell on each
     * side, or null if the grids do not touch or their cells there are one-to-one.
     */
    private static AABox getAdjacentRegion(Grid g1, Grid g2) {
        final double tol = 1e-06;

        // Meshes that lie fully apart beyond tol share no boundary, while touching or overlapping
        // meshes go on to the face analysis.
        if (g1.getBounds().test(g2.getBounds(), tol) == Containment.OUTSIDE) {
            return null;
        }

        Pair<Point3d,Point3d> overlap = getOverlap(g1, g2);
        // adjacency is an int, so comparing it with these Integer constants unboxes them and
        // compares values.
        Integer X = 0, Y = 1, Z = 2;
        List<Pair<Integer, Double>> overlaps = new ArrayList<>();
        // Extent of the overlap along each axis, tagged with that axis index.
        overlaps.add(new Pair(X, overlap.v2.x - overlap.v1.x));
        overlaps.add(new Pair(Y, overlap.v2.y - overlap.v1.y));
        overlaps.add(new Pair(Z, overlap.v2.z - overlap.v1.z));

        // The ascending sort puts the thinnest overlap axis first, and that axis is taken as the
        // contact normal. For g1 on x 0..1 and g2 on x 1..2 with equal y and z spans, the extents
        // are 0, 1 and 1, so X is chosen. List.sort is stable, so ties keep the order X, Y, Z.
        overlaps.sort(new Comparator<Pair<Integer,Double>>(){
            public int compare(Pair<Integer, Double> o1, Pair<Integer, Double> o2) {
                return Double.compare(o1.v2, o2.v2);
            }
        });

        int adjacency = overlaps.get(0).v1;

        Grid a, b;
        AABox aExpanded, bExpanded;
        if (adjacency == X) {
            //Contact surface in the YZ plane.
            if (overlap.v2.y - overlap.v1.y < tol || overlap.v2.z - overlap.v1.z < tol) {
                // If either tangential extent is below tol, the meshes meet only at an edge or a
                // point, so there is no shared face to check.
                return null;
            }
            // a is the mesh with the lower centre along the normal and b the higher one, so a's
            // max face meets b's min face.
            a = g1.getBounds().getCenter().x < g2.getBounds().getCenter().x ? g1 : g2;
            b = g1.getBounds().getCenter().x < g2.getBounds().getCenter().x ? g2 : g1;
            // These are each mesh's grid lines lying on the shared face along the two tangential
            // axes. If the lines match in both directions the cells are one-to-one and no danger
            // zone is made.
            List<Double> linesM1 = getLinesInRange(a.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol);
            List<Double> linesM2 = getLinesInRange(b.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol);
            List<Double> linesN1 = getLinesInRange(a.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol);
            List<Double> linesN2 = getLinesInRange(b.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol);
            if (getLinesMatch(linesM1,linesM2, tol) && getLinesMatch(linesN1,linesN2,tol)) {
                return null;
            }

            // a is grown past the face by the width of b's first cell, and b is grown back by the
            // width of a's last cell. For example, a on x 0..1 with a last cell of 0.1 and b on x
            // 1..2 with a first cell of 0.2 give aExpanded reaching up to 1.2 and bExpanded
            // starting at 0.9.
            aExpanded = new AABox(
                    a.getBounds().getMin(),
                    new Point3d(
                            a.getBounds().getMaxX() + b.getXDivisions()[0].get(SI.METER),
                            a.getBounds().getMaxY(),
                            a.getBounds().getMaxZ()));
            bExpanded = new AABox(
                    new Point3d(
                            b.getBounds().getMinX() - a.getXDivisions()[a.getXDivisions().length-1].get(SI.METER),
                            b.getBounds().getMinY(),
                            b.getBounds().getMinZ()),
                    b.getBounds().getMax());

        } else if (adjacency == Y) {
            //Contact surface in the XZ plane.
            if (overlap.v2.x - overlap.v1.x < tol || overlap.v2.z - overlap.v1.z < tol) {
                return null;
            }
            // Same steps as the X case, with y as the normal axis and x and z as the tangential
            // axes.
            a = g1.getBounds().getCenter().y < g2.getBounds().getCenter().y ? g1 : g2;
            b = g1.getBounds().getCenter().y < g2.getBounds().getCenter().y ? g2 : g1;
            List<Double> linesM1 = getLinesInRange(a.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol);
            List<Double> linesM2 = getLinesInRange(b.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol);
            List<Double> linesN1 = getLinesInRange(a.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol);
            List<Double> linesN2 = getLinesInRange(b.getZLinePositions(), overlap.v1.z, overlap.v2.z, tol);
            if (getLinesMatch(linesM1,linesM2, tol) && getLinesMatch(linesN1,linesN2,tol)) {
                return null;
            }

            aExpanded = new AABox(
                    a.getBounds().getMin(),
                    new Point3d(
                            a.getBounds().getMaxX(),
                            a.getBounds().getMaxY() + b.getYDivisions()[0].get(SI.METER),
                            a.getBounds().getMaxZ()));
            bExpanded = new AABox(
                    new Point3d(
                            b.getBounds().getMinX(),
                            b.getBounds().getMinY() - a.getYDivisions()[a.getYDivisions().length-1].get(SI.METER),
                            b.getBounds().getMinZ()),
                    b.getBounds().getMax());
        } else if (adjacency == Z) {
            //Contact surface in the XY plane.
            if (overlap.v2.x - overlap.v1.x < tol || overlap.v2.y - overlap.v1.y < tol) {
                return null;
            }
            // Same steps as the X case, with z as the normal axis and x and y as the tangential
            // axes.
            a = g1.getBounds().getCenter().z < g2.getBounds().getCenter().z ? g1 : g2;
            b = g1.getBounds().getCenter().z < g2.getBounds().getCenter().z ? g2 : g1;
            List<Double> linesM1 = getLinesInRange(a.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol);
            List<Double> linesM2 = getLinesInRange(b.getXLinePositions(), overlap.v1.x, overlap.v2.x, tol);
            List<Double> linesN1 = getLinesInRange(a.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol);
            List<Double> linesN2 = getLinesInRange(b.getYLinePositions(), overlap.v1.y, overlap.v2.y, tol);
            if (getLinesMatch(linesM1,linesM2, tol) && getLinesMatch(linesN1,linesN2,tol)) {
                return null;
            }

            aExpanded = new AABox(
                    a.getBounds().getMin(),
                    new Point3d(
                            a.getBounds().getMaxX(),
                            a.getBounds().getMaxY(),
                            a.getBounds().getMaxZ() + b.getZDivisions()[0].get(SI.METER)));
            bExpanded = new AABox(
                    new Point3d(
                            b.getBounds().getMinX(),
                            b.getBounds().getMinY(),
                            b.getBounds().getMinZ() - a.getZDivisions()[a.getZDivisions().length-1].get(SI.METER)),
                    b.getBounds().getMax());
        } else {
            throw new IllegalArgumentException("Error calculating mesh adjacency.");
        }

        // Intersecting the two grown boxes leaves the slab that straddles the face, x 0.9..1.2 in
        // the earlier example. In the other axes it is limited to the span both meshes cover.
        AABox intersection = new AABox(
                Math.max(aExpanded.getMinX(), bExpanded.getMinX()),
                Math.max(aExpanded.getMinY(), bExpanded.getMinY()),
                Math.max(aExpanded.getMinZ(), bExpanded.getMinZ()),
                Math.min(aExpanded.getMaxX(), bExpanded.getMaxX()),
                Math.min(aExpanded.getMaxY(), bExpanded.getMaxY()),
                Math.min(aExpanded.getMaxZ(), bExpanded.getMaxZ()));

        // Returns null when the intersection box is not valid.
        return intersection.isValid() ? intersection : null;
    }

    /**
     * Returns the grid line positions between min and max (inclusive, within tol).
     */
    private static List<Double> getLinesInRange(UnitDouble[] lines, double min, double max, double tol) {
        List<Double> linesInRange = new ArrayList<>();

        for (UnitDouble line : lines) {
            Double value = line.get(SI.METER);
            // Both ends are inclusive and widened by tol. The result keeps the order of the input
            // array, which getLinesMatch relies on for its index-by-index comparison.
            if (min - tol <= value && value <= max + tol) {
                linesInRange.add(value);
            }
        }

        return linesInRange;
    }

    /**
     * Returns whether two sets of grid lines match (within tol).
     */
    private static boolean getLinesMatch(List<Double> aLines, List<Double> bLines, double tol) {
        // A different count of lines on the face means a different cell resolution. Two empty
        // lists count as matching.
        if (aLines.size() != bLines.size()) {
            return false;
        }

        int n = aLines.size();
        for (int i = 0; i < n; i++) {
            // Lines are paired by index, so any pair that differs by more than tol fails the
            // match.
            if (tol < Math.abs(aLines.get(i) - bLines.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Given two grids, returns the min and max corners of the overlap between the two grids, not
     * accounting for grid snapping.
     */
    private static Pair<Point3d,Point3d> getOverlap(Grid g1, Grid g2) {
        // The overlap corners come from each mesh's min and max points. When the meshes touch on a
        // face, the min and max coincide on the normal axis, which gives a zero extent there.
        Point3d maxOfMins = new Point3d(
                Math.max(g1.getMinPoint().x(SI.METER) , g2.getMinPoint().x(SI.METER)),
                Math.max(g1.getMinPoint().y(SI.METER) , g2.getMinPoint().y(SI.METER)),
                Math.max(g1.getMinPoint().z(SI.METER) , g2.getMinPoint().z(SI.METER)));
        Point3d minOfMaxs = new Point3d(
                Math.min(g1.getMaxPoint().x(SI.METER) , g2.getMaxPoint().x(SI.METER)),
                Math.min(g1.getMaxPoint().y(SI.METER) , g2.getMaxPoint().y(SI.METER)),
                Math.min(g1.getMaxPoint().z(SI.METER) , g2.getMaxPoint().z(SI.METER)));
        return new Pair<>(maxOfMins, minOfMaxs);
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        // Runs the static scan on the app and model stored by the base class.
        return getExposedOverlapObst(d_app, d_pyroMod);
    }

    @Override
    public Prompt getPrompt(Window owner, int issueSize) {
        // The %d is filled with issueSize, the count of flagged obstructions.
        String instructions = String.format(Intl.intl(
                "Obstructions that use a layered surface with the backing type EXPOSED\n" +
                        "can only occupy the boundary cells of a mesh when all adjacent mesh\n" +
                        "cells are one-to-one. This model contains %d obstructions that violate\n" +
                        "this requirement.\n\n" +
                        "Press OK to select affected obstructions."),
                issueSize);

        Prompt p = new Prompt(owner, instructions);
        // The button with code 8 is relabelled Ignore.
        p.overrideButtonDesc(8, Intl.intl("Ignore"));
        return p;
    }

    @Override
    public String getValidationDescription() {
        return Intl.intl("Exposed Overlap Validation");
    }
}
