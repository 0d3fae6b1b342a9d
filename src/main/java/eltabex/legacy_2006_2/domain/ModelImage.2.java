package eltabex.legacy_2006_2.domain;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.Serializable;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * The image is placed by mapping an image anchor pixel onto a model point, using a scale taken
 * from two reference pixels A and B whose model distance is known.
 */
public abstract class ModelImage
    implements Serializable, Cloneable
{
    static final long serialVersionUID = 1;

    /**
     * Anchoring point in the model (drawing units).
     */
    private UnitPoint2D d_anchorModel;

    /**
     * Anchoring point in the image (pixels).
     */
    private Point2d d_anchorImage;

    public abstract String getID();

    /**
     * Posision of point A on image (pixels).
     */
    private Point2d d_aImage;

    /**
     * Position of point B on image (pixels).
     */
    private Point2d d_bImage;

    /**
     * Distance between points A and B defined in model (drawing units).
     */
    private UnitDouble d_distABModel;

    /**
     * Z location of the background image (drawing units).
     */
    private UnitDouble d_zLocationModel;

    /**
     * Image opacity.
     */
    private float d_opacity = 1.0f;

    /**
     * ======================================================================
     * BEGIN constructors
     */

    /**
     * Constructor.
     * @param imgAnchor anchor point in the image (pixels).
     * @param modelAnchor anchor point in the model (drawing units).
     * @param imgPtA position of point A in the image (pixels).
     * @param imgPtB position of point B in the image (pixels).
     * @param distABModel distance A-B in model (drawing units).
     * @param zLocModel the Z location of the background image (drawing units).
     * @param opacity image's opacity
     */
    public ModelImage(
        Point2d imgAnchor, UnitPoint2D modelAnchor,
        Point2d imgPtA, Point2d imgPtB,
        UnitDouble distABModel,
        UnitDouble zLocModel,
        float opacity)
    {
        // Every input is copied so that the caller's mutable points and values cannot change this
        // image later; a null argument throws.
        d_anchorImage = new Point2d(imgAnchor);
        d_anchorModel = (UnitPoint2D) modelAnchor.clone();
        d_aImage = new Point2d(imgPtA);
        d_bImage = new Point2d(imgPtB);
        d_distABModel = (UnitDouble) distABModel.clone();
        d_zLocationModel = (UnitDouble) zLocModel.clone();
        d_opacity = opacity;
    }

    /**
     * END constructors
     * ======================================================================
     */


    // ======================================================================
    // READ-ONLY methods
    //

    /**
     * Returns the {@link AffineTransform} needed to map points from the layer
     * (pixels) onto the same points in the model (drawing units).
     */
    public AffineTransform getTransform()
    {
        // The transform works right to left on points: it subtracts the anchor pixel, scales, then
        // adds the model anchor. For example, with anchor pixel (100,50), scale 0.1 and model
        // anchor (2,3), pixel (110,50) maps to (3,3).
        Unit u = Geometry.GEOM_LENGTH_UNIT;

        AffineTransform imgTransform = new AffineTransform();

        // Translate so that anchor image point is at anchor model point.
        imgTransform.translate(
            d_anchorModel.x.getValue(u),
            d_anchorModel.y.getValue(u));

        // Scale by length units per pixel.
        double scale = getBackgroundImageScale().getValue(u);
        // One uniform scale is applied to both axes, so pixels are treated as square.
        imgTransform.scale(scale, scale);

        // Move the image so that its anchor point is at the pixel-wise
        // origin.
        imgTransform.translate(
            -d_anchorImage.x,
            -d_anchorImage.y);
        
        return
            imgTransform;
    }


    /**
     * Returns the factor with units to scale the background image by.
     */
    public UnitDouble getBackgroundImageScale()
    {
        // Figure out how many units A-B is in the image, then figure out
        // what one pixel represents in units.
        double pixelDist =
            d_aImage.distance(d_bImage);

        // Note the background image is always drawn in the geometry length
        // unit.
        Unit u = Geometry.GEOM_LENGTH_UNIT;
        // For example, A and B 200 pixels apart with an A-B distance of 10 give 0.05 units per
        // pixel; if A equals B, pixelDist is 0 and the result is infinite or NaN.
        return
            new UnitDouble(d_distABModel.getValue(u)/pixelDist, u);
    }


    /**
     * Returns a semicolon separated string containing relevant information
     * for saving the state of the model image.
     *
     * @return Semicolon separated formatted string.
     */
    public String toString()
    {
        Point2D.Double anchor = d_anchorModel.getValue(
            Geometry.GEOM_LENGTH_UNIT);

        double distAB = d_distABModel.getValue(
            Geometry.GEOM_LENGTH_UNIT);

        // Fields are joined in this fixed order, separated by ';', and the model anchor is written
        // as "x,y"; anything that reads this string back depends on that order.
        return getID() + ";" +
            d_anchorImage + ";" +
            anchor.getX() + "," + anchor.getY() + ";" +
            d_aImage + ";" +
            d_bImage + ";" +
            d_zLocationModel + ";" +
            distAB       + ";" +
            d_opacity;
    }


    /**
     * Clones this image.
     */
    public Object clone()
    {
        try
        {
            // Mutable fields are deep-copied below so that the clone and the original never share
            // points or values.
            ModelImage clone = (ModelImage) super.clone();

            clone.d_anchorImage = new Point2d(d_anchorImage);
            clone.d_anchorModel = (UnitPoint2D) d_anchorModel.clone();
            clone.d_aImage = new Point2d(d_aImage);
            clone.d_bImage = new Point2d(d_bImage);
            clone.d_distABModel = (UnitDouble) d_distABModel.clone();
            clone.d_zLocationModel = (UnitDouble) d_zLocationModel.clone();
            clone.d_opacity = d_opacity;

            return clone;
        }
        catch(CloneNotSupportedException e)
        {
            // This cannot happen, because the class implements Cloneable.
            return null;
        }
    }

    /**
     * Make equals functional.
     */
    public boolean equals(Object o)
    {
        if ( !(o instanceof ModelImage) )
            return false;
        ModelImage i = (ModelImage) o;
        // Only the ID, the model anchor and the A-B distance are checked for null; the other
        // fields are assumed non-null. hashCode is not overridden to match.
        boolean equal =
            (i.getID() != null ? i.getID().equals(getID()) : getID() == null) &&
            (i.d_anchorModel != null ? 
                i.d_anchorModel.equals(d_anchorModel) :
                d_anchorModel == null) &&
            (i.d_distABModel != null ? i.d_distABModel.equals(d_distABModel)
             : d_distABModel == null) &&
            i.d_anchorImage.equals(d_anchorImage) &&
            i.d_aImage.equals(d_aImage) &&
            i.d_bImage.equals(d_bImage) &&
            i.d_zLocationModel.equals(d_zLocationModel) &&
            i.d_opacity == d_opacity &&
            true;

        return equal;
    }

    /**
     * Compares images by ID.
     */
    public int compareTo(Object obj)
    {
        // The order is reversed because obj's ID is compared against this one; a null ID throws.
        if(!(obj instanceof ModelImage))
            return 1;
        else
            return ((ModelImage) obj).getID().compareTo(getID());
    }

    //
    // READ-ONLY method
    // ======================================================================



    /**
     * BEGIN getters/setters
     * ======================================================================
     */

    public UnitPoint2D getAnchorModel()
    {
        // The getters return the live internal objects, so changing a returned value changes this
        // image, although the setters do copy.
        return d_anchorModel;
    }

    public void setAnchorModel(UnitPoint2D bgImageModelPt)
    {
        d_anchorModel = (UnitPoint2D) bgImageModelPt.clone();
    }

    public Point2d getAnchorImage()
    {
        return d_anchorImage;
    }

    public void setAnchorImage(Point2d anchorImage)
    {
        d_anchorImage = new Point2d(anchorImage);
    }

    public UnitDouble getDistABModel()
    {
        return d_distABModel;
    }

    public void setDistABModel(UnitDouble distAB)
    {
        d_distABModel = (UnitDouble) distAB.clone();
    }
    
    public Point2d getAImage()
    {
        return d_aImage;
    }

    public void setAImage(Point2d ptA)
    {
        d_aImage = new Point2d(ptA);
    }

    public Point2d getBImage()
    {
        return d_bImage;
    }

    public void setBImage(Point2d ptB)
    {
        d_bImage = new Point2d(ptB);
    }

    public UnitDouble getZLocationModel()
    {
        return d_zLocationModel;
    }

    public void setZLocationModel(UnitDouble loc)
    {
        d_zLocationModel = (UnitDouble) loc.clone();
    }

    public float getOpacity()
    {
        return d_opacity;
    }

    public void setOpacity(float opacity)
    {
        d_opacity = opacity;
    }

    /**
     * END getters/setters
     * ======================================================================
     */
}
