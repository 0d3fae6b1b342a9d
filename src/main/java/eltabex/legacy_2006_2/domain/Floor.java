/*
 * Holds one building level: a name, bottom and top elevations, and an optional background image.
 * It sorts model objects into cached sets by comparing their vertical extent with that elevation
 * band. The filter methods call whereIs to choose the set for each object, and the getters hand
 * out those sets directly. Changes to the name, image or bounds are announced as FloorDomainEvents
 * through a domain helper. The caches are transient weak sets, so after deserialization they start
 * empty and must be refilled by calling the filter methods again.
 */
package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.FloorDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.WeakHashSet;

/**
 * Represents a Level of a building and all objects contained on it.
 */
public class Floor implements Serializable, IPyroObject {
   static final long serialVersionUID = 1;

   private String d_name;
   private UnitDouble d_bottom;
   private UnitDouble d_top;
   private ModelImage d_bgImage;

   /**
    * Location codes returned by both whereIs methods and used by the filter methods to pick a
    * cache set.
    */
   public static final int OUTSIDE = 0;
   public static final int INSIDE = 1;
   public static final int PART_INSIDE = 2;
   public static final int FLOOR = 3;

   /**
    * The caches are not serialized and hold their members weakly; readObject recreates them empty
    * and only filterObjects and filterPointObjects fill them.
    */
   private transient Set<FDSObject> d_roomObjs = new WeakHashSet<FDSObject>();
   private transient Set<FDSObject> d_floorObjs = new WeakHashSet<FDSObject>();
   private transient Set<DisplayablePointObject> d_pointObjs = new WeakHashSet<DisplayablePointObject>();
   /**
    * Keeps the registered PyroMod owners and sends domain events to them; addDomain, removeDomain
    * and getDomains delegate to it.
    */
   private transient ADomainObject<PyroMod> d_domainHelper = new ADomainObject<PyroMod>();

   /**
    * Wraps both elevations in the one given unit and passes everything to the other constructor,
    * which routes all initial state through set.
    */
   public Floor(String name, double bottom, double top, Unit lenghtUnit,
         ModelImage bgImage) {
      this( name, new UnitDouble(bottom, lenghtUnit), new UnitDouble(top,
            lenghtUnit), bgImage );
   }

   public Floor(String name, UnitDouble bottom, UnitDouble top,
         ModelImage bgImage) {
      set( name, bottom, top, bgImage );
   }

   public Object clone() {
      try {
         // super.clone copies fields shallowly, so the clone shares the three cache sets with the
         // original; only the bounds and image are deep-copied, and the clone gets its own new
         // domain helper.
         Floor clone = (Floor) super.clone();

         clone.d_bottom = (UnitDouble) d_bottom.clone();
         clone.d_top = (UnitDouble) d_top.clone();
         clone.d_bgImage = d_bgImage == null ? null : (ModelImage) d_bgImage.clone();
         clone.d_domainHelper = new ADomainObject<PyroMod>();

         return clone;
      }
      catch ( CloneNotSupportedException e ) {}
      return null;
   }

   private void readObject( ObjectInputStream stream )
         throws IOException, ClassNotFoundException {
      // Default deserialization leaves the transient fields null, so every one is rebuilt here
      // before the object is used.
      stream.defaultReadObject();
      d_roomObjs = new WeakHashSet<FDSObject>();
      d_floorObjs = new WeakHashSet<FDSObject>();
      d_pointObjs = new WeakHashSet<DisplayablePointObject>();
      d_domainHelper = new ADomainObject<PyroMod>();
   }

   /**
    * Gets the floor's name.
    * 
    * @return The name of the floor.
    */
   public String getName() {
      return d_name;
   }

   private void setName( String name ) {
      d_name = name;
      // Only renames made through the task fire an event here; set assigns the name directly
      // inside its paused block.
      d_domainHelper.fireDomainEvent( new FloorDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );
   }

   /**
    * Returns an undoable rename task whose anonymous subclass reads the current name and applies
    * new ones through the private setName.
    */
   public Task taskSetName( String name ) {
      return new ASetNameTask( name ) {
         public void setName( String newName ) {
            Floor.this.setName( newName );
         }

         protected String getName() {
            return Floor.this.getName();
         }
      };
   }

   /**
    * Gets the z-coordinate of the bottom of the floor.
    * 
    * @return Bottom of the floor.
    */
   public UnitDouble getBottom() {
      return d_bottom;
   }

   /**
    * Gets the z-coordinate of the top of the floor.
    * 
    * @return Top of the floor.
    */
   public UnitDouble getTop() {
      return d_top;
   }

   /**
    * Gets the image used as the background for the floor view.
    * 
    * @return Background image.
    */
   public ModelImage getBgImage() {
      return d_bgImage;
   }

   /**
    * Sets all the members of the floor at one time.
    * 
    * @param name
    *           Sets the name of the floor.
    * @param bottom
    *           Sets the bottom of the floor.
    * @param top
    *           Sets the top of the floor.
    * @param bgImage
    *           Sets the background image.
    */
   public void set( String name, UnitDouble bottom, UnitDouble top,
         ModelImage bgImage ) {
      // Updates are paused so that the name, bounds and image changes reach listeners through the
      // single OBJECT_CHANGED event passed to resumeUpdates, including the event fired inside
      // setBgImage.
      d_domainHelper.pauseUpdates( false );

      d_name = name;

      // bottom and top are dereferenced, so both must be non-null; d_bottom may still be null
      // during construction.
      if ( !bottom.equals( d_bottom ) ) d_bottom = bottom;

      if ( !top.equals( d_top ) ) d_top = top;

      // This must come after the bottom is assigned, because setBgImage places the image at
      // getBottom().
      setBgImage( bgImage );

      d_domainHelper.resumeUpdates( new FloorDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );
   }

   /**
    * Sets the background image for the floor.
    * 
    * @param bgImage
    *           Image to use in the floor view.
    */
   public void setBgImage( ModelImage bgImage ) {
      d_bgImage = bgImage;

      // Pins the image's z location to the floor's bottom so it is drawn at floor level.
      if ( d_bgImage != null ) d_bgImage.setZLocationModel( getBottom() );

      d_domainHelper.fireDomainEvent( new FloorDomainEvent( this, PyroDomainEvent.OBJECT_CHANGED ) );
   }

   public void clearCachedPointObjects() {
      d_pointObjs.clear();
   }

   public void clearCachedFDSObjects() {
      d_roomObjs.clear();
      d_floorObjs.clear();
   }

   public void clearAllCachedObjects() {
      clearCachedPointObjects();
      clearCachedFDSObjects();
   }

   /** Sorts the given objects into this floor's room and floor sets. */
   public void filterObjects( Collection<? extends FDSObject> objs ) {
      // Composites are flattened recursively, so only their leaf objects ever enter the caches.
      for ( FDSObject obj : objs ) {
         if ( obj instanceof FDSComposite ) {
            FDSComposite c = (FDSComposite) obj;
            filterObjects( c.toCollection() );
         }
         else {
            int location = whereIs( obj );
            // Each branch removes the object from the other set, so an object sits in at most one
            // of the two sets and moves when its height changes.
            if ( location == INSIDE || location == PART_INSIDE ) {
               d_floorObjs.remove( obj );
               d_roomObjs.add( obj );
            }
            else if ( location == FLOOR ) {
               d_roomObjs.remove( obj );
               d_floorObjs.add( obj );
            }
            else if ( location == OUTSIDE ) {
               d_floorObjs.remove( obj );
               d_roomObjs.remove( obj );
            }
         }
      }
   }

   /** Caches the given points that lie on this floor. */
   public void filterPointObjects( Collection<? extends DisplayablePointObject> points ) {
      // Points are cached only when fully INSIDE; any other result removes a point that may have
      // been cached before.
      for ( DisplayablePointObject point : points ) {
         int location = whereIs( point );
         if ( location == INSIDE ) d_pointObjs.add( point );
         else d_pointObjs.remove( point );
      }
   }

   public void removeFilteredPointObjects( Collection<? extends DisplayablePointObject> points ) {
      d_pointObjs.removeAll( points );
   }

   /**
    * Mirrors filterObjects' recursion so composite members cached as leaves are also removed.
    */
   public void removeFilteredObjects( Collection<? extends FDSObject> objs ) {
      for ( FDSObject obj : objs ) {
         if ( obj instanceof FDSComposite ) {
            FDSComposite c = (FDSComposite) obj;
            removeFilteredObjects( c.toCollection() );
         }
         else {
            d_floorObjs.remove( obj );
            d_roomObjs.remove( obj );
         }
      }
   }

   /**
    * For a floor from 0 to 3 m: an object from 3 to 4 returns OUTSIDE (its minimum equals the
    * top), one from -1 to -0.5 OUTSIDE, one from -0.2 to 0 FLOOR (its maximum equals the bottom),
    * one from 0 to 3 INSIDE, and one from 2 to 4 PART_INSIDE.
    */
   public int whereIs( FDSObject obj ) {
      UnitDouble minZ = obj.getMinPoint().zu();
      UnitDouble maxZ = obj.getMaxPoint().zu();
      int minWithTop = minZ.compareTo( d_top );
      if ( minWithTop >= 0 ) return OUTSIDE;
      int maxWithBottom = maxZ.compareTo( d_bottom );
      if ( maxWithBottom < 0 ) return OUTSIDE;
      if ( maxWithBottom == 0 ) return FLOOR;
      if ( maxZ.compareTo( d_top ) <= 0 && minZ.compareTo( d_bottom ) >= 0 )
         return INSIDE;
      return PART_INSIDE;
   }

   /**
    * Uses the half-open band bottom <= z < top, so with a floor from 0 to 3 a point at z = 3 is
    * OUTSIDE while one at z = 0 is INSIDE.
    */
   public int whereIs( DisplayablePointObject obj ) {
      UnitDouble z = obj.getLocation().zu();

      if ( z.compareTo( d_top ) < 0 && z.compareTo( d_bottom ) >= 0 ) return INSIDE;

      return OUTSIDE;
   }

   /**
    * Gets the objects that are on the floor of the room.
    * 
    * @return Obstructions found on the room floor.
    */
   public Set<FDSObject> getFloorObstructions() {
      // Returns the live cache set, so callers see later filtering and can modify it.
      return d_floorObjs;
   }

   /**
    * Gets the objects that are inside of the room.
    * 
    * @return Obstructions found in the room.
    */
   public Set<FDSObject> getRoomItems() {
      return d_roomObjs;
   }

   public Set<DisplayablePointObject> getPointObjects() {
      return d_pointObjs;
   }

   public boolean equals( Object _f2 ) {
      if ( !( _f2 instanceof Floor ) ) return false;
      Floor f2 = (Floor) _f2;
      // Compares image, bottom, top and name; bounds and names are dereferenced on the other
      // floor, so they must be non-null there.
      return ( f2.d_bgImage == null ?

      d_bgImage == null : f2.d_bgImage.equals( d_bgImage ) )

      && f2.d_bottom.equals( d_bottom ) &&

      f2.d_top.equals( d_top ) &&

      f2.d_name.equals( d_name );
   }

   public static void sortByName( Floor[] floors ) {
      Arrays.sort( floors, new CompareName() );
   }

   public static void sortByLevel( Floor[] floors ) {
      Arrays.sort( floors, new CompareLevel() );
   }

   static class CompareName implements Comparator {
      public int compare( Object o1, Object o2 ) {
         String str1 = ( (Floor) o1 ).d_name;
         String str2 = ( (Floor) o2 ).d_name;
         return str1.compareToIgnoreCase( str2 );
      }
   }

   static class CompareLevel implements Comparator {
      public int compare( Object o1, Object o2 ) {
         // Both bottoms are converted to meters before comparing, so floors given in different
         // units still order by real elevation.
         Unit u = SI.METER;
         return Double.compare( ( (Floor) o1 ).d_bottom.getValue( u ),
               ( (Floor) o2 ).d_bottom.getValue( u ) );
      }
   }

   public void addDomain( PyroMod owner ) {
      d_domainHelper.addDomain( owner );
   }

   public void removeDomain( PyroMod owner ) {
      d_domainHelper.removeDomain( owner );
   }

   public Set<PyroMod> getDomains() {
      return d_domainHelper.getDomains();
   }

   public String getTypeDescription() {
      return "Floor";
   }
}
