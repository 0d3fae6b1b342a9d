package eltabex.legacy_2006_2.domain;

import java.util.Iterator;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.geom.Geometry;

/**
 * Represents the facets of AFDSObjects.
 * <p>
 * This interface defines all read-only properties that an IFace has. It also
 * defines a clone method to create copies of IFaces given originals.
 */
public interface IFace extends Cloneable {

	/**
	 * Returns a copy of this object.
	 * 
	 * @return a copy of this object.
	 */
	public Object clone();

	/**
	 *  
	 * @return Its name like "Doorway Face 2" or "+x Face of Obstruction 8".
	 */
	public String getName();

	/**
	 * Fills the passed <code>geometry</code> object with the points and edges
	 * of this object.
	 * 
	 * @param geometry -
	 *            the geometry object to fill
	 */
	public void getGeometry(Geometry geometry);

	/**
	 *  
	 * @return the Material the IFace has
	 */
	public Material getMaterial();

	/**
	 * Sets this face to have the new material.
	 * 
	 * @param mat -
	 *            the material
	 */
	public void setMaterial(Material mat);

	/**
	 *  
	 * @return Returns an iterator over the set of vents of this IFace.
	 */
	public Iterator getVentIterator();

	/**
	 *  
	 * @return <code>true</code> if this face is selected
	 */
	public boolean isSelected();

	/** Sets selected state of this face */
	public void setSelected(boolean state);

	/**
	 *  
	 * @return the object to which this IFace is attached
	 */
	public FDSObject getAttachedObj();

	/**
	 * Returns the coordinates of this face.
	 * 
	 * @return the vertices of this face
	 */
	public UnitPoint3D[] getVerts();

	/**
	 * Returns the generator that rasterizes this face into FDS fragments. Hole faces build theirs
	 * from fixed properties.
	 */
	public IFDSFragGenerator getFDSFragGenerator();

}
