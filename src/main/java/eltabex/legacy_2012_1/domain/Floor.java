/*
 * Models one building level with three lengths (the elevation of the slab top, the slab thickness
 * and the wall height) plus an optional background image. The ceiling and slab bottom are computed
 * from the stored lengths on each call, and intersects compares the vertical spans of two floors.
 * Each length setter fires changedEvt only when the value differs. setBgImage always fires and
 * also moves the image anchor's z to the elevation.
 */
package eltabex.legacy_2012_1.domain;

import java.util.Comparator;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.texture.ModelImage;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BGImageXform;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/** A building level with an elevation, slab thickness and wall height. */
public class Floor extends NamedPyroObject {

    static final long serialVersionUID = 1L;

    /**
     * Orders floors by elevation alone; slab thickness and wall height are ignored.
     */
    public static class CompareLevel implements Comparator<Floor> {
        @Override
        public int compare(Floor o, Floor o2) {
            return o.d_elevation.compareTo(o2.d_elevation);
        }
    }

    public Floor(String name) {
        // The defaults put the slab top at 0 m with a 0.25 m slab, 2.75 m walls and no image, so
        // the floor spans -0.25 m to 2.75 m.
        this(name, new UnitDouble(0.0, SI.METER), new UnitDouble(0.25, SI.METER), new UnitDouble(2.75, SI.METER), null);
    }

    public Floor(String name, UnitDouble elev, UnitDouble slabThickness, UnitDouble wallHeight, ModelImage bgImage) {
        super(name);
        this.d_elevation = elev;
        this.d_slabThickness = slabThickness;
        this.d_wallHeight = wallHeight;
        // Called last because it reads d_elevation to place the image anchor. It also fires
        // changedEvt during construction.
        setBgImage(bgImage);
    }

    /** Sets the location of the tops of the slabs. */
    public void setElevation(UnitDouble elev) {
        // An equal value returns early, so no change event is fired.
        if (d_elevation.equals(elev))
            return;

        d_elevation = elev;
        changedEvt();
    }

    public UnitDouble getElevation() {
        return d_elevation;
    }

    /** Sets the thickness of the floor slab. */
    public void setSlabThickness(UnitDouble thickness) {
        if (d_slabThickness.equals(thickness))
            return;

        d_slabThickness = thickness;
        changedEvt();
    }

    public UnitDouble getSlabThickness() {
        return d_slabThickness;
    }

    public void setWallHeight(UnitDouble height) {
        if (d_wallHeight.equals(height))
            return;

        d_wallHeight = height;
        changedEvt();
    }

    public UnitDouble getWallHeight() {
        return d_wallHeight;
    }

    /** The top of the walls becomes (elevation + wallHeight). */
    public UnitDouble getCeilingLoc() {
        // For the default floor this gives 0 + 2.75 = 2.75 m.
        return d_elevation.add(d_wallHeight);
    }

    /** The bottom of the slab becomes (elevation - slabThickness). */
    public UnitDouble getSlabBottom() {
        // For the default floor this gives 0 - 0.25 = -0.25 m.
        return d_elevation.sub(d_slabThickness);
    }

    /** Sets the background image and moves its anchor to this floor's elevation. */
    public void setBgImage(ModelImage bgImage) {
        d_bgImage = bgImage;
        if (d_bgImage != null) {
            BGImageXform transform = d_bgImage.getLWTransform();
            // Rebuilds the transform with every field kept except the model anchor's z, which is
            // set to the current elevation in metres.
            transform = new BGImageXform(transform.anchorImage, new Point3d(transform.anchorModel.x,
                       transform.anchorModel.y, d_elevation.getValue(SI.METER)), transform.aImage, transform.bImage,
                       transform.distABModel, transform.abAngle);
            d_bgImage.setLWTransform(transform);
        }
        // Unlike the other setters, this fires even when the image is unchanged or null.
        changedEvt();
    }

    public ModelImage getBgImage() {
        return d_bgImage;
    }

    @Override
    public boolean equals(Object o) {
        // Equality requires super.equals plus matching elevation, slab thickness, wall height and
        // background image.
        return o == this || o instanceof Floor && super.equals(o) && ((Floor) o).d_elevation.equals(d_elevation)
               && ((Floor) o).d_slabThickness.equals(d_slabThickness) && ((Floor) o).d_wallHeight.equals(d_wallHeight)
               && theUtil.equal(((Floor) o).d_bgImage, d_bgImage);
    }

    public boolean intersects(Floor float2) {
        // Both floors are read in Geometry.LU so the four values compare in one unit.
        double b1 = getSlabBottom().getValue(Geometry.LU);
        double t1 = getCeilingLoc().getValue(Geometry.LU);
        double b2 = float2.getSlabBottom().getValue(Geometry.LU);
        double t2 = float2.getCeilingLoc().getValue(Geometry.LU);

        // The spans [slab bottom, ceiling] overlap when each one starts below the other's end,
        // compared with a 1e-09 tolerance. For example, the default floor (-0.25 to 2.75) and a
        // floor at elevation 2.0 (1.75 to 4.75) give 1.75 < 2.75 and 4.75 > -0.25, so the result
        // is true.
        return theUtil.lt(b2, t1, 1e-09) && theUtil.gt(t2, b1, 1e-09);
    }

    private UnitDouble d_elevation;

    private UnitDouble d_slabThickness;

    private UnitDouble d_wallHeight;

    private ModelImage d_bgImage;
}
