package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Superclass of move and copy operation
 */
public abstract class TransformTask extends CompositeTask<PyroMod>
{
	// Each subclass needs to provide an object that will transform
	// an object in the given iteration.  That is,
	// for move operations, it translates the object by one
	// offset, for copy iteration n, it translates the copy by n
	// offsets.
	// The object it returns should be fed into taskTransformObject
	// for the various objects to give to the task tree
	protected abstract Object getXFormForIteration(int it);
	// subclasses will give back the approparate task for the given
	// xform returned from getXFormForIteration
	protected abstract Task taskTransformObject(
			FDSObject obj, Object o);
	
	public static final int 
		MODE_MOVE = 0,
		MODE_COPY = 1
	;
	
	private final PyroMod d_mediator;
	private final Collection<? extends FDSObject> d_objs;
	private final int d_n;
	private final int d_mode;
		
	public TransformTask(PyroMod pyMod, 
			Collection<? extends FDSObject> objs, int mode, int n)
	{
		super(pyMod);
		d_mediator = pyMod;
		d_objs = objs;
		d_n = n;
		d_mode = mode;
	}

	public int getEst() 
	{ return Task.MEDIUM; }
	
	/**
	 * Any mode other than MODE_MOVE or MODE_COPY queues no tasks at all.
	 */
	public void queueBeginRuntimeTasks()
	{
		// switch on the mode
		switch(d_mode)
		{
		case MODE_COPY:
			// Add the composite copy task
			queueCopyTasks();
			return;
		
		case MODE_MOVE:
			queueMoveTasks();
			return;
		}
	}

	/**
	 * Copy mode: makes n copies of every object, where copy k is shifted by k offsets, and selects
	 * the originals together with all the copies.
	 */
	private void queueCopyTasks()
	{
		try
		{
			// Create a task to add things to
			CompositeTask<PyroMod> copies =
				new CompositeTask<PyroMod>(d_mediator);

			// We'll add all our new objects to this guy and
			// select them all at the end of the task
			List<FDSObject> selObjs = new ArrayList<FDSObject>();
			// The originals are put in the selection first, so they stay selected next to their
			// copies.
			selObjs.addAll(d_objs);

			// We do the iterations as the outer loop
			for (int i = 0; i < d_n; i++)
			{
				// get a transform that yields this re-offset
				Object xForm = getXFormForIteration(i+1);
				for (FDSObject obj : d_objs)
				{
					// Clone so we get all the properties
					FDSObject newObject = (FDSObject)obj.clone();
					// Our new name is the old name plus [n]
					newObject.taskSetName(obj.getName() + "[" + (i+1) + "]").run();
					
					// Do the transform
					taskTransformObject(newObject, xForm).run();

					// Find where we add to
					FDSComposite parent = obj.getParent();
					// Objects with no parent go under the mediator's obstructions.
					if (parent == null)
						parent = d_mediator.getObstructions();
					
					copies.addTask(parent.taskAdd(newObject));
					// make sure this can be selected as well
					selObjs.add(newObject);
				}
			}
			
			// Create the select task
			SelectTask wrapper = new SelectTask(d_mediator, selObjs);
			// The adds are wrapped in the select task, so they run as part of selecting the new
			// objects.
			wrapper.addTask(copies);

			addTask(wrapper);
		}
		catch (Throwable thrown)
		{
			// pass any checked exception on unchanged
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Move mode: each object is shifted by one offset; n is ignored.
	 */
	private void queueMoveTasks()
	{
		// get a transform that yields this offset
		Object xForm = getXFormForIteration(1);
		for (FDSObject obj : d_objs)
		{
			addTask(taskTransformObject(obj, xForm));
		}
	}

	/**
	 * An unchecked cast to a generic Throwable type lets a checked exception be thrown without
	 * declaring it; this method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
