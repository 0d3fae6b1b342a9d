package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CompositeTask;

/**
 * Fill the specified grids with the particle.
 */
public class FillGridsWithPartsTask extends CompositeTask<PyroMod> {
    private final ModelComposite d_root;
    private final String d_baseID;
    private final Collection<? extends Grid> d_grids;
    private final Particle d_particle;
    private final PartCloud.IDropletCount d_initDropCount;
    private final PartCloud.IInsertion d_insertion;
    private List<IPyroObject> d_addedObjects;
    private final boolean d_distributeQuantities;
    
    /**
     * Create the fill-grid-with-parts task.
     * 
     * @param mediator the domain
     * @param rootComp the obstruction root component
     * @param baseID base identifer, or <code>null</code> to auto-gen
     * @param grids the grids to fill
     * @param particle the particle used to fill the grids
     * @param initDropCount the initial droplet count
     * @param insertion the particle insertion
     * @param distributeQuantities <code>true</code> indicates quantities of
     *   particles and amount of materials should be scaled by grid volume
     *   relative to total volume.
     */
    public FillGridsWithPartsTask(PyroMod mediator, ModelComposite rootComp,
            String baseID, Collection<? extends Grid> grids, 
            Particle particle, PartCloud.IDropletCount initDropCount,
            PartCloud.IInsertion insertion, boolean distributeQuantities)
    {
        super(mediator);
        d_root = rootComp;
        d_baseID = baseID;
        d_grids = grids;
        d_particle = particle;
        d_initDropCount = initDropCount;
        d_insertion = insertion;
        d_addedObjects = new ArrayList<IPyroObject>();
        d_distributeQuantities = distributeQuantities;
    }
    
    /**
     * Create the fill-grid-with-parts task using the obstruction root.
     * 
     * @param mediator the domain
     * @param baseID base identifer, or <code>null</code> to auto-gen
     * @param grids the grids to fill
     * @param particle the particle used to fill the grids
     * @param initDropCount the initial droplet count
     * @param insertion the particle insertion
     * @param distributeQuantities see other ctor
     */
    public FillGridsWithPartsTask(
            PyroMod mediator, String baseID, Collection<? extends Grid> grids, 
            Particle particle, PartCloud.IDropletCount initDropCount,
            PartCloud.IInsertion insertion, boolean distributeQuantities)
    {
        this(mediator, mediator.getObstructions(), baseID, grids, particle, 
                initDropCount, insertion, distributeQuantities);
    }

    @Override
    protected void queueBeginRuntimeTasks() {
        // An empty grid list adds nothing, not even the cloud group.
        if(d_grids.isEmpty()) return;
        List<PartCloud> clouds = createGridClouds(
                d_grids, d_particle, d_initDropCount, d_insertion,
                d_distributeQuantities);
        // Every grid may be skipped when scaled quantities round to zero; then no group is created
        // either.
        if(clouds.isEmpty()) return;

        d_addedObjects.addAll(clouds);
        
        // get the cloud group
        String groupName = Intl.intl("Particle Clouds");
        // The existing group is reused by its localized name and is only created when missing; it
        // is recorded as added only when this task creates it.
        ModelComposite cloudGroup = d_root.find(
                groupName, ModelComposite.class, false);
        if(cloudGroup == null) {
            cloudGroup = new ModelComposite(groupName);
            addTask(new AddTask<>(d_root, cloudGroup));
            d_addedObjects.add(cloudGroup);
        }
        
        // add the particles
        addTask(new AddTask<>(cloudGroup, clouds));
    }
    
    /** Get the object added to the model. */
    public List<IPyroObject> getAddedObjects() {
        return d_addedObjects;
    }
    
    private List<PartCloud> createGridClouds(
            Collection<? extends Grid> grids, Particle particle,
            PartCloud.IDropletCount initDropCount, 
            PartCloud.IInsertion totInsertion, boolean distribute)
    {
        // All volumes are converted to one unit so the fractions compare like with like.
        Unit volUnit = SIUS.unit(UnitSystem.VOLUME);
        UnitDouble totVolume = new UnitDouble(0.0, volUnit);
        List<UnitDouble> volumes = new ArrayList<UnitDouble>(grids.size());
        for(Grid grid : grids) {
            UnitDouble volume = grid.getVolume();
            totVolume = totVolume.add(volume);
            volumes.add(volume);
        }
        
        List<PartCloud> clouds = new ArrayList<PartCloud>();
        int ix = 0;
        for(Grid grid : grids) {
            // get %-volume this grid represents
            UnitDouble volume = volumes.get(ix++);
            // Fraction of total volume; grids of 2 and 6 m3 get 0.25 and 0.75. A total volume of
            // zero gives NaN.
            double volFrac = volume.getValue(volUnit) / totVolume.getValue(volUnit);

            // scale the initial number of particles
            PartCloud.IDropletCount count = initDropCount;
            // Only constant counts are scaled; other count kinds are used unchanged for every
            // grid.
            if(distribute && initDropCount instanceof PartCloud.ConstDropletCount) {
                int totNumDrops = initDropCount.getNumDrops(null);
                // Rounds per grid, so the sum can differ from the total; 10 drops over three equal
                // grids gives 3 each, 9 in all. Grids that get zero are left with no cloud.
                int numDrops = (int) Math.round(totNumDrops * volFrac);
                if(numDrops == 0)
                    continue;
                count = new PartCloud.ConstDropletCount(numDrops);
            }
            
            // scale the mass flow rate
            PartCloud.IInsertion insertion = totInsertion;
            if(distribute && totInsertion instanceof PartCloud.InsertPeriodically) {
                PartCloud.InsertPeriodically perInsert =
                        (PartCloud.InsertPeriodically) totInsertion;
                UnitDouble totMass = perInsert.massPerTime;
                // 2 kg/s over grids at fractions 0.25 and 0.75 gives 0.5 and 1.5 kg/s; a grid that
                // gets zero mass gets no cloud.
                UnitDouble mass = totMass.scale(volFrac);
                if(mass.getValueNoUnit() == 0.0)
                    continue;
                insertion = new PartCloud.InsertPeriodically(perInsert.dt, mass);
            }

            // create the part cloud
            AABox gridBounds = new AABox();
            grid.getGeom().getBoundingBox(gridBounds);

            String name = getCloudName(grid, particle);
            PartCloud cloud = new PartCloud(name, particle, new AABoxGeom(gridBounds));
            cloud.setInsertion(insertion);
            cloud.setInitDrops(count);
            // Clouds are created hidden.
            cloud.setVisible(false);
            clouds.add(cloud);
        }
        
        return clouds;
    }
    
    private String getCloudName(Grid g, Particle p) {
        // With a base ID, every cloud shares that suffix after its grid name; otherwise the
        // particle name is used.
        if(d_baseID != null)
            return g.getName() + " " + d_baseID;
        return String.format(Intl.intl("%1$s %2$s cloud"), g.getName(),
                p.getName());
    }
}
