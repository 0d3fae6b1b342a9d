// Stand-in for the maker's thunderheadeng geometry library (not available): the placement of a floor background image in the model (anchor, scale from two reference points, rotation).
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.ITransform;

/**
 * Maps image pixels into the model: the image point anchorImage lands on anchorModel, the
 * image distance from aImage to bImage becomes distABModel, and the direction from aImage to
 * bImage is turned to abAngle (radians from +x about +z).
 */
public class BGImageXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final Point2d anchorImage;
	public final Point3d anchorModel;
	public final Point2d aImage;
	public final Point2d bImage;
	public final double distABModel;
	public final double abAngle;

	/** @param abAngle NaN to keep the image's own A-to-B direction */
	public BGImageXform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage,
		double distABModel, double abAngle)
	{
		this.anchorImage = anchorImage;
		this.anchorModel = anchorModel;
		this.aImage = aImage;
		this.bImage = bImage;
		this.distABModel = distABModel;
		this.abAngle = Double.isNaN(abAngle) ? imageAngle(aImage, bImage) : abAngle;
	}

	private static double imageAngle(Point2d a, Point2d b)
	{
		return Math.atan2(b.y - a.y, b.x - a.x);
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		if (!aImage.equals(bImage) && distABModel != 0.0) {
			double scale = distABModel / aImage.distance(bImage);
			double angle = abAngle - imageAngle(aImage, bImage);
			double c = Math.cos(angle) * scale, s = Math.sin(angle) * scale;
			// translate(anchorModel) * scale(s, s, 1) * rotZ(angle) * translate(-anchorImage)
			m.m00 = c;
			m.m01 = -s;
			m.m10 = s;
			m.m11 = c;
			m.m03 = anchorModel.x - (c * anchorImage.x - s * anchorImage.y);
			m.m13 = anchorModel.y - (s * anchorImage.x + c * anchorImage.y);
			m.m23 = anchorModel.z;
		} else {
			m.setTranslation(new Vector3d(anchorModel.x, anchorModel.y, anchorModel.z));
		}
		if (inverse)
			m.invert();
		return m;
	}

	/** Images take moves, uniform scales and turns about Z. */
	public IDOF getDOF()
	{
		return IDOF.ROT_Z;
	}

	/** The placement after the model transform; non-Z-rotations give a plain matrix transform. */
	public ITransform transform(Matrix4d xform)
	{
		Matrix4d combined = new Matrix4d(xform);
		combined.mul(toMatrix(false));
		if (!getDOF().accept(xform))
			return new thunderheadeng.geometry.objs.transform.MatrixXform(combined);
		Point3d newAnchor = GMath.xform(xform, anchorModel);
		Point3d a = GMath.xform(combined, new Point3d(aImage.x, aImage.y, 0));
		Point3d b = GMath.xform(combined, new Point3d(bImage.x, bImage.y, 0));
		return new BGImageXform(anchorImage, newAnchor, aImage, bImage, a.distance(b),
			Math.atan2(b.y - a.y, b.x - a.x));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof BGImageXform))
			return false;
		BGImageXform x = (BGImageXform) obj;
		return anchorImage.equals(x.anchorImage) && anchorModel.equals(x.anchorModel)
			&& aImage.equals(x.aImage) && bImage.equals(x.bImage) && distABModel == x.distABModel
			&& abAngle == x.abAngle;
	}

	@Override
	public int hashCode()
	{
		return anchorImage.hashCode() + anchorModel.hashCode() * 3 + aImage.hashCode() * 7
			+ bImage.hashCode() * 11 + Double.hashCode(distABModel) + Double.hashCode(abAngle);
	}
}
