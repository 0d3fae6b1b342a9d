package eltabex.domain.signals;

import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.SkipDep;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Base class that provides a barebones implementation of <code>IOutPin</code>.
 */
public abstract class AOutPin
	extends NamedPyroObject
	implements IOutPin
{
	
	/**
	 * Base output pin, identified by its name together with its attached source.
	 */
	static final long serialVersionUID = 1L;
	
	@SkipDep private ISignalSource d_attachedSource;
	
	/**
	 * Create a new pin with the given attached parent and simple
	 * name.
	 * <p>
	 * @param source
	 *  The source the new pin is attached to.
	 * @param name
	 *  The name of the pin.
	 * @see IPyroObject#getName()
	 */
	public AOutPin(ISignalSource source, String name)
	{
		super(name);
		d_attachedSource = source;
	}
	
	/**
	 * {@inheritDoc}.
	 * <p>
	 * Note: the clone is not attached to any source; use
	 * <code>clone(ISignalSource)</code> to obtain a clone attached to a source.
	 */
	@Override
	public Object clone()
	{
		AOutPin pin = (AOutPin) super.clone();
		// A detached clone has a null source, so equals and hashCode throw on it until a source is
		// set.
		pin.d_attachedSource = null;
		return pin;
	}
	
	/**
	 * {@inheritDoc}.
	 * <p>
	 * Note: in this statement: <code>p1.equals(p2)</code>, the notion
	 * of identity assumed is as follows:
	 * <ul>
	 * <li>
	 * Same name
	 * </li>
	 * <li>
	 * Same source
	 * </li>
	 * </ul>
	 */
	public boolean equals(Object other)
	{
		if (other == this)
			return true;
		else if (!(other instanceof AOutPin))
			return false;
		else
		{
			AOutPin pin = (AOutPin) other;
			return  super.equals(other) &&
					d_attachedSource.equals(pin.d_attachedSource);
		}
	}
	
	public int hashCode()
	{
		// Uses the same fields as equals, so equal pins always hash the same.
		return getName().hashCode() - 2088795266 + d_attachedSource.hashCode();
	}
	
	public ISignalSource getAttachedSource()
	{
		return d_attachedSource;
	}
	
	/**
	 * Clone this pin and attach the clone to the given parent
	 * <code>ISignalSource</code>.
	 * <p>
	 * @param source
	 *  The source to clone for.
	 */
	public Object clone(ISignalSource source)
	{
		AOutPin clone = (AOutPin) clone();
		clone.d_attachedSource = source;
		return clone;
	}
	

	/**
	 * {@inheritDoc}.
	 * <p>
	 * For most out pins, renaming is not supported and this returns an empty
	 * task. Pins whose name is significant override this method.
	 */
	public Task taskSetName(String id)
	{
		/* empty task intentionally */
		return EmptyTask.INSTANCE;
	}
	
	/**
	 * Set the attached source for this pin.
	 * <p>
	 * @param source
	 *  The pin's source.
	 */
	public void setSource(ISignalSource source)
	{
		d_attachedSource = source;
	}
	
}
