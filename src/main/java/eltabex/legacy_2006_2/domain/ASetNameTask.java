package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * This is an abstract base class for implementing tasks to set the name of a IPyroObject object.
 * <p>
 * 
 */
public abstract class ASetNameTask implements Task {

	private final String d_newName;
	private String d_oldName;

    /**
     * Gets the name of the pyro manager object.
     */
    protected abstract String getName();

	/**
	 * Sets the name of the pyro manager object.
	 * 
	 * @param name the new name to set
	 */
	protected abstract void setName(String name);

	/**
	 * Creates a task object to manage renaming a IPyroManager object.
	 * 
	 * @param name the new name to set for the object.
	 */
	public ASetNameTask(String name) {
		d_newName = name;
    }

    public boolean canUndo() { return true; }

    public int getEst() { return Task.SHORT; }


	public void undo() {
        // undo before run sets the name to null, since the old name is only captured in run.
        setName(d_oldName);
	}

	public void run() {
        // The old name is read at run time, not at construction, so a rename made in between is
        // what undo restores.
        d_oldName = getName();		// save name for undo
        setName(d_newName);
	}
}
