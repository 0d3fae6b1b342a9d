package eltabex.legacy_2012_1.thunderheadeng.geometry.search;

import java.util.ArrayList;
import java.util.Collection;

import eltabex.legacy_2012_1.thunderheadeng.util.AcceptAllFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;

/**
 * Collects matching objects in a collection of type CollT, as described
 * in the collection type parameter.
 * <p>
 * To constrain the type of objects collected, the class can be
 * specified via the constructor. If no class is given, every object
 * passed to mark() is added.
 */
public class CollResult<ResT, CollT extends ResT> implements IResult<ResT>
{
  /**
   * Type of objects to add to the collection. This can be null, in which
   * case all items passed to mark() are added to the collection.
   * */
  public final Class<CollT> type;
  
  /**
   * Additional filter to check if objects should be added to the 
   * collection. If this filter matches, then the item is NOT
   * added to the collection. It is only consulted when a type is set.
   * <p>
   * @see #CollResult(Class, IObjectFilter)
   * */
  public final IObjectFilter<CollT> filter;
  /**
   * Destination for accepted objects; it is the caller's collection when one is passed in, and it
   * is never copied or cleared here.
   */
  public final Collection<CollT> coll;
  
  public CollResult()
  {
    this( new ArrayList<CollT>() );
  }
  
  public CollResult( Class<CollT> type )
  {
    this( new ArrayList<CollT>(), type);
  }

  /**
   * Constructor with additional filter to check if the item should
   * actually be added. The filter returns true to indicate items
   * should NOT be added.
   * @param type  Class used to select candidates for collection.
   *              If this is null, then all items are added and the
   *              filter is not used.
   * @param filter  Filter whose shouldFilter() method is used to
   *              decide whether a candidate should actually be added
   *              (true == shouldFilter() == fail).
   * */
  public CollResult( Class<CollT> type, IObjectFilter<CollT> filter )
  {
    this( new ArrayList<CollT>(), type, filter);
  }
  
  public CollResult( Collection<CollT> coll)
  {
    // A null type makes mark() add every object without consulting the filter.
    this(coll, null);
  }
  
  public CollResult( Collection<CollT> coll, Class<CollT> type )
  {
    // The default filter is AcceptAllFilter.INSTANCE, so that the filter is set whenever a type is
    // given.
    this( coll, type, AcceptAllFilter.INSTANCE );
  }
  
  /**
   * Constructor with user-selected collection and additional filter.
   * */
  public CollResult( Collection<CollT> coll, Class<CollT> type, IObjectFilter<CollT> filter )
  {
    this.coll=coll;
    this.type=type;
    this.filter=filter;
  }
  
  @Override
  public void mark( ResT obj, Containment containment)
  {
    // The type check must come before the cast, because shouldFilter() takes a CollT; a null type
    // skips both the check and the filter. The filter is dereferenced without a null check, so a
    // non-null type needs a non-null filter. Containment is ignored, and duplicates are added
    // again unless the collection rejects them.
    if (type==null || ( type.isInstance(obj) && !this.filter.shouldFilter((CollT)obj) ) )
      coll.add((CollT)obj);
  }
}
