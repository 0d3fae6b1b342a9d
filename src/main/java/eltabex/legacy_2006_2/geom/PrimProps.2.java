package eltabex.legacy_2006_2.geom;

import java.awt.Color;
import java.io.Serializable;

import eltabex.legacy_2006_2.domain.Material;

/** These properties are general enough to store in any primitive
  * (quad, triangle, point, line, etc.)  You can think of these
  * as "Surface Properties" or "Shader Material
  * Properties", since these typically determine how the primitive
  * looks when rendered.
  *
  */
public class PrimProps implements Serializable, Cloneable {

	static final long serialVersionUID = 1;

	private Material d_mat;
	private Color d_color;

	public PrimProps() {}

	public PrimProps(Material mat, Color c) {
		d_mat = mat;
		d_color = c;
	}

	/**
	 * Equal when material and color both match, with null matching only null.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof PrimProps)) return false;
		PrimProps sp = (PrimProps)o;
		return (sp == this
				|| ((d_mat != null) ? d_mat.equals(sp.d_mat) : sp.d_mat == null)
				&& ((d_color != null) ? d_color.equals(sp.d_color) : sp.d_color == null));
	}

	/**
	 * Shallow copy: the clone shares the same Material and Color objects.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public Color getColor() { return d_color; }

	public void setColor(Color c) { d_color = c; }

	public void setMaterial(Material m) {
		d_mat = m;
	}

	public Material getMaterial() {
		return d_mat;
	}

}
