package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The custom FDS properties (key to FDS value text) that the user attached to an object; the FDS
 * writer adds them to the object's record as they are.
 */
public class CustomFDSProps implements Serializable {
	static final long serialVersionUID = 1L;

	/** Properties in the order they were given. */
	private final LinkedHashMap<String, String> d_props;

	/** No custom properties. */
	public CustomFDSProps() {
		this(Collections.<String, String>emptyMap());
	}

	/** Holds a copy of props. */
	public CustomFDSProps(Map<String, String> props) {
		// Copied in props' iteration order, so later changes to the caller's map have no effect
		// here.
		d_props = new LinkedHashMap<String, String>(props);
	}

	/** The properties (key to FDS value text), read-only. */
	public Map<String, String> getProps() {
		return Collections.unmodifiableMap(d_props);
	}

	public boolean isEmpty() {
		return d_props.isEmpty();
	}

	@Override
	public int hashCode() {
		return d_props.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares contents only, as Map equality does, so insertion order does not matter. This
		// stays consistent with hashCode.
		return obj == this || obj instanceof CustomFDSProps && d_props.equals(((CustomFDSProps) obj).d_props);
	}

	@Override
	public String toString() {
		return d_props.toString();
	}
}
