package eltabex.legacy_2006_2.domain;

import javax.vecmath.Point2d;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.nativebuffered.Image;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * A background image whose pixels are kept in the model itself rather than read from a file.
 */
public class BufferModelImage extends ModelImage
{
	static final long serialVersionUID = 1L;

	/**
	 * Not transient, so the pixels are written with the model. Image must be serializable for
	 * saving to succeed.
	 */
	private final Image d_baseImage;
	private final String d_id;

	public BufferModelImage(String id, Image baseImage,
			Point2d anchorImage, UnitPoint2D anchorModel,
			Point2d aImage, Point2d bImage,
			UnitDouble distABModel,
			UnitDouble zLocModel,
			float opacity)
	{
		// Placement, scale and opacity go straight to ModelImage; this class only adds the id and
		// the pixels.
		super(anchorImage, anchorModel, aImage, bImage, distABModel, zLocModel, opacity);

		d_id = id;
		d_baseImage = baseImage;
	}

	/**
	 * Returns the name given at construction; it is the image's identifier.
	 */
	public String getID()
	{
		return d_id;
	}

	public Image getBaseImage()
	{
		return d_baseImage;
	}
}
