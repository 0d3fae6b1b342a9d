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
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.WeakHashSet;

/**
 * <code>Floor</code> is a basic data holder for all the data necessary to describe a building floor
 * within <code>EltaBex</code>.
 */
public class Floor implements Serializable, IPyroObject
{
  static final long serialVersionUID = 1L;

  private String d_name;

  private UnitDouble d_bottom;
  private UnitDouble d_top;
  private ModelImage d_bgImage;

  // Values for filterObjects
  //
  public static final int OUTSIDE = 0;
  public static final int INSIDE = 1;
  public static final int PART_INSIDE = 2;
  public static final int FLOOR = 3;

	/**
	 * These caches are transient and weak. They are rebuilt after deserialization, and entries
	 * disappear once their objects are no longer referenced elsewhere.
	 */
	private transient Set<FDSObject> d_roomObjs = new WeakHashSet<>();
	private transient Set<FDSObject> d_floorObjs = new WeakHashSet<>();
	private transient Set<DisplayablePointObject> d_pointObjs = new WeakHashSet<>();

	private transient ADomainObject<PyroMod> d_domainHelper = new ADomainObject<>();

	public Floor(String name,
	             double bottom, double top, Unit lengthUnit, ModelImage bgImage)
	{
		this(name, new UnitDouble(bottom, lengthUnit), new UnitDouble(top, lengthUnit), bgImage);
	}
	public Floor(String name,
	             UnitDouble bottom, UnitDouble top, ModelImage bgImage)
	{
		set(name, bottom, top, bgImage);

	}

	/**
	 * Bottom, top and the background image are cloned so the copy does not share them. The copy
	 * gets a new domain helper, so it starts with no domains. The caches are still shared by the
	 * shallow copy.
	 */
	public Object clone()
	{
		try
		{
			Floor clone = (Floor)super.clone();

			clone.d_bottom = (UnitDouble)d_bottom.clone();
			clone.d_top = (UnitDouble)d_top.clone();
			clone.d_bgImage = d_bgImage == null ? null : (ModelImage)d_bgImage.clone();

			clone.d_domainHelper = new ADomainObject<>();

			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

  //-----------------------------------------------------------------------------------------------
	private void readObject(ObjectInputStream in)
	  throws IOException, ClassNotFoundException
	{
		// Transient fields come back null from the stream, so the caches and the domain helper
		// must be recreated here.
		in.defaultReadObject();

		d_roomObjs = new WeakHashSet<>();
		d_floorObjs = new WeakHashSet<>();
		d_pointObjs = new WeakHashSet<>();

		d_domainHelper = new ADomainObject<>();
	}

	/**
	 * Return the name of this Object
	 */
	public String getName()
	{
		return d_name;
	}
	private void setName(String name)
	{
		d_name = name;
		d_domainHelper.fireDomainEvent(new FloorDomainEvent(this, 5));
	}
	public Task taskSetName(String name)
	{
		return new ASetNameTask(name)
		{
			public void setName(String name)
			{
				Floor.this.setName(name);
			}
			protected String getName()
			{
				return Floor.this.getName();
			}
		};
	}
	/**
	 * Return the bottom location of this Floor.
	 */
	public UnitDouble getBottom()
	{
		return d_bottom;
	}

	/**
	 * Return the top of this <code>Floor</code>.
	 */
	public UnitDouble getTop()
	{
		return d_top;
	}

	/**
	 * Return the background image to use for this <code>Floor</code>.
	 */
	public ModelImage getBgImage() { return d_bgImage; }

	/**
	 * Update all <code>Floor</code> properties at once.
	 */
	public void set(String name, UnitDouble bottom, UnitDouble top, ModelImage bgImage)
	{
		// Events are held back during the bulk update, and one floor event is fired at resume.
		// setBgImage fires its own event while updates are paused.
		d_domainHelper.pauseUpdates(false);

		d_name = name;

		// A null bottom or top throws here. The equals check only skips assigning an equal value.
		if (!bottom.equals(d_bottom))
		{
		d_bottom = bottom;
		}
		if (!top.equals(d_top))
		{
		d_top = top;
		}
	  setBgImage(bgImage);

		d_domainHelper.resumeUpdates(new FloorDomainEvent(this, 5));
	}

	/**
	 * Update the background image of a floor
	 */
	public void setBgImage(ModelImage bgImage)
	{
		d_bgImage = bgImage;

		// The image is placed at the floor's bottom, so d_bottom must already be set before this
		// call.
		if (d_bgImage != null) d_bgImage.setZLocationModel(getBottom());

		d_domainHelper.fireDomainEvent(new FloorDomainEvent(this, 5));
	}

	/**
	 * Clear the cache of point objects.
	 */
	public void clearCachedPointObjects()
	{
		d_pointObjs.clear();
	}
	/**
	 * Clear the cache of FDSObject objects.
	 * @see #clearAllCachedObjects()
	 */
	public void clearCachedFDSObjects()
	{
		d_roomObjs.clear();
		d_floorObjs.clear();
	}

	/**
	 * Clears the cache of all FDSObject and point objects.
	 */
	public void clearAllCachedObjects()
	{
		clearCachedPointObjects();
		clearCachedFDSObjects();
	}
	/**
	 * Use this method to filter your list of <code>FDSObject</code> objects
	 * so you know which cut into this <code>Floor</code> instance.
	 */
	public void filterObjects(Collection<? extends FDSObject> objs)
	{
		for (FDSObject obj : objs )
		{
			// If an FDSComposite, recursively add the children
			//
			if (obj instanceof FDSComposite)
			{
				FDSComposite comp = (FDSComposite)obj;

				filterObjects(comp.toCollection());

				continue;
			}

			// Add (or remove) the obstruction from the appropriate list
			//
			int loc = whereIs(obj);

			if (loc == INSIDE || loc == PART_INSIDE)
			{
				d_floorObjs.remove(obj);
				d_roomObjs.add(obj);
			}
			else if (loc == FLOOR)
			{
				d_roomObjs.remove(obj);
				d_floorObjs.add(obj);
			}
			else if (loc == OUTSIDE)
			{
				d_floorObjs.remove(obj);
				d_roomObjs.remove(obj);
			}
		}
	}

	/**
	 * Use this method to filter your list of point objects
	 * so you know the ones that reside on this floor.
	 */
	public void filterPointObjects(Collection<? extends DisplayablePointObject> points)
	{
		for (DisplayablePointObject point : points)
		{
			// Only keep ones that reside between the bottom and the top locations
			//
			int loc = whereIs(point);

			// Only INSIDE is kept. A point exactly at the top counts as OUTSIDE; for example, with
			// a floor from 0 to 3 m, a point at 3 m belongs to the floor above.
			if (loc == INSIDE)
			{
				d_pointObjs.add(point);
			}
			else
			{
				d_pointObjs.remove(point);
			}
		}
	}

	/**
	 * Use this method to remove the given point objects from the cache of filtered point objects.
	 */
	public void removeFilteredPointObjects(Collection<? extends DisplayablePointObject> points)
	{
		d_pointObjs.removeAll(points);
	}
	/**
	 * Use this method to remove the given objects from the cache of filtered objects.
	 */
	public void removeFilteredObjects(Collection<? extends FDSObject> objs)
	{
		for (FDSObject obj : objs )
		{
			if (obj instanceof FDSComposite)
			{
				FDSComposite comp = (FDSComposite)obj;

				removeFilteredObjects(comp.toCollection());

				continue;
			}

			d_floorObjs.remove(obj);
			d_roomObjs.remove(obj);
		}
	}

	/**
	 * Return where this {@link eltabex.legacy_2006_2.domain.FDSObject} lies relative to this floor:
	 * OUTSIDE, INSIDE, PART_INSIDE or FLOOR.
	 */
	public int whereIs(FDSObject item)
	{
		UnitDouble minBottom = item.getMinPoint().zu();
		UnitDouble maxBottom = item.getMaxPoint().zu();

		// Is it above floor top?
		//
		int res;

		if ((res = minBottom.compareTo(d_top)) >= 0)
		{
			return OUTSIDE;
		}

		// Is it below the floor bottom?
		//
		if ((res = maxBottom.compareTo(d_bottom)) < 0)
		{
			return OUTSIDE;
		}
		else if (res == 0)
		{
			return FLOOR;
		}

		if (maxBottom.compareTo(d_top) <= 0 &&
		    minBottom.compareTo(d_bottom) >= 0)
		{
			return INSIDE;
		}
		else
		{
			return PART_INSIDE;
		}
	}

	public int whereIs(DisplayablePointObject item)
	{
		UnitDouble itemZ = item.getLocation().zu();

		// Is it OUTSIDE above? (anything above the floor top is not part of this floor)
		//
		if (itemZ.compareTo(d_top) < 0)
	 		if (itemZ.compareTo(d_bottom) >= 0)
			{
				return INSIDE;
			}
			else
			{
				return OUTSIDE;
			}
		else
		{
			return OUTSIDE;
		}
	}
	public Set<FDSObject> getFloorObstructions()
	{
		return d_floorObjs;
	}

	public Set<FDSObject> getRoomItems()
	{
		return d_roomObjs;
	}

	public Set<DisplayablePointObject> getPointObjects()
	{
		return d_pointObjs;
	}

	/**
	 * Are these <code>Floor</code> instances the same?
	 */
	public boolean equals(Object obj)
	{
		// Not a Floor (or null)
		if (!(obj instanceof Floor))
		{
			return false;
		}

		Floor iFloor = (Floor)obj;

		boolean areEqual = ((iFloor.d_bgImage == null) ? d_bgImage == null : iFloor.d_bgImage.equals(d_bgImage)) &&
							iFloor.d_bottom.equals(d_bottom) &&
						 	iFloor.d_top.equals(d_top) &&
						 	iFloor.d_name.equals(d_name);

		return areEqual;
	}

	/**
	 * Sort an array of floors by letter name.
	 */
	public static void sortByName(Floor[] floors)
	{
		Arrays.sort(floors, new CompareName());
	}


	/**
	 * Sort an array of floors by floor level.
	 */
	public static void sortByLevel(Floor[] floors)
	{
		Arrays.sort(floors, new CompareLevel());
	}
  //-----------------------------------------------------------------------------------------------
	static class CompareName implements Comparator
	{
			public int compare( Object obj1, Object obj2 )
			{
				String str1 = ((Floor)obj1).d_name;
				String str2 = ((Floor)obj2).d_name;

				return str1.compareToIgnoreCase(str2);
			}
  }
  //-----------------------------------------------------------------------------------------------
	static class CompareLevel implements Comparator
	{
			/**
			 * Floors are ordered by bottom only, converted to meters so floors in different units
			 * compare correctly.
			 */
			public int compare( Object obj1, Object obj2 )
			{
				Unit unit = SI.METER;

				double dbl1 = ((Floor)obj1).d_bottom.getValue(unit);
				double dbl2 = ((Floor)obj2).d_bottom.getValue(unit);

				return Double.compare(dbl1, dbl2);
			}
  }

  public void addDomain(PyroMod domain)
  {
  	d_domainHelper.addDomain(domain);
  }

  public void removeDomain(PyroMod domain)
  {
  	d_domainHelper.removeDomain(domain);
  }
  public Set<PyroMod> getDomains()
  {
  	return d_domainHelper.getDomains();
  }

	@Override
  public String getTypeDescription()
	{
		return "Floor";
	}
}
