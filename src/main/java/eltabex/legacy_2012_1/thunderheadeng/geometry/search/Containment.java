package eltabex.legacy_2012_1.thunderheadeng.geometry.search;

/**
 * e.g. result of ITest::test or bounding box test. This semantic is
 * used consistently:
 * <ul>
 *   INSIDE - bb completely in
 *   OUTSIDE - bb completely out
 *   INTERSECTS - bb intersects whatever container plane you come up with
 * </ul>
 * There are two boolean accessors as well: positive is true for INSIDE
 * and INTERSECTS, and negative is always its inverse.
 */
public enum Containment
{
  /**
   * All items INSIDE tested area.
   * */
  INSIDE(true),
  
  /**
   * Some parts inside/intersects; some parts outside tested area.
   * */
  INTERSECTS(true),
  
  /**
   * All items OUTSIDE tested area.
   * */
  OUTSIDE(false);
  
  /**
   * Every value's negative is the inverse of its positive, so INTERSECTS counts as positive
   * alongside INSIDE.
   */
  public final boolean positive, negative;
  
  Containment( boolean positive )
  {
    this.positive = positive;
    // negative is derived from positive and is never set on its own.
    this.negative = !positive;
  }
}
