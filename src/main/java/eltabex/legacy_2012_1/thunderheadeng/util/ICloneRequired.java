/*
 * Requires implementors to make clone() public and return Object.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

public interface ICloneRequired extends Cloneable {
   public Object clone();
}
