package eltabex.domain.devices;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.Icon;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.gui.PyroGuiUtil;

/**
 * Base class of the devices. It keeps the device name and the custom FDS properties of each
 * record type the device is written as; subclasses supply the geometry and the signals.
 */
public abstract class ADevice extends NamedPyroObject implements IDevice {
	static final long serialVersionUID = 1L;

	/**
	 * Custom props by record type. Only non-empty props are kept, so a missing entry and an empty
	 * one compare alike.
	 */
	private HashMap<String, CustomFDSProps> d_customProps;
	/**
	 * Stored as hidden rather than visible, so streams without the field read as visible.
	 */
	private boolean d_hidden;

	public ADevice(String name) {
		super(name);
		d_customProps = new HashMap<>();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Older files may lack the custom props.
		if (d_customProps == null)
			d_customProps = new HashMap<>();
	}

	/**
	 * The clone gets its own map of custom props; the props themselves are immutable and shared.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object clone() {
		ADevice clone = (ADevice) super.clone();
		clone.d_customProps = (HashMap<String, CustomFDSProps>) d_customProps.clone();
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Relies on setCustomFDSProps storing no empty props, so a device never given props equals
		// one whose props were cleared.
		return obj instanceof ADevice && super.equals(obj)
				&& d_customProps.equals(((ADevice) obj).d_customProps);
	}


	// ICustomFDSPropsContainer

	/**
	 * Devices are written as DEVC records; subclasses written otherwise override this.
	 */
	@Override
	public void getCustomFDSTypes(Collection<String> types) {
		types.add("DEVC");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String type) {
		CustomFDSProps props = d_customProps.get(type);
		// A missing type gives CustomFDSProps.EMPTY, never null.
		return props != null ? props : CustomFDSProps.EMPTY;
	}

	@Override
	public void setCustomFDSProps(String type, CustomFDSProps props) {
		if (props == null || props.isEmpty())
			d_customProps.remove(type);
		else
			d_customProps.put(type, props);
		// The change event fires even when the entry was already absent or held the same props.
		changedEvt();
	}


	// IDisplayableGeomSrc

	@Override
	public boolean isVisible() {
		return !d_hidden;
	}

	@Override
	public void setVisible(boolean visible) {
		// Returns early without an event when the visibility is unchanged.
		if (visible == !d_hidden)
			return;
		d_hidden = !visible;
		// Fires the visibility event rather than a plain change.
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}


	// IDevice

	@Override
	public Icon[] getIcons() {
		// The second slot is the overlay; a plain device has none.
		return new Icon[] {getIcon(), null};
	}

	/**
	 * The tree view icon of this device; subclasses may give their own.
	 */
	protected Icon getIcon() {
		return Icons.DEVICE;
	}

	/** Loaded on first use, so devices can be made without the GUI resources. */
	private static class Icons {
		static final Icon DEVICE = PyroGuiUtil.loadEltaBexIcon("sprk3.gif");
	}
}
