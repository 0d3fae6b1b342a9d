package eltabex.legacy_2012_1.domain.signals;

/** An output pin specification. Right now we just want to identify pins which
 * are integer based.
 * 
 *
 */
public interface IIntegerOutPin extends IOutPin {

}
