package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**A surface in which material can be put and objects can be attached to.
<p>
This is usually a plane but it does not have to be.
@see AbstractFDSObject
@see Material
*/
public abstract class AbstractFace implements IFace, Serializable
{
	static final long serialVersionUID = 1L;
	/**Material being used on this face. */
	private Material d_material;

	/**The vector containing all of the Vents of this face*/
	private Vector d_vents;

	/**Flag indicating whether or not this face has been selected.*/
	private boolean d_selected;

	/**Constructs an un-initialized abstract face with no material
	and an empty vector of vents.*/
	public AbstractFace()
	{
		// The material is left null until it is set.
		d_vents = new Vector();
	}//end AbstractFace

	/**Constructs a new face with the given material.
	@param material The material of this face.*/
	public AbstractFace(final Material material)
	{
		d_material = material;
		d_vents = new Vector();

		//set the selected flag to false
		d_selected = false;
	}//end AbstractFace

	/**Given to subclasses to call instead of implementing Cloneable.*/
	public Object clone()
	{
		// CloneNotSupportedException is turned into a null return, so callers get null instead of
		// an exception.
		try{return super.clone();}
		catch(final CloneNotSupportedException e){return null;}
	}//end clone

	/**Gets the set of vents attached to this face.
	@return The set of vents attached to this face.*/
	public Iterator getVentIterator()
	{
		return d_vents.iterator();
	}//end getVentIterator

	/**
	 * Gets the material for this face.
	 *
	 * @return The material for this face
	 * @see #setMaterial(Material)
	 */
	public Material getMaterial()
	{
		return d_material;
	}//end getMaterial()

	/**
	 * Sets the material for this face.
	 *
	 * @param m The material for this face
	 * @see #getMaterial()
	 */
	public void setMaterial(final Material m)
	{
		d_material = m;
	}//end setMaterial(Material)

	/**
	 * Returns if this face is currently selected or not.
	 * @return True if this face is selected and false if it is not.
	 * @see #setSelected(boolean)
	 */
	public boolean isSelected()
	{
		return d_selected;
	}//end isSelected

	/**
	 * Sets the selected value of this face.
	 * @param selected Boolean that will be the value of this face's selected
	 * parameter.
	 * @see #isSelected()
	 */
	public void setSelected(final boolean selected)
	{
		d_selected = selected;
	}//end setSelected(boolean)
	
	/**Returns whether or not this face equals the other face.
	For 2 faces to be equal they must be faces with the same material.
	@param obj the object to test against this object for equality
	@return true if the faces are equal*/
	public boolean equals(final Object obj)
	{
		if(!(obj instanceof AbstractFace))return false;

		AbstractFace af = (AbstractFace)obj;

		// Materials are compared by reference, not by equals. Vents and selection state are
		// ignored.
		if(d_material != af.d_material)return false;
		
		return true;
	}//end equals

	/**Returns a hash code consistent with equals, based on the material's identity.
	@return the hash code of this face*/
	public int hashCode()
	{
		return System.identityHashCode(d_material);
	}//end hashCode

}//end class AbstactFace
