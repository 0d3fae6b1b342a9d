/*
 * Marker for input pins that accept integer signals; it adds no members.
 */
package eltabex.domain.signals;

public interface IIntegerInPin extends IInPin {

}
