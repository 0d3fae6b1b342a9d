package eltabex.legacy_2012_1.domain.tasks;

import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;

/**
 * Run set name on object, saving old name
 */
public class SetNameTask extends AUndoableTask
{
	private final INamed d_obj;
	private String d_name;
	
	
	public SetNameTask(INamed obj, String newName)
	{
		d_obj = obj;
		d_name = newName;
	}


	/**
	 * @see Undoable#undo()
	 */
	public void undo()
	{
		run();
	}
	
	
	/**
	 * @see Runnable#run()
	 */
	public void run()
	{
		// want to set name, undo will run and swap again
		String name = d_name;
		// The field now holds the old name, so calling run again restores it.
		d_name = d_obj.getName();
		d_obj.setName(name);
	}	
}
