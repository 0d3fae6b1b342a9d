/*
 * Represents a hole as one finalized geometry drawn as semi-transparent faces. getDisplayGeom
 * first asks FDSUtil for a rasterized display and, when none comes back, builds face properties
 * from getColors with every color's alpha forced to ALPHA. For rasterization, getFragGenerator
 * returns a FragGen whose faces all share one FaceProps made from the first color and whose
 * fragment generator is a HoleFragGenerator over this hole.
 */
package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;

import eltabex.legacy_2012_1.domain.GeomUtil;
import eltabex.legacy_2012_1.domain.rasterization.FaceProps;
import eltabex.legacy_2012_1.domain.rasterization.HoleFragGenerator;
import eltabex.legacy_2012_1.domain.rasterization.IFDSObjProps;
import eltabex.legacy_2012_1.domain.rasterization.IFragGenerator;
import eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.geom.IPyroDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.FlattenedProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPropsSrc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.UniformProps;

/**
 * HOLE geometry.
 */
public class Hole extends AFDSObject implements IHole {

    static final long serialVersionUID = 1L;

    /**
     * As an alpha byte this gives 255 * 0.4 = 102 after rounding.
     */
    public static final double ALPHA = 0.4;
    /**
     * Semi-transparent gray, used when no color is set.
     */
    public static final Color DEF_COLOR = new Color(
            Color.GRAY.getRed(), Color.GRAY.getGreen(), Color.GRAY.getBlue(), (int)Math.round(255*ALPHA));
    private IGeom d_geom;

    public Hole(String name, IGeom geom) {
        super(name);
        // Construction always finalizes with optimization on.
        d_geom = Geometry.finalize(geom, true);
    }

    @Override
    public IFDSObjProps getFragGenerator() {
        return new FragGen();
    }

    private class FragGen implements IFDSObjProps {

        /**
         * Built once per FragGen from the first color; every face index gets this same instance.
         */
        private FaceProps d_faceProps = new FaceProps(Hole.this.getColors()[0]);

        @Override
        public FaceProps getFace(int ix) {
            return d_faceProps;
        }

        @Override
        public IFragGenerator getFragGenerator(RasterizationOptions rastOptions) {
            return new HoleFragGenerator(Hole.this, rastOptions);
        }

        @Override
        public boolean thickenEnabled() {
            // Thickening is reported as enabled for every hole.
            return true;
        }
    }

    @Override
    public IGeom getGeom() {
        return d_geom;
    }

    @Override
    public void setGeom(IGeom geom, boolean optimizeGeom) {
        geom = Geometry.finalize(geom, optimizeGeom);
        // Compared by identity after finalizing; an unchanged result fires no event.
        if (geom == d_geom)
            return;
        d_geom = geom;
        changedEvt();
    }

    private static IPrimProps toProps(Color c, boolean cull) {
        // A null color falls back to DEF_COLOR; otherwise the alpha is replaced, so (255,0,0,255)
        // becomes (255,0,0,102) and the original alpha is dropped.
        if (c == null)
            c = DEF_COLOR;
        else
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)Math.round(255*ALPHA));
        return new IPrimProps.Face(c, null, cull);
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        // Draw props that are not IPyroDisplayProps reach FDSUtil as null.
        IPyroDisplayProps displayProps = drawProps instanceof IPyroDisplayProps ? (IPyroDisplayProps)drawProps : null;
        DisplayGeom disp = FDSUtil.getRastDisplay(displayProps, this, TexOrigin.DEF_WORLD);
        // A rasterized display, when available, takes precedence over the plain face display.
        if (disp != null) {
            return disp;
        } else {
            Color[] c = getColors();
            // One cull flag, taken from the geometry, is shared by all faces.
            boolean cullGeom = GeomUtil.isCullGeom(d_geom);
            IPropsSrc props;
            // A single color yields UniformProps; several colors yield one face prop each, in
            // order, wrapped in FlattenedProps.
            if (c.length == 1)
                props = new UniformProps(toProps(c[0], cullGeom));
            else {
                IPrimProps[] fprops = new IPrimProps[c.length];
                for (int m = 0; m < c.length; m++)
                    fprops[m] = toProps(c[m], cullGeom);
                props = new FlattenedProps(fprops);
            }
            return new DisplayGeom(d_geom, props);
        }
    }
}
