/*
 * Marker for output pins that carry integer signals; it adds no members.
 */
package eltabex.domain.signals;

public interface IIntegerOutPin extends IOutPin {

}
