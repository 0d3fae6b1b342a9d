package eltabex.legacy_2006_2.thunderheadeng.util;

/**
 * TypeFilter is an {@link IObjectFilter} that filters objects based on type.
 * @param <T>
 */
public class TypeFilter<T> implements IObjectFilter<T>
{
  // d_type is the Class that this filter matches
  private final Class<T> d_type;

  /**
   * TypeFilter constructs a TypeFilter that matches the given type.
   * @param type matching type
   */
  public TypeFilter(Class<T> type)
  {
    d_type = type;
  }

  /**
   * getType returns the type this filter matches.
   *
   * @return the matching type
   */
  public Class<T> getType()
  {
    return d_type;
  }

  /**
   * shouldFilter is true iff obj is not an instance of the matching type.
   *
   * @param obj the object to filter
   * @return true iff obj should be filtered
   */
  public boolean shouldFilter(Object obj)
  {
    // A null obj is never an instance, so null is always filtered.
    return !d_type.isInstance(obj);
  }
}
