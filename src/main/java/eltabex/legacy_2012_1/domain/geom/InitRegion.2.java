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
import eltabex.legacy_2012_1.util.Util;

/**
 * &INIT namelist.
 */
public class InitRegion extends AFDSObject implements IDirectDependent {

    static final long serialVersionUID = 1L;
    /**
     * Alpha of 255*0.2, rounded to 51.
     */
    private static final int ALPHA = (int)Math.round(255*0.2);
    private static final Color DEF_COLOR = new Color(0.3f,0.7f,0.9f,ALPHA/255.0f);
    private AABoxGeom d_geom;
    private UnitDouble d_density;
    private UnitDouble d_temperature;
    private Map<ExSpec, UnitDouble> d_specMassFrac;

    public InitRegion() {
        // The default region is a degenerate box at the origin.
        this(Intl.intl("Init Region"), new AABoxGeom(GeomConstants.PNT3D_ORIGIN, GeomConstants.PNT3D_ORIGIN, 0));
    }

    public InitRegion(String name, AABoxGeom geom) {
        super(name);
        d_geom = geom.optimize(Geometry.P3D_POOL);
        d_density = null;
        d_temperature = null;
        // The shared empty map stands for "no species"; code below compares against it by identity
        // and swaps in a mutable map before writing.
        d_specMassFrac = Collections.emptyMap();
    }

    @Override
    public Object clone() {
        InitRegion init = (InitRegion)super.clone();
        // Gives the clone its own map so species edits on one copy never reach the other; the
        // shared empty map is kept as is.
        init.d_specMassFrac = d_specMassFrac == Collections.EMPTY_MAP ? Collections.emptyMap() : new IdentityHashMap<ExSpec, UnitDouble>(d_specMassFrac);
        return init;
    }
    
    @Override
    public void setColors(Color... c) {
    }

    @Override
    public Color[] getColors() {
        return new Color[] {DEF_COLOR};
    }
    
    public UnitDouble getDensity() {
        return d_density;
    }

    public void setDensity(UnitDouble density) {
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

    public Map<ExSpec, UnitDouble> getExtraSpecies() {
        // Read-only view; edit species through setSpecMF or setExtraSpecies.
        return Collections.unmodifiableMap(d_specMassFrac);
    }

    public void setExtraSpecies(Map<ExSpec, UnitDouble> specs) {
        // Stores the caller's map directly, so later changes to it affect this region; an empty
        // map is replaced by the shared empty map.
        d_specMassFrac = specs.isEmpty() ? Collections.EMPTY_MAP : specs;
        changedEvt();
    }

    public void setSpecMF(ExSpec spec, UnitDouble value) {
        // A null or zero value removes the species; removing an absent species fires no event.
        if (value == null || value.getValueNoUnit() == 0) {
            if (!d_specMassFrac.containsKey(spec))
                return;
            d_specMassFrac.remove(spec);
            if (d_specMassFrac.isEmpty())
                d_specMassFrac = Collections.emptyMap();
            changedEvt();
        } else {
            // The shared empty map cannot be written to, so a mutable identity map replaces it
            // first.
            if (d_specMassFrac == Collections.EMPTY_MAP)
                d_specMassFrac = new IdentityHashMap<ExSpec, UnitDouble>();
            d_specMassFrac.put(spec, value);
            changedEvt();
        }
    }

    @Override
    public IFDSObjProps getFragGenerator() {
        return null;
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        super.takeDepSnapshot(deps);
        // Species keys are held as weak dependencies so they can be replaced or removed.
        deps.add(DLink.WEAK, d_specMassFrac.keySet());
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // A species may only be replaced by another species.
        if (old instanceof ExSpec)
            Util.removeAllNotOfType(objs, ExSpec.class);
        else
            super.removeInvalidReplacements(old, objs);
    }

    @Override
    public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
        if (!(old instanceof ExSpec))
            return super.taskReplaceDep(old, replacement);
        final ExSpec specOld = (ExSpec)old;
        final ExSpec specRepl = (ExSpec)replacement;
        // Moves the old species' fraction to the replacement, adding it to any existing value;
        // undo restores both entries.
        return new AUndoableTask() {
            private UnitDouble d_oldVal;
            private UnitDouble d_replVal;
            @Override
            public void run() {
                assert d_specMassFrac.containsKey(specOld);
                d_oldVal = d_specMassFrac.remove(specOld);
                if (specRepl != null) {
                    if (d_specMassFrac.containsKey(specRepl)) {
                        d_replVal = d_specMassFrac.get(specRepl);
                        d_specMassFrac.put(specRepl, d_replVal.add(d_oldVal));
                    } else {
                        d_replVal = null;
                        d_specMassFrac.put(specRepl, d_oldVal);
                    }
                } else {
                    // With no replacement the old entry is dropped, and an emptied map reverts to
                    // the shared empty map.
                    if (d_specMassFrac.isEmpty())
                        d_specMassFrac = Collections.emptyMap();
                }
                changedEvt();
            }
            @Override
            public void undo() {
                if (d_specMassFrac == Collections.EMPTY_MAP)
                    d_specMassFrac = new IdentityHashMap<ExSpec, UnitDouble>();
                d_specMassFrac.put(specOld, d_oldVal);
                if (specRepl != null) {
                    // A null saved value means the replacement was absent before run, so undo
                    // removes it.
                    if (d_replVal == null)
                        d_specMassFrac.remove(specRepl);
                    else
                        d_specMassFrac.put(specRepl, d_replVal);
                }
                changedEvt();
            }
        };
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        Color[] colors = getColors();
        return new DisplayGeom(getGeom(), new IPrimProps.Face(colors[0], null, true));
    }

    @Override
    public AABoxGeom getGeom() {
        // Plain boxes are wrapped in a BlockGeom for callers; the stored field keeps its original
        // type.
        return d_geom instanceof BlockGeom ? d_geom : new BlockGeom(d_geom.min, d_geom.max, (short)0);
    }

    @Override
    public void setGeom(IGeom geom, boolean optimizeGeom) {
        geom = Geometry.finalize(geom, optimizeGeom);
        // Geometry that is not an axis-aligned box is silently ignored and fires no event.
        if (!(geom instanceof AABoxGeom))
            return;
        d_geom = (AABoxGeom)geom;
        changedEvt();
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
    
    public static class SpecMFProp extends Composite.AObjectProp<InitRegion, UnitDouble> {

        /**
         * Species this property reads and writes; it must be set before get or set is called.
         */
        public ExSpec currSpec;

        public SpecMFProp() {
            super(InitRegion.class);
        }
        
        @Override
        public void set(InitRegion obj, UnitDouble prop) {
            obj.setSpecMF(currSpec, prop);
        }

        @Override
        public Object get(InitRegion obj) {
            UnitDouble val = obj.d_specMassFrac.get(currSpec);
            // A species that is absent reads as zero instead of null.
            return val == null ? SIUS.newud(0, 18) : val;
        }
    }
}
