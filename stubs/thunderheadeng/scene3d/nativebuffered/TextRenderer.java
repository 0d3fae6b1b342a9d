// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the font settings labels are drawn with; holds them; draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** Font settings shared by labels (StringRenderer). */
public class TextRenderer extends Object3D
{
	private Color d_fontColor = Color.BLACK;
	private float d_fontSize = 12f;
	private int[] d_padding = { 0, 0, 0, 0 };
	private Camera d_camera = null;

	public void setFontColor(Color color)
	{
		d_fontColor = color;
	}

	public Color getFontColor()
	{
		return d_fontColor;
	}

	public void setFontSize(float size)
	{
		d_fontSize = size;
	}

	public float getFontSize()
	{
		return d_fontSize;
	}

	/** @param padding pixels around the text: 4 values */
	public void setPadding(int[] padding)
	{
		d_padding = padding.clone();
	}

	public int[] getPadding()
	{
		return d_padding.clone();
	}

	/** Sets the camera labels are placed with (null: that of the scene). */
	public void setCamera(Camera camera)
	{
		d_camera = camera;
	}

	public Camera getCamera()
	{
		return d_camera;
	}
}
