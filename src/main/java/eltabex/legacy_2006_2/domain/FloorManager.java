/*
 * Keeps the model's floors in a name-keyed table and serves them through the APyroDomainManager
 * contract. Changes go through tasks: taskAddAll and taskRemoveAll route to the protected add and
 * remove, which update the table, call the base class and fire a FloorDomainEvent.
 * taskAddDefaultFloor and taskAddFloorFromObst build a floor and hand it to the inherited taskAdd.
 * The table must be supplied with setFloors before any other call.
 */
package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.events.FloorDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class FloorManager extends APyroDomainManager<String, Floor>
{
	/**
	 * Name-to-floor table supplied by setFloors and stored as given, so the caller and this
	 * manager share its entries; it stays null until then.
	 */
	private Hashtable<String, Floor> d_floors;

	public FloorManager(PyroMod mediator)
	{
	}

	/**
	 * Use this method to set the internal Map
	 */
	public void setFloors(Hashtable<String, Floor> floors)
	{
	  d_floors = floors;
	}

	public Task taskAddDefaultFloor()
	{
		// Builds a floor named Default with its numeric arguments in meters, then returns the
		// ordinary add task for it.
		Floor f = new Floor("Default", 0, 3, SI.METER, null);

		return taskAdd(f);
	}
	/**
	 * The floor is built inside queueBeginRuntimeTasks, so the obstruction bounds are read when
	 * the composite queues its tasks rather than at this call. The new floor spans from the lowest
	 * to the highest z of the obstructions.
	 */
	public Task taskAddFloorFromObst(final Collection<? extends FDSObject> obsts)
	{
		return new CompositeTask<PyroMod>(getDomains())
		{
			protected void queueBeginRuntimeTasks()
			{
				// Span the floor over the height of the obstructions
				//
				UnitPoint3D min = FDSComposite.getMinPoint(new FDSObjectIterator(obsts, false));
				UnitPoint3D max = FDSComposite.getMaxPoint(new FDSObjectIterator(obsts, false));

				Floor newFloor = new Floor("Floor", min.zu(), max.zu(), null);

				// Make this a unique name
				//
				addTask(FloorManager.this.taskMakeUnique(newFloor));

				addTask(FloorManager.this.taskAdd(newFloor));
			}
		};
	}
	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#add(java.lang.Object)
	 */
	protected boolean add(Floor floor)
	{
		// Floors are keyed by name: a floor whose name is already present is rejected with false,
		// without touching the base class or firing an event.
		if (d_floors.containsKey(floor.getName()))
		{
			return false;
		}
		else
		{
			d_floors.put(floor.getName(), floor);
		  super.add(floor);

		  // send an event
			fireDomainEvent(new FloorDomainEvent(this, floor, PyroDomainEvent.OBJECT_ADDED));
		}

		return true;
	}

	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#remove(java.lang.Object)
	 */
	protected boolean remove(Floor floor)
	{
		// Removal goes by name, so whichever stored floor has that name is removed and passed to
		// the base class. The event still carries the argument.
		Floor val = d_floors.remove(floor.getName());

		if (val == null)
		{
			return false;
		}
		else
		{
			super.remove(val);

			// send an event
			fireDomainEvent(new FloorDomainEvent(this, floor, PyroDomainEvent.OBJECT_REMOVED));
		}

		return true;
	}

	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#taskAddAll(java.util.Collection)
	 */
	public Task taskAddAll(final Collection<? extends Floor> floors)
	{
		// The anonymous subclass routes the task's add and remove calls to this manager's own
		// methods, which keep the table, the base class and the events in step.
		return new APyroManAddTask<String, Floor>(this, floors)
		{
			public boolean add(Floor floor)
			{
			  return FloorManager.this.add(floor);
			}
			public boolean remove(Floor floor)
			{
			  return FloorManager.this.remove(floor);
			}
		};
	}

	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#taskRemoveAll(java.util.List, java.util.List)
	 */
	public Task taskRemoveAll(final List<Floor> objs, List<Floor> replacements)
	{
		// Same routing as taskAddAll, so replacing floors also goes through the name checks and
		// events of add and remove.
		return new APyroManReplaceTask<String, Floor>(this, objs, replacements)
		{
			public boolean add(Floor floor)
			{
			  return FloorManager.this.add(floor);
			}
			public boolean remove(Floor floor)
			{
			  return FloorManager.this.remove(floor);
			}
		};
	}

	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#contains(java.lang.Object)
	 */
	public boolean contains(String name)
	{
		// A null name throws, since Hashtable rejects null keys.
		return get(name) != null;
	}
	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#get(java.lang.Object)
	 */
	public Floor get(String name)
	{
		return d_floors.get(name);
	}

	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#get(java.lang.Object)
	 */
	public Floor get(Floor floor)
	{
		return get(floor.getName());
	}
	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#canMakeUnique(eltabex.legacy_2006_2.domain.IPyroObject)
	 */
	public boolean canMakeUnique(Floor obj)
	{
		return true;
	}

	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#taskMakeUnique(eltabex.legacy_2006_2.domain.IPyroObject)
	 */
	public Task taskMakeUnique(Floor obj)
	{
		return new AMakeUniqueNameTask<Floor>(getDomains(), obj)
		{
			protected Task taskMakeUnique(final Floor obj)
			{
				// The new name comes from getUniqueName checked against this manager's current
				// floors and is applied through the floor's own rename task.
				return obj.taskSetName(APyroDomainManager.getUniqueName(FloorManager.this, obj.getName()));
			}
		};
	}

	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#describeObject(eltabex.legacy_2006_2.domain.IPyroObject)
	 */
	public String describeObject(Floor floor)
	{
		return floor.getName();
	}

	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#size()
	 */
	public int size()
	{
		return d_floors.size();
	}

	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#isEmpty()
	 */
	public boolean isEmpty()
	{
		return d_floors.isEmpty();
	}

	/**
	   * @see eltabex.legacy_2006_2.domain.APyroDomainManager#toArray()
	   */
	public Floor[] toArray()
	{
		// Values come out in the table's internal hash order, neither sorted nor in insertion
		// order.
		return d_floors.values().toArray(new Floor[size()]);
	}

	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#toArray(K[])
	 */
	public Floor[] toArray(Floor[] a)
	{
	  return d_floors.values().toArray(a);
	}

	/**
	 * Return the class of V
	 */
	public Class<Floor> getVClass()
	{
		return Floor.class;
	}

	/**
	 * Return the class of K
	 */
	public Class<String> getKClass()
	{
		return String.class;
	}

	/**
	 * @see eltabex.legacy_2006_2.domain.APyroDomainManager#toCollection()
	 */
	public Collection<? extends Floor> toCollection()
	{
	  // Returns the table's live values view, so it reflects later adds and removes.
	  return d_floors.values();
	}
	/** Iterate all values
	*/
	public Iterator<Floor> iterator()
	{
		return d_floors.values().iterator();
	}
}
