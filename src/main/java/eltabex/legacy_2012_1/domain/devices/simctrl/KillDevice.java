package eltabex.legacy_2012_1.domain.devices.simctrl;

/**
 * Stops the simulation when its input turns on (FDS CTRL with FUNCTION_TYPE='KILL').
 */
public class KillDevice extends ASimCtrlDevice {
	static final long serialVersionUID = 1L;

	public KillDevice(String name) {
		super(name);
	}

	@Override
	public boolean equals(Object obj) {
		// The class check keeps, for example, a kill device unequal to a restart device with the
		// same name and pin.
		return obj instanceof KillDevice && super.equals(obj);
	}
}
