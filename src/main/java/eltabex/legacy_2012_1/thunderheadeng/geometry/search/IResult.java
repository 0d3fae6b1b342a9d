package eltabex.legacy_2012_1.thunderheadeng.geometry.search;

/**
 * Interface for result of find()
 * @param T  Type of items collected.
 */
public interface IResult<T>
{
  /**
   * (intended to) Mark an object as passing the test
   * @param containment Type of criterion met (e.g. inside
   *     or bounding box inside, not all results may be 
   *     interesting to all search behaviors).
   */
  public void mark(T obj, Containment containment);
}
