/*
 * Output pin for logic signals that can report whether it latches.
 */
package eltabex.domain.signals;

public interface ILogicOutPin extends IOutPin {
	
	public boolean latches();
}
