/*
 * Presents a source collection as a live view of transformed elements: iteration transforms each
 * element on the fly, while size, isEmpty and clear act on the source directly. When an inverse
 * transformer is given, add, remove and contains map their argument back to the source type and
 * delegate. Otherwise they use AbstractCollection, where add throws UnsupportedOperationException
 * and remove and contains scan the transformed iterator.
 */
package eltabex.legacy_2012_1.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public class TransformedCollection<OType, TType> extends AbstractCollection<TType> {

  private final Collection<OType> d_collection;
  private final ITransformer<OType, TType> d_transformer;
  private final ITransformer<TType, OType> d_invTransformer;
  private final Class<TType> d_transformedType;

  public TransformedCollection(Collection<OType> collection,
    ITransformer<OType, TType> transformer) {
    this(collection, transformer, null, null);
  }

  public TransformedCollection(Collection<OType> collection,
    ITransformer<OType, TType> transformer, ITransformer<TType, OType> invTransformer,
    Class<TType> transformedType) {
    d_collection = collection;
    d_transformer = transformer;
    d_invTransformer = invTransformer;
    d_transformedType = transformedType;
    // remove and contains need the target class to type-check their argument before they apply the
    // inverse.
    assert (d_invTransformer == null) || (d_transformedType != null);
  }

  @Override
  public Iterator<TType> iterator() {
    return new TransformIterator<OType, TType>(d_collection.iterator(), d_transformer);
  }

  @Override
  public boolean add(TType e) {
    if (d_invTransformer != null) {
      return d_collection.add(d_invTransformer.transform(e));
    }
    return super.add(e);
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean remove(Object o) {
    if (d_invTransformer != null) {
      // null skips the type check and is looked up as null in the source.
      if (o == null) {
        return d_collection.remove(null);
      }
      // An object not of the target type is answered false without calling the inverse.
      if (d_transformedType.isInstance(o)) {
        return d_collection.remove(d_invTransformer.transform((TType)o));
      }
      return false;
    }
    return super.remove(o);
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean contains(Object o) {
    if (d_invTransformer != null) {
      if (o == null) {
        return d_collection.contains(null);
      }
      if (d_transformedType.isInstance(o)) {
        return d_collection.contains(d_invTransformer.transform((TType)o));
      }
      return false;
    }
    return super.contains(o);
  }

  @Override
  public boolean isEmpty() {
    return d_collection.isEmpty();
  }

  @Override
  public int size() {
    return d_collection.size();
  }

  @Override
  public void clear() {
    d_collection.clear();
  }

}
