package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.gui.Mediator;

/**
 * This class is a task that consists of a set of tasks grouped in order. It should be used
 * when a set of tasks performing a certain operation need to be grouped together and enacted
 * as one.
 * 
 * @param <T> the type of the mediator in which the task is applied to.
 */
public class CompositeTask<T extends Mediator> implements Task
{
	/**
	 * These states decide which list addTask fills. Tasks added before run go to the predetermined
	 * list, and tasks added from the queue hooks go to the first or last lists.
	 */
	private static final int STATE_PREDETERMINEDTASKS = 0;
	private static final int STATE_FIRSTRUNTIMETASKS = 1;
	private static final int STATE_LASTRUNTIMETASKS = 2;
	private static final int STATE_TASKADDINGCOMPLETE = 3;

	/**
	 * Queues all of the tasks to be performed first
	 */
	protected void queueBeginRuntimeTasks()
	{

	}

	/**
	 * Queues all of the tasks to be performed last
	 */
	protected void queueEndRuntimeTasks()
	{

	}

	private int d_state;
	private List<Task> d_currentAddTasks;
	private List<Task> d_predeterminedTasks;
	private List<Task> d_firstRuntimeTasks;
	private List<Task> d_lastRuntimeTasks;
	private final Set<T> d_mediators;

	public CompositeTask(T mediator)
	{
		// A null mediator gives a task that pauses and resumes nothing.
		this(mediator != null ? Sets.fromArrayIHS(mediator)
			: new IdentityHashSet<T>());
	}

	public CompositeTask(Set<T> mediators)
	{
		d_state = STATE_PREDETERMINEDTASKS;
		// The mediators are copied, so later changes to the caller's set have no effect.
		d_mediators = new IdentityHashSet<T>(mediators);
	}

	/**
	 * Returns the set of mediators this task is applied to.
	 */
	public final Set<T> getDomains()
	{
		return d_mediators;
	}

	/**
	 * Adds a task to be executed when this task is run.
	 * <BR>
	 * <BR>
	 * It is important that the events fired off from this task be executed in
	 * the order that they are added to this empty task.
	 */
	public void addTask(Task t)
	{
		// EmptyTask and null are ignored, so adding them never creates a list.
		if (t == EmptyTask.INSTANCE)
			return;

		assert d_predeterminedTasks == null || d_firstRuntimeTasks == null
			|| d_lastRuntimeTasks == null;

		if (t == null)
			return;

		List<Task> tasks = getCurrentTasks();
		tasks.add(t);
	}

	private List<Task> getCurrentTasks()
	{
		switch (d_state)
		{
			case STATE_LASTRUNTIMETASKS:
				if (d_lastRuntimeTasks == null)
					d_lastRuntimeTasks = new ArrayList<Task>();
				return d_lastRuntimeTasks;

			case STATE_FIRSTRUNTIMETASKS:
				if (d_firstRuntimeTasks == null)
					d_firstRuntimeTasks = new ArrayList<Task>();
				return d_firstRuntimeTasks;

			case STATE_PREDETERMINEDTASKS:
				if (d_predeterminedTasks == null)
					d_predeterminedTasks = new ArrayList<Task>();
				return d_predeterminedTasks;

			// In the complete state, the assert fails. Without assertions, addTask throws
			// NullPointerException, so tasks cannot be added after the first run.
			default:
				assert false;
				return null;
		}
	}

	/**
	 * This method returns whether or not the change to the mediator represented by this
	 * task can be undone through a call to undo().
	 * <BR>
	 * <BR>
	 * This is typically true, unless something to the effect of overwriting a variable
	 * has occurred. In this case, the state before this occurred cannot be restored until
	 * afterward.
	 */
	@Override
	public boolean canUndo()
	{
		if (canUndoList(d_predeterminedTasks) && canUndoList(d_firstRuntimeTasks)
			&& canUndoList(d_lastRuntimeTasks))
		{
			return true;
		}
		return false;
	}

	/**
	 * Helper method for determining if the input tasks can be undone
	 */
	private boolean canUndoList(List<Task> list)
	{
		if (list == null)
			return true;
		for (Task t : list)
		{
			if (!t.canUndo())
				return false;
		}
		return true;
	}

	/**
	 * Returns the estimated level of complexity for this task.
	 * This number is arbitrary, but is should reflect in the
	 * ordering of the relative time it would take to perform
	 * this task.
	 */
	@Override
	public int getEst()
	{
		int est = 0;

		int predetEst = getListEst(d_predeterminedTasks);
		int firstEst = getListEst(d_firstRuntimeTasks);
		int lastEst = getListEst(d_lastRuntimeTasks);

		if (predetEst > est)
			est = predetEst;
		if (firstEst > est)
			est = firstEst;
		if (lastEst > est)
			est = lastEst;

		return est;
	}

	/**
	 * Helper method for getting an estimated level of complexity for the input tasks
	 */
	public int getListEst(List<Task> list)
	{
		// The overall estimate is the maximum over all tasks, not the sum.
		int est = 0;
		if (list == null)
			return est;
		for (Task t : list)
		{
			if (t.getEst() > est)
				est = t.getEst();
		}
		return est;
	}

	/**
	 * Restores the mediators, which are parents of this task, to the state they were in
	 * before this task has been run.
	 * <BR>
	 */
	@Override
	public void undo()
	{
		// Hold off mediator updates while the tasks are undone
		pauseUpdates();

		// Undo is the exact reverse of run: last tasks, then predetermined, then first, and each
		// list from back to front.
		undoList(d_lastRuntimeTasks);
		undoList(d_predeterminedTasks);
		undoList(d_firstRuntimeTasks);

		// Resume is not in a finally block, so an exception from a task leaves the mediators
		// paused.
		resumeUpdates();
	}

	/**
	 * Helper method for the undoing the input tasks
	 */
	private void undoList(List<Task> list)
	{
		if (list == null)
			return;
		ListIterator<Task> revIt = list.listIterator(list.size());
		while (revIt.hasPrevious())
		{
			revIt.previous().undo();
		}
	}

	/**
	 * Runs the queued tasks: the first runtime tasks, then the predetermined tasks, then
	 * the last runtime tasks.
	 */
	@Override
	public void run()
	{
		// Hold off mediator updates while the tasks are run
		pauseUpdates();

		// The queue hooks run only on the first run. A repeat run, for example a redo, replays the
		// same lists without queueing them again.
		if (d_state != STATE_TASKADDINGCOMPLETE)
		{
			d_state = STATE_FIRSTRUNTIMETASKS;
			queueBeginRuntimeTasks();
			d_state = STATE_LASTRUNTIMETASKS;
			queueEndRuntimeTasks();
			d_state = STATE_TASKADDINGCOMPLETE;
		}

		runList(d_firstRuntimeTasks);
		runList(d_predeterminedTasks);
		runList(d_lastRuntimeTasks);

		resumeUpdates();
	}

	/**
	 * Executes the input list of tasks
	 */
	private void runList(List<Task> list)
	{
		if (list == null)
			return;
		for (Task t : list)
		{
			t.run();
		}
	}

	/**
	 * Calls mediator.pauseUpdates(listenToEvents) for each mediator that this event is
	 * concerned with.
	 */
	protected void pauseUpdates(boolean listenToEvents)
	{
		for (T med : d_mediators)
		{
			med.pauseUpdates(listenToEvents);
		}
	}

	/**
	 * Calls mediator.pauseUpdates() for each mediator that this event is concerned with.
	 */
	protected void pauseUpdates()
	{
		for (T med : d_mediators)
		{
			med.pauseUpdates();
		}
	}

	/**
	 * Calls mediator.resumeUpdates() for each mediator that this event is concerned with.
	 */
	protected void resumeUpdates()
	{
		for (T med : d_mediators)
		{
			med.resumeUpdates();
		}
	}
}
