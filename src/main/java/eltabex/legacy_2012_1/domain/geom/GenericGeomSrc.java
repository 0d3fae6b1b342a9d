/*
 * Holds a finalized geometry, a texture-coordinate generator and per-primitive display properties
 * for one named model object, and serves them to rendering, bounds and picking. The setters for
 * geometry, texture generator and visibility compare the new value by reference and fire a change
 * event only when it differs, while setDisplayProps fires every time. colorProp lets a composite
 * edit the object's colors by rebuilding its display-property source one primitive at a time from
 * the current properties.
 */
package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.geom.TexCoordGenerator;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPropsSrc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.PropsBuilder;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IBoxCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Display geometry with custom colors.
 */
public class GenericGeomSrc extends NamedPyroObject implements IModelObj {

    static final long serialVersionUID = 1L;
    /**
     * Stored only after Geometry.finalize, so the identity check in setGeom compares finalized
     * forms.
     */
    private IGeom d_geom;
    private ITexCoordGenerator d_texGen;
    private IPropsSrc d_props;
    private boolean d_visible;

    public GenericGeomSrc(String name, IGeom geom, IPropsSrc props) {
        // The default texture generator is anchored at the world origin (0,0,0).
        this(name, geom, new TexCoordGenerator(new Point3d(0,0,0)), props);
    }

    public GenericGeomSrc(String name, IGeom geom, ITexCoordGenerator texGen, IPropsSrc props) {
        super(name);
        // Construction always finalizes with optimization on, while setGeom lets the caller
        // choose.
        d_geom = Geometry.finalize(geom, true);
        d_texGen = texGen;
        d_props = props;
        d_visible = true;
    }

    @Override
    public IGeom getGeom() {
        return d_geom;
    }

    @Override
    public void setGeom(IGeom geom, boolean optimizeGeom) {
        // Finalize before comparing so the check sees the value that would be stored; if finalize
        // hands back the current instance, no event fires.
        geom = Geometry.finalize(geom, optimizeGeom);
        if (d_geom == geom)
            return;
        d_geom = geom;
        changedEvt();
    }

    public void setTexCoordGen(ITexCoordGenerator texGen) {
        if (d_texGen == texGen)
            return;
        d_texGen = texGen;
        changedEvt();
    }

    public ITexCoordGenerator getTexCoordGen() {
        return d_texGen;
    }

    public IPropsSrc getDisplayProps() {
        return d_props;
    }

    public void setDisplayProps(IPropsSrc src) {
        //XXX check for no changes and don't fire event
        d_props = src;
        changedEvt();
    }

    @Override
    public AABox getBounds() {
        // A new AABox is handed to the geometry on each call for it to fill in.
        return d_geom.getBoundingBox(new AABox());
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // The props argument is not consulted; the display always uses the stored texture
        // generator and property source.
        return new DisplayGeom(d_geom, d_texGen, d_props);
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible) {
        if (d_visible == visible)
            return;
        d_visible = visible;
        // Visibility changes fire the dedicated EVT_VISIBILITY_CHANGED event rather than the plain
        // change event.
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
        // The filter can reject the whole object before any geometry is tested; the ray test
        // itself is delegated to the geometry with this object passed as owner.
        if (!filter.acceptPickObject(this))
            return;
        d_geom.pickPoints(isects, filter, this, rayBegin, rayEnd, rayDirN, tester);
    }

    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
        if (!filter.acceptPickObject(this))
            return;
        // The object is added as a whole when its geometry intersects the hull.
        if (d_geom.intersectsBox(this, filter, box))
            result.add(this);
    }

    @Override
    public void getAll(IBoxCollector result, IIsectFilter filter) {
        if (!filter.acceptPickObject(this))
            return;
        // Adds the object whenever the filter accepts it, with no geometric test.
        result.add(this);
    }

    /** XXX update texture coordinates on primitive type change. */
    public static final Composite.IObjectProp colorProp = new Composite.AObjectProp<GenericGeomSrc, Color[]>(GenericGeomSrc.class) {
        @Override
        public void set(GenericGeomSrc obj, Color[] colors) {
            PropsBuilder props = new PropsBuilder();
            int count = obj.getGeom().getNumPrims(7);
            // Colors must hold either one entry, applied to every primitive, or exactly one per
            // primitive; only the assert checks this.
            assert colors.length == 1 || colors.length == count;
            for (int m = 0; m < count; m++) {
                IPrimProps primProp = obj.getDisplayProps().get(m); //XXX don't do this - in case of null props
                // Example: with 3 primitives, {red} colors all three red, while {red, null, blue}
                // leaves primitive 1 with its existing properties.
                Color newColor = (colors.length == 1 ? colors[0] : colors[m]);
                // A non-null color replaces only the color; material, cull face, edge width and
                // point size are carried over.
                if (newColor != null)
                    primProp = new IPrimProps.GenericProps(newColor, primProp.getMaterial(),
                            primProp.getCullFace(), primProp.getEdgeWidth(), primProp.getPointSize());
                props.add(primProp, true);
            }
            // Goes through setDisplayProps, so the change event fires once after all primitives
            // are rebuilt.
            obj.setDisplayProps(props.finalizeProps());
        }

        @Override
        public Object get(GenericGeomSrc obj) {
            // Returns one color per primitive, so a single-color set reads back as that many
            // copies.
            int count = obj.getGeom().getNumPrims(7);
            Color[] colors = new Color[count];
            for (int m = 0; m < count; m++)
                colors[m] = obj.getDisplayProps().get(m).getColor();
            return colors;
        }

        @Override
        public boolean equal(Color[] c1, Color[] c2) {
            // Arrays.equals compares element by element with equals, so two arrays of equal colors
            // count as unchanged.
            return Arrays.equals(c1, c2);
        }
    };
}
