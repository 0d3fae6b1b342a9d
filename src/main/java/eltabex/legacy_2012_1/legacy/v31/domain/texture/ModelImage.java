package eltabex.legacy_2012_1.legacy.v31.domain.texture;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BGImageXform;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint2D;

public abstract class ModelImage implements Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    private Point2d d_anchorImage; ///< pt (0-1) in image to anchor at model pos
    private UnitPoint2D d_anchorModel; ///< model pos where [0] will be located
    private Point2d d_aImage; ///< fraction point in image to 'A' draw pt
    private Point2d d_bImage; ///< fraction point in image to 'B' draw pt
    private UnitDouble d_distABModel; ///< distance between draw points
    private UnitDouble d_zLocationModel; ///< z location of the image in the model
    private float d_opacity = 1.0f; ///< image opacity (0-1).

    protected abstract Image convertImage();

    /**
     * Builds the current image with a transform whose lengths are all read in meters.
     */
    public eltabex.legacy_2012_1.domain.texture.ModelImage convert()
    {
        Image image = convertImage();
        BGImageXform xform = new BGImageXform(
            d_anchorImage,
            new Point3d(d_anchorModel.x.getValue(SI.METER),
                        d_anchorModel.y.getValue(SI.METER),
                        d_zLocationModel.getValue(SI.METER)),
            d_aImage,
            d_bImage,
            d_distABModel.getValue(SI.METER),
            Double.NaN);
        return new eltabex.legacy_2012_1.domain.texture.ModelImage(image, xform, d_opacity);
    }

}

// kate: indent-width 4; replace-tabs on;
