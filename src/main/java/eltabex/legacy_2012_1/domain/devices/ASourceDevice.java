package eltabex.legacy_2012_1.domain.devices;

/**
 * Base class of the devices whose output pins feed other devices and controls.
 */
public abstract class ASourceDevice extends ADevice implements ISourceDevice {
	static final long serialVersionUID = 1L;

	/**
	 * Adds no state of its own; subclasses provide the output pins.
	 */
	public ASourceDevice(String name) {
		super(name);
	}
}
