package eltabex.legacy_2012_1.domain.texture;

import java.io.Serializable;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BGImageXform;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;

/**
 * A class representing a single occurrence of an image in the model.
 */
public class ModelImage implements Serializable, Cloneable, Comparable<ModelImage>
{
    /**
     * Changing this breaks reading of previously serialized instances.
     */
    static final long serialVersionUID = 1L;

    /** The image object for this image. */
    private final Image d_image;

    /** The transform to use when calculating the location of my anchor points. */
    private BGImageXform d_xform;

    /** The opacity of this image. */
    private float d_opacity = 1.0f;

    // Constructors ----------------------------------------------------------------------------

    public ModelImage(Image image, BGImageXform xform, float opacity)
    {
        d_image = image;
        d_xform = xform;
        d_opacity = opacity;
    }

    // Public methods --------------------------------------------------------------------------

    @Override
    public String toString()
    {
        // The output is semicolon-separated: anchorImage; anchor x,y; aImage; bImage; anchor z;
        // A-B distance; opacity. The anchor's z value comes after the two image points, not beside
        // x and y.
        Point3d anchor = d_xform.anchorModel;
        double distAB = d_xform.distABModel;

        return d_xform.anchorImage + ";" + anchor.x + "," + anchor.y + ";"
                + d_xform.aImage + ";" + d_xform.bImage + ";"
                + anchor.z + ";" + distAB + ";" + d_opacity;
    }

    @Override
    public ModelImage clone()
    {
        try
        {
            // This is a shallow copy. The clone shares the same Image and transform objects as
            // this one, so a change to the transform's fields shows in both.
            return (ModelImage) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
        }

        // This is reached only if super.clone() throws. That cannot happen here because the class
        // implements Cloneable.
        return null;
    }

    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof ModelImage)) return false;

        ModelImage other = (ModelImage) o;
        // Two instances are equal when they have the same image, transform and opacity.
        return (d_image == null ? other.d_image == null : d_image.equals(other.d_image))
                && other.d_xform.equals(d_xform) && other.d_opacity == d_opacity;
    }

    @Override
    public int hashCode()
    {
        // Based on the image only, which does not change after construction.
        return d_image == null ? 0 : d_image.hashCode();
    }

    /**
     * Compares this image to another by filename.
     */
    @Override
    public int compareTo(ModelImage obj)
    {
        if (obj == null) return 1;
        // The other object's filename is compared with this one, so the sort is descending by
        // filename. A null argument sorts before every non-null one.
        return obj.d_image.getFilename().compareTo(d_image.getFilename());
    }

    /**
     * @return the underlying base image for this model instance.
     */
    public Image getImage()
    {
        return d_image;
    }

    /**
     * Sets the transform used by this image.
     */
    public void setLWTransform(BGImageXform xf)
    {
        this.d_xform = xf;
    }

    /**
     * @return the transform used by this image.
     */
    public BGImageXform getLWTransform()
    {
        return d_xform;
    }

    /**
     * @return the opacity of the image.
     */
    public float getOpacity()
    {
        return d_opacity;
    }

    /**
     * Sets the opacity for this image.
     */
    public void setOpacity(float opacity)
    {
        this.d_opacity = opacity;
    }
}
