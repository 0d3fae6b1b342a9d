package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.Collection;

/**
 * The properties of a whole object, read from the object. Subclasses supply the thicken, hole and
 * sawtooth flags.
 */
public abstract class AFDSObjectProps extends AFDSProperties
{
	/**
	 * Every property is read from this object on each call, so the props follow later changes to
	 * the object without copying it.
	 */
	private final FDSObject d_obj;

	public AFDSObjectProps(final FDSObject obj)
	{
		d_obj = obj;
	}

	public String getName()
	{
		return d_obj.getName();
	}

	public boolean isSelected()
	{
		return d_obj.isSelected();
	}

	public boolean isVisible()
	{
		return d_obj.isVisible();
	}

	public Color getColor()
	{
		return d_obj.getColor();
	}

	public Material getMaterial()
	{
		return d_obj.getMaterial();
	}

	@SuppressWarnings("unchecked")
	public Collection<ActivationEventList> getEventsSeparatedByType()
	{
		return d_obj.getEventsSeparatedByType();
	}
}
