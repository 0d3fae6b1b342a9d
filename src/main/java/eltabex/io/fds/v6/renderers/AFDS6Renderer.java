/*
 * Base for FDS6 renderers. The public collection methods loop over the objects and hand each one
 * to a protected per-object hook, which by default does nothing; subclasses override the hooks.
 * render combines the per-object results and calls doneRendering once at the end. The static
 * helpers write common values into an FDSRenderRecord under keys the caller supplies: evacuation
 * flags, colors, XB boxes, locations, time functions, variants, velocity signs and custom props.
 * Ramps referenced by time functions and variants are added to a caller-owned map under IDs from
 * RampRenderer.createID.
 */
package eltabex.io.fds.v6.renderers;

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
import eltabex.io.fds.v6.FDS6Colors;
import eltabex.legacy_2006_2.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Base class for all simple FDS6 renderers.
 */
public abstract class AFDS6Renderer implements IFDS6Renderer {
    @Override
    public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean renderExplicit) {
        // The default ignores the snapshot and the flag and always reports true.
        return true;
    }

    @Override
    public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs) {
        // Returns the same collection, so by default objects render in the caller's order.
        return objs;
    }

    protected void doneRendering(IFDSRecordRenderer props) { /*nothing for default case*/ }

    public void fillSingletonRecords(SingletonRecords sr, IPyroObject... objs) {
        // Varargs convenience; the array is wrapped as a list and handled by the collection
        // overload.
        fillSingletonRecords(sr, Arrays.asList(objs));
    }

    @Override
    public void fillSingletonRecords(SingletonRecords sr, Collection<? extends IPyroObject> objs) {
        for (IPyroObject obj : objs) {
            fillSingletonRecords(sr, obj);
        }
    }

    protected void fillSingletonRecords(SingletonRecords sr, IPyroObject obj) { /*ignore by default*/ }

    public void render(IFDSRecordRenderer props, IPyroObject... objs) {
        render(props, Arrays.asList(objs));
    }

    @Override
    public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
        boolean recWritten = false;
        for (IPyroObject obj : objs) {
            // Uses |= rather than ||, so every object is rendered even after an earlier one has
            // already written a record.
            recWritten |= render(props, obj);
        }

        // Runs once per collection call, after all objects and even when the collection is empty,
        // so subclasses can flush state gathered across objects.
        doneRendering(props);
        return recWritten;
    }

    /**
     * Renders the provided objects into FDS records do not call directly.
     *
     * @return true iff at least one FDS record was rendered.
     */
    protected boolean render(IFDSRecordRenderer props, IPyroObject obj) {
        return false;
    }

    protected static void renderEvac(FDSRenderRecord rec, String evacKey, String meshIDKey, EvacProps evac) {
        // Fire-only writes false and evacuation-only writes true; any other mode leaves the key
        // unset.
        switch (evac.evacuation) {
        case EvacProps.EVACUATION_FIREONLY:
            rec.setValue(evacKey, false);
            break;
        case EvacProps.EVACUATION_EVACONLY:
            rec.setValue(evacKey, true);
            break;
        default:
            break;
        }

        // The mesh ID is written only when a mesh is assigned.
        if (evac.mesh != null) {
            rec.setValue(meshIDKey, evac.mesh.getName());
        }
    }

    protected static void renderColor(FDSRenderRecord rec, boolean isVisible, Color c, String rgbKey, String colorKey,
            String transparencyKey) {
        // An invisible object gets only the INVISIBLE color name; RGB and transparency are
        // skipped.
        if (!isVisible) {
            rec.setValue(colorKey, "INVISIBLE");
            return;
        }

        // A null color writes nothing. A named FDS color is preferred, and RGB is the fallback
        // when the color has no name or no color key is given. Transparency is alpha over 255, so
        // an alpha of 128 writes about 0.502.
        if (c != null) {
            boolean colorWritten = false;
            if (colorKey != null) {
                String colorName = FDS6Colors.getName(c);
                if (colorName != null) {
                    rec.setValue(colorKey, colorName, false);
                    colorWritten = true;
                }
            }

            if (!colorWritten && rgbKey != null) {
                FDSArray<Double> cval = new FDSArray<Double>(Double.valueOf(c.getRed()), Double.valueOf(c.getGreen()),
                        Double.valueOf(c.getBlue()));
                rec.setValue(rgbKey, cval, false);
            }

            if (transparencyKey != null) {
                double alpha = c.getAlpha() / 255.0;
                rec.setValue(transparencyKey, alpha, false);
            }
        }
    }

    protected static void renderAABox(FDSRenderRecord rec, String xbKey, AABox box) {
        renderXB(rec, xbKey, box.getMin(), box.getMax());
    }

    protected static void renderAABox(FDSRenderRecord rec, String xbKey, UnitAABox box) {
        renderXB(rec, xbKey, box.getMin(), box.getMax());
    }

    protected static void renderXB(FDSRenderRecord rec, String key, Point3d min, Point3d max) {
        // XB order is xmin, xmax, ymin, ymax, zmin, zmax. Plain doubles are tagged with the
        // geometry length unit through lv.
        FDSArray<UnitDouble> vals = new FDSArray<>(lv(min.x), lv(max.x), lv(min.y), lv(max.y), lv(min.z), lv(max.z));
        rec.setValue(key, vals);
    }

    private static UnitDouble lv(double v) {
        return new UnitDouble(v, Geometry.GEOM_LENGTH_UNIT);
    }

    protected static void renderXB(FDSRenderRecord rec, String key, UnitPoint3D min, UnitPoint3D max) {
        // Same XB order, using the points' own unit values.
        FDSArray<UnitDouble> vals = new FDSArray<>(min.xu(), max.xu(), min.yu(), max.yu(), min.zu(), max.zu());
        rec.setValue(key, vals);
    }

    protected static void renderTextureOrigin(FDSRenderRecord rec, String key, FDSObject obj, TexOrigin to) {
        UnitPoint3D loc = to.getWorld(obj);
        // The origin is written only when its world location differs from TexOrigin.DEF_LOC, and
        // then it is forced.
        if (!loc.equals(TexOrigin.DEF_LOC)) {
            renderLoc(rec, key, loc, true);
        }
    }

    protected static void renderLoc(FDSRenderRecord rec, String key, UnitPoint3D p) {
        // Defaults force to true.
        renderLoc(rec, key, p, true);
    }

    protected static void renderLoc(FDSRenderRecord rec, String key, UnitPoint3D p, boolean force) {
        FDSArray<UnitDouble> vals = new FDSArray<>(p.xu(), p.yu(), p.zu());
        rec.setValue(key, vals, force);
    }

    protected static void renderTVal(FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps,
            String baseRampName, TimeBasedValue val, String valKey, String rampKey, String tauKey,
            boolean overrideIfDefault) {
        // Writes the base value first, then whatever its time function adds under the tau or ramp
        // key.
        rec.setValue(valKey, val.val, overrideIfDefault);
        renderTimeFunc(rec, nameMap, ramps, baseRampName, val.func, rampKey, tauKey);
    }

    protected static void renderTimeFunc(FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps,
            String baseRampName, TimeFunction func, String rampKey, String tauKey) {
        if (func instanceof TimeFunction.TanH) {
            if (tauKey != null) {
                // For tanh, the function's value is written as tau only when a tau key is given.
                rec.setValue(tauKey, func.val, false);
            }
        } else if (func instanceof TimeFunction.TSquared) {
            UnitDouble time = ((TimeFunction.TSquared) func).val;
            // For t-squared, the time is written negated; in FDS a negative TAU selects a
            // t-squared ramp instead of tanh.
            rec.setValue(tauKey, time.negate(), false);
        } else {
            // Any other function must be Custom and hold a Ramp.
            assert rampKey != null;
            assert func instanceof TimeFunction.Custom;
            Ramp r = (Ramp) func.val;
            // The ramp is put in the ramps map under the generated ID, and the record refers to it
            // by that ID.
            String rName = RampRenderer.createID(nameMap, baseRampName, rampKey);
            ramps.put(rName, r);
            rec.setValue(rampKey, rName, false);
        }
    }

    protected void renderVariant(IFDSRecordRenderer props, FDSRenderRecord rec, FDSNameMap nameMap,
            Map<String, Ramp> ramps,
            String baseName, Variant var, String valKey, String rampIDKey) {
        // A ramp variant is written only with a ramp key, and a constant only with a value key;
        // otherwise nothing is written.
        if (var.isRamp() && rampIDKey != null) {
            String rName = RampRenderer.createID(nameMap, baseName, rampIDKey);
            ramps.put(rName, (Ramp) var.val);
            rec.setValue(rampIDKey, rName, false);
        } else if (var.isConstant() && valKey != null) {
            rec.setValue(valKey, (UnitDouble) var.val);
        }
    }

    protected void renderSimpleVariant(FDSRenderRecord rec, String valKey, Variant var) {
        // With no ramp key, only constant variants produce output. The null name map and ramps map
        // are never reached, because the ramp branch needs rampIDKey.
        renderVariant(null, rec, null, null, null, var, valKey, null);
    }

    protected static void renderAARectangle(FDSRenderRecord rec, String xbKey, AARectangle rect) {
        // The rectangle is turned into its bounding box, then written as an XB box.
        AABox bb = rect.getBoundingBox(new AABox());
        renderAABox(rec, xbKey, bb);
    }

    protected static Integer renderVelocitySign(VelocitySign vs) {
        // ALWAYS_POSITIVE maps to null, as does any unmatched value. MATCH_U, MATCH_V and MATCH_W
        // map to 1, 2 and 3.
        switch (vs) {
        case ALWAYS_POSITIVE:
            return null;
        case MATCH_U:
            return 1;
        case MATCH_V:
            return 2;
        case MATCH_W:
            return 3;
        default:
            return null;
        }
    }

    protected static void renderCustomFDSProps(FDSRenderRecord rec, ICustomFDSPropsContainer obj) {
        // Custom props are looked up by the record's type, so each record type gets its own set.
        renderCustomFDSProps(rec, obj.getCustomFDSProps(rec.getType()));
    }

    protected static void renderCustomFDSProps(FDSRenderRecord rec, CustomFDSProps props) {
        for (Map.Entry<String, String> entry : props.getProps().entrySet()) {
            // Each custom entry is added as an unknown prop with a single-element value list.
            rec.addUnknownProp(entry.getKey(), Arrays.asList(entry.getValue()));
        }
    }

    protected static Color resolveSurfaceColor(Color setColor, Surface surf) {
        Color color = setColor;
        // When the surface has an appearance with no diffuse texture, its diffuse color with
        // opacity replaces setColor. Otherwise, including a null surface, setColor is returned.
        if (surf != null && surf.getAppearance() != null
                && surf.getAppearance().getAttributes().getTexture(MatChannel.DIFFUSE) == null) {
            // no texture, so use color
            return surf.getAppearance().getAttributes().getDiffuseColorWithOpacity();
        }
        return color;
    }
}
