package eltabex.legacy_2012_1.domain.quantity;

import java.io.Serializable;

/**
 * A quantity that can be measured or output: a {@link Quantity} type, together with the objects it
 * refers to, if any. Quantities are immutable values and are saved inside model files.
 *
 * @see StaticQuantity
 * @see ObjectQuantity
 */
public interface IQuantity extends Serializable {

	/** Returns the type of this quantity. */
	public Quantity get();

	/** Returns the name of this quantity as it is presented to the user. */
	public String getDescription();
}
