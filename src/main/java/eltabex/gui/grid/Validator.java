package eltabex.gui.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderProps;

import thunderheadeng.units.UnitDouble;

/**
 * Utility class for validating grids 
 */
public class Validator {
    
    /**
     * Validity of one grid with respect to alignment of other grids
     */
    public static class Alignment {
        /** other grids which overlap but are aligned. */
        public final List<Grid> alignedOverlap = new ArrayList<Grid>();
        /** other grids which overlap but are not aligned.*/
        public final List<Grid> unalignedOverlap = new ArrayList<Grid>();
        /** other grids which touch but are not aligned. */
        public final List<Grid> unalignedTouch = new ArrayList<Grid>();
        /** Is this Alignment considered valid? */
        public boolean isValid() {
            // Valid only when the grid has no overlap or unaligned touch with any other enabled
            // grid; an aligned overlap alone is still not valid.
            return alignedOverlap.isEmpty()
                && unalignedOverlap.isEmpty()
                && unalignedTouch.isEmpty();
        }
        /** Is this Alignment something questionable? */
        public boolean isQuestionable() {
            // Questionable means the only problems are aligned overlaps.
            return unalignedTouch.isEmpty() &&
            !alignedOverlap.isEmpty() &&
            unalignedOverlap.isEmpty();
        }
    }
    /**
     * Get relationships between grids in validity sense. Each enabled grid
     * is checked against every other enabled grid.
     * @param gridsColl main set of grids
     */
    public static List<Alignment> getValidity(List<? extends Grid> gridsColl) {
        // All extents and line positions are compared in the one length unit, so the fixed
        // tolerance has one meaning throughout.
        Unit u = Geometry.LU;
        
        // create alignments structure
        Alignment[] validity = new Alignment[gridsColl.size()];
        // One entry per input grid, disabled ones included, so result index m matches gridsColl
        // index m; disabled grids keep an empty and so valid Alignment.
        for (int m = 0; m < gridsColl.size(); m++) {
            validity[m] = new Alignment();
        }
        
        // convert grids to arrays to enable easier navigation
        Grid[] grids = gridsColl.toArray(new Grid[gridsColl.size()]);
        
        for (int m = 0; m < grids.length; m++) {
            Grid grid1 = grids[m];
            if (!grid1.isEnabled()) {
                continue;
            }
            Point3d min1 = grid1.getMinPoint().getPoint3dValue(u);
            Point3d max1 = grid1.getMaxPoint().getPoint3dValue(u);
            Alignment gval1 = validity[m];
            // Each pair is visited once (n > m) and the result is recorded on both grids.
            for (int n = m + 1; n < grids.length; n++) {
                Grid grid2 = grids[n];
                if (!grid2.isEnabled()) {
                    continue;
                }
                Point3d min2 = grid2.getMinPoint().getPoint3dValue(u);
                Point3d max2 = grid2.getMaxPoint().getPoint3dValue(u);
                Alignment gval2 = validity[n];
                final double TOL = 1.0E-6;
                int overlap = getOverlap(min1, max1, min2, max2, TOL);
                getAlignment(grid1, grid2, gval1, gval2, overlap);
            } // end loop m2
        } // end loop m1
        return Arrays.asList(validity);
    }
    
    public static Alignment getValidity(List<? extends Grid> gridsColl, Grid grid) {
        Unit u = Geometry.LU;
        Alignment gval1 = new Alignment();
        if(!grid.isEnabled()) {
            return gval1;
        }
        Grid[] grids = gridsColl.toArray(new Grid[gridsColl.size()]);

        Grid grid1 = grid;
        Point3d min1 = grid1.getMinPoint().getPoint3dValue(u);
        Point3d max1 = grid1.getMaxPoint().getPoint3dValue(u);

        for (int n = 0; n < grids.length; n++) {
            Grid grid2 = grids[n];
            // Only grids with the same evacuation setting are compared, unlike the list version
            // above.
            if (grid2 == grid1 || grid1.getEvacuation() != grid2.getEvacuation() || !grid2.isEnabled()) {
                continue;
            }
            Point3d min2 = grid2.getMinPoint().getPoint3dValue(u);
            Point3d max2 = grid2.getMaxPoint().getPoint3dValue(u);
            EltaBex pySim = EltaBex.getApp();
            final FDSRenderProps props = pySim.getFDSRenderProps();
            final FDSRenderProps.IDecimalFormatter formatter =  props.getDecimalFormatter();
            final double TOL = 1.0E-6;
            // Extents are rounded with the display decimal format first, so grids that look
            // coincident at shown precision are compared as coincident.
            int overlap = getOverlap(getRoundedP3d(min1, formatter), getRoundedP3d(max1, formatter),
                    getRoundedP3d(min2, formatter), getRoundedP3d(max2, formatter), TOL);
            // Passing null for the second Alignment records the result only for the given grid.
            getAlignment(grid1, grid2, gval1, null, overlap);
        }

        return gval1;
    }

    private static Point3d getRoundedP3d(Point3d original, FDSRenderProps.IDecimalFormatter formatter){
        try {
            return new Point3d(Double.parseDouble(formatter.format(original.x)),
                    Double.parseDouble(formatter.format(original.y)),
                    Double.parseDouble(formatter.format(original.z)));
        } catch (Exception e) {
            // If the formatted text cannot be parsed back, the unrounded point is used.
            return original;
        }
    }

    private static void getAlignment(final Grid grid1, final Grid grid2, Alignment gval1, Alignment gval2, int overlap) {
        final double TOL = 1.0E-6; // tolerance for alignment

        if (overlap == OVERLAP_NONE){
            return;
        }

        if(overlap == OVERLAP_INTERSECT) {
            boolean valid = true;
            // For intersecting grids, the line positions must match on all three axis pairs for
            // the overlap to be called aligned.
            for (int o = OVERLAP_TOUCH_X_FACE; o <= OVERLAP_TOUCH_Z_FACE; o++){
               valid &= isTouchValid(grid1, grid2, o, TOL);
               if (!valid){
                   break;
               }
            }
            if(valid) {
                gval1.alignedOverlap.add(grid2);
                if(gval2 != null){
                    gval2.alignedOverlap.add(grid1);
                }
            } else {
                gval1.unalignedOverlap.add(grid2);
                if(gval2 != null) {
                    gval2.unalignedOverlap.add(grid1);
                }
            }
        } else {
            // Here overlap is one of the TOUCH_*_FACE codes, so only the mesh lines in the plane
            // of the shared face are compared.
            boolean valid = isTouchValid(grid1, grid2, overlap, TOL);
            if(!valid) {
                gval1.unalignedTouch.add(grid2);
                if(gval2 != null) {
                    gval2.unalignedTouch.add(grid1);
                }
            }
        }
    }

    private static int compare(double v1, double v2, double tol) {
        // Values within tol count as equal, so faces that differ only by rounding still count as
        // touching rather than as a gap or an overlap.
        if(v1 == v2 || Math.abs(v1 - v2) < tol) {
            return 0;
        } else {
            return Double.compare(v1, v2);
        }
    }
    
    private static class TolComparator implements Comparator<Double> {
        private final double tol;

        public TolComparator(double tol) {
            this.tol = tol;
        }
        
        public int compare(Double o1, Double o2) {
            return Validator.compare(o1, o2, tol);
        }
    }
    
    /** No overlap */
    public static final int OVERLAP_NONE = 0;
    /** Touches on +/- x */
    public static final int OVERLAP_TOUCH_X_FACE = 1;
    /** Touches on +/- y */
    public static final int OVERLAP_TOUCH_Y_FACE = 2;
    /** Touches on +/- z */
    public static final int OVERLAP_TOUCH_Z_FACE = 3;
    /** Intersect */
    public static final int OVERLAP_INTERSECT = 7;
    
    /**
     * Compute the degree of overlap between two grids
     * @param m1 min point of grid 1.
     * @param M1 max point of grid 1.
     * @param m2 min point of grid 2.
     * @param M2 max point of grid 2.
     * @return OVERLAP_NONE, OVERLAP_TOUCH_X_FACE, OVERLAP_TOUCH_Y_FACE,
     *  OVERLAP_TOUCH_Z_FACE, OVERLAP_INTERSECT.
     */
    protected static int getOverlap(
            Point3d m1,
            Point3d M1,
            Point3d m2,
            Point3d M2,
            double tol
            )
    {
        // compare min and max points of grid 1 to grid 2
        int cMx = compare(M1.x, m2.x, tol);
        int cmx = compare(m1.x, M2.x, tol);
        int cMy = compare(M1.y, m2.y, tol);
        int cmy = compare(m1.y, M2.y, tol);
        int cMz = compare(M1.z, m2.z, tol);
        int cmz = compare(m1.z, M2.z, tol);
        
        // Strict overlap along x; values within tol of each other are not inside.
        boolean xin = cmx < 0 && cMx > 0; // m1 < M2 and M1 > m2
        boolean yin = cmy < 0 && cMy > 0;
        boolean zin = cmz < 0 && cMz > 0;

        // check for intersection
        if(xin && yin && zin) {
            return OVERLAP_INTERSECT;
        }
        
        // check for touch
        if(cmx != 0 && cMx != 0) {
            if(cmy != 0 && cMy != 0) {
                if(cmz != 0 && cMz != 0) {
                    return OVERLAP_NONE;
                }
                // z touching, xy intersecting?
                return xin && yin ? OVERLAP_TOUCH_Z_FACE : OVERLAP_NONE;
            }
            // y touching, xz intersecting?
            return xin && zin ? OVERLAP_TOUCH_Y_FACE : OVERLAP_NONE;
        }
        // x touching, yz intersecting?
        return yin && zin ? OVERLAP_TOUCH_X_FACE : OVERLAP_NONE;
    }
    /**
     * Check if touching grids are offset correctly. 
     * @param g1 grid 1
     * @param g2 grid 2
     * @param touch how base and offset grids are touching: must be
     *  one of OVERLAP_TOUCH_X_FACE, OVERLAP_TOUCH_Y_FACE, OVERLAP_TOUCH_Z_FACE. 
     * @return true iff the grids are offset correctly on the touching face
     */
    protected static boolean isTouchValid(Grid g1, Grid g2, int touch, double tol) {
        UnitDouble[] divx1 = null;
        UnitDouble[] divx2 = null;
        UnitDouble[] divy1 = null;
        UnitDouble[] divy2 = null;
        // For each face, the two axes lying in that face are chosen; the touching axis itself is
        // never compared.
        switch(touch) {
            case OVERLAP_TOUCH_X_FACE: {
                divx1 = g1.getYLinePositions();
                divy1 = g1.getZLinePositions();
                divx2 = g2.getYLinePositions();
                divy2 = g2.getZLinePositions();
                break;
            }
            case OVERLAP_TOUCH_Y_FACE: {
                divx1 = g1.getXLinePositions();
                divy1 = g1.getZLinePositions();
                divx2 = g2.getXLinePositions();
                divy2 = g2.getZLinePositions();
                break;
            }
            case OVERLAP_TOUCH_Z_FACE: {
                divx1 = g1.getXLinePositions();
                divy1 = g1.getYLinePositions();
                divx2 = g2.getXLinePositions();
                divy2 = g2.getYLinePositions();
                break;
            }
            default: assert(false);
        }
        Unit u = Geometry.LU;
        return isTouchValid(toDoubles(divx1, u), toDoubles(divy1, u),
                            toDoubles(divx2, u), toDoubles(divy2, u), tol);
    }
    
    private static Double[] toDoubles(UnitDouble[] vals, Unit u) {
        Double[] dvals = new Double[vals.length];
        for (int m = 0; m < vals.length; m++) {
            dvals[m] = vals[m].getValue(u);
        }
        return dvals;
    }
    
    /**
     * Check if two face-touching grids are offset correctly.
     * @param divx1 division line positions in x direction for grid 1.
     * @param divy1 division line positions in y direction for grid 1.
     * @param divx2 division line positions in x direction for grid 2.
     * @param divy2 division line positions in y direction for grid 2.
     * @return true iff each cell face of grid 1 is filled by one or more
     *  cell faces of grid 2 and each cell face of grid 2 is filled
     *  by one or more cell faces of grid 1.
     */
    protected static boolean isTouchValid(
            Double[] divx1,
            Double[] divy1,
            Double[] divx2,
            Double[] divy2,
            double tol)
    {
        Comparator<Double> comparator = new TolComparator(tol);
        // Checked both ways: each cell of grid 1 must be tiled by grid 2 cells and each cell of
        // grid 2 by grid 1 cells, so a coarse cell may hold whole finer cells from either side.
        return areCellsFilled(divx1, divy1, divx2, divy2, comparator) &&
               areCellsFilled(divx2, divy2, divx1, divy1, comparator);
    }
    
    protected static boolean areCellsFilled(
            Double[] divx1,
            Double[] divy1,
            Double[] divx2,
            Double[] divy2,
            Comparator<Double> comparator)
    {
        // for each cell in grid1, check that it is "filled" by one or
        // more cells in grid 2. 
        for (int ix1 = 0; ix1 < divx1.length - 1; ix1++) {
            for (int iy1 = 0; iy1 < divy1.length - 1; iy1++) {
                double cmx1 = divx1[ix1];
                double cMx1 = divx1[ix1+1];
                double cmy1 = divy1[iy1];
                double cMy1 = divy1[iy1+1];
                if(!isCellFilled(cmx1, cmy1, cMx1, cMy1, divx2, divy2, comparator)) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    protected static boolean isCellFilled(
            double mx,
            double my, 
            double Mx,
            double My,
            Double[] divx2,
            Double[] divy2,
            Comparator<Double> comparator)
    {
        // find grid 2 cells which overlap current grid cell
        double maxx = divx2.length - 1;
        double maxy = divy2.length - 1;
        
        // want the largest grid 2 lines which are <= grid 1 min point.
        int imx = findCellBoundary(mx, divx2, -1, comparator);
        // want the smallest grid 2 lines which are >= grid 1 max point.
        int iMx = findCellBoundary(Mx, divx2, 1, comparator);
        // want the largest grid 2 lines which are <= grid 1 min point.
        int imy = findCellBoundary(my, divy2, -1, comparator);
        // want the smallest grid 2 lines which are >= grid 1 max point.
        int iMy = findCellBoundary(My, divy2, 1, comparator);
        
        // number of grid 2 cells covering width of grid 1 cell
        int numcellsx = iMx - imx;
        int numcellsy = iMy - imy;
        
        // a single grid 2 cell spans the grid 1 cell in both directions
        if(numcellsx == 1 && numcellsy == 1) {
            return true;
        }
        
        // special case -- grid 1 cell is outside grid 2 extents
        if(imx < 0 && iMx <= 0 || imx >= maxx && iMx > maxx ||
           imy < 0 && iMy <= 0 || imy >= maxy && iMy > maxy) {
            return true;
        }
        
        // special case -- grid 1 cell touches outside of grid 2 extents
        if(imx < 0 && iMx > 0 ||
           imx < maxx && iMx > maxx ||
           imy < 0 && iMy > 0 ||
           imy < maxy && iMy > maxy) 
        {
            return false;
        }
        
        // compute grid 1 cell area
        double cellArea = (My - my) * (Mx - mx);
        
        // sums
        double touchingTotArea = 0.0;
        double overlapArea = 0.0;
        
        // at this point, each grid 1 cell is touching one or more grid
        // 2 cell(s). add up the touching total areas and overlap areas.
        for(int m = imx; m < iMx; m++) {
            double x1 = divx2[m];
            double x2 = divx2[m+1];
            for(int n = imy; n < iMy; n++) {
                double y1 = divy2[n];
                double y2 = divy2[n+1];
                // grid 1 cell touches one or more grid 2 cells
                touchingTotArea += (x2 - x1) * (y2 - y1);
                // compute area of overlap region
                overlapArea += getOverlapArea(mx, my, Mx, My, x1, y1, x2, y2);
            }
        }
        
        // Both sums must match the cell area within tolerance: the covering grid 2 cells may not
        // stick out past the cell, and together they must cover all of it. This holds only when
        // the grid 2 lines inside the cell start and end on its edges.
        return 
            comparator.compare(cellArea, touchingTotArea) == 0 &&
            comparator.compare(cellArea, overlapArea) == 0;
    }

    private static double getOverlapArea(double mx1, double my1, double Mx1, double My1, double mx2, double my2, double Mx2, double My2) {
        double minx = Math.max(mx1, mx2);
        double maxx = Math.min(Mx1, Mx2);
        double miny = Math.max(my1, my2);
        double maxy = Math.min(My1, My2);
        return (maxx - minx) * (maxy - miny);
    }
    
    private static int findCellBoundary(double val, Double[] vals, int lower, Comparator<Double> comparator) {
        // exact match, else the line below (lower < 0) or above the value
        int ix = Arrays.binarySearch(vals, val, comparator);
        if(ix >= 0) {
            return ix;
        }
        // On a miss binarySearch returns -(insertion point) - 1, so -ix - 1 is the first line
        // above val and -ix - 2 the last line below it; for lines {0,1,2} and val 1.5, ix is -3,
        // giving 2 above or 1 below. Results may be -1 or vals.length when val lies outside the
        // lines.
        return lower < 0 ? -ix - 2 : -ix - 1;
    }
    
    private static boolean isIntegral(double val) {
        // Zero only for whole numbers; NaN and infinities give false.
        return val - Math.floor(val) == 0.0;
    }
    
}
