package eltabex.legacy_2006_2;

import java.util.Set;

import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.GridList;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.ReactionList;
import eltabex.legacy_2006_2.events.GridDomainEvent;
import eltabex.legacy_2006_2.events.MaterialDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.events.ReactionDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.SetMetrics;

/**
 * Manages the selection of a single object, or group of objects. When
 * an object is 'selected' or 'deselected', a Domain Event is fired, so that
 * those responsible for displaying selected objects can do their job.
 * <p>
 * This class does not enforce mutual exclusion between kinds of selected
 * objects; callers that need it should deselect the conflicting objects
 * before selecting a new one.
 * 
 * @see eltabex.legacy_2006_2.domain.Grid
 * @see eltabex.legacy_2006_2.domain.Material
 * @see eltabex.legacy_2006_2.domain.Reaction
 * @see PyroMod
 */
public class EltaBexSelectionModel {
	/** Interface that defines selection data */
	private final SetMetrics d_selData = new SetMetrics();
	/** Domain Model associated with this 'selections' data */
	private final PyroMod d_pyMod;
	
	/**
	 * Instantiate a selection model for the supplied domain model
	 * @param pyMod	domain model that this 'selection' data is associated with
	 */
	public EltaBexSelectionModel( final PyroMod pyMod ) {
		this.d_pyMod = pyMod;
	}
	
	/**
	 * Select a PyroDomain object. If this object is a grid, material, or reaction, then
	 * the corresponding event class for that object is thrown. Otherwise, the
	 * generic {@link PyroDomainEvent PyroDomainEvent} is fired.
	 * EltaBexSelectionModel does nothing to ensure <code>mutual exclusion</code>, so if
	 * you need this ability, then it should be written into the class that invokes this method,
	 * before actually calling {@linkplain #select select}.
	 * @param obj	PyroDomain object to select, e.g. grid, material, reaction
	 */
	public void select( Object obj ) {
		if ( obj instanceof FDSObject ) {
			// FDSObject selection is rejected before anything is added, so the selection set never
			// holds one and no event fires for it.
			throw new IllegalArgumentException( "FDSObject selection is not handled here!" );
		}

		// The object is stored before the event fires, so listeners that call isSelected or
		// getSelected already see it as selected.
		this.d_selData.add( obj );

		// Grid, Material and Reaction get their own event types; the order of the instanceof
		// checks matters only if a type is both, and the first match wins.
		if (obj instanceof Grid) {
			this.d_pyMod.fireDomainEvent(new GridDomainEvent((Grid)obj, PyroDomainEvent.SELECTION_CHANGED));
		} else if (obj instanceof Material) {
			this.d_pyMod.fireDomainEvent(new MaterialDomainEvent((Material)obj, PyroDomainEvent.SELECTION_CHANGED));			
		} else if (obj instanceof Reaction) {
			this.d_pyMod.fireDomainEvent(new ReactionDomainEvent((Reaction)obj, PyroDomainEvent.SELECTION_CHANGED));
		}
		else {
			// Any other object gets the generic event carrying its runtime class; a null obj
			// passes the instanceof checks and fails here on getClass().
			this.d_pyMod.fireDomainEvent( new PyroDomainEvent( obj, obj.getClass(), PyroDomainEvent.SELECTION_CHANGED ) );
		}
	}
	
	/**
	 * De-select a PyroDomain object. If this object is a grid, material, or reaction, then
	 * the corresponding event class for that object is thrown. Otherwise, the
	 * generic {@link PyroDomainEvent PyroDomainEvent} is fired.
	 * @param obj	EltaBex object to <code>un</code> select
	 */
	public void deselect( Object obj ) {
		if ( obj instanceof FDSObject ) {
			throw new IllegalArgumentException( "FDSObject selection is not handled here!" );
		}
		
		// Removal happens before the event so listeners see the object as no longer selected; an
		// object that was not selected still fires an event.
		this.d_selData.remove(obj);

		if (obj instanceof Grid) {
			this.d_pyMod.fireDomainEvent(new GridDomainEvent((Grid)obj, PyroDomainEvent.SELECTION_CHANGED));
		} else if (obj instanceof Material) {
			this.d_pyMod.fireDomainEvent(new MaterialDomainEvent((Material)obj, PyroDomainEvent.SELECTION_CHANGED));			
		} else if (obj instanceof Reaction) {
			this.d_pyMod.fireDomainEvent(new ReactionDomainEvent((Reaction)obj, PyroDomainEvent.SELECTION_CHANGED));
		}
		else {
			this.d_pyMod.fireDomainEvent( new PyroDomainEvent( obj, obj.getClass(), PyroDomainEvent.SELECTION_CHANGED ) );
		}
	}
	
	/**
	 * Clear all selected objects
	 */
	public void clearSelection() {
	 // The set is taken once before the loop and each deselect then fires its own event, so a
	 // selection of n objects fires n events.
	 Set sel = this.getSelected( Object.class );
	 for ( Object obj : sel )
	  this.deselect( obj );
	}
	
	/**
	 * Method that checks whether the supplied object is selected or not.
	 * @param obj	object that may be 'selected'
	 * @return	<code>true</code> if the supplied object is selected, false otherwise (i.e. not selected)
	 */
	public boolean isSelected( final Object obj ) {
		return this.d_selData.contains( obj );
	}
	
 /**
  * Get the selected objects that are instances of the supplied class.
  * 
  * @param clazz	class to filter the selected objects by
  * @return	set of selected objects of the supplied type
  */
  public Set getSelected( Class clazz ) {
	 // Passing Object.class returns every selected object, which is how clearSelection empties the
	 // whole selection.
	 return this.d_selData.filter( clazz );
 }
  
  /**
   * Checks to see whether the supplied class is to be treated 'mutually exclusive'
   * with respect to the corresponding selection object.
   * @param clazz	type to check
   * @return	<code>true</code> if the type is exclusive
   */
  public boolean isExclusive( final Class clazz ) {
	  // Exclusivity is only reported here; select and deselect never check it.
	  return this.d_selData.isExclusive( clazz );
  }
	 
	/**
	 * Lists how many objects of each tracked type are selected
	 * @return	string to print out for this class
	 */
	public String toString() {
		StringBuffer str = new StringBuffer();
		// The hash code tells apart selection models held by different domain models in the
		// printout.
		str.append( "EltaBexSelectionModel:" + this.hashCode() + " {\n" );
		
		str.append( "   " );
		str.append( "Object.class" );
		str.append( "       -->> " );
		// Each count comes from getNum for that class; the padding after each name keeps the
		// arrows lined up in a column.
		str.append( this.d_selData.getNum( Object.class ) );
		str.append( "\n" );

		str.append( "   " );
		str.append( "GridList.class" );
		str.append( "     -->> " );
		str.append( this.d_selData.getNum( GridList.class ) );
		str.append( "\n" );
		
		str.append( "   " );
		str.append( "Grid.class" );
		str.append( "         -->> " );
		str.append( this.d_selData.getNum( Grid.class ) );
		str.append( "\n" );

		str.append( "   " );
		str.append( "MaterialList.class" );
		str.append( " -->> " );
		str.append( this.d_selData.getNum( MaterialList.class ) );
		str.append( "\n" );

		str.append( "   " );
		str.append( "Material.class" );
		str.append( "     -->> " );
		str.append( this.d_selData.getNum( Material.class ) );
		str.append( "\n" );
		
		str.append( "   " );
		str.append( "ReactionList.class" );
		str.append( " -->> " );
		str.append( this.d_selData.getNum( ReactionList.class ) );
		str.append( "\n" );
		
		str.append( "   " );
		str.append( "Reaction.class" );
		str.append( "     -->> " );
		str.append( this.d_selData.getNum( Reaction.class ) );
		str.append( "\n" );
		
		str.append( "}\n" );
		
		return str.toString();
	}
}
