// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): a text label at a point of the scene; holds its text, color, place and font; draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point3d;

/** A text label at a point, relative to a parent object (or the world). */
public class StringRenderer extends Object3D implements IDisplayable
{
	/** Where the text lies relative to its anchor point. */
	public enum Offset
	{
		/** Up and to the right of the point. */
		TOP_RIGHT,
		/** Centred on the point. */
		CENTER;
	}

	private String d_text = "";
	private Color d_color = null;
	private TextRenderer d_renderer = null;
	private Point3d d_loc = new Point3d();
	private Object3D d_parent = null;
	private Offset d_offset = Offset.TOP_RIGHT;
	private final float[] d_anchor = { 0f, 0f, 0f };

	public void setString(String text)
	{
		d_text = text;
	}

	public String getString()
	{
		return d_text;
	}

	/** @param color the text color, or null for the font color of the renderer */
	public void setColor(Color color)
	{
		d_color = color;
	}

	public Color getColor()
	{
		return d_color;
	}

	public void setRenderer(TextRenderer tr)
	{
		d_renderer = tr;
	}

	public TextRenderer getRenderer()
	{
		return d_renderer;
	}

	/** @param parent the object loc is relative to (null: the world) */
	public void setLocation(Point3d loc, Object3D parent)
	{
		d_loc = new Point3d(loc);
		d_parent = parent;
	}

	public Point3d getLocation()
	{
		return new Point3d(d_loc);
	}

	public Object3D getParent()
	{
		return d_parent;
	}

	public void setOffset(Offset offset)
	{
		d_offset = offset;
	}

	public Offset getOffset()
	{
		return d_offset;
	}

	/** Sets the anchor in the parent's bounds, as fractions (0..1) of its size along x, y, z. */
	public void setAnchor(float x, float y, float z)
	{
		d_anchor[0] = x;
		d_anchor[1] = y;
		d_anchor[2] = z;
	}

	public float[] getAnchor()
	{
		return d_anchor.clone();
	}
}
