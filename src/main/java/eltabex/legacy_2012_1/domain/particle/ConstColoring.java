package eltabex.legacy_2012_1.domain.particle;

import java.awt.Color;

/**
 * Particles drawn in one constant color.
 */
public class ConstColoring implements IColoring {
	static final long serialVersionUID = 1L;

	public final Color d_color;

	public ConstColoring(Color color) {
		d_color = color;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares by color value. hashCode uses the same color, so equal colorings always hash
		// alike.
		return obj instanceof ConstColoring && d_color.equals(((ConstColoring) obj).d_color);
	}

	@Override
	public int hashCode() {
		return d_color.hashCode();
	}
}
