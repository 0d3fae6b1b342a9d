/*
 * Mutable serializable 3D vector of doubles with component-wise equality and a copying clone.
 */
package eltabex.legacy_2006_2;

import java.io.Serializable;

public class DirectionVector implements Serializable {
    static final long serialVersionUID = 1L;

    public double x, y, z;

    public DirectionVector(double x, double y, double z) {
	this.x = x;
	this.y = y;
	this.z = z;
    }

    @Override
    public boolean equals(Object obj) {
	// A null argument fails instanceof, so equals(null) returns false.
	if (!(obj instanceof DirectionVector)) {
	    return false;
	}

	// Uses ==, so a NaN component never matches and 0.0 equals -0.0.
	return (((DirectionVector)obj).x == x &&
		((DirectionVector)obj).y == y &&
		((DirectionVector)obj).z == z);
    }

    @Override
    public Object clone() {
	// Builds a new vector instead of calling super.clone, which would throw because the class does
	// not implement Cloneable.
	return new DirectionVector(x, y, z);
    }
}
