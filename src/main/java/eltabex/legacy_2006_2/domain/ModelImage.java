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
 * Abstract super that is used to encapsulate images used by FDS, in particular background
 * images, geometry images, and survey images.
 */

public abstract class ModelImage implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	/**
	 * Image pixel location that is anchored to model spece
	 */
	private Point2d d_anchorImage;

	/** Location that the anchor point is placed at in model space */
	private UnitPoint2D d_anchorModel;

	/** In-image location of point A */
	private Point2d d_aImage;

	/** In-image location of point B */
	private Point2d d_bImage;

	/** Real-world distance between A and B */
	private UnitDouble d_distABModel;

	/** Z location of the image in the model space */
	private UnitDouble d_zLocationModel;

	/** Opacity factor (0-1) of the image */
	private float d_opacity = 1.0f;

	public abstract String getID();

	public ModelImage(
		Point2d anchorImage,
		UnitPoint2D anchorModel,
		Point2d aImage,
		Point2d bImage,
		UnitDouble distABModel,
		UnitDouble zLocModel,
		float opacity)
	{
		// Make copies in case they modify the data they pass in on us
		d_anchorImage = new Point2d(anchorImage);
		// All stored values are copies, so every argument must be non-null; a null here throws
		// NullPointerException.
		d_anchorModel = (UnitPoint2D)anchorModel.clone();
		d_aImage = new Point2d(aImage);
		d_bImage = new Point2d(bImage);
		d_distABModel = (UnitDouble)distABModel.clone();
		d_zLocationModel = (UnitDouble)zLocModel.clone();
		d_opacity = opacity;
	}

	/**
	 * Returns mapping from image space to model space
	 */
	public AffineTransform getTransform()
	{
		Unit u = Geometry.GEOM_LENGTH_UNIT;

		// Steps apply to points in reverse order: a pixel is first shifted so the anchor is at
		// 0,0, then scaled, then moved to the model anchor, so the anchor pixel lands exactly on
		// the model anchor.
		AffineTransform imgTransform = new AffineTransform();

		// Map anchor to model pt
		imgTransform.translate(d_anchorModel.x.getValue(u), d_anchorModel.y.getValue(u));

		// Scale anchor so AB distance appears correct; note if d_aImage and
		// d_bImage are the same point, a divide by zero will occur
		double scale = getBackgroundImageScale().getValue(u);
		// The same factor on both axes keeps the image aspect ratio; it is model length per pixel,
		// e.g. 10 m over a 200-pixel AB span gives 0.05.
		imgTransform.scale(scale, scale);

		// Translate anchor back to 0,0
		imgTransform.translate(-d_anchorImage.x, -d_anchorImage.y);
		return imgTransform;
	}

	public UnitDouble getBackgroundImageScale()
	{
		// If A and B coincide this is zero and the scale becomes infinite or NaN rather than
		// throwing.
		double pixelDist = d_aImage.distance(d_bImage);
		Unit u = Geometry.GEOM_LENGTH_UNIT;
		return new UnitDouble((d_distABModel.getValue(u)) / pixelDist, u);
	}	

	public String toString()
	{
		// Values are written in geometry length units, fields separated by semicolons in a fixed
		// order.
		Point2D.Double anchor = d_anchorModel.getValue(Geometry.GEOM_LENGTH_UNIT);
		double distAB = d_distABModel.getValue(Geometry.GEOM_LENGTH_UNIT);

		return getID()
			+ ";"
			+ d_anchorImage
			+ ";"
			+ anchor.getX()
			+ ","
			+ anchor.getY()
			+ ";"
			+ d_aImage
			+ ";"
			+ d_bImage
			+ ";"
			+ d_zLocationModel
			+ ";"
			+ distAB
			+ ";"
			+ d_opacity;
	}

	public Object clone()
	{
		try
		{
			// Every mutable field is replaced by a copy so the clone and the original never share
			// points or unit values.
			ModelImage clone = (ModelImage)super.clone();
			clone.d_anchorImage = new Point2d(d_anchorImage);
			clone.d_anchorModel = (UnitPoint2D)d_anchorModel.clone();
			clone.d_aImage = new Point2d(d_aImage);
			clone.d_bImage = new Point2d(d_bImage);
			clone.d_distABModel = (UnitDouble)d_distABModel.clone();
			clone.d_zLocationModel = (UnitDouble)d_zLocationModel.clone();
			clone.d_opacity = d_opacity;
			return clone;
		}
		catch (CloneNotSupportedException ex)
		{
			// Since this class implements Cloneable, we shouldn't ever reach this
			return null;
		}
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ModelImage))
			return false;

		ModelImage other = (ModelImage)o;

		// Only the ID, anchor model point and AB distance are null-checked; the other fields are
		// compared directly and are expected to be non-null, as the constructor and setters make
		// them. No matching hashCode is defined.
		return (other.getID() != null ? other.getID().equals(this.getID()) : this.getID() == null)
				&& (
					other.d_anchorModel != null
						? other.d_anchorModel.equals(d_anchorModel)
						: d_anchorModel == null)
				&& (
					other.d_distABModel != null
						? other.d_distABModel.equals(d_distABModel)
						: d_distABModel == null)
				&& other.d_anchorImage.equals(d_anchorImage)
				&& other.d_aImage.equals(d_aImage)
				&& other.d_bImage.equals(d_bImage)
				&& other.d_zLocationModel.equals(d_zLocationModel)
				&& other.d_opacity == this.d_opacity;
	}

	public int compareTo(Object obj)
	{
		if (!(obj instanceof ModelImage))
			return 1;
		// Compares the other ID to this one, so the order is descending by ID; a null ID throws.
		return ((ModelImage)obj).getID().compareTo(this.getID());
	}

	public UnitPoint2D getAnchorModel()
	{
		// Returns the stored object itself, so callers that change it change this image.
		return d_anchorModel;
	}

	public void setAnchorModel(UnitPoint2D bgImageModelPt)
	{
		d_anchorModel = (UnitPoint2D)bgImageModelPt.clone();
	}

	/**
	 * The pixel location that will be anchored to the model location
	 */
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
		d_distABModel = (UnitDouble)distAB.clone();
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
		d_zLocationModel = (UnitDouble)loc.clone();
	}

	public float getOpacity()
	{
		return d_opacity;
	}

	public void setOpacity(float opacity)
	{
		d_opacity = opacity;
	}

}
