/*
 * Builds one hidden particle cloud for each grid, sized to the grid's bounding box, when the task
 * begins at runtime. The clouds are added under a "Particle Clouds" group in the root composite.
 * When distribution is on, a constant droplet count or a periodic insertion mass is divided among
 * the grids by their share of the total volume, and grids whose share rounds to zero are skipped.
 * The objects created are kept for getAddedObjects.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.geom.PartCloud;
import eltabex.legacy_2012_1.domain.geom.PartCloud.ConstDropletCount;
import eltabex.legacy_2012_1.domain.geom.PartCloud.IDropletCount;
import eltabex.legacy_2012_1.domain.geom.PartCloud.IInsertion;
import eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class FillGridsWithPartsTask extends CompositeTask<PyroMod> {
   private final ModelComposite d_root;
   private final String d_baseID;
   private final Collection<? extends Grid> d_grids;
   private final Particle d_particle;
   private final IDropletCount d_initDropCount;
   private final IInsertion d_insertion;
   private final boolean d_isStatic;
   /**
    * The list is filled only once queueBeginRuntimeTasks has run. It then holds the clouds, plus
    * the group when one was created.
    */
   private List<IPyroObject> d_addedObjects;
   private final boolean d_distributeQuantities;

   public FillGridsWithPartsTask(PyroMod mediator, ModelComposite rootComp, String baseID, Collection<? extends Grid> grids, Particle particle, 
                          IDropletCount initDropCount, IInsertion insertion, boolean isStatic, boolean distributeQuantities)
   {
      super(mediator);

      d_root = rootComp;
      d_baseID = baseID;
      d_grids = grids;
      d_particle = particle;
      d_initDropCount = initDropCount;
      d_insertion = insertion;
      d_isStatic = isStatic;
      d_addedObjects = new ArrayList<IPyroObject>();
      d_distributeQuantities = distributeQuantities;
   }
   public FillGridsWithPartsTask(PyroMod mediator, String baseID, Collection<? extends Grid> grids, Particle particle, 
                          IDropletCount initDropCount, IInsertion insertion, boolean isStatic, boolean distributeQuantities)
   {
      // Without an explicit root, the clouds go under the mediator's obstructions composite.
      this(mediator, mediator.getObstructions(), baseID, grids, particle, initDropCount, insertion, isStatic, distributeQuantities);
   }

   /**
    * This runs when the task begins, not at construction. No subtasks are queued when there are no
    * grids or no cloud survives distribution.
    */
   protected void queueBeginRuntimeTasks() {
      if (d_grids.isEmpty()) return;
      
      List<PartCloud> clouds = createGridClouds(d_grids, d_particle, d_initDropCount, d_insertion, d_isStatic, d_distributeQuantities);
      if (clouds.isEmpty()) return;

      d_addedObjects.addAll(clouds);

      String groupName = Intl.intl("Particle Clouds");
      // An existing group is found under its localized name and reused. A new one is queued for
      // adding to the root before the clouds are added to it, because that add needs the group in
      // place.
      ModelComposite cloudGroup = d_root.find(groupName, ModelComposite.class, false);
      if (cloudGroup == null) {
         cloudGroup = new ModelComposite(groupName);

         addTask(new AddTask<ModelComposite>(d_root, cloudGroup));
         d_addedObjects.add(cloudGroup);
      }

      addTask(new AddTask<>(cloudGroup, clouds));
   }
   public List<IPyroObject> getAddedObjects() {
      return d_addedObjects;
   }
   /**
    * The first pass adds up the grid volumes in SI units. The second pass gives each grid its
    * fraction of that total. For example, grids of 2 m³ and 6 m³ get fractions of 0.25 and 0.75.
    */
   private List<PartCloud> createGridClouds(Collection<? extends Grid> grids, Particle particle, IDropletCount initDropCount, IInsertion totInsertion, boolean isStatic, boolean distribute) {
      Unit volUnit = SIUS.unit(UnitSystem.VOLUME);
      UnitDouble totVolume = new UnitDouble(0, volUnit);
      List<UnitDouble> volumes = new ArrayList<UnitDouble>(grids.size());
      for (Grid grid : grids) {
         UnitDouble volume = grid.getVolume();
         totVolume = totVolume.add(volume);
         volumes.add(volume);
      }

      List<PartCloud> clouds = new ArrayList<PartCloud>();
      int ix = 0;
      for (Grid grid : grids) {
         UnitDouble volume = volumes.get(ix++);
         double volFrac = volume.getValue(volUnit) / totVolume.getValue(volUnit);

         IDropletCount count = initDropCount;
         // A constant count is split by fraction and rounded. For example, 100 drops over the
         // grids above give 25 and 75. A grid whose share rounds to 0 gets no cloud at all.
         if (distribute && initDropCount instanceof ConstDropletCount) {
            int totNumDrops = initDropCount.getNumDrops(null);
            int numDrops = (int) Math.round(totNumDrops * volFrac);
            if (numDrops == 0)
               continue;
            count = new ConstDropletCount(numDrops);
         }

         IInsertion insertion = totInsertion;
         // A periodic insertion keeps its interval, and its mass per time is scaled by the same
         // fraction. A zero share skips the grid. Either of the two checks alone can drop a grid.
         if (distribute && totInsertion instanceof InsertPeriodically) {
            InsertPeriodically perInsert = (InsertPeriodically) totInsertion;
            UnitDouble totMass = perInsert.massPerTime;
            UnitDouble mass = totMass.scale(volFrac);
            if (mass.getValueNoUnit() == 0) 
               continue;
            insertion = new InsertPeriodically(perInsert.dt, mass); 
         }

         AABox gridBounds = new AABox();
         grid.getGeom().getBoundingBox(gridBounds);

         String name = getCloudName(grid, particle);
         PartCloud cloud = new PartCloud(name, particle, new AABoxGeom(gridBounds));
         cloud.setInsertion(insertion);
         cloud.setInitDrops(count);
         cloud.setStatic(isStatic);
         // Clouds are created hidden.
         cloud.setVisible(false);
         clouds.add(cloud);
      }
      return clouds;
   }
   /**
    * With a base ID the name is the grid name followed by that ID. Otherwise it is the localized
    * "grid particle cloud" pattern.
    */
   private String getCloudName(Grid g, Particle p) {
      if (d_baseID != null)
         return g.getName() + " " + d_baseID;
      else
         return String.format(Intl.intl("%1$s %2$s cloud"), g.getName(), p.getName());
   }

}
