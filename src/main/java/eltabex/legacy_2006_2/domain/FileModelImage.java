/*
 * Holds a background image identified by its file name, passing the anchor, the two reference
 * points with their model distance, the z location and the opacity to ModelImage. fromLegacy
 * converts an MVBackgroundImage into this form.
 */
package eltabex.legacy_2006_2.domain;

import javax.vecmath.Point2d;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.legacy.v17.MVBackgroundImage;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class FileModelImage extends ModelImage
{
  static final long serialVersionUID = 1L;
	private final String d_filename;

	/**
	 * Create a new <code>FileModelImage</code>.
	 * @param filename specify the full filename!
	 */
	public FileModelImage(String filename,
										  Point2d anchorImage, UnitPoint2D anchorModel,
										  Point2d aImage, Point2d bImage,
											UnitDouble distABModel,
											UnitDouble zLocModel,
											float opacity)
	{
		super(anchorImage, anchorModel, aImage, bImage, distABModel, zLocModel, opacity);

		d_filename  = filename;
	}
	public static FileModelImage fromLegacy(MVBackgroundImage bg)
	{
		// The legacy ID becomes the file name, and each legacy point is copied into a new Point2d.
		// The z location is fixed at zero in the geometry length unit.
		return new FileModelImage(bg.getID(),
																						new Point2d(bg.getAnchorImage().getX(), bg.getAnchorImage().getY()),
																						bg.getAnchorModel(),
																						new Point2d(bg.getA().getX(), bg.getA().getY()),
																						new Point2d(bg.getB().getX(), bg.getB().getY()),
																						bg.getDistAB(),
																						new UnitDouble(0.0, Geometry.GEOM_LENGTH_UNIT),
																						bg.getOpacity());
	}
	/**
	 * Returns the file name given at construction, which serves as this image's identifier.
	 */
	public String getID()
	{
		return d_filename;
	}
}
