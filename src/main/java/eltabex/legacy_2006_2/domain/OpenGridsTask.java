package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;

/**
 * This run-time task adds six invisible vents on the boundary of each
 * given grid.  The vents of all grids are placed under a composite
 * obstruction in the model named "Grid Boundary Vents", and use the
 * material named "OPEN".  These objects are inserted into the model,
 * but not hooked up to any control.
 */
public class OpenGridsTask
    extends CompositeTask<PyroMod>
{
    /** Well-known composite name for boundary obstructions. */
    private static final String GRID_BOUNDARY_VENT_PARENT =
        "Grid Boundary Vents";

    /**
     * Grids that will have boundary planes created around them.
     */
    private final Collection<? extends Grid> d_grids;

    /**
     * The mediator object that will be manipulated.
     */
    private final PyroMod d_mediator;

    /**
     * Constructor.
     *
     * @param mediator The mediator object that will be manipulated.
     * @param grids The grids to surround with boundary vents.
     */
    public OpenGridsTask(PyroMod mediator,
                         Collection<? extends Grid> grids)
    {
        // The grids collection is stored by reference and read only when the runtime tasks are
        // queued.
        super(mediator);
        d_grids = grids;
        d_mediator = mediator;
    }

    protected void queueBeginRuntimeTasks()
    {
        // With no grids, nothing is queued, and no composite is created or selected.
        if (d_grids.isEmpty())
            return;

        // Add some ventilations around the grids; make the ventilations
        // invisible so the rendering doesn't look so damn funny.

        Unit lu = Geometry.GEOM_LENGTH_UNIT;

        MaterialList mats = d_mediator.getMaterials();
        // If no material named "OPEN" exists, this is null and the vents are created with a null
        // material.
        Material openMat = mats.get("OPEN");
        List<FDSComposite> addedObsts =
            new ArrayList<>(d_grids.size());

        for (Grid g : d_grids)
        {
            Point3d min = g.getMinPoint().getPoint3dValue(lu);
            Point3d max = g.getMaxPoint().getPoint3dValue(lu);
            // Each pair of vents covers the min and max face of one axis: the two corners share
            // that axis coordinate, so each vent is a flat face of the grid box.
            Vent v1 = new Vent(
                new UnitPoint3D(min.x, min.y, min.z, lu),
                new UnitPoint3D(min.x, max.y, max.z, lu),
                "Vent Min X for " + g.getName(),
                openMat);
            Vent v2 = new Vent(
                new UnitPoint3D(max.x, min.y, min.z, lu),
                new UnitPoint3D(max.x, max.y, max.z, lu),
                "Vent Max X for " + g.getName(),
                openMat);
            Vent v3 = new Vent(
                new UnitPoint3D(min.x, min.y, min.z, lu),
                new UnitPoint3D(max.x, min.y, max.z, lu),
                "Vent Min Y for " + g.getName(),
                openMat);
            Vent v4 = new Vent(
                new UnitPoint3D(min.x, max.y, min.z, lu),
                new UnitPoint3D(max.x, max.y, max.z, lu),
                "Vent Max Y for " + g.getName(),
                openMat);
            Vent v5 = new Vent(
                new UnitPoint3D(min.x, min.y, min.z, lu),
                new UnitPoint3D(max.x, max.y, min.z, lu),
                "Vent Min Z for " + g.getName(),
                openMat);
            Vent v6 = new Vent(
                new UnitPoint3D(min.x, min.y, max.z, lu),
                new UnitPoint3D(max.x, max.y, max.z, lu),
                "Vent Max Z for " + g.getName(),
                openMat);

            // Make these ugly nasty little guys invisible.
            v1.setVisible(false);
            v2.setVisible(false);
            v3.setVisible(false);
            v4.setVisible(false);
            v5.setVisible(false);
            v6.setVisible(false);

            // Glom all the ventilations under a single composite.
            FDSComposite parent =
                new FDSComposite("Vents for " + g.getName());
            // The per-grid composite is filled at once, outside undo, because it is new and is not
            // yet in the model.
            parent.taskAddAll(
                Arrays.asList(new Vent[] {v1, v2, v3, v4, v5, v6}))
                .run();
            addedObsts.add(parent);
        }

        // Fetch the existing boundary vent composite obstruction or
        // make a new one sibling to all the rest.
        //
        FDSComposite ventsParent = null;
        // Only the first top-level composite with the fixed name is reused, so repeated runs add
        // to that one composite instead of making new ones.
        for (FDSObject obj : d_mediator.getObstructions())
        {
            if (obj instanceof FDSComposite &&
                obj.getName().equals(
                    GRID_BOUNDARY_VENT_PARENT))
            {
                ventsParent = (FDSComposite)obj;

                addTask(ventsParent.taskAddAll(addedObsts));
                break;
            }
        }

        if (ventsParent == null)
        {
            // Insert the new boundary vent composite.
            ventsParent =
                new FDSComposite(GRID_BOUNDARY_VENT_PARENT);
            // A new parent is filled directly, and only its insertion at index 0 of the
            // obstructions is queued as an undoable task.
            ventsParent.taskAddAll(addedObsts).run();
            addTask(d_mediator.getObstructions().taskAdd(
                        ventsParent,
                        0));
        }

        // Make sure the boundary objects are selected after
        // completion.
        //
        addTask(new SelectTask(d_mediator, addedObsts));
    }
}
