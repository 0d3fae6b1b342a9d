// Stand-in for the maker's thunderheadeng library (not available): a task made of ordered sub-tasks, run and undone as one with mediator updates paused.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import thunderheadeng.gui.Mediator;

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
	private List<Task> d_predeterminedTasks;
	private List<Task> d_firstRuntimeTasks;
	private List<Task> d_lastRuntimeTasks;
	private final Set<T> d_mediators;

	public CompositeTask(T mediator)
	{
		// A null mediator gives a task that pauses and resumes nothing.
		this(mediator != null ? Collections.singleton(mediator) : Collections.<T>emptySet());
	}

	public CompositeTask(Set<T> mediators)
	{
		d_state = STATE_PREDETERMINEDTASKS;
		// The mediators are copied, so later changes to the caller's set have no effect.
		d_mediators = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
		d_mediators.addAll(mediators);
	}

	/**
	 * Returns the set of mediators this task is applied to.
	 */
	public final Set<T> getDomains()
	{
		return d_mediators;
	}

	/**
	 * Adds a task to be executed when this task is run. Tasks run in the order they are added;
	 * null and EmptyTask are ignored.
	 */
	public void addTask(Task t)
	{
		if (t == EmptyTask.INSTANCE || t == null)
			return;
		getCurrentTasks().add(t);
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

			default:
				// Tasks cannot be added after the first run.
				throw new IllegalStateException("CompositeTask already run");
		}
	}

	/**
	 * True when every sub-task can be undone.
	 */
	@Override
	public boolean canUndo()
	{
		return canUndoList(d_predeterminedTasks) && canUndoList(d_firstRuntimeTasks)
			&& canUndoList(d_lastRuntimeTasks);
	}

	private static boolean canUndoList(List<Task> list)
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
	 * The estimate is the largest of the sub-tasks' estimates.
	 */
	@Override
	public int getEst()
	{
		return Math.max(getListEst(d_predeterminedTasks),
			Math.max(getListEst(d_firstRuntimeTasks), getListEst(d_lastRuntimeTasks)));
	}

	private static int getListEst(List<Task> list)
	{
		int est = 0;
		if (list == null)
			return est;
		for (Task t : list)
			est = Math.max(est, t.getEst());
		return est;
	}

	/**
	 * Restores the mediators to the state they were in before this task has been run: the
	 * exact reverse of run.
	 */
	@Override
	public void undo()
	{
		pauseUpdates();
		try
		{
			undoList(d_lastRuntimeTasks);
			undoList(d_predeterminedTasks);
			undoList(d_firstRuntimeTasks);
		}
		finally
		{
			resumeUpdates();
		}
	}

	private static void undoList(List<Task> list)
	{
		if (list == null)
			return;
		ListIterator<Task> revIt = list.listIterator(list.size());
		while (revIt.hasPrevious())
			revIt.previous().undo();
	}

	/**
	 * Runs the queued tasks: the first runtime tasks, then the predetermined tasks, then
	 * the last runtime tasks.
	 */
	@Override
	public void run()
	{
		pauseUpdates();
		try
		{
			// The queue hooks run only on the first run. A repeat run, for example a redo, replays
			// the same lists without queueing them again.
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
		}
		finally
		{
			resumeUpdates();
		}
	}

	private static void runList(List<Task> list)
	{
		if (list == null)
			return;
		for (Task t : list)
			t.run();
	}

	/**
	 * Calls mediator.pauseUpdates(listenToEvents) for each mediator of this task.
	 */
	protected void pauseUpdates(boolean listenToEvents)
	{
		for (T med : d_mediators)
			med.pauseUpdates(listenToEvents);
	}

	/**
	 * Calls mediator.pauseUpdates() for each mediator of this task.
	 */
	protected void pauseUpdates()
	{
		for (T med : d_mediators)
			med.pauseUpdates();
	}

	/**
	 * Calls mediator.resumeUpdates() for each mediator of this task.
	 */
	protected void resumeUpdates()
	{
		for (T med : d_mediators)
			med.resumeUpdates();
	}
}
