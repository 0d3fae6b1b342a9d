package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Represents object in the system that can be batch-modified through an
 * object's class. A "base" (or imprinted) instance is applied over the objects
 * that need modification. The modifications applied are specified by the
 * values given in the imprinted instance of the same class.
 */
public interface IManipulatable extends Cloneable {

	/**
	 * Returns a copy of this object.
	 * 
	 * @return a copy of this object.
	 */
	public Object clone();

	/**
	 * Changes this object to appear similar to the object that was passed.
	 * 
	 * @param baseObject -
	 *            the object whose appearance this object imitates
	 * @return a Task which will apply the imprinting of baseObject to this
	 */
	public Task taskImprint(Object baseObject);
}
