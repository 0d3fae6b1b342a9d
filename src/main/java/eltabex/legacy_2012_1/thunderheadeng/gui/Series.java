package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Color;

/**
 * A plotted data set with its style, cached bounds and an id taken from a static counter.
 */
public class Series
{
	private double[] d_x;
	private double[] d_y;
	private String d_name;
	private Color d_color;
	private int d_markType;
	private int d_lineType;
	private int d_weight;
	private int d_id;

	private double d_minX;
	private double d_maxX;
	private double d_minY;
	private double d_maxY;

	private static int s_maxId = 0;

	public Series(double[] x, double[] y, String name, Color color, int markType, int lineType, int weight)
	{
		// The constructor copies both arrays. Lengths of x and y are not checked against each
		// other.
		d_x = new double[x.length];
		d_y = new double[y.length];

		System.arraycopy(x, 0, d_x, 0, x.length);
		System.arraycopy(y, 0, d_y, 0, y.length);
		updateBounds();

		d_name = name;
		d_color = color;
		d_markType = markType;
		d_lineType = lineType;
		d_weight = weight;
		// Ids start at 0 and rise by one with each Series built.
		d_id = s_maxId++;
	}

	/**
	 * Unlike the constructor, this keeps the caller's arrays. Later changes made to them are not
	 * seen by the bounds until setData is called again.
	 */
	public void setData(double[] x, double[] y)
	{
		d_x = x;
		d_y = y;
		updateBounds();
	}

	private void updateBounds()
	{
		// For an empty array, min gives Double.MAX_VALUE and max gives -Double.MAX_VALUE, so
		// minimum is greater than maximum. NaN entries never win a comparison, so they are
		// ignored.
		d_minX = min(d_x);
		d_maxX = max(d_x);
		d_minY = min(d_y);
		d_maxY = max(d_y);
	}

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
		// Returns the stored array itself, so changes made through it bypass the cached bounds.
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

	public void setColor(Color c)
	{
		d_color = c;
	}

	public int getMarkType()
	{
		return d_markType;
	}

	public int getLineType()
	{
		return d_lineType;
	}

	public void setLineType(int lineType)
	{
		d_lineType = lineType;
	}

	public int getWeight()
	{
		return d_weight;
	}

	public int getId()
	{
		return d_id;
	}

	//-------------------------------------------------------------------------
	// Private Methods
	//-------------------------------------------------------------------------

	private static double min(double[] values)
	{
		double min = Double.MAX_VALUE;
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] < min)
			{
				min = values[i];
			}
		}
		return min;
	}

	private static double max(double[] values)
	{
		double max = -(Double.MAX_VALUE);
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] > max)
			{
				max = values[i];
			}
		}
		return max;
	}
}
