package eltabex.legacy_2012_1.thunderheadeng.delaunay;

import java.math.BigDecimal;
import java.math.MathContext;

import javax.vecmath.Point2d;

/**
 *  Geometric predicates. Each test first computes a floating point estimate; when the
 *  estimate is within its error bound, the result is recomputed exactly with BigDecimal.
 */
public class GeomTests {
  static double epsilon, splitter;
  static double ccwerrboundA;
  static double iccerrboundA;

  static {
    // initialize the error bounds
    init();
  }

  public static void main(String[] args) {
    System.out.println("GeomTests...");

    GeomTests.init();

    System.out.println(Math.ulp(1.0));
    System.out.println(GeomTests.epsilon);
    System.out.println(GeomTests.ccwerrboundA);

    Point2d a = new Point2d(0.0, 0.0);
    Point2d b = new Point2d(3.0, 2.0);
    Point2d c1 = new Point2d(2.0, 4.0); // CCW
    Point2d c2 = new Point2d(5.0, 1.0); // CW
    Point2d c3 = new Point2d(6.0, 4.0); // CoLinear, beyond b
    Point2d c4 = new Point2d(1.0 / 3.0, 2.0 / 9.0); // On Segment
    Point2d c5 = new Point2d(0.333333, 0.222222); // On Segment, rounded
    Point2d c6 = new Point2d(0.333333, 0.222222); // On Segment, rounded
    Point2d a2 = new Point2d(1.0, 2.0); // to test, colinear with b and c7
    Point2d c7 = new Point2d(5.0, 2.0); // colinear with a2 and b
    System.out.println(GeomTests.orient2d(a, b, c1));
    System.out.println(GeomTests.orient2d(a, b, c2));
    System.out.println(GeomTests.orient2d(a, b, c3));
    System.out.println(GeomTests.orient2d(a, b, c4));
    System.out.println(GeomTests.orient2d(a, b, c5));
    System.out.println(GeomTests.orient2d(a, b, c6));
    System.out.println(GeomTests.orient2d(a2, b, c7));

    System.out.println(GeomTests.orient2dbig(a, b, c1));
    System.out.println(GeomTests.orient2dbig(a, b, c2));
    System.out.println(GeomTests.orient2dbig(a, b, c3));
    System.out.println(GeomTests.orient2dbig(a, b, c4));
    System.out.println(GeomTests.orient2dbig(a, b, c5));
    System.out.println(GeomTests.orient2dbig(a, b, c6));
  }

  /**
   * Finds machine epsilon by halving until adding it to 1.0 leaves 1.0 unchanged; splitter doubles
   * every other step.
   */
  public static void init() {
    boolean every_other = true;
    double half = 0.5;
    double check, lastcheck;

    GeomTests.epsilon = 1.0;
    GeomTests.splitter = 1.0;
    check = 1.0;
    /* Repeatedly divide `epsilon' by two until it is too small to add to      */
    /*   one without causing roundoff.  (Also check if the sum is equal to      */
    /*   the previous sum, for machines that round up instead of using exact   */
    /*   rounding.  Not that these routines will work on such machines.)       */
    do {
      lastcheck = check;
      GeomTests.epsilon *= half;
      if (every_other) {
        GeomTests.splitter *= 2.0;
      }
      every_other = !every_other;
      check = 1.0 + GeomTests.epsilon;
    } while ((check != 1.0) && (check != lastcheck));
    GeomTests.splitter += 1.0;

    // Fixed relative thresholds are used in place of bounds derived from epsilon.
    GeomTests.ccwerrboundA = 1e-08;

    GeomTests.iccerrboundA = 1e-08;
  }

  //  ===================================================================================================================
  //  orient2d
  //  ===================================================================================================================

  /**
   * Determines the orientation of point c relative to the oriented line from a to b.
   * @param a  Line start, point.
   * @param b  Line end, point.
   * @param c  Point!
   * @return  Positive value means c is CCW of line, negative means CW, and zero means CoLinear or overlapping. The actual double value is twice the signed area of the triangle between the three points.
   */
  public static double orient2d(Point2d a, Point2d b, Point2d c) {
    return orient2d(a.x, a.y, b.x, b.y, c.x, c.y);
  }

  public static double orient2d(double ax, double ay,
                                double bx, double by,
                                double cx, double cy) {
    double acx, acy, bcx, bcy;
    double detleft, detright, det;
    double detsum, ERRBOUND;

    acx = ax - cx; /* X1p-X2p*/
    acy = ay - cy; /* X2m-X2p*/
    bcx = bx - cx; /* X1m-X2p*/
    bcy = by - cy; /* X2-X2p*/

    detleft = acx * bcy;
    detright = acy * bcx;
    det = detleft - detright;

    // When the two products have opposite signs, or detleft is zero, their difference cannot lose
    // its sign to rounding, so det is returned at once.
    if (detleft > 0.0) {
      if (detright <= 0.0) {
        return det;
      }
      else {
        detsum = detleft + detright;
      }
    }
    else if (detleft < 0.0) {
      if (detright >= 0.0) {
        return det;
      }
      else {
        detsum = -detleft - detright;
      }
    }
    else {
      return det;
    }

    ERRBOUND = ccwerrboundA * detsum;
    // Results within the bound may carry the wrong sign and are recomputed exactly.
    if ((det >= ERRBOUND) || (-det >= ERRBOUND)) {
      return det;
    }

    return orient2dbig(ax, ay, bx, by, cx, cy);
  }
 
  public static double orient2dbig(Point2d a, Point2d b, Point2d c) {
    return orient2dbig(a.x, a.y, b.x, b.y, c.x, c.y);
  }
  
  public static double orient2dbig(double axd, double ayd,
                                  double bxd, double byd,
                                  double cxd, double cyd) {

    MathContext mc = MathContext.UNLIMITED;

    // The BigDecimal(double) constructor keeps each input's exact binary value, so no rounding
    // enters before the computation.
    BigDecimal ax = new BigDecimal(axd);
    BigDecimal ay = new BigDecimal(ayd);
    BigDecimal bx = new BigDecimal(bxd);
    BigDecimal by = new BigDecimal(byd);
    BigDecimal cx = new BigDecimal(cxd);
    BigDecimal cy = new BigDecimal(cyd);

    BigDecimal acx = ax.subtract(cx, mc); /* X1p-X2p*/
    BigDecimal acy = ay.subtract(cy, mc); /* X2m-X2p*/
    BigDecimal bcx = bx.subtract(cx, mc); /* X1m-X2p*/
    BigDecimal bcy = by.subtract(cy, mc); /* X2-X2p*/

    BigDecimal detleft = acx.multiply(bcy, mc);
    BigDecimal detright = acy.multiply(bcx, mc);
    BigDecimal det = detleft.subtract(detright, mc);
    // Only the sign is dependable; converting back to double may round the magnitude.
    return det.doubleValue();
  }

  /**
   * Same computation as orient2dbig, but also prints the double and exact intermediate values side
   * by side for comparison.
   */
  public static double orient2dbigDiag(double axd, double ayd,
                                       double bxd, double byd,
                                       double cxd, double cyd) {

    MathContext mc = MathContext.UNLIMITED;

    BigDecimal ax = new BigDecimal(axd);
    BigDecimal ay = new BigDecimal(ayd);
    BigDecimal bx = new BigDecimal(bxd);
    BigDecimal by = new BigDecimal(byd);
    BigDecimal cx = new BigDecimal(cxd);
    BigDecimal cy = new BigDecimal(cyd);

    BigDecimal acx = ax.subtract(cx, mc); /* X1p-X2p*/
    BigDecimal acy = ay.subtract(cy, mc); /* X2m-X2p*/
    BigDecimal bcx = bx.subtract(cx, mc); /* X1m-X2p*/
    BigDecimal bcy = by.subtract(cy, mc); /* X2-X2p*/

    BigDecimal detleft = acx.multiply(bcy, mc);
    BigDecimal detright = acy.multiply(bcx, mc);

    double acxd = axd - cxd;
    double acyd = ayd - cyd;
    double bcxd = bxd - cxd;
    double bcyd = byd - cyd;

    System.out.println(" acx: " + acxd);
    System.out.println("    : " + acx);
    System.out.println(" bcy: " + bcyd);
    System.out.println("    : " + bcy);

    System.out.println(" acy: " + acyd);
    System.out.println("    : " + acy);
    System.out.println(" bcx: " + bcxd);
    System.out.println("    : " + bcx);

    System.out.println("  exact left: " + detleft);
    System.out.println("  exact right: " + detright);

    BigDecimal det = detleft.subtract(detright, mc);
    return det.doubleValue();
  }

  //  ==========================================================================================================
  //  inCircle testing
  //  ==========================================================================================================

  /**
   *  Determines if the point d lies inside, outside or on the circle
   * created by three points. Falls back to exact arithmetic when the estimate is uncertain.
   *
   * @param a A point!!
   * @param b    A point!!
   * @param c    A point!!
   * @param d A point!!
   * @return positive for d IN, zero for COCIRCULAR, negative for OUT
   */
  public static double inCircle(Point2d a, Point2d b, Point2d c, Point2d d) {
    double adx, bdx, cdx, ady, bdy, cdy, bdxcdy, cdxbdy, cdxady, adxcdy, adxbdy, bdxady, alift, blift, clift, det, permanent, errbound;

    adx = a.x - d.x;
    bdx = b.x - d.x;
    cdx = c.x - d.x;
    ady = a.y - d.y;
    bdy = b.y - d.y;
    cdy = c.y - d.y;

    bdxcdy = bdx * cdy;
    cdxbdy = cdx * bdy;

    alift = adx * adx + ady * ady;

    cdxady = cdx * ady;
    adxcdy = adx * cdy;

    blift = bdx * bdx + bdy * bdy;

    adxbdy = adx * bdy;
    bdxady = bdx * ady;

    clift = cdx * cdx + cdy * cdy;

    // Expanding the 3x3 lifted determinant along its lift column; its sign matches the result
    // documented above when a, b and c run counterclockwise.
    det = alift * (bdxcdy - cdxbdy) + blift * (cdxady - adxcdy) + clift * (adxbdy - bdxady);

    // The sum of absolute term magnitudes bounds the rounding error of det.
    permanent = (Math.abs(bdxcdy) + Math.abs(cdxbdy)) * alift + (Math.abs(cdxady) + Math.abs(adxcdy)) * blift + (Math.abs(adxbdy) + Math.abs(bdxady)) * clift;
    errbound = iccerrboundA * permanent;
    if ((det > errbound) || (-det > errbound)) {
      return det;
    }

    return inCircleExact(a, b, c, d);
  }

  public static double inCircleExact(Point2d a, Point2d b, Point2d c, Point2d d) {

    BigDecimal ax = new BigDecimal(a.x);
    BigDecimal ay = new BigDecimal(a.y);
    BigDecimal bx = new BigDecimal(b.x);
    BigDecimal by = new BigDecimal(b.y);
    BigDecimal cx = new BigDecimal(c.x);
    BigDecimal cy = new BigDecimal(c.y);
    BigDecimal dx = new BigDecimal(d.x);
    BigDecimal dy = new BigDecimal(d.y);

    BigDecimal a11 = ax.subtract(dx);
    BigDecimal a21 = bx.subtract(dx);
    BigDecimal a31 = cx.subtract(dx);
    BigDecimal a12 = ay.subtract(dy);
    BigDecimal a22 = by.subtract(dy);
    BigDecimal a32 = cy.subtract(dy);

    BigDecimal a13 = (a11.multiply(a11)).add(a12.multiply(a12));
    BigDecimal a23 = (a21.multiply(a21)).add(a22.multiply(a22));
    BigDecimal a33 = (a31.multiply(a31)).add(a32.multiply(a32));

    BigDecimal C13 = (a21.multiply(a32)).subtract(a31.multiply(a22));
    BigDecimal C23 = (a11.multiply(a32)).subtract(a31.multiply(a12));
    BigDecimal C33 = (a11.multiply(a22)).subtract(a21.multiply(a12));

    // Cofactor signs alternate (+, -, +) to match the floating point expansion above.
    BigDecimal det = a13.multiply(C13);
    det = det.subtract(a23.multiply(C23));
    det = det.add(a33.multiply(C33));

    return det.doubleValue();
  }

}
