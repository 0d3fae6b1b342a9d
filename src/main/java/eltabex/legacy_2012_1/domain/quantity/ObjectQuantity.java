package eltabex.legacy_2012_1.domain.quantity;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.util.Util;

/**
 * A quantity that is measured for particular objects, such as the volume fraction of a species.
 * The objects are in the order of the quantity's {@link Quantity#requiredTypes}; T names the kind
 * of object for callers that take only one kind.
 */
public class ObjectQuantity<T extends IPyroObject> extends StaticQuantity {

	static final long serialVersionUID = 1L;

	public final IPyroObject[] objects;

	ObjectQuantity(Quantity quantity, IPyroObject... objects) {
		super(quantity);
		// The array is stored as given. Changing it afterwards changes this quantity's equality
		// and hash.
		this.objects = objects;
	}

	/** Returns the quantity's name followed by the names of its objects, e.g. "Volume Fraction (SOOT)". */
	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder(quantity.name).append(" (");
		for (int m = 0; m < objects.length; m++) {
			if (m > 0)
				sb.append(", ");
			sb.append(Util.getName(objects[m]));
		}
		return sb.append(')').toString();
	}

	/** Equal when of the same type and referring to the same objects, in the same order. */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof ObjectQuantity))
			return false;
		ObjectQuantity<?> oq = (ObjectQuantity<?>) obj;
		// Objects are compared by identity in equals. Two distinct but equal objects give
		// different quantities.
		if (oq.quantity != quantity || oq.objects.length != objects.length)
			return false;
		for (int m = 0; m < objects.length; m++)
			if (oq.objects[m] != objects[m])
				return false;
		return true;
	}

	@Override
	public int hashCode() {
		int hash = quantity.hashCode();
		for (IPyroObject obj : objects)
			hash = 31 * hash + System.identityHashCode(obj);
		return hash;
	}
}
