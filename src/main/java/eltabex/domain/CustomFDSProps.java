package eltabex.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.util.HashPool;

/**
 * An immutable set of custom FDS properties (key to FDS value text) that the user attached to an
 * object; the FDS writer adds them to the object's record as they are. Instances are pooled, so
 * equal property sets share one instance and an empty set is always {@link #EMPTY}.
 */
public class CustomFDSProps implements Serializable {
	private static final HashPool<CustomFDSProps> POOL = new HashPool<CustomFDSProps>();
	static final long serialVersionUID = 1L;

	/** No custom properties. The pool must be initialized before EMPTY; the field order guarantees it. */
	public static final CustomFDSProps EMPTY = get(Collections.<String, String>emptyMap());

	/** Properties in the order they were given. */
	private final LinkedHashMap<String, String> d_props;

	private CustomFDSProps(Map<String, String> props) {
		// Copied so later changes to the caller's map cannot alter a pooled instance.
		d_props = new LinkedHashMap<String, String>(props);
	}

	/**
	 * The pooled instance holding a copy of props; null or an empty map gives {@link #EMPTY}.
	 */
	public static CustomFDSProps get(Map<String, String> props) {
		return POOL.getExisting(new CustomFDSProps(props == null ? Collections.<String, String>emptyMap() : props));
	}

	/**
	 * Properties of both sets; for a key in both, the value of props2 wins. A null argument counts
	 * as empty.
	 */
	public static CustomFDSProps union(CustomFDSProps props1, CustomFDSProps props2) {
		if (props1 == null || props1.isEmpty())
			return props2 == null ? EMPTY : props2;
		if (props2 == null || props2.isEmpty())
			return props1;
		Map<String, String> props = new LinkedHashMap<String, String>(props1.d_props);
		// props2 wins on shared keys, and those keys keep their position from props1. E.g. {a=1,
		// b=2} with {b=3, c=4} gives {a=1, b=3, c=4}.
		props.putAll(props2.d_props);
		return get(props);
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
		// Map equality and hash ignore order, so {a=1, b=2} and {b=2, a=1} count as equal and
		// share one pooled instance.
		return d_props.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof CustomFDSProps && d_props.equals(((CustomFDSProps) obj).d_props);
	}

	@Override
	public String toString() {
		return d_props.toString();
	}

	/** A read instance is replaced with the pooled one, so an empty set read back is {@link #EMPTY}. */
	private Object readResolve() throws ObjectStreamException {
		// Keeps the pooling rule after deserialization, so pooled sets can still be compared by
		// identity.
		return POOL.getExisting(this);
	}
}
