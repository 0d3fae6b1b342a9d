package eltabex.io.fds.v7.renderers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Colors;
import eltabex.legacy_2006_2.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Base class of the FDS renderers. Provides many useful rendering methods.
 */
public abstract class AFDS7Renderer implements IFDS7Renderer {

    /**
     * Mark some dependency related to the object. If this method returns true,
     * the object is marked explicitly. By default, it returns true.
     *
     * @param deps the dependency snapshot
     * @param obj a top-level pyro object
     * @param renderExplicit whether the object should be rendered as explicitly requested
     * @return false if the object should not be rendered, or true if it's OK to render it
     */
    @Override
    public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean renderExplicit) {
        return true;
    }

    /**
     * Sort the collection; by default returns the input.
     *
     * @param objs a collection of pyro objects
     * @return sorted collection
     */
    @Override
    public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs) {
        return objs;
    }

    /**
     * Called once all objects of a collection have been rendered.
     *
     * @param props the record renderer
     */
    protected void doneRendering(IFDSRecordRenderer props) {}

    /**
     * Gather singleton records from the objects.
     *
     * @param sr where records will be stored
     * @param objs some number of pyro objects
     */
    public void fillSingletonRecords(SingletonRecords sr, IPyroObject... objs) {
        fillSingletonRecords(sr, Arrays.asList(objs));
    }

    /** {@inheritDoc} */
    @Override
    public void fillSingletonRecords(SingletonRecords sr, Collection<? extends IPyroObject> objs) {
        for (IPyroObject obj: objs)
            fillSingletonRecords(sr, obj);
    }

    /**
     * Gather singleton records from the object.
     *
     * @param sr where records will be stored
     * @param obj the pyro object to render
     */
    protected void fillSingletonRecords(SingletonRecords sr, IPyroObject obj) {}

    /**
     * Render the objects.
     *
     * @param props the record renderer
     * @param objs some number of pyro objects
     */
    public void render(IFDSRecordRenderer props, IPyroObject... objs) {
        render(props, Arrays.asList(objs));
    }

    /** {@inheritDoc} */
    @Override
    public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
        // Each object is rendered even after an earlier one wrote a record; the flag only reports
        // whether any record was written.
        boolean recWritten = false;
        for (IPyroObject obj: objs)
            recWritten |= render(props, obj);
        // Called once per collection, after every object, so subclasses can flush state gathered
        // across the whole collection.
        doneRendering(props);
        return recWritten;
    }

    /**
     * Render the object. This method should call
     * {@link IFDSRecordRenderer#render(FDSRenderRecord, IPyroObject...)}
     * one or more times.
     *
     * @param props the record renderer
     * @param obj the pyro object to render
     * @return true if some record was written
     */
    protected boolean render(IFDSRecordRenderer props, IPyroObject obj) { return false; }

    /**
     * Render evac props.
     *
     * @param rec the record
     * @param evacKey the evacuation key
     * @param meshIDKey the mesh ID key
     * @param evac the evac properties
     */
    protected static void renderEvac(FDSRenderRecord rec, String evacKey, String meshIDKey, EvacProps evac) {
        // Only 1 and 2 write the evacuation key; any other value leaves the record's default in
        // place.
        switch (evac.evacuation) {
        case EvacProps.EVACUATION_FIREONLY:    rec.setValue(evacKey, false); break;
        case EvacProps.EVACUATION_EVACONLY:   rec.setValue(evacKey, true);    break;
        default:    break;
        }
        if (evac.mesh != null)
            rec.setValue(meshIDKey, evac.mesh.getName());
    }

    /**
     * Render the color of an object to either the RGB or COLOR desired.
     *
     * @param rec the record
     * @param isVisible whether the object has a visible color
     * @param c the color
     * @param rgbKey the RGB key
     * @param colorKey the COLOR key
     * @param transparencyKey the TRANSPARENCY key
     */
    protected static void renderColor(FDSRenderRecord rec, boolean isVisible, Color c, String rgbKey, String colorKey, String transparencyKey) {
        // An invisible object gets only the COLOR keyword; RGB and transparency are skipped even
        // when a color is given.
        if (!isVisible) {
            rec.setValue(colorKey, "INVISIBLE");
            return;
        }
        if (c != null) {
            boolean colorWritten = false;
            // A named color is preferred over RGB; the RGB array is written only when the color
            // has no name or no COLOR key is given.
            if (colorKey != null) {
                String colorName = FDS7Colors.getName(c);
                if (colorName != null) {
                    rec.setValue(colorKey, colorName, false);
                    colorWritten = true;
                }
            }
            if (!colorWritten && rgbKey != null) {
                FDSArray<Double> cval = new FDSArray<>(Double.valueOf(c.getRed()), Double.valueOf(c.getGreen()), Double.valueOf(c.getBlue()));
                rec.setValue(rgbKey, cval, false);
            }
            if (transparencyKey != null) {
                // Alpha is scaled from 0..255 to 0..1, so 255 gives 1.0 and 128 gives about 0.502.
                double alpha = c.getAlpha() / 255.0;
                rec.setValue(transparencyKey, alpha, false);
            }
        }
    }

    /**
     * Render the axis aligned bounding box.
     *
     * @param rec the record to render to
     * @param xbKey the XB key
     * @param box the bounding box
     */
    protected static void renderAABox(FDSRenderRecord rec, String xbKey, AABox box) {
        renderXB(rec, xbKey, box.getMin(), box.getMax());
    }

    /**
     * Render the axis aligned bounding box.
     *
     * @param rec the record to render to
     * @param xbKey the XB key
     * @param box the bounding box
     */
    protected static void renderAABox(FDSRenderRecord rec, String xbKey, UnitAABox box) {
        renderXB(rec, xbKey, box.getMin(), box.getMax());
    }

    /**
     * Render an XB-style array.
     *
     * @param rec the record
     * @param key the XB key
     * @param min minimum point
     * @param max maximum point
     */
    protected static void renderXB(FDSRenderRecord rec, String key, Point3d min, Point3d max) {
        // The XB order is x-min, x-max, y-min, y-max, z-min, z-max, not min point then max point.
        FDSArray<UnitDouble> vals = new FDSArray<>(lv(min.x), lv(max.x), lv(min.y), lv(max.y), lv(min.z), lv(max.z));
        rec.setValue(key, vals);
    }

    /**
     * Plain coordinates are tagged with the geometry length unit so they convert like unit-aware
     * values.
     */
    private static UnitDouble lv(double v) {
        return new UnitDouble(v, Geometry.GEOM_LENGTH_UNIT);
    }

    /**
     * Render an XB-style array.
     *
     * @param rec the record
     * @param key the XB key
     * @param min minimum point
     * @param max maximum point
     */
    protected static void renderXB(FDSRenderRecord rec, String key, UnitPoint3D min, UnitPoint3D max) {
        FDSArray<UnitDouble> vals = new FDSArray<>(min.xu(), max.xu(), min.yu(), max.yu(), min.zu(), max.zu());
        rec.setValue(key, vals);
    }

    /**
     * Render the texture origin.
     *
     * @param rec the record
     * @param key the key
     * @param obj the object that the texture origin is relative to
     * @param to the texture origin
     */
    protected static void renderTextureOrigin(FDSRenderRecord rec, String key, FDSObject obj, TexOrigin to) {
        UnitPoint3D loc = to.getWorld(obj);
        // A texture origin equal to the default location is omitted; any other origin is written
        // with force.
        if (!loc.equals(TexOrigin.DEF_LOC))
            renderLoc(rec, key, loc, true);
    }

    /**
     * Render a location for a property where a "default" should always be used.
     *
     * @param rec the record
     * @param key the key
     * @param p the location
     */
    protected static void renderLoc(FDSRenderRecord rec, String key, UnitPoint3D p) {
        // Always passes force, so the location is written even when it equals the default.
        renderLoc(rec, key, p, true);
    }

    /**
     * Render a location for a property.
     *
     * @param rec the record
     * @param key the key
     * @param p the location
     * @param force if the default value should be written
     */
    protected static void renderLoc(FDSRenderRecord rec, String key, UnitPoint3D p, boolean force) {
        FDSArray<UnitDouble> vals = new FDSArray<>(p.xu(), p.yu(), p.zu());
        rec.setValue(key, vals, force);
    }

    protected static void renderTVal(FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps, String baseRampName,
            TimeBasedValue val, String valKey, String rampKey, String tauKey, boolean overrideIfDefault) {
        rec.setValue(valKey, val.val, overrideIfDefault);
        renderTimeFunc(rec, nameMap, ramps, baseRampName, val.func, rampKey, tauKey);
    }

    protected static void renderTimeFunc(FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps, String baseRampName,
            TimeFunction func, String rampKey, String tauKey) {
        // The tau key is optional for TanH and is skipped when null.
        if (func instanceof TimeFunction.TanH) {
            if (tauKey != null)
                rec.setValue(tauKey, func.val, false);
        } else if (func instanceof TimeFunction.TSquared) {
            // A t-squared ramp is written as a negative tau, which keeps it apart from the TanH
            // tau that uses the same key; for example, 10 s becomes -10 s.
            UnitDouble time = ((TimeFunction.TSquared) func).val;
            rec.setValue(tauKey, time.negate(), false);
        } else {
            // Anything that is neither TanH nor t-squared must be a custom ramp, and a ramp key is
            // then required.
            assert rampKey != null;
            assert func instanceof TimeFunction.Custom;
            Ramp r = (Ramp) func.val;
            // The generated ID is the one stored in the ramps map and written to the record, so
            // the record and the ramp definition always match.
            String rName = RampRenderer.createID(nameMap, baseRampName, rampKey);
            ramps.put(rName, r);
            rec.setValue(rampKey, rName, false);
        }
    }

    protected void renderVariant(IFDSRecordRenderer props, FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps,
            String baseName, Variant var, String valKey, String rampIDKey) {
        // A ramp needs a ramp key and a constant needs a value key; if the key for the variant's
        // kind is null, nothing is written.
        if (var.isRamp() && rampIDKey != null) {
            String rName = RampRenderer.createID(nameMap, baseName, rampIDKey);
            ramps.put(rName, (Ramp) var.val);
            rec.setValue(rampIDKey, rName, false);
        } else if (var.isConstant() && valKey != null)
            rec.setValue(valKey, (UnitDouble) var.val);
    }

    protected void renderSimpleVariant(FDSRenderRecord rec, String valKey, Variant var) {
        // The props, name map and ramps are null here, so only constants are written and ramp
        // variants are skipped.
        renderVariant(null, rec, null, null, null, var, valKey, null);
    }

    protected static void renderAARectangle(FDSRenderRecord rec, String xbKey, AARectangle rect) {
        AABox bb = rect.getBoundingBox(new AABox());
        renderAABox(rec, xbKey, bb);
    }

    protected static Integer renderVelocitySign(VelocitySign vs) {
        switch (vs) {
        // The default falls through to ALWAYS_POSITIVE, so an unknown sign writes nothing instead
        // of a direction index.
        default:
        case ALWAYS_POSITIVE:   return null;
        case MATCH_U:   return 1;
        case MATCH_V:   return 2;
        case MATCH_W:   return 3;
        }
    }

    protected static void renderCustomFDSProps(FDSRenderRecord rec, ICustomFDSPropsContainer obj) {
        // The custom properties are picked by the record's type, so a container can hold separate
        // extras for each record type.
        renderCustomFDSProps(rec, obj.getCustomFDSProps(rec.getType()));
    }

    protected static void renderCustomFDSProps(FDSRenderRecord rec, CustomFDSProps props) {
        for (Map.Entry<String, String> entry: props.getProps().entrySet())
            rec.addUnknownProp(entry.getKey(), Arrays.asList(entry.getValue()));
    }

    protected static Color resolveSurfaceColor(Color setColor, Surface surf) {
        Color color = setColor;
        // A surface appearance without a diffuse texture overrides the set color, including its
        // opacity; with a texture or no appearance, the set color is kept.
        if (surf != null && surf.getAppearance() != null && surf.getAppearance().getAttributes().getTexture(MatChannel.DIFFUSE) == null)
            return surf.getAppearance().getAttributes().getDiffuseColorWithOpacity();
        return color;
    }
}
