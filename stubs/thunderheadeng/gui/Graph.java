// Stand-in for the maker's thunderheadeng library (not available): Graph, a Swing chart that draws
// x/y series as lines and marks on axes with gridlines, tick labels and titles.
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.UIManager;

import thunderheadeng.util.Global;

/**
 * Plots series of two-dimensional data. The axis ranges follow the data, rounded out to whole tick
 * steps of 1, 2 or 5 times a power of ten; the graph has a title and a title for each axis.
 */
public class Graph extends JPanel
{
	private static final long serialVersionUID = -3669781768695711115L;

	// Line types of a Series
	static final int SOLID = 0;
	static final int DASH = 1;
	static final int DOT = 2;
	static final int DASH_DOT = 3;
	static final int DASH_DOT_DOT = 4;
	static final int NO_LINE = 5;
	// Mark types of a Series
	static final int SQUARE = 6;
	static final int DIAMOND = 7;
	static final int TRIANGLE = 8;
	static final int CIRCLE = 9;
	static final int SQUARE_OUTLINE = 10;
	static final int DIAMOND_OUTLINE = 11;
	static final int TRIANGLE_OUTLINE = 12;
	static final int CIRCLE_OUTLINE = 13;
	static final int NO_MARK = 14;

	/** Half the size of a mark, in pixels. */
	private static final float MARK = 3.5f;

	private final List<Series> d_series = new ArrayList<Series>();

	private String d_title = "";

	private String d_xTitle = "";

	private String d_yTitle = "";

	public Graph()
	{
		// Drawn in the colours of a text field, which follow the look and feel.
		setBackground(UIManager.getColor("TextField.background"));
		setForeground(UIManager.getColor("TextField.foreground"));
	}

	/** Removes all series. */
	public void reset()
	{
		d_series.clear();
		repaint();
	}

	/** Adds a series, drawn over the ones added before it. */
	public void addSeries(Series s)
	{
		d_series.add(s);
		repaint();
	}

	public void setTitle(String title)
	{
		d_title = title != null ? title : "";
		repaint();
	}

	public void setXTitle(String title)
	{
		d_xTitle = title != null ? title : "";
		repaint();
	}

	public void setYTitle(String title)
	{
		d_yTitle = title != null ? title : "";
		repaint();
	}

	/**
	 * An axis: the data range rounded out to whole steps.
	 */
	private static class Axis
	{
		final double min, max, step;

		final int steps;

		Axis(double lo, double hi)
		{
			if (lo > hi)
			{
				lo = 0;
				hi = 1;
			}
			if (lo == hi)
			{
				double pad = lo == 0 ? 0.1 : Math.abs(lo) * 0.1;
				lo -= pad;
				hi += pad;
			}
			double range = hi - lo;
			// A power of ten at or below the range, refined so there are about 5 to 10 steps.
			double inc = Math.pow(10, Math.floor(Math.log10(range)));
			if (range / inc < 2)
				inc /= 5;
			else if (range / inc < 5)
				inc /= 2;
			step = inc;
			min = Math.floor(lo / inc) * inc;
			max = Math.ceil(hi / inc) * inc;
			steps = (int) Math.round((max - min) / inc);
		}

		double value(int i)
		{
			double v = min + i * step;
			// Avoids labels like -0.0 or 1.0E-17 for zero.
			return Math.abs(v) < step * 1e-9 ? 0 : v;
		}
	}

	@Override
	protected void paintComponent(Graphics g0)
	{
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0.create();
		try
		{
			paintGraph(g);
		}
		finally
		{
			g.dispose();
		}
	}

	private void paintGraph(Graphics2D g)
	{
		double xlo = Double.MAX_VALUE, xhi = -Double.MAX_VALUE;
		double ylo = Double.MAX_VALUE, yhi = -Double.MAX_VALUE;
		for (Series s : d_series)
		{
			xlo = Math.min(xlo, s.getMinX());
			xhi = Math.max(xhi, s.getMaxX());
			ylo = Math.min(ylo, s.getMinY());
			yhi = Math.max(yhi, s.getMaxY());
		}
		Axis xa = new Axis(xlo, xhi);
		Axis ya = new Axis(ylo, yhi);

		Font font = getFont();
		Font titleFont = font.deriveFont(Font.BOLD, font.getSize2D() * 1.3f);
		FontMetrics fm = g.getFontMetrics(font);
		FontMetrics tfm = g.getFontMetrics(titleFont);

		int yLabelWidth = 0;
		for (int i = 0; i <= ya.steps; i++)
			yLabelWidth = Math.max(yLabelWidth, fm.stringWidth(Global.formatGraph(ya.value(i))));
		int lineH = fm.getHeight();
		int left = 10 + (d_yTitle.isEmpty() ? 0 : lineH + 6) + yLabelWidth + 6;
		int top = 10 + (d_title.isEmpty() ? lineH / 2 : tfm.getHeight() + 8);
		int right = 10 + fm.stringWidth(Global.formatGraph(xa.max)) / 2;
		int bottom = 10 + lineH + 4 + (d_xTitle.isEmpty() ? 0 : lineH + 4);
		Rectangle plot = new Rectangle(left, top, getWidth() - left - right, getHeight() - top - bottom);
		if (plot.width <= 0 || plot.height <= 0)
			return;

		Color fg = getForeground();
		g.setFont(font);
		// Gridlines and tick labels
		for (int i = 0; i <= xa.steps; i++)
		{
			int x = (int) Math.round(fx(xa, plot, xa.value(i)));
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(x, plot.y, x, plot.y + plot.height);
			g.setColor(fg);
			String lbl = Global.formatGraph(xa.value(i));
			g.drawString(lbl, x - fm.stringWidth(lbl) / 2, plot.y + plot.height + 4 + fm.getAscent());
		}
		for (int i = 0; i <= ya.steps; i++)
		{
			int y = (int) Math.round(fy(ya, plot, ya.value(i)));
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(plot.x, y, plot.x + plot.width, y);
			g.setColor(fg);
			String lbl = Global.formatGraph(ya.value(i));
			g.drawString(lbl, plot.x - 6 - fm.stringWidth(lbl), y + fm.getAscent() / 2);
		}
		g.setColor(fg);
		g.drawRect(plot.x, plot.y, plot.width, plot.height);

		// Titles
		if (!d_title.isEmpty())
		{
			g.setFont(titleFont);
			g.drawString(d_title, (getWidth() - tfm.stringWidth(d_title)) / 2, 8 + tfm.getAscent());
			g.setFont(font);
		}
		if (!d_xTitle.isEmpty())
			g.drawString(d_xTitle, plot.x + (plot.width - fm.stringWidth(d_xTitle)) / 2,
				getHeight() - 10 - fm.getDescent());
		if (!d_yTitle.isEmpty())
		{
			Graphics2D gr = (Graphics2D) g.create();
			gr.translate(10 + fm.getAscent(), plot.y + (plot.height + fm.stringWidth(d_yTitle)) / 2);
			gr.rotate(-Math.PI / 2);
			gr.drawString(d_yTitle, 0, 0);
			gr.dispose();
		}

		// Series, clipped to the plot area
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Shape oldClip = g.getClip();
		g.clipRect(plot.x, plot.y, plot.width + 1, plot.height + 1);
		for (Series s : d_series)
			drawSeries(g, s, xa, ya, plot);
		g.setClip(oldClip);
	}

	private static double fx(Axis a, Rectangle plot, double x)
	{
		return plot.x + (x - a.min) / (a.max - a.min) * plot.width;
	}

	private static double fy(Axis a, Rectangle plot, double y)
	{
		return plot.y + plot.height - (y - a.min) / (a.max - a.min) * plot.height;
	}

	private void drawSeries(Graphics2D g, Series s, Axis xa, Axis ya, Rectangle plot)
	{
		double[] x = s.getX();
		double[] y = s.getY();
		int n = Math.min(x.length, y.length);
		g.setColor(s.getColor() != null ? s.getColor() : getForeground());

		Stroke stroke = getStroke(s.getLineType(), Math.max(1, s.getWeight()));
		if (stroke != null)
		{
			// A NaN point breaks the line.
			Path2D.Double path = new Path2D.Double();
			boolean drawing = false;
			for (int i = 0; i < n; i++)
			{
				if (Double.isNaN(x[i]) || Double.isNaN(y[i]))
				{
					drawing = false;
					continue;
				}
				double px = fx(xa, plot, x[i]), py = fy(ya, plot, y[i]);
				if (drawing)
					path.lineTo(px, py);
				else
					path.moveTo(px, py);
				drawing = true;
			}
			g.setStroke(stroke);
			g.draw(path);
		}

		g.setStroke(new BasicStroke(1));
		for (int i = 0; i < n; i++)
		{
			if (Double.isNaN(x[i]) || Double.isNaN(y[i]))
				continue;
			drawMark(g, s.getMarkType(), (float) fx(xa, plot, x[i]), (float) fy(ya, plot, y[i]));
		}
	}

	/** @return the stroke of the line type, or null for NO_LINE */
	private static Stroke getStroke(int lineType, int weight)
	{
		float[] dash;
		switch (lineType)
		{
			case DASH: dash = new float[] {16f, 4f}; break;
			case DOT: dash = new float[] {4f, 4f}; break;
			case DASH_DOT: dash = new float[] {15f, 4f, 4f, 4f}; break;
			case DASH_DOT_DOT: dash = new float[] {16f, 4f, 4f, 4f, 4f, 4f}; break;
			case NO_LINE: return null;
			default: return new BasicStroke(weight, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		}
		return new BasicStroke(weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
	}

	private void drawMark(Graphics2D g, int mark, float x, float y)
	{
		Shape shape;
		switch (mark)
		{
			case SQUARE:
			case SQUARE_OUTLINE:
				shape = new Rectangle2D.Float(x - MARK, y - MARK, 2 * MARK, 2 * MARK);
				break;
			case DIAMOND:
			case DIAMOND_OUTLINE:
				shape = polygon(x, y - MARK - 1, x + MARK + 1, y, x, y + MARK + 1, x - MARK - 1, y);
				break;
			case TRIANGLE:
			case TRIANGLE_OUTLINE:
				shape = polygon(x - MARK - 1, y + MARK, x + MARK + 1, y + MARK, x, y - MARK - 1);
				break;
			case CIRCLE:
			case CIRCLE_OUTLINE:
				shape = new Ellipse2D.Float(x - MARK, y - MARK, 2 * MARK, 2 * MARK);
				break;
			default:
				return;
		}
		if (mark >= SQUARE_OUTLINE)
		{
			// Outline marks are hollow: their inside is filled with the background.
			Color c = g.getColor();
			g.setColor(getBackground());
			g.fill(shape);
			g.setColor(c);
			g.draw(shape);
		}
		else
			g.fill(shape);
	}

	private static Shape polygon(float... xy)
	{
		GeneralPath path = new GeneralPath();
		path.moveTo(xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			path.lineTo(xy[i], xy[i + 1]);
		path.closePath();
		return path;
	}
}
