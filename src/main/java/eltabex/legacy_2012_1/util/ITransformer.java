/*
 * Converts one value of the source type into a value of the target type.
 */
package eltabex.legacy_2012_1.util;

public interface ITransformer<OType, TType> {

  public TType transform(OType obj);
}
