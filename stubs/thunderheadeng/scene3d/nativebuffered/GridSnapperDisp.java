// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the display of a snapping grid: spacing, colors and visibility of its lines and points; draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** The display of a snapping grid of the given spacing. */
public class GridSnapperDisp extends Object3D implements IDisplayable
{
	private double d_spacing;
	private Color d_lineColor = Color.BLACK;
	private Color d_pointColor = Color.WHITE;
	private boolean d_linesVisible = true;
	private boolean d_pointsVisible = true;

	public GridSnapperDisp(double spacing)
	{
		d_spacing = spacing;
	}

	public void setSpacing(double spacing)
	{
		d_spacing = spacing;
	}

	public double getSpacing()
	{
		return d_spacing;
	}

	public void setColors(Color lineColor, Color pointColor)
	{
		d_lineColor = lineColor;
		d_pointColor = pointColor;
	}

	public Color getLineColor()
	{
		return d_lineColor;
	}

	public Color getPointColor()
	{
		return d_pointColor;
	}

	public void setVisibility(boolean linesVisible, boolean pointsVisible)
	{
		d_linesVisible = linesVisible;
		d_pointsVisible = pointsVisible;
	}

	public boolean isLinesVisible()
	{
		return d_linesVisible;
	}

	public boolean isPointsVisible()
	{
		return d_pointsVisible;
	}
}
