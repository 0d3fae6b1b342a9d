package eltabex.domain.tasks;

import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;

import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Pair;

/**
 * <p>Task that inserts into a {@link ModelComposite} a list of specified vents mapped
 * by grid, by delegating to a collection of {@link AddTask}s.</p>
 *
 * <p><b>Notes:</b></p>
 * <p>The caller supplies a list of Pair&lt;g,l&gt; entries, each containing a
 * list l of vents to assign to grid g. This task then searches the domain's
 * obstructions for a global grid-vent composite; if none is found, a task inserting
 * a new one at the front is added.</p>
 *
 * <p>Next, for each grid-vent entry, a matching sub-composite is located
 * (or a task adding a new one is added) and a task adding the vents to it is added.</p>
 *
 * <p><b>Specification:</b></p>
 * <p>On {@link #run()}, missing composites are added and then the vents are
 * added to their grid composites. On {@link #undo()}, these additions are reversed.</p>
 *
 */
public class AddGridBoundaryVentsTask extends CompositeTask<PyroMod>
{

    private static final String GRID_BOUNDARY_VENT_PARENT = Intl.intl("Mesh Boundary Vents");

    public AddGridBoundaryVentsTask(PyroMod mediator, List<Pair<Grid, List<Vent>>> gridVentMap)
    {
        super(mediator);

        // Locate the global parent grid-vent composite. If none exists, create
        // one and insert it at the front.
        ModelComposite gridCompsParent = findComposite(mediator.getObstructions(), GRID_BOUNDARY_VENT_PARENT, 0);

        // Ensure for each grid a corresponding vent subcomposite. If it doesn't exist,
        // add it at the end.
        for (Pair<Grid, List<Vent>> entry : gridVentMap)
        {
            String gridCompName = String.format(Intl.intl("Vents for %s"), entry.v1.getName());
            // A null index means a newly created grid composite is appended at the end.
            ModelComposite gridComp = findComposite(gridCompsParent, gridCompName, null);
            // Add the grid's vents to its subcomposite
            addTask(new AddTask<>(gridComp, entry.v2));
        }
    }

    //--------------------------------------------------------------------------

    private ModelComposite findComposite(ModelComposite parent, String name, Integer insertIndex)
    {
        // Lookup runs at construction against the current model, so the find results go stale if
        // the model changes before run.
        ModelComposite composite = parent.find(name, ModelComposite.class, false);
        if (composite == null)
        {
            // The composite is built now but is only attached when the queued insert or add task
            // runs. Sub-tasks are queued in order, so the parent composite is added before the
            // vents that go into it.
            composite = new ModelComposite(name);
            if (insertIndex != null)
            {
                addTask(new InsertTask<>(parent, insertIndex, composite));
            } else
            {
                addTask(new AddTask<>(parent, composite));
            }
        }
        return composite;
    }

}
