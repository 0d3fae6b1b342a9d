package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.Collection;

/**
 * Represents a collection of read-only methods shared by AFDSObjects and
 * IFaces.
 */
public interface IFDSProperties {

	/**
	 *  
	 * @return Returns the name of the object clean of any special prefixes,
	 *         suffixes, or numbering. If this is an IFace, it is the name of
	 *         the attached AFDSObject with a appended FDS noun.
	 */
	public String getName();
	/**
	 *  
	 * @return <code>true</code> if this Block / face is selected
	 */
	public boolean isSelected();

	/**
	 *  
	 * @return true if this Face / FDSObject is visible
	 */
	public boolean isVisible();

	/**
	 *  
	 * @return the color of this Face / FDSObject.
	 */
	public Color getColor();

	/**
	 *  
	 * @return the material of this Face / FDSObject
	 */
	public Material getMaterial();

	/**
	 *  
	 * @return <code>true</code> if this Face is thickened
	 */
	public boolean isThickened();

	/**
	 *  
	 * @return <code>true</code> if this Face permits holes
	 */
	public boolean permitsHoles();

	/**
	 *  
	 * @return <code>true</code> if this Face is sawtoothed
	 */
	public boolean isSawtoothed();

	/**
	 *  
	 * @return all the Device / Hrr activation event types associated with this
	 *         Face / FDSObject
	 */
	public Collection<ActivationEventList> getEventsSeparatedByType();

	/**
	 * Implementations compare properties; faces and objects rely on this for matching.
	 */
	public boolean equals(Object obj);
}
