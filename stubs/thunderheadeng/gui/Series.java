// Stand-in for the maker's thunderheadeng library (not available): Series, one x/y data set drawn by
// a Graph, with its name, colour, marker, line style and line weight.
package thunderheadeng.gui;

import java.awt.Color;

/**
 * A plotted data set with its style and cached bounds. Mark and line types are the Graph's.
 */
public class Series
{
	private final double[] d_x;

	private final double[] d_y;

	private final String d_name;

	private final Color d_color;

	private final int d_markType;

	private final int d_lineType;

	private final int d_weight;

	private final double d_minX;

	private final double d_maxX;

	private final double d_minY;

	private final double d_maxY;

	/**
	 * @param x the x values (copied)
	 * @param y the y values (copied), as many as x
	 * @param name the name of the series
	 * @param color the colour of its line and marks
	 * @param markType the mark drawn at each point (Graph.SQUARE ... Graph.NO_MARK)
	 * @param lineType the line style (Graph.SOLID ... Graph.NO_LINE)
	 * @param weight the line width in pixels
	 */
	public Series(double[] x, double[] y, String name, Color color, int markType, int lineType, int weight)
	{
		d_x = x.clone();
		d_y = y.clone();
		d_name = name;
		d_color = color;
		d_markType = markType;
		d_lineType = lineType;
		d_weight = weight;
		d_minX = min(d_x);
		d_maxX = max(d_x);
		d_minY = min(d_y);
		d_maxY = max(d_y);
	}

	/** For no values, minimum is +Double.MAX_VALUE and maximum -Double.MAX_VALUE; NaNs are skipped. */
	public double getMinX()
	{
		return d_minX;
	}

	public double getMaxX()
	{
		return d_maxX;
	}

	public double getMinY()
	{
		return d_minY;
	}

	public double getMaxY()
	{
		return d_maxY;
	}

	public double[] getX()
	{
		return d_x;
	}

	public double[] getY()
	{
		return d_y;
	}

	public String getName()
	{
		return d_name;
	}

	public Color getColor()
	{
		return d_color;
	}

	public int getMarkType()
	{
		return d_markType;
	}

	public int getLineType()
	{
		return d_lineType;
	}

	public int getWeight()
	{
		return d_weight;
	}

	private static double min(double[] values)
	{
		double min = Double.MAX_VALUE;
		for (double v : values)
			if (v < min)
				min = v;
		return min;
	}

	private static double max(double[] values)
	{
		double max = -Double.MAX_VALUE;
		for (double v : values)
			if (v > max)
				max = v;
		return max;
	}
}
