package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.Collection;

/**
 * The properties of one face, read from the face and the object it is attached to. Subclasses
 * supply the thicken, hole and sawtooth flags.
 */
public abstract class AFDSFaceProps extends AFDSProperties
{
	private final IFace d_face;

	public AFDSFaceProps(final IFace face)
	{
		d_face = face;
	}

	public String getName()
	{
		return d_face.getName();
	}

	public boolean isSelected()
	{
		return d_face.isSelected();
	}

	/**
	 * Visibility, color and events come from the attached object, so all faces of one object share
	 * them. Name, selection and material belong to the face.
	 */
	public boolean isVisible()
	{
		return d_face.getAttachedObj().isVisible();
	}

	public Color getColor()
	{
		return d_face.getAttachedObj().getColor();
	}

	public Material getMaterial()
	{
		return d_face.getMaterial();
	}

	@SuppressWarnings("unchecked")
	public Collection<ActivationEventList> getEventsSeparatedByType()
	{
		return d_face.getAttachedObj().getEventsSeparatedByType();
	}
}
