package eltabex.legacy_2012_1.thunderheadeng.gui;

/**
 *	Subclasses AbstractCommand to add the position of the MRU
 *
 */
public class MRUCommand extends AbstractCommand {
	protected int d_index;
	
	public MRUCommand(String name, int index) {
		// No second constructor argument is given; d_index records the position in the list.
		super(name, null);
		d_index = index;
	}
}
