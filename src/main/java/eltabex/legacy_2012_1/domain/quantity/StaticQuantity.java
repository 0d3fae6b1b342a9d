package eltabex.legacy_2012_1.domain.quantity;

/**
 * A quantity given by its type alone, such as the gas temperature. {@link ObjectQuantity} extends
 * it with the objects the quantity refers to.
 */
public class StaticQuantity implements IQuantity {

	static final long serialVersionUID = 1L;

	public final Quantity quantity;

	StaticQuantity(Quantity quantity) {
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
		// ObjectQuantity is excluded so that equality stays symmetric, since ObjectQuantity.equals
		// accepts only other ObjectQuantity instances.
		return obj instanceof StaticQuantity && !(obj instanceof ObjectQuantity)
			&& ((StaticQuantity) obj).quantity == quantity;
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
