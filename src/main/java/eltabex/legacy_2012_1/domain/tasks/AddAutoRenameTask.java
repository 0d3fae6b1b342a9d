/*
 * Adds objects to a parent as AddTask does, but on the first run it first gives each object a
 * unique name within the parent's category root, when that root is a Composite that keys its
 * members by name. Later runs, such as a redo after undo, skip renaming and keep the names already
 * set. Undo is inherited from AddTask and leaves the names as they are.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.managers.Util;
import eltabex.legacy_2012_1.treeview.TVEntryPoints;

public class AddAutoRenameTask<V extends IPyroObject>
	extends
		AddTask<V>
{
	private boolean d_renamed;
	
	
	public AddAutoRenameTask(Composite<V> parent, V ... objs)
	{
		super(parent, objs);
		d_renamed = false;
	}
	public AddAutoRenameTask(Composite<V> parent, Collection<? extends V> objs)
	{
		super(parent, objs);
		d_renamed = false;
	}
	
	
	public void run()
	{
		if (!d_renamed)
		{
			PyroMod domain = getDomain();
			Composite<V> parent = getParent();
			if (domain != null && INamed.class.isAssignableFrom(parent.getType()))
			{
				Object root = TVEntryPoints.ep(parent).getCategoryRoot(domain, parent);
				if (root instanceof Composite<?> && TVEntryPoints.ep(root).keysMembersByName(domain, root))
				{
					Set<String> newNames = new HashSet<String>();
					for (V obj : getObjects())
					{
						// Each chosen name goes into newNames, which is passed to the next
						// getUniqueName call together with the root.
						String newName = Util.getUniqueName((Composite<? super V>)root, obj, newNames);
						newNames.add(newName);
						((INamed)obj).setName(newName);
					}
				}
			}
			d_renamed = true;
		}
		super.run();
	}
}
