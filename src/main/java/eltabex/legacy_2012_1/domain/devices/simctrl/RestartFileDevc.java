package eltabex.legacy_2012_1.domain.devices.simctrl;

/**
 * Writes a restart file when its input turns on (FDS CTRL with FUNCTION_TYPE='RESTART').
 */
public class RestartFileDevc extends ASimCtrlDevice {
	static final long serialVersionUID = 1L;

	public RestartFileDevc(String name) {
		super(name);
	}

	@Override
	public boolean equals(Object obj) {
		// The class check keeps, for example, a restart device unequal to a kill device with the
		// same name and pin.
		return obj instanceof RestartFileDevc && super.equals(obj);
	}
}
