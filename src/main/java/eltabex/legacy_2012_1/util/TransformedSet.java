/*
 * Gives the transformed view the Set type without any uniqueness check: two source elements that
 * transform to equal values both appear and both count in size.
 */
package eltabex.legacy_2012_1.util;

import java.util.Collection;
import java.util.Set;

public class TransformedSet<OType, TType> extends TransformedCollection<OType, TType>
  implements Set<TType> {

  public TransformedSet(Collection<OType> collection,
    ITransformer<OType, TType> transformer) {
    super(collection, transformer);
  }

  public TransformedSet(Collection<OType> collection,
    ITransformer<OType, TType> transformer, ITransformer<TType, OType> invTransformer,
    Class<TType> transformedType) {
    super(collection, transformer, invTransformer, transformedType);
  }
}
