/*
 * Named output side of a connection, attached to one signal source and clonable onto another.
 */
package eltabex.domain.signals;

import eltabex.domain.INamed;

public interface IOutPin extends INamed {

	public ISignalSource getAttachedSource();

	public Object clone(ISignalSource cloneSource);

	public void setSource(ISignalSource newSource);
}
