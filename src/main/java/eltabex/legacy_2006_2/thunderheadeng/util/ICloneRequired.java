/*
 * Makes a public clone() mandatory for anything that implements Cloneable through it.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

public interface ICloneRequired extends Cloneable
{

    Object clone();
}
