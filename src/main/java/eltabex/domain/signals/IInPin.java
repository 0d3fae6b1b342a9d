/*
 * Input side of a signal connection, owned by a sink. It checks candidate output pins for
 * compatibility, connects and disconnects them, and reports both the connected pins and their
 * sources.
 */
package eltabex.domain.signals;

import java.util.Set;

import eltabex.domain.dependencies.IDirectDependent;

public interface IInPin extends IDirectDependent {

	public ISignalSink getAttachedSink();
	
	public Object clone (ISignalSink cloneSink);

	public boolean canConnect(IOutPin candidate);

	public boolean isCompatible(IOutPin connection);

	public void connect(IOutPin source);

	public boolean disconnect(IOutPin source);

	public boolean disconnectAll();
	
	public Set<? extends IOutPin> getConnections();

	public Set<ISignalSource> getConnectedSources();

	public void setSink(ISignalSink newContainer);
}
