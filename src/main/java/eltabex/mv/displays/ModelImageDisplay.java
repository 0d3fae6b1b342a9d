package eltabex.mv.displays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.domain.ModelImage;

import thunderheadeng.image.Image;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.Object3D;

/**
 * Draws a background image (a {@link ModelImage}) in the model, placed by the image's transform
 * from image pixels to model coordinates.
 */
public class ModelImageDisplay extends Object3D implements IDisplayable
{
	private ModelImage d_image;
	/**
	 * Only stored here; the bounds do not depend on it.
	 */
	private boolean d_selected = false;

	/** @param image the image shown (null shows nothing) */
	public ModelImageDisplay(ModelImage image)
	{
		d_image = image;
		nativeConstructed(ModelImageDisplay.class);
	}

	public void setImage(ModelImage image)
	{
		d_image = image;
	}

	public ModelImage getImage()
	{
		return d_image;
	}

	public void setSelected(boolean selected)
	{
		d_selected = selected;
	}

	public boolean isSelected()
	{
		return d_selected;
	}

	/** Adds the corners of the image, placed in the model. */
	@Override
	protected void addBounds(BoundsCalculator bc)
	{
		// With no image, pixels or transform the display adds no bounds, rather than bounds at the
		// origin.
		if (d_image == null || d_image.getImage() == null || d_image.getLWTransform() == null)
			return;
		Image img = d_image.getImage();
		int width = img.getWidth(), height = img.getHeight();
		// An empty image adds nothing.
		if (width <= 0 || height <= 0)
			return;
		Matrix4d xform = d_image.getLWTransform().toMatrix(false);
		// The image rectangle in pixels at z = 0, e.g. a 640 x 480 image gives (0,0), (640,0),
		// (640,480) and (0,480). Each corner is placed in the model, so the bounds hold the whole
		// image even when it is rotated.
		double[][] corners = { { 0, 0 }, { width, 0 }, { width, height }, { 0, height } };
		for (double[] c : corners) {
			Point3d p = new Point3d(c[0], c[1], 0);
			xform.transform(p);
			bc.add(p);
		}
	}
}
