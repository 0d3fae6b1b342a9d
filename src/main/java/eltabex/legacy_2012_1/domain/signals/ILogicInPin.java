package eltabex.legacy_2012_1.domain.signals;

/** Input pins which handle logic are interesting to dialogs.
 * 
 *
 */
public interface ILogicInPin extends IInPin {

}
