package eltabex.legacy_2012_1.domain.signals;

/** A specification for input pins which handle integers.
 * 
 *
 */
public interface IIntegerInPin extends IInPin {

}
