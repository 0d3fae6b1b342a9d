/*
 * An axis-aligned box that sets starting conditions and is written out as an INIT record. It holds
 * an optional density, an optional temperature and a map of extra species values, plus a flag that
 * says whether those values are mass or volume fractions. When the species map is empty it is the
 * shared immutable Collections.EMPTY_MAP, compared by reference. Code that adds a species first
 * swaps in a new LinkedIdentityHashMap, and code that removes the last species restores the shared
 * empty map. clone and readObject give each instance its own mutable copy. Setters fire
 * changedEvt, and the static property objects route editor reads and writes through them.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.geom.Geometry;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;

/**
 * An InitRegion.
 *
 * This is an axis-aligned box.
 *
 */
public class InitRegion extends AFDSObject implements IDirectDependent {
    static final long serialVersionUID = 1L;

    private static final int ALPHA = 0x33;
    /**
     * Color with 20% opacity returned by getColors; setColors ignores its input, so every region
     * draws in this color.
     */
    private static final Color DEF_COLOR = new Color(0.3f, 0.7f, 0.9f, 0.2f);

    /**
     * The constructor passes the box through the shared point pool, but setGeom stores later boxes
     * as given.
     */
    private AABoxGeom d_geom;
    private UnitDouble d_density;
    private UnitDouble d_temperature;
    /**
     * Immutable when it is the shared empty map, so every write path checks for that reference
     * before calling put.
     */
    private Map<ExSpec, UnitDouble> d_specMassFrac;
    /**
     * Tells how the values in d_specMassFrac are read; readObject sets it to MASS_FRACTION when
     * the stream carries none.
     */
    private SpecFractionType d_specFracType;

    /**
     * Whether extra species fractions are stored as mass fractions or volume
     * fractions.
     */
    public enum SpecFractionType {

        MASS_FRACTION, VOLUME_FRACTION;
    }

    /**
     * Create a <code>InitRegion</code> with a dummy geometry and no properties.
     */
    public InitRegion() {
        // Degenerate box with both corners at the origin, so it has zero size until setGeom is
        // called.
        this(Intl.intl("Init Region"),
                new AABoxGeom(GeomConstants.PNT3D_ORIGIN, GeomConstants.PNT3D_ORIGIN));
    }

    /**
     * Create a <code>InitRegion</code> with specified geometry and no
     * properties.
     *
     * @param geom the geometry describing this region
     */
    public InitRegion(String name, AABoxGeom geom) {
        super(name);

        d_geom = geom.optimize(Geometry.P3D_POOL);

        d_density = null;
        d_temperature = null;
        // Collections.emptyMap() returns the same instance as Collections.EMPTY_MAP, so the
        // reference checks in clone, setSpecFrac and the replace task see this as empty.
        d_specMassFrac = Collections.emptyMap();
        d_specFracType = SpecFractionType.MASS_FRACTION;
    }

    /**
     * Restores the field rules after default deserialization: a non-empty map of another type is
     * copied into a LinkedIdentityHashMap so later put and remove calls work, and a missing
     * fraction type falls back to mass fractions.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        if (!d_specMassFrac.isEmpty() && !(d_specMassFrac instanceof LinkedIdentityHashMap)) {
            d_specMassFrac = new LinkedIdentityHashMap(d_specMassFrac);
        }
        if (d_specFracType == null) {
            d_specFracType = SpecFractionType.MASS_FRACTION;
        }
    }

    @Override
    public Object clone() {
        // super.clone copies fields shallowly, so a non-empty species map is copied here;
        // otherwise edits to the clone would change the original. The shared empty map needs no
        // copy because it is never written.
        InitRegion init = (InitRegion) super.clone();

        if (init.d_specMassFrac != Collections.EMPTY_MAP) {
            init.d_specMassFrac = new LinkedIdentityHashMap(init.d_specMassFrac);
        }
        return init;
    }

    
    @Override
    public boolean isControllable() {
        return false;
    }
    
    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {
        recTypes.add("INIT");
    }

    @Override
    public void setColors(Color... c) {
    }

    @Override
    public Color[] getColors() {
        // A new array on each call, so callers that change it cannot affect later calls.
        return new Color[]{DEF_COLOR};
    }

    public UnitDouble getDensity() {
        return d_density;
    }

    public void setDensity(UnitDouble density) {
        // null is accepted and means no density is set, as after construction; changedEvt notifies
        // listeners.
        d_density = density;
        changedEvt();
    }

    public UnitDouble getTemperature() {
        return d_temperature;
    }

    public void setTemperature(UnitDouble temp) {
        d_temperature = temp;
        changedEvt();
    }

    /**
     * Get a read only map of additional species fractions
     */
    public Map<ExSpec, UnitDouble> getExtraSpecies() {
        // Wraps the map object held right now; if the field is later replaced (for example by
        // setExtraSpecies), a view taken earlier keeps showing the old map.
        return Collections.unmodifiableMap(d_specMassFrac);
    }

    /**
     * Relabels each fraction with the unit of the new type from the app's current unit system,
     * keeping the raw number: a raw mass fraction of 0.2 becomes a volume fraction of 0.2, with no
     * conversion. The new map and type then go through setExtraSpecies, which fires one change
     * event. An empty map stays empty.
     */
    public void setExtraSpeciesType(SpecFractionType type) {
        Map<ExSpec, UnitDouble> updatedSpecFracs = new LinkedIdentityHashMap<>();
        for (Map.Entry<ExSpec, UnitDouble> kvPair : d_specMassFrac.entrySet()) {
            // get existing spec frac and units

            UnitDouble oldUnitUD = kvPair.getValue();
            double rawVal = oldUnitUD.getRawValue();
            UnitSystem us = EltaBex.getApp().getUnitSystem();

            // convert spec frac values to selected units
            Unit newUnit = us.getMassFractionUnit();
            if (type.equals(SpecFractionType.VOLUME_FRACTION)) {
                newUnit = us.getVolumeFractionUnit();
            }
            UnitDouble newVal = new UnitDouble(rawVal, newUnit);

            // create new spec/frac map
            updatedSpecFracs.put(kvPair.getKey(), newVal);
        }
        setExtraSpecies(updatedSpecFracs, type);
    }

    public SpecFractionType getExtraSpeciesType() {
        return (d_specFracType);
    }

    /**
     * Set the map of extra species to use.
     * <p>
     * This calls {@link #changedEvt()}.
     * </p>
     *
     * @param specs the map of species to use.
     * @param type how the fractions in the map are stored.
     */
    public void setExtraSpecies(Map<ExSpec, UnitDouble> specs, InitRegion.SpecFractionType type) {
        // An empty argument is swapped for the shared empty map. A non-empty map is stored as
        // given, not copied, so the caller's map becomes this region's live map and later
        // setSpecFrac calls write into it.
        d_specMassFrac = specs.isEmpty() ? Collections.EMPTY_MAP : specs;
        d_specFracType = type;
        changedEvt();
    }

    /**
     * Convenience method to modify a single spec's fraction. A null or zero
     * value removes the spec.
     */
    public void setSpecFrac(ExSpec spec, UnitDouble value) {
        // see if we should add it or remove it
        if (value == null || value.getValueNoUnit() == 0.0) {
            // remove it
            if (d_specMassFrac.containsKey(spec)) {
                // Reaching here means containsKey was true, so the map is not the empty map and
                // remove works on a mutable map. A null or zero value for an absent species
                // changes nothing and fires no event.
                d_specMassFrac.remove(spec);

                // Returning to the shared empty map keeps the reference checks in clone,
                // setSpecFrac and undo correct.
                if (d_specMassFrac.isEmpty()) {
                    d_specMassFrac = Collections.EMPTY_MAP;
                }
                changedEvt();
            }
        } else {
            // add it
            if (d_specMassFrac == Collections.EMPTY_MAP) {
                // The first added species needs a mutable map, because the shared empty map
                // rejects put.
                d_specMassFrac = new LinkedIdentityHashMap<>();
            }
            d_specMassFrac.put(spec, value);
            changedEvt();
        }
    }

    @Override
    public IFDSObjProps getFragGenerator() {
        // An init region produces no generated fragment.
        return null;    // No generated frag
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        super.takeDepSnapshot(deps);
        // Adds every species key as a weak dependency on top of the superclass links, so replacing
        // an ExSpec reaches taskReplaceDep below.
        deps.add(DLink.WEAK, d_specMassFrac.keySet());
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        if (old instanceof ExSpec) {
            // The replacement for a species may be null, which run below treats as removing it.
            Util.keepIfNullOr(objs, ExSpec.class);
        } else {
            super.removeInvalidReplacements(old, objs);
        }
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        if (!(old instanceof ExSpec)) {
            return super.taskReplaceDep(old, replacement);
        }
        final ExSpec specOld = (ExSpec) old;
        final ExSpec specRepl = (ExSpec) replacement;

        // run must come before undo, because undo uses the values run saved. Example: with O2=0.1
        // and N2=0.3, replacing O2 by N2 leaves N2=0.1 added to 0.3; undo puts O2=0.1 back and
        // N2=0.3.
        return new AUndoableTask() {

            private UnitDouble d_oldVal;
            private UnitDouble d_replVal;

            @Override
            public void run() {
                // Precondition: the species being replaced is present in the map.
                assert d_specMassFrac.containsKey(specOld);

                d_oldVal = d_specMassFrac.remove(specOld);

                if (specRepl != null) {
                    if (d_specMassFrac.containsKey(specRepl)) {
                        // The replacement's old value is saved so undo can put back the unmerged
                        // amount.
                        d_replVal = d_specMassFrac.get(specRepl);
                        d_specMassFrac.put(specRepl, d_replVal.add(d_oldVal));
                    } else {
                        // A null saved value tells undo that the replacement was not present
                        // before and must be removed.
                        d_replVal = null;
                        d_specMassFrac.put(specRepl, d_oldVal);
                    }
                } else if (d_specMassFrac.isEmpty()) {
                    // With no replacement, removing the last species returns the map to the shared
                    // empty map.
                    d_specMassFrac = Collections.EMPTY_MAP;
                }
                changedEvt();
            }

            @Override
            public void undo() {
                // run may have left the shared empty map, which must be swapped for a mutable map
                // before put.
                if (d_specMassFrac == Collections.EMPTY_MAP) {
                    d_specMassFrac = new LinkedIdentityHashMap();
                }
                d_specMassFrac.put(specOld, d_oldVal);

                if (specRepl != null) {
                    if (d_replVal == null) {
                        d_specMassFrac.remove(specRepl);
                    } else {
                        d_specMassFrac.put(specRepl, d_replVal);
                    }
                }
                changedEvt();
            }
        };
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        Color[] colors = getColors();
        // Drawn as a face in the single translucent color.
        return new DisplayGeom(getGeom(), new IPrimProps.Face(colors[0], null, 2));
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getBoxGeom());
    }

    /**
     * When d_geom is not already a BlockGeom, each call builds a new BlockGeom from its corners;
     * the stored field is never replaced here.
     */
    public AABoxGeom getBoxGeom() {
        // plain boxes are handed out as BlockGeom
        return d_geom instanceof BlockGeom ? d_geom : new BlockGeom(d_geom.min, d_geom.max);
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // Flattens the node to its local geometry; any shape that is not an AABoxGeom is then
        // ignored by the overload.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        // Shapes that are not AABoxGeom are dropped silently, with no change event.
        if (geom instanceof AABoxGeom) {
            d_geom = (AABoxGeom) geom;
            changedEvt();
        }
    }

    // ========================================================    

    public static class SpecFracProp extends Composite.AObjectProp<InitRegion, UnitDouble> {

        /**
         * Selects the species this property reads and writes; it must be set before get or set is
         * called.
         */
        public ExSpec currSpec;

        public SpecFracProp() {
            super(InitRegion.class);
        }

        @Override
        public void set(InitRegion obj, UnitDouble prop) {
            // A null or zero value removes the species, as in setSpecFrac.
            obj.setSpecFrac(currSpec, prop);
        }

        @Override
        public Object get(InitRegion obj) {
            SpecFractionType type = obj.getExtraSpeciesType();
            // Picks one of two UnitSystem codes for SIUS.newud, based on whether the region stores
            // mass or volume fractions.
            int u = (type.equals(SpecFractionType.MASS_FRACTION)) ? 18 : 87;
            UnitDouble val = obj.d_specMassFrac.get(currSpec);
            // A species with no entry reads as zero in the unit of the current type, which matches
            // setSpecFrac removing zeros.
            return val == null ? SIUS.newud(0.0, u) : val;
        }
    }

    public static final Composite.IObjectProp densityProp = new Composite.AObjectProp<InitRegion, UnitDouble>(InitRegion.class) {

        @Override
        public void set(InitRegion obj, UnitDouble prop) {
            obj.setDensity(prop);
        }

        @Override
        public Object get(InitRegion obj) {
            return obj.getDensity();
        }
    };

    public static final Composite.IObjectProp tempProp = new Composite.AObjectProp<InitRegion, UnitDouble>(InitRegion.class) {

        @Override
        public void set(InitRegion obj, UnitDouble prop) {
            obj.setTemperature(prop);
        }

        @Override
        public Object get(InitRegion obj) {
            return obj.getTemperature();
        }
    };

    public static final Composite.IObjectProp specTypeProp = new Composite.AObjectProp<InitRegion, SpecFractionType>(InitRegion.class) {

        @Override
        public void set(InitRegion obj, SpecFractionType type) {
            // Changing the type relabels every stored fraction through setExtraSpeciesType.
            obj.setExtraSpeciesType(type);
        }

        @Override
        public Object get(InitRegion obj) {
            return obj.getExtraSpeciesType();
        }
    };

}
