package eltabex.domain;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.image.Image;

/**
 * Metadata associated with a background image for the model.
 */
public class ModelImage implements Serializable, Cloneable, Comparable<ModelImage> {

	/**
	 * Part of the saved model format; keep unchanged unless old data no longer needs to load.
	 */
	static final long serialVersionUID = 0x0000000000000001L;

	private final Image d_image;
	private BGImageXform d_xform;
	private float d_opacity = 1;

	public ModelImage(Image image, BGImageXform xform, float opacity) {
		d_image = image;
		d_xform = xform;
		d_opacity = opacity;
	}

	/**
	 * Pixel position and aspect ratio information in the serialized string representing this image
	 */
	@Override
	public String toString() {
		final Point3d anchorModel = d_xform.anchorModel;
		final double distAB = d_xform.distABModel;
		// Field order is fixed: anchorImage;anchorX,anchorY;aImage;bImage;anchorZ;distAB;opacity.
		// Anything that parses this string depends on it.
		return d_xform.anchorImage + ";" + anchorModel.x + "," + anchorModel.y + ";" + d_xform.aImage + ";" + d_xform.bImage + ";" + anchorModel.z + ";" + distAB + ";" + d_opacity;
	}

	@Override
	public ModelImage clone() {
		try {
			// Shallow copy: the image and transform are shared with the original, so swap the
			// transform with setLWTransform rather than mutating it.
			return (ModelImage) super.clone();
		} catch(CloneNotSupportedException ex) {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if(o == this) return true;
		if(!(o instanceof ModelImage)) return false;
		final ModelImage other = (ModelImage) o;
		// Equal when the image, transform and opacity are; compareTo uses only the file name.
		return (d_image == null ? other.d_image == null : d_image.equals(other.d_image))
				&& other.d_xform.equals(d_xform) && other.d_opacity == d_opacity;
	}

	@Override
	public int hashCode() {
		// Based on the image only, which does not change after construction.
		return d_image == null ? 0 : d_image.hashCode();
	}

	/**
	 * Orders by image file name, descending; a null object sorts first.
	 */
	@Override
	public int compareTo(ModelImage obj) {
		if(obj == null) return 1;
		// Arguments are reversed against the usual order, which gives the descending sort; a null
		// filename on either side throws.
		return obj.d_image.getFilename().compareTo(d_image.getFilename());
	}

	public Image getImage() {
		return d_image;
	}

	public void setLWTransform(BGImageXform xform) {
		d_xform = xform;
	}
	public BGImageXform getLWTransform() {
		return d_xform;
	}

	public float getOpacity() {
		return d_opacity;
	}
	public void setOpacity(final float opacity) {
		d_opacity = opacity;
	}

}
