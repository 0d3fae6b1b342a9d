/*
 * Builds one composite task that files boundary vents by mesh. Its subtasks, in queue order,
 * create the shared parent group under the obstructions if it is absent, then for each grid create
 * a child group named after that grid if it is absent, then add that grid's vents to the child
 * group. Nothing in the model changes until the composite task runs.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.List;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public class AddGridBoundaryVentsTask
		extends
			CompositeTask<PyroMod>
{
	private static final String GRID_BOUNDARY_VENT_PARENT = Intl.intl("Mesh Boundary Vents");

	public AddGridBoundaryVentsTask(PyroMod mediator, List<Pair<Grid, List<Vent>>> gridVentMap)
	{
		super(mediator);
		ModelComposite gridCompsParent = findComposite(mediator.getObstructions(), GRID_BOUNDARY_VENT_PARENT, 0);

		for (Pair<Grid, List<Vent>> entry : gridVentMap)
		{
			String gridCompName = String.format(Intl.intl("Vents for %s"), entry.v1.getName());

			ModelComposite gridComp = findComposite(gridCompsParent, gridCompName, null);

			addTask(new AddTask<Vent>(gridComp, entry.v2));
		}
	}

	/**
	 * A composite that is found is reused and no task is queued. A new one is built at once but is
	 * attached only when its queued InsertTask (at insertIndex, 0 for the top group) or AddTask
	 * runs, so later lookups and the vent AddTask can refer to it before it is in the tree.
	 */
	private ModelComposite findComposite(ModelComposite parent, String name, Integer insertIndex)
	{
		ModelComposite composite = parent.find(name, ModelComposite.class, false);
		if (composite == null)
		{
			composite = new ModelComposite(name);
			if (insertIndex != null)
				addTask(new InsertTask<ModelComposite>(parent, insertIndex, composite));
			else
				addTask(new AddTask<ModelComposite>(parent, composite));
		}
		return composite;
	}

}
