/*
 * An editable axis-aligned box region that holds an optional initial density, temperature and
 * species mass fractions, where setters call changedEvt to signal edits. The species map is either
 * the shared Collections.emptyMap() instance, recognised by ==, or a mutable IdentityHashMap
 * created on the first nonzero entry. clone gives each copy its own map. Species keys are reported
 * as weak dependencies, and replacing a species produces an undoable task that moves or adds its
 * fraction onto the replacement. Static property accessors let generic editors read and write
 * density, temperature and one chosen species' fraction.
 */
package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.rasterization.IFDSObjProps;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BlockGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.Util;

/** Represents the initialization of a region of the domain, including
  * geometry, density, temperature and species. */
public class InitRegion extends AFDSObject implements IDirectDependent {

   static final long serialVersionUID = 1L;
   private static final int ALPHA = 0x33;
   /**
    * This is the only colour ever reported: getColors always returns it and setColors discards its
    * argument, so a region's colour cannot be changed.
    */
   private static final Color DEF_COLOR = new Color(0.3f, 0.7f, 0.9f, 0.2f);

   private AABoxGeom d_geom;
   private UnitDouble d_density;
   private UnitDouble d_temperature;
   /**
    * Invariant: this is either the shared empty-map sentinel or a mutable map, because setSpecMF
    * and the replace task call put and remove on anything that is not the sentinel.
    */
   private Map<ExSpec, UnitDouble> d_specMassFrac;

   /** Create new region initializer with default properties. */
   public InitRegion() {
      // The default geometry has min and max both at the origin.
      this(Intl.intl("Init Region"), new AABoxGeom(GeomConstants.PNT3D_ORIGIN, GeomConstants.PNT3D_ORIGIN, 0));
   }

   /** Create new region initializer with specified properties. */
   public InitRegion(final String name, final AABoxGeom geom) {
      super(name);
      d_geom = geom.optimize(Geometry.P3D_POOL);
      d_density = null;
      d_temperature = null;
      // The sentinel avoids allocating a map for regions that have no species.
      d_specMassFrac = Collections.emptyMap();
   }

   /** Perform shallow copy, then make a copy of the map. */
   @Override
   public Object clone() {
      final InitRegion init = (InitRegion) super.clone();
      // super.clone is shallow, so a real map would be shared between copies. The immutable
      // sentinel can stay shared, but any other map is copied so edits on the clone do not reach
      // the original. Keys and UnitDouble values are still shared references.
      if (init.d_specMassFrac != Collections.<ExSpec, UnitDouble>emptyMap())
      init.d_specMassFrac = new IdentityHashMap<ExSpec, UnitDouble>(init.d_specMassFrac);
      return init;
   }

   @Override
   public void setColors(final Color...c) {}

   @Override
   public Color[] getColors() {
      return new Color[]{DEF_COLOR};
   }

   /** Return the density of the region, or <tt>null</tt> if left to default. */
   public UnitDouble getDensity() {
      return d_density;
   }

   /** Set the density of the region. */
   public void setDensity(final UnitDouble density) {
      d_density = density;
      changedEvt();
   }

   /** Return the temperature of the region, or <tt>null</tt> if left to default. */
   public UnitDouble getTemperature() {
      return d_temperature;
   }

   /** Set the temperature of the region. */
   public void setTemperature(final UnitDouble temp) {
      d_temperature = temp;
      changedEvt();
   }

   /** Return an unmodifiable view of the species mass fractions of the region. */
   public Map<ExSpec, UnitDouble> getExtraSpecies() {
      // The view wraps the current map object. If setSpecMF later swaps in a new map or the
      // sentinel, a view taken earlier no longer reflects the region.
      return Collections.unmodifiableMap(d_specMassFrac);
   }

   /** Set the map of species mass fractions of the region. */
   public void setExtraSpecies(final Map<ExSpec, UnitDouble> specs) {
      // An empty argument collapses to the sentinel. A non-empty map is kept by reference, so it
      // must be mutable, and the caller's later changes to it show through.
      d_specMassFrac = specs.isEmpty() ? Collections.<ExSpec,UnitDouble>emptyMap() : specs;
      changedEvt();
   }

   /** Set the mass fraction of a particular species. */
   public void setSpecMF(final ExSpec spec, final UnitDouble value) {
      // A null or zero value means removal. For example, setting 0.0 for an absent species changes
      // nothing and fires no event.
      if (value==null || value.getValueNoUnit()==0) {
         if (d_specMassFrac.containsKey(spec)) {
            d_specMassFrac.remove(spec);
            // The sentinel is restored so clone and the == checks treat the region as having no
            // species again.
            if (d_specMassFrac.isEmpty())
               d_specMassFrac = Collections.<ExSpec,UnitDouble>emptyMap();
            changedEvt();
         }
      }
      else {
         // The first nonzero entry allocates an IdentityHashMap, so species keys are matched by
         // reference, not equals.
         if (d_specMassFrac == Collections.<ExSpec,UnitDouble>emptyMap())
            d_specMassFrac = new IdentityHashMap<ExSpec,UnitDouble>();
         d_specMassFrac.put(spec, value);
         changedEvt();
      }
   }

   @Override
   public IFDSObjProps getFragGenerator() {
      return null;
   }

   //======================
   // implementation of IDirectDependent
   //======================

   /** Add species to dependency list. */
   @Override
   public void takeDepSnapshot(final DepList deps) {
      super.takeDepSnapshot(deps);
      // Each species currently keyed is added as a weak link alongside the links from the
      // superclass.
      deps.add(DLink.WEAK, d_specMassFrac.keySet());
   }

   @Override
   public <T extends IPyroObject> void
      removeInvalidReplacements(final T old, final Set<T> objs)
   {
      // Candidates for a species must themselves be species, so any non-ExSpec objects are
      // filtered out.
      if (old instanceof ExSpec) {
         Util.removeAllNotOfType(objs, ExSpec.class);
      }
      else
      super.removeInvalidReplacements(old, objs);
   }

   @Override
   public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
      if (!(old instanceof ExSpec))
         return super.taskReplaceDep(old, replacement);

      final ExSpec specOld = (ExSpec) old;
      final ExSpec specRepl = (ExSpec) replacement;

      // run removes the old entry and, if the replacement already has a value, sums the two. For
      // example, old 0.1 and replacement 0.2 give 0.3, with 0.2 remembered for undo. With a null
      // replacement the fraction is dropped and an empty map reverts to the sentinel.
      return new AUndoableTask() {
         private UnitDouble d_oldVal, d_replVal;
         @Override
         public void run() {
            assert d_specMassFrac.containsKey(specOld);
            d_oldVal = d_specMassFrac.remove(specOld);
            if (specRepl != null) {
               if (d_specMassFrac.containsKey(specRepl)) {
                  d_replVal = d_specMassFrac.get(specRepl);
                  d_specMassFrac.put(specRepl, d_replVal.add(d_oldVal));
               }
               else {
                  d_replVal = null;
                  d_specMassFrac.put(specRepl, d_oldVal);
               }
            }
            else
            if (d_specMassFrac.isEmpty())
               d_specMassFrac = Collections.<ExSpec,UnitDouble>emptyMap();
            changedEvt();
         }
         @Override
         public void undo() {
            // The old entry may have left the map empty as the sentinel, so a mutable map is
            // recreated before putting the entry back.
            if (d_specMassFrac == Collections.<ExSpec,UnitDouble>emptyMap())
               d_specMassFrac = new IdentityHashMap<ExSpec,UnitDouble>();
            d_specMassFrac.put(specOld, d_oldVal);
            // If the replacement was absent before run (d_replVal null), it is removed; otherwise
            // its earlier value is restored.
            if (specRepl != null)
            if (d_replVal == null)
               d_specMassFrac.remove(specRepl);
            else
               d_specMassFrac.put(specRepl, d_replVal);
            changedEvt();
         }
      };
   }

   @Override
   public DisplayGeom getDisplayGeom(final IDisplayProps drawProps) {
      final Color[] colors = getColors();
      // The region draws as one face in its first colour.
      return new DisplayGeom(getGeom(), new IPrimProps.Face(colors[0], null, true));
   }

   /** Return the geometry of the region as a block. */
   @Override
   public AABoxGeom getGeom() {
      // A BlockGeom is returned as stored. Otherwise a new BlockGeom is built from the box corners
      // on each call.
      return d_geom instanceof BlockGeom ? (BlockGeom) d_geom : new BlockGeom(d_geom.min, d_geom.max, (short)0);
   }

   /** Set the geometry of the region, optimizing it if needed. */
   @Override
   public void setGeom(IGeom geom, final boolean optimizeGeom) {
      // Only a finalized result that is an AABoxGeom is accepted. Any other shape is ignored
      // silently, with no change event.
      geom = Geometry.finalize(geom, optimizeGeom);
      if (geom instanceof AABoxGeom) {
         d_geom = (AABoxGeom) geom;
         changedEvt();
      }
   }

   /** Property accessor for the density of an InitRegion. */
   public static final Composite.IObjectProp densityProp =
      new Composite.AObjectProp<InitRegion, UnitDouble>(InitRegion.class) {
         @Override
         public void set(final InitRegion obj, final UnitDouble prop) {
            obj.setDensity(prop);
         }
         @Override
         public Object get(final InitRegion obj) {
            return obj.getDensity();
         }
      };

   /** Property accessor for the temperature of an InitRegion. */
   public static final Composite.IObjectProp tempProp =
      new Composite.AObjectProp<InitRegion, UnitDouble>(InitRegion.class) {
         @Override
         public void set(final InitRegion obj, final UnitDouble prop) {
            obj.setTemperature(prop);
         }
         @Override
         public Object get(final InitRegion obj) {
            return obj.getTemperature();
         }
      };

   /** Property accessor for the initial mass fraction of the current
     * species of an InitRegion. */
   public static class SpecMFProp
         extends Composite.AObjectProp<InitRegion, UnitDouble>
   {
      /**
       * This must be set before get or set is called. The same accessor is retargeted between
       * species by assigning this field.
       */
      public ExSpec currSpec;
      public SpecMFProp() {
         super(InitRegion.class);
      }
      @Override
      public void set(final InitRegion obj, final UnitDouble prop) {
         obj.setSpecMF(currSpec, prop);
      }
      @Override
      public Object get(final InitRegion obj) {
         final UnitDouble val = obj.d_specMassFrac.get(currSpec);
         // An absent species reads as a zero mass fraction rather than null, matching setSpecMF's
         // treatment of zero as removal.
         return val==null ? SIUS.newud(0.0, UnitSystem.MASS_FRACTION) : val;
      }
   }
}
