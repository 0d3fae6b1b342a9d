package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A base class for surface faces.
 * <p>
 * As defined here, the face is just the reference to the material.
 * 
 */

public abstract class AbstractFace
	implements IFace,
               Serializable {
    static final long serialVersionUID = 1L;
	
    /** Material used at the face. */
    private Material d_material;
    
    /** Vents applied to the AbstraceFace */
    private Vector d_vents;
    
    private boolean d_selected;

    public AbstractFace() {
        // The no-argument constructor leaves the material null.
        d_vents = new Vector();
    }

    public AbstractFace(Material material) {
		d_material = material;
        d_vents = new Vector();
		d_selected = false;
	}

    /**
     * Returns a shallow copy of this face, or null if cloning is not supported.
     *
     * @return
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        try {
            // The copy is shallow: the clone shares the same vents Vector, so changes to vents
            // through either face show in both.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Gets an iterator to the vents applied to this abstract face.
     * 
     * @return iterator
     */
    public Iterator getVentIterator() {
    	return d_vents.iterator();
    }
    
	public Material getMaterial() { return d_material; }
	public void setMaterial(Material m) { d_material = m; }

    /**
     * Returns whether the face is selected.
     */
    public boolean isSelected() { return d_selected; }
    public void setSelected(boolean selected) { d_selected = selected; }

	public boolean equals(Object obj) {
		if (!(obj instanceof AbstractFace)) {
			return false;
		}
		AbstractFace af = (AbstractFace)obj;
		// faces are equal when they refer to the same material
		if (d_material != af.d_material) {
			return false;
		}
		return true;
	}
	
}
