package eltabex.legacy_2012_1.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.geom.IGeomSource;
import eltabex.legacy_2012_1.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;

/**
 * Base of the model's objects: domain membership, parent link, enabled state and change events.
 */
public abstract class APyroObject
	extends ADomainObject<PyroMod>
	implements IPyroObject
{
	static final long serialVersionUID = 1;


	//########################################################################
	//# Setup and Cleanup
	//########################################################################

	protected void removeFromDomain( PyroMod domain )
	{
		// Members leave first, so each is detached before this object's own registrations are
		// removed.
		for( IPyroObject o : getMembers() )
			o.setDomain( null, null );
		// Geometry sources are also held by the locator and proximity structures, and they leave
		// those together with the domain.
		if( this instanceof IGeomSource )
		{
			final IGeomSource gsrc = (IGeomSource) this;
			domain.getGeomLocator().remove( gsrc );
			domain.getGeomProx().remove( gsrc );
		}
		removedEvt( this );
		// The parent is cleared last because the removal event above may still read it.
		d_parent = null;
	}

	protected void addToDomain( PyroMod domain, IPyroObject parent )
	{
		// The parent is set before members are attached, so members see a complete parent when
		// they join.
		d_parent = parent;
		addedEvt( this );
		if( this instanceof IGeomSource )
		{
			final IGeomSource gsrc = (IGeomSource) this;
			domain.getGeomLocator().add( gsrc );
			domain.getGeomProx().add( gsrc );
		}
		// Members join with this object as their parent.
		for( IPyroObject o : getMembers() )
			o.setDomain( domain, this );
	}

	@Deprecated
	@Override
	public void setDomain( PyroMod owner )
	{
		super.setDomain( owner );
	}

	/**
	 * Moving to another domain first removes the object from the old one. A null domain only
	 * detaches it.
	 */
	@Override
	public void setDomain( PyroMod domain, IPyroObject parent )
	{
		// Re-setting the same domain is a no-op, so an object is never registered twice.
		if( getDomain() == domain )
			return;
		if( getDomain() != null )
		{
			// Pausing groups the removal events of this object and its members into one batch.
			pauseUpdates();
			removeFromDomain( getDomain() );
			resumeUpdates();
		}
		// The domain is switched between removal and addition, so removal events go out under the
		// old domain and addition events under the new one.
		super.setDomain( domain );
		if( domain != null )
		{
			pauseUpdates();
			addToDomain( domain, parent );
			resumeUpdates();
		}
	}

	@Override
	public IPyroObject getParent()
	{
		return d_parent;
	}


	//########################################################################
	//# Enabled
	//########################################################################

	@Override
	public void setEnabled( boolean enabled )
	{
		if( d_enabled == enabled )
			return;
		d_enabled = enabled;
		// A detached object changes its flag without firing any event.
		if( getDomain() != null )
			changedEvt( PyroMod.EVT_ENABLED_CHANGED );
	}

	@Override
	public boolean isEnabled()
	{
		return d_enabled;
	}


	//########################################################################
	//# Mixture Fraction
	//########################################################################

	/** By default an object works with any combustion model. */
	@Override
	public boolean isMixFracOnly()
	{
		return false;
	}

	/** By default an object does not call for the mixture fraction model. */
	@Override
	public boolean invokesMixFrac()
	{
		return false;
	}


	//########################################################################
	//# Serialization + Cloning
	//########################################################################

	@Override
	public Object clone()
	{
		// A clone has no parent.
		final APyroObject obj = (APyroObject) super.clone();
		// d_parent is not carried over. The clone gets a parent only when it is added to a domain.
		obj.d_parent = null;
		return obj;
	}

	private void readObject( java.io.ObjectInputStream in )
		throws java.io.IOException, ClassNotFoundException
	{
		// Set before defaultReadObject so streams without this field keep the default of true.
		d_enabled = true;
		// d_parent is transient, so it is null after reading.
		in.defaultReadObject();
	}


	//########################################################################
	//# Event Notification
	//########################################################################

	@Override
	public boolean changedEvt( Object... changes )
	{
		// Pausing merges the parent, geometry and listener notifications into one batch.
		pauseUpdates();

		// Notify parent of changes; a pure selection change does not count for a composite parent.
		final IPyroObject parent = getParent();
		if( parent instanceof Composite &&
			!changesExclusiveTo( changes, PyroMod.EVT_SEL ) )
		{
			parent.changedEvt();
		}

		// Update geom locator and proximity.
		if( getDomain() != null && this instanceof IGeomSource && getDomain().isListening() &&
			!changesExclusiveTo( changes,
				PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_APPEARANCE, PyroMod.EVT_PARENT_CHANGED ) )
		{
			// A change made only of selection, visibility, appearance or parent events leaves the
			// locator and proximity data alone. A change with no event list always updates them.
			final IGeomSource gsrc = (IGeomSource) this;
			getDomain().getGeomLocator().update( gsrc );
			getDomain().getGeomProx().update( gsrc );
		}

		final boolean result = super.changedEvt( changes );

		resumeUpdates();
		return result;
	}

	/** True if changeList is not empty and each of its elements is one of changes. */
	protected static boolean changesExclusiveTo( Object[] changeList, Object...changes )
	{
		// An empty list counts as an unspecified change. For example ({}, SEL) gives false,
		// ({SEL}, SEL) gives true, and ({SEL, ENABLED}, SEL) gives false.
		if( changeList.length == 0 )
			return false;
		for( Object c1 : changeList )
		{
			boolean found = false;
			// Compared by identity, so event keys must be the same object, not just equal.
			for( Object c2 : changes )
				if( c1 == c2 )
				{
					found = true;
					break;
				}
			if( !found )
				return false;
		}
		return true;
	}


	//########################################################################
	//# Members
	//########################################################################

	/**
	 * Gets the members of this object. The default implementation, returning an empty list,
	 * indicates that this object is not a composite type.
	 */
	@Override
	public Collection<? extends IPyroObject> getMembers()
	{
		return Collections.emptyList();
	}

	/** The direct members that are instances of type. */
	public <T> Collection<T> getMembers( Class<T> type )
	{
		// A new list on each call, so changing it does not affect the members.
		final List<T> result = new ArrayList<T>();
		for( Object o : getMembers() )
			if( type.isInstance( o ) )
				result.add( type.cast( o ) );
		return result;
	}

	/** The members of the given type at any depth below this object. */
	public <T> Collection<T> flatten( Class<T> type )
	{
		return Hierarchy.flatten( getMembers(), type );
	}

	/** The members of the given type at any depth below this object that pass filter. */
	public <T> Collection<T> flatten( Class<T> type, IObjectFilter<T> filter )
	{
		return Hierarchy.flatten( getMembers(), type, filter );
	}


	//########################################################################
	//# Variables
	//########################################################################

	/** Whether this object is enabled. */
	private boolean d_enabled = true;
	/** in case we have nested data, this is the upper level object **/
	@SkipDep
	private transient IPyroObject d_parent = null;

}
