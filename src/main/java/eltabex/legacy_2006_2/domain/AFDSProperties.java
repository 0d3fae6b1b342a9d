package eltabex.legacy_2006_2.domain;

/**The abstract implementaion class forming a common skeleton for all IFDSProperties implementers.*/
public abstract class AFDSProperties implements IFDSProperties
{

public boolean equals(final Object obj)
{
	// Any AFDSProperties instances with matching state are equal.
	if(obj == this)
	{
		return true;
	}
	else if(!(obj instanceof AFDSProperties))
	{
		return false;
	}
	else
	{
		final AFDSProperties props2 = (AFDSProperties)obj;

		// Selection state takes part in equality, so selecting an object changes the result.
		return isSelected() == props2.isSelected()
			&& isVisible() == props2.isVisible()
			&& isSawtoothed() == props2.isSawtoothed()
			&& isThickened() == props2.isThickened()
			&& permitsHoles() == props2.permitsHoles()
			&& (getMaterial() != null?
				getMaterial().equals(props2.getMaterial())
				: props2.getMaterial() == null)
			&& (getColor() != null? getColor().equals(props2.getColor())
				: props2.getColor() == null)
			&& getEventsSeparatedByType().equals(props2.getEventsSeparatedByType());
	}
}//end equals
}//end class AFDSProperties
