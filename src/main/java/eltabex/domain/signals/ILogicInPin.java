/*
 * Marker for input pins that accept logic signals; it adds no members.
 */
package eltabex.domain.signals;

public interface ILogicInPin extends IInPin {

}
