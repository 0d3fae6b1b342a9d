package eltabex.domain.quantity;

/**
 * A quantity that needs no objects, such as the gas temperature.
 */
public class StaticQuantity implements IQuantity {

	static final long serialVersionUID = 1L;

	public final Quantity quantity;

	/**
	 * Package-private, so instances are only made inside this package.
	 */
	StaticQuantity(Quantity quantity) {
		// Quantities that require objects are made into an ObjectQuantity instead.
		assert quantity.getNumArgs() == 0;
		this.quantity = quantity;
	}

	@Override
	public Quantity get() {
		return quantity;
	}

	@Override
	public String getDescription() {
		return quantity.name;
	}

	@Override
	public boolean equals(Object obj) {
		// Any two instances for the same type are equal, which matches hashCode below.
		return obj instanceof StaticQuantity && ((StaticQuantity) obj).quantity == quantity;
	}

	@Override
	public int hashCode() {
		return quantity.hashCode();
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
