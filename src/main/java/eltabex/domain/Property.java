package eltabex.domain;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Wrapper for a value that can be stored/retrieved normally or marked as
 * not uniform or not supported, e.g. when a number of objects selected
 * in the GUI have different values or are different types of things.
 */
@SuppressWarnings("unchecked")
public class Property<T> {

	/**
	 * Shared sentinels; the raw type lets one instance serve every T.
	 */
	private static final Property N_SUPPORTED = new Property(Composite.NOT_SUPPORTED);
	private static final Property N_UNIFORM = new Property(Composite.NON_UNIFORM);

	private final Object d_val;

	private Property(final Object val) {
		d_val = val;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(!(obj instanceof Property)) return false;
		final Property<?> other = (Property<?>) obj;
		return Objects.equals(d_val, other.d_val);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(d_val);
	}

	public boolean isUniform() {
		// Identity comparisons against the Composite markers, so a wrapped value that merely
		// equals a marker still counts as uniform.
		return (d_val != Composite.NOT_SUPPORTED) && (d_val != Composite.NON_UNIFORM);
	}

	public boolean isSupported() {
		return d_val != Composite.NOT_SUPPORTED;
	}

	public T get() {
		if((d_val == Composite.NOT_SUPPORTED) || (d_val == Composite.NON_UNIFORM))
			throw new NoSuchElementException("No value present");
		// Unchecked cast; a wrong T surfaces as a ClassCastException at the caller.
		return (T) d_val;
	}

	public T orElse(final T other) {
		return ((d_val == Composite.NOT_SUPPORTED) || (d_val == Composite.NON_UNIFORM))
				? other
				: (T)d_val;
	}

	public T orElseGet(final Supplier<T> otherSupplier) {
		return ((d_val == Composite.NOT_SUPPORTED) || (d_val == Composite.NON_UNIFORM))
				? otherSupplier.get()
				: (T)d_val;
	}

	public <X extends Throwable> T orElseThrow(final Supplier<X> exceptionSupplier) throws X  {
		if(isUniform())
			return (T)d_val;
		throw exceptionSupplier.get();
	}

	public void ifUniform(final Consumer<T> action) {
		if(isUniform())
			action.accept((T)d_val);
	}

	/**
	 * If non-uniform, return nonUniform(), else if supported apply the mapper and return its value.
	 * @see {@link Optional#map(Function)}
	 */
	public <U> Property<U> map(final Function<? super T, ? extends U> mapper) {
		// Non-uniform is tested first, and both states pass through without calling the mapper.
		if(d_val == Composite.NON_UNIFORM) return (Property<U>) nonUniform();
		if(d_val == Composite.NOT_SUPPORTED) return (Property<U>) notSupported();
		// A null mapper result gives a Property holding null, not a non-uniform one; use flatMap
		// with ofNullable to get that.
		return Property.of(mapper.apply((T)d_val));
	}

	public <U> Property<U> flatMap(final Function<? super T, Property<U>> mapper) {
		if(d_val == Composite.NON_UNIFORM) return (Property<U>) nonUniform();
		if(d_val == Composite.NOT_SUPPORTED) return (Property<U>) notSupported();
		return mapper.apply((T)d_val);
	}


	// ==== static ====

	public static <T> Property<T> of(final T val) {
		return new Property<>(val);
	}

	/** Make of a value if non-null, otherwise in a non uniform state. */
	public static <T> Property<T> ofNullable(final T val) {
		// Null is treated as "values differ", not as a stored null; of(null) keeps the null.
		return val == null ? Property.<T>nonUniform() : Property.<T>of(val);
	}

	public static <T> Property<T> nonUniform() {
		return N_UNIFORM;
	}

	public static <T> Property<T> notSupported() {
		return N_SUPPORTED;
	}
}
