package eltabex.domain.signals;

import java.util.Collections;
import java.util.Set;

import eltabex.domain.dependencies.SkipDep;

/**
 * An input pin that allows only one connection at a time (a connection stands for one direct
 * dependency).
 */
public abstract class AOneInPin extends AInPin {
	static final long serialVersionUID = 1L;

	@SkipDep private IOutPin d_outPin;

	public AOneInPin(ISignalSink attachedSink) {
		super(attachedSink);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AOneInPin && super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + 627604;
	}

	/**
	 * Disconnects only when outPin is the very pin (by identity) this pin is connected to.
	 * @return True if we were connected to it.
	 */
	@Override
	public boolean disconnect(IOutPin outPin) {
		// A null pin never disconnects anything, and an equal but different pin does not count.
		if (d_outPin != null && d_outPin == outPin) {
			d_outPin = null;
			return super.disconnect(outPin);
		}
		return false;
	}

	@Override
	public boolean disconnectAll() {
		// Always reports true, even when nothing was connected.
		d_outPin = null;
		return true;
	}

	/**
	 * A pin that is already connected refuses further connections until it is disconnected.
	 */
	@Override
	public boolean canConnect(IOutPin outPin) {
		return d_outPin == null && super.canConnect(outPin);
	}

	@Override
	public void connect(IOutPin outPin) {
		// Callers must check canConnect first; connecting twice would break the one-connection
		// rule.
		assert d_outPin == null;
		// The superclass runs first, so subclasses still see the previous (empty) connection.
		super.connect(outPin);
		d_outPin = outPin;
	}

	@Override
	public Set<? extends IOutPin> getConnections() {
		// Returns an empty or one-element set that cannot be modified.
		return d_outPin == null ? Collections.<IOutPin>emptySet() : Collections.singleton(d_outPin);
	}
}
