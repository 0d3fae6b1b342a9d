// Stand-in for the maker's thunderheadeng library (not available): a unit of work that a TaskManager runs, undoes and redoes.
package thunderheadeng.util;

/** Interface for a task usable in a {@link TaskManager}.
  */
public interface Task extends Runnable
{
	/**
	 * TaskManager only runs MEDIUM tasks under a wait cursor; SHORT and LONG both run directly
	 * on the calling thread.
	 */
	int SHORT  = 0; //completes in an instant
	int MEDIUM = 1; //takes some seconds, needs wait cursor
	int LONG   = 2; //takes a long time

	boolean canUndo();
	void undo();
	/** Return one of the above constants */
	int getEst();
} //end of interface Task
