package eltabex.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.dependencies.SkipDep;
import eltabex.geom.IGeomSource;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.theUtil;

public abstract class APyroObject
	extends ADomainObject<PyroMod>
	implements IPyroObject
{

	//########################################################################
	//# Results Id
	//########################################################################

	@Override
	public long getResultsId() { return d_resultsId; }

	public void generateResultsIds( ResultsIdGen ids )
	{
		d_resultsId = ids.nextId();
	}

	protected void generateResultsIds()
	{
		generateResultsIds( ResultsIdGen.INSTANCE );
	}

	public void setResultsId( long id )
	{
		d_resultsId = id;
	}


	//########################################################################
	//# Setup and Cleanup
	//########################################################################

	protected void removeFromDomain( PyroMod domain )
	{
		// Members leave first, so each is detached before this object's own registrations are
		// removed.
		for( IPyroObject o : getMembers() )
			o.setDomain( null, null );
		if( this instanceof IGeomSource )
		{
			final IGeomSource gsrc = (IGeomSource) this;
			domain.getGeomLocator().remove( gsrc );
			if( gsrc.registerProximity() )
				domain.getGeomProx().remove( gsrc );
		}
		if( this instanceof INamed )
		{
			domain.getNames( this ).unregisterName( ((INamed)this).getName() );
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
		if( this instanceof INamed )
		{
			domain.getNames( this ).registerName( ((INamed)this).getName() );	
		}
		if( this instanceof IGeomSource )
		{
			final IGeomSource gsrc = (IGeomSource) this;
			domain.getGeomLocator().add( gsrc );
			if( gsrc.registerProximity() )
				domain.getGeomProx().add( gsrc );
		}
		for( IPyroObject o : getMembers() )
			o.setDomain( domain, this );
	}

	@Deprecated
	@Override
	public void setDomain( PyroMod owner )
	{
		super.setDomain( owner );
	}

	@Override
	public void setDomain( PyroMod domain, IPyroObject parent )
	{
		// Re-setting the same domain is a no-op, so an object is never registered twice.
		if( getDomain() == domain )
			return;
		if( getDomain() != null )
		{
			// Pausing around removal and addition lets the events they raise go out together when
			// updates resume.
			pauseUpdates();
			removeFromDomain( getDomain() );
			resumeUpdates();
		}
		super.setDomain( domain );
		if( domain != null )
		{
			pauseUpdates();
			addToDomain( getDomain(), parent );
			resumeUpdates();
		}
	}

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
		if( getDomain() != null )
			changedEvt( PyroMod.EVT_ENABLED_CHANGED );
	}

	@Override
	public boolean isEnabled()
	{
		return d_enabled;
	}


	//########################################################################
	//# Serialization + Cloning
	//########################################################################

	@Override
	public Object clone()
	{
		// A clone has no parent and gets a new results id so it is never mistaken for the source
		// object.
		final APyroObject obj = (APyroObject) super.clone();
		obj.d_parent = null;
		obj.generateResultsIds();
		return obj;
	}

	private void readObject( java.io.ObjectInputStream in )
		throws java.io.IOException, ClassNotFoundException
	{
		// Set before defaultReadObject so streams without this field keep the default of true,
		// while streams that have it overwrite it.
		d_enabled = true; // If not already in stream, set to default.

		in.defaultReadObject();

		if( EltaBexObjectInputStream.getResetResultsId( in ) )
		{
			generateResultsIds();
		}
	}


	//########################################################################
	//# Event Notification
	//########################################################################

	@Override
	public boolean changedEvt( Object... changes )
	{
		// Pausing merges the parent, geometry and listener notifications into one batch released
		// by resumeUpdates.
		pauseUpdates(); // Needed for proper updating.

		// Notify parent of changes.
		final IPyroObject parent = getParent();
		// A pure selection change does not count as a change to a composite parent.
		if( parent instanceof Composite &&
			!changesExclusiveTo( changes, PyroMod.EVT_SEL ) )
		{
			parent.changedEvt();
		}

		// Update geom locator and proximity.
		if( getDomain() != null && this instanceof IGeomSource &&
			getDomain().isListening() &&
			!changesExclusiveTo( changes,
				PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_APPEARANCE, PyroMod.EVT_PARENT_CHANGED ) )
		{
			IGeomSource gsrc = (IGeomSource) this;
			getDomain().getGeomLocator().update( gsrc );
			if( gsrc.registerProximity() )
				getDomain().getGeomProx().update( gsrc );
		}

		// Notify domain listeners of the changes.
		final boolean result = super.changedEvt( changes );

		resumeUpdates(); // Send merged events.
		return result;
	}

	protected static boolean changesExclusiveTo( Object[] changeList, Object...changes )
	{
		// Return true if every element of changeList
		// is present in changes.
		if( changeList.length == 0 )
			return false;
		for( Object c1 : changeList )
		{
			boolean found = false;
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
	//# Default implementation; composites override it.

	/**
	 * Gets the members of this object. The default
	 * implementation, returning an empty list, indicates that this object
	 * is not a composite type.
	 */
	@Override
	public Collection<? extends IPyroObject> getMembers()
	{
		return Collections.emptyList();
	}


	//########################################################################
	//# Find Children
	//########################################################################

	public <T> Collection<T> getMembers( Class<T> type )
	{
		return theUtil.filter( getMembers(), type );
	}

	public <T> Collection<T> getMembers( Class<T> type, Predicate<? super T> filter )
	{
		return theUtil.filter( getMembers(), type, filter );
	}

	/**
	 * Find members of type {@code type} that reside at some level of the object hierarchy
	 * below this object.
	 *
	 * @param type the type of the objects we're looking for
	 * @param <T> the type of the objects we're looking for
	 * @return the objects found at different levels of the hierarchy
	 */
	public <T> Collection<T> flatten( Class<T> type )
	{
		return Hierarchy.flatten( getMembers(), type );
	}

	/**
	 * Find members of type {@code type} that reside at some level of the object hierarchy
	 * below this object and meet some criteria
	 *
	 * @param type the type of the objects we're looking for
	 * @param criterion a check whether to include the object in the result
	 * @param <T> the type of the objects we're looking for
	 * @return the objects found at different levels of the hierarchy
	 */
	public <T> Collection<T> flatten( Class<T> type, Predicate<? super T> criterion )
	{
		return Hierarchy.flatten( getMembers(), type, criterion );
	}


	//########################################################################
	//# Variables
	//########################################################################

	/** Whether this object is enabled. */
	private boolean d_enabled = true;
	/**
	 * Stays -1 until an id is generated or set.
	 */
	private long d_resultsId = -1L;
	/** in case we have nested data, this is the upper level object **/
	@SkipDep
	private transient IPyroObject d_parent = null;

}
