// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the display of the origin and axes of a coordinate system: transform and color; draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;

/** The origin and axes of the coordinate system given by a transform. */
public class OriginDisp extends Object3D implements IDisplayable
{
	private Matrix4d d_xform;
	private Color d_color = Color.BLACK;

	public OriginDisp()
	{
		this(null);
	}

	/** @param xform places the origin and axes (null: the world's) */
	public OriginDisp(Matrix4d xform)
	{
		setTransform(xform);
	}

	/** @param xform the transform (null: identity); it is copied */
	public void setTransform(Matrix4d xform)
	{
		d_xform = new Matrix4d();
		if (xform == null)
			d_xform.setIdentity();
		else
			d_xform.set(xform);
	}

	public Matrix4d getTransform()
	{
		return new Matrix4d(d_xform);
	}

	public void setColor(Color color)
	{
		d_color = color;
	}

	public Color getColor()
	{
		return d_color;
	}
}
