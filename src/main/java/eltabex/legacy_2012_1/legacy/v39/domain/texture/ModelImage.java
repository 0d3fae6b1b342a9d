package eltabex.legacy_2012_1.legacy.v39.domain.texture;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BGImageXform;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint2D;

/**
 * Serialized form of a background image; changing fields or serialVersionUID stops existing saved
 * files from loading.
 */
public class ModelImage implements Serializable {
	static final long serialVersionUID = 1L;
	
    /** Model image. */
    private Image d_image;
    /** Anchor point in pixels (on the image). */
    private Point2d d_anchorImage;
    /** Anchor point on the model. */
    private UnitPoint2D d_anchorModel;
    /** z Location of the image in the model. */
    private UnitDouble d_zLocationModel;
    /** Alignment point A on the image. */
    private Point2d d_aImage;
    /** Alignment point B on the image. */
    private Point2d d_bImage;
    /** Distance between A and B on model. */
    private UnitDouble d_distABModel;
    /** Translucency (from 1 = opaque to 0 = translucent). */
    private float d_opacity = 1.0f;
	
    /**
     * Converts to the current image model; every length is read in metres, so the transform
     * carries plain doubles with no units. The last argument is passed as NaN, and d_anchorModel,
     * d_zLocationModel and d_distABModel must be non-null or this throws.
     */
    public eltabex.legacy_2012_1.domain.texture.ModelImage fromLegacy() {
    	// The model anchor gets its z from d_zLocationModel, since the stored anchor is only 2D.
    	BGImageXform xform = new BGImageXform(d_anchorImage, 
    			new Point3d(d_anchorModel.x.getValue(SI.METER), d_anchorModel.y.getValue(SI.METER), d_zLocationModel.getValue(SI.METER)), 
    			d_aImage, d_bImage, d_distABModel.getValue(SI.METER), Double.NaN);
		return new eltabex.legacy_2012_1.domain.texture.ModelImage(d_image, xform, d_opacity);
    }
}
