/*
 * Serializes objects like a plain ObjectOutputStream while also carrying a property set; the four
 * property methods delegate to one PropertySet owned by this stream.
 */
package eltabex.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class EltaBexObjectOutputStream extends ObjectOutputStream implements IPropertySet {
	private final PropertySet d_props = new PropertySet();

	/**
	 * After super writes the standard stream header, a fixed header follows in this order: the
	 * format code, the int 19, then a version string.
	 */
	public EltaBexObjectOutputStream(OutputStream out) throws IOException {
		super(out);
		write(EltaBexObjectInputStream.FORMAT_CODE);
		writeInt(19);
		writeObject("2023.3.1206");
	}

	public <T> boolean isDefined(final Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	public <T> void set(Prop<T> prop, T val) {
		d_props.set(prop, val);
	}

	public <T> void remove(Prop<T> prop) {
		d_props.remove(prop);
	}

	public <T> T get(final Prop<T> prop) {
		return d_props.get(prop);
	}
}
