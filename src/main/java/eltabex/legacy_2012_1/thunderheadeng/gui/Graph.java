/*
 * Draws x/y series data as a Swing panel, fitting the axes to the data or to ranges the caller
 * sets. Each paint first sets d_size from the panel width, then updateTransform calls updateAxes
 * and calcGlobalBounds to get grid-aligned bounds and tick spacing. It then builds the
 * world-to-screen transform and its inverse, which all later drawing and pickPoint use. Drawing
 * runs in layers: background, gridlines and border, axes and ticks, series lines and markers,
 * labels and titles, annotations, then the legend. Series are added, removed and cleared through
 * the event queue, but annotations change at once on the calling thread.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JPanel;

import eltabex.legacy_2012_1.thunderheadeng.util.Global;

/**
 * Plots a set of two dimensional data. Space for the graph is
 * automatically computed based on the minimum and maximum x and y values
 * of the plotted series data. Axis labels and corresponding gridlines are
 * also calculated based on the maximum and minimum values of the data.
 */
public class Graph extends JPanel {

    private static final long serialVersionUID = -3669781768695711115L;

    /**
     * paint switches between these two hints: antialiasing off for the background, grid and axes,
     * on for series lines and markers, and off again for text.
     */
    private final RenderingHints AA_ON = new RenderingHints(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    private final RenderingHints AA_OFF = new RenderingHints(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_OFF);

    /**
     * Sentinel for a series line type, weight or mark type; getStroke and drawMarkers then pick a
     * value from the series id.
     */
    public static final int AUTO = -1;
    public static final int SOLID = 0;
    public static final int DASH = 1;
    public static final int DOT = 2;
    public static final int DASH_DOT = 3;
    public static final int DASH_DOT_DOT = 4;
    /**
     * Line styles and mark types share one numbering; a series with NO_LINE gets no stroke from
     * getStroke and only its markers are drawn.
     */
    public static final int NO_LINE = 5;
    public static final int SQUARE = 6;
    public static final int DIAMOND = 7;
    public static final int TRIANGLE = 8;
    public static final int CIRCLE = 9;
    public static final int SQUARE_OUTLINE = 10;
    public static final int DIAMOND_OUTLINE = 11;
    public static final int TRIANGLE_OUTLINE = 12;
    public static final int CIRCLE_OUTLINE = 13;
    public static final int NO_MARK = 14;
    
    /**
     * Alignment codes for drawText, naming where the anchor point sits on the text: TOP is
     * top-center, LEFT and RIGHT are the vertically centered left or right edge, and BOTTOM is the
     * baseline center.
     */
    private static final int TOP = 0, LEFT = 1, RIGHT = 2, BOTTOM = 3;

    /**
     * Modes for d_autoMode that decide whether automatic styles vary by color, by dash pattern, or
     * by color first and pattern after.
     */
    public static final int COLORS = 0;
    public static final int PATTERNS = 1;
    public static final int COLORS_AND_PATTERNS = 2;

    //	 graph variables
    private int d_autoMode = COLORS_AND_PATTERNS;
    /**
     * Any nonzero value turns on gridlines and the plot border and moves axis labels to the low
     * edges of the plot.
     */
    private int d_gridlines = 0;
    /**
     * Scale factor for marker sizes, fonts and text offsets, set to width/800 at the start of each
     * paint; a 1200 px wide panel gives 1.5.
     */
    private float d_size = 0;
    /**
     * When null, x labels are numbers from Global.formatGraph; otherwise each x value is read as
     * epoch milliseconds.
     */
    private DateFormat d_axisTimeFormat;
    private boolean d_autoRangeX = true, d_autoRangeY = true;
    /**
     * Caller ranges; on an axis with auto range on, calcGlobalBounds overwrites them from the data
     * on every paint.
     */
    private double d_xmin, d_xmax, d_ymin, d_ymax;
    private boolean d_showLegend;
    private String d_title = "", d_xTitle = "", d_yTitle = "";

    //  computed variables
    private Set<Series> series;
    /**
     * Maps world coordinates to panel pixels; its y scale is negative so larger y values appear
     * higher on screen.
     */
    private AffineTransform transform;
    /**
     * Stays null until the first paint and again whenever the transform cannot be inverted;
     * drawAnnotation draws nothing while it is null.
     */
    private AffineTransform inverse;
    private int curr = 0;
    private int currStyle = 0;
    /**
     * Grid-aligned plot bounds from updateAxes, wider than or equal to the d_ ranges; all drawing
     * clips and places against these.
     */
    private double xmin = Double.MAX_VALUE;
    private double xmax = -Double.MAX_VALUE;
    private double ymin = Double.MAX_VALUE;
    private double ymax = -Double.MAX_VALUE;
    /**
     * Tick and gridline spacing in world units, set by updateAxes.
     */
    private double xinc = 0;
    private double yinc = 0;
    
    /**
     * A HashSet, so annotations draw in no set order; Annotation does not override equals, so only
     * the same instance counts as a duplicate.
     */
    private Set<Annotation> d_annotations;

    //graph configuration
    private java.awt.Color[] colors = new java.awt.Color[] {
            SystemColor.windowText, Color.blue, Color.red, Color.green,
            Color.magenta, Color.orange, Color.cyan, Color.gray, Color.pink,
            Color.yellow };

    private int[] styles = new int[] { SOLID, DASH, DOT, DASH_DOT,
            DASH_DOT_DOT };

    private int[] markers = new int[] { SQUARE, DIAMOND, TRIANGLE, CIRCLE,
            SQUARE_OUTLINE, DIAMOND_OUTLINE, TRIANGLE_OUTLINE, CIRCLE_OUTLINE };

    /**
     * Automatic line widths, used in turn once every color or pattern has been used.
     */
    private int[] weights = new int[] { 1, 3 };

    /**
     * A value other than COLORS or PATTERNS behaves like COLORS_AND_PATTERNS in the getAuto
     * methods.
     */
    public void setAutoMode(int mode) {
        d_autoMode = mode;
    }

    public int getAutoMode() {
        return d_autoMode;
    }

    public void setGridlines(int mode) {
        d_gridlines = mode;
    }

    public int getGridlines() {
        return d_gridlines;
    }

    /**
     * Constructor
     */
    @SuppressWarnings("unused")
	public Graph() {
        // Insertion order is kept, so series draw and appear in the legend in the order they were
        // added; adding a series already present has no effect.
        series = new LinkedHashSet<Series>();
        d_annotations = new HashSet<Annotation>();
        d_showLegend = false;
        transform = new AffineTransform();
        d_axisTimeFormat = null;
    }

    /**
     * Series changes go through the event thread so they never run while paint is iterating
     * over series, which also runs on that thread. As a result the change is not visible until the
     * queued task runs. Annotations are cleared at once on the calling thread, as addAnnotation
     * adds them.
     */
    public void reset() {
        // Runs on the calling thread, so annotations vanish on the next paint even if the series
        // clear has not run yet.
        d_annotations.clear();
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                series.clear();
            }
        });
    }

    public void addSeries(final Series s) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                series.add(s);
            }
        });
    }

    public void removeSeries(final Series s) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                series.remove(s);
            }
        });
    }

    /**
     * Takes effect at once on the calling thread and returns false if the same instance is already
     * present.
     */
    public boolean addAnnotation(Annotation a) {
        return d_annotations.add(a);
    }

    public boolean removeAnnotation(Annotation a) {
        return d_annotations.remove(a);
    }

    public void setLegendVisible(boolean flag) {
        d_showLegend = flag;
    }
    
    /**
     * Update transform to reflect axes and size of panel
     */
    private void updateTransform() {
        // The x range fills 1/1.4 of the width, with a margin of 0.2 of the range on each side;
        // the y range fills 1/1.3 of the height, with 0.15 of the range above and below. For width
        // 800 and x from 0 to 10, the scale is 800/10/1.4 = 57.14 px per unit and the translation
        // is +2, so x=0 maps to 114.3 px and x=10 maps to 685.7 px. Because the translate is added
        // after the scale, it is applied to points first.
        updateAxes();
        Dimension dim = getSize();
        transform.setToIdentity(); // start with identity
        transform.scale(dim.width / (xmax - xmin) / 1.4, -dim.height
                / (ymax - ymin) / 1.3); // then translate
        transform.translate(-(xmin - 0.2 * (xmax - xmin)), -(ymax + 0.15
                * (ymax - ymin)));
        try {
            inverse = new AffineTransform(transform);
            // Inversion fails when a scale is zero, for example while the panel still has width or
            // height 0.
            inverse.invert();
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
            inverse = null;
        }
    }
    
    //  range management
    /**
     * Set whether or not X axis range is adjusted automatically from the series data.
     * @param flag
     */
    public void setAutoRangeX(boolean flag) {
        d_autoRangeX = flag;
    }
    
    public boolean getAutoRangeX() {
        return d_autoRangeX;
    }
    
    /**
     * Set whether or not Y axis range is adjusted automatically from the series data.
     * @param flag
     */
    public void setAutoRangeY(boolean flag) {
        d_autoRangeY = flag;
    }
    
    public boolean getAutoRangeY() {
        return d_autoRangeY;
    }
    
    /**
     * Set the minimum and maximum values of the x axis.
     * @param min
     * @param max
     */
    public void setRangeX(double min, double max) {
        d_xmin = min;
        d_xmax = max;
    }
    
    public void setRangeY(double min, double max) {
        d_ymin = min;
        d_ymax = max;
    }
    
    public double getMinX() {
        return d_xmin;
    }
    
    public double getMaxX() {
        return d_xmax;
    }
    
    public double getMinY() {
        return d_ymin;
    }
    
    public double getMaxY() {
        return d_ymax;
    }
    
    /**
     * Locals shadow the xmin/xmax/ymin/ymax fields, which keep their grid-aligned values until
     * updateAxes rewrites them.
     */
    private void calcGlobalBounds() {
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        for(Series s : series) {
            // X
            if(s.getMinX() < xmin) {
                xmin = s.getMinX();
            }
            if(s.getMaxX() > xmax) {
                xmax = s.getMaxX();
            }
            // Y
            if(s.getMinY() < ymin) {
                ymin = s.getMinY();
            }
            if(s.getMaxY() > ymax) {
                ymax = s.getMaxY();
            }
        }
        
        // Only axes in auto range mode take the data bounds; a fixed axis keeps the values from
        // setRangeX or setRangeY.
        if(d_autoRangeX) {
            d_xmin = xmin;
            d_xmax = xmax;
        }
        
        if(d_autoRangeY) {
            d_ymin = ymin;
            d_ymax = ymax;
        }
        
        // Apply defaults in the event that all points are at the same value
        if(d_xmin == d_xmax) {
            d_xmin -= 0.1;
            d_xmax += 0.1;
        }
        if(d_ymin == d_ymax) {
            d_ymin -= 0.1;
            d_ymax += 0.1;
        }
    }

    /**
     * Tick spacing starts as the largest power of ten not above the range. It is then split by 5
     * or 2 so the range spans about 4 to 10 intervals. For data from 3 to 40, the range is 37 and
     * the power is 10; 3.7 < 5 gives xinc 5, and the bounds round out to 0 and 40. A range of 15
     * gives 10 and then 2; a range of 80 keeps 10.
     */
    private void updateAxes() {
        calcGlobalBounds();
        
        //calculate xinc
        double xrange = d_xmax - d_xmin;
        //Error catching. There must be some range
        if(xrange == 0)
        	xrange = 0.2;
        
        xinc = Math.log(xrange) / Math.log(10);
        xinc = Math.floor(xinc);
        xinc = Math.pow(10.0, xinc);

        if (xrange / xinc < 2) {
            xinc /= 5;
        } else if (xrange / xinc < 5) {
            xinc /= 2;
        }

        //round xmin and xmax so that start and ends are on gridlines.

        xmin = Math.floor(d_xmin / xinc) * xinc;
        xmax = Math.ceil(d_xmax / xinc) * xinc;

        //calculate yinc

        double yrange = d_ymax - d_ymin;
        //Error catching. There must be some range
        if(yrange == 0)
        	yrange = 0.2;
        
        yinc = Math.log(yrange) / Math.log(10);
        yinc = Math.floor(yinc);
        yinc = Math.pow(10.0, yinc);

        if (yrange / yinc < 2) {
            yinc /= 5;
        } else if (yrange / yinc < 5) {
            yinc /= 2;
        }

        //round ymin and ymax so that start and ends are on gridlines

        ymin = Math.floor(d_ymin / yinc) * yinc;
        ymax = Math.ceil(d_ymax / yinc) * yinc;
    }

    /**
     * Set the optional format to display x axis values, such as a date
     * rather than numbers
     */
    public void setAxisTimeFormat(DateFormat df) {
        d_axisTimeFormat = df;
    }

    /**
     * Returns null for NO_LINE or for any code that is not one of the five line styles. AUTO line
     * type and AUTO weight are each resolved from the series id on their own. Dash lengths share
     * the stroke width's space, which is pixels here because drawSeries transforms points before
     * drawing.
     */
    public Stroke getStroke(Series s) {
        int style = s.getLineType();

        if (style == NO_LINE) return null;
        if (style == AUTO) style = getAutoLineStyle(s);

        int weight = s.getWeight();
        if (weight == AUTO) weight = getAutoWeight(s);
        
        //		 dash patterns
        float dash[] = { 16.0f, 4.0f };
        float dot[] = { 4.0f, 4.0f };
        float dashdot[] = { 15.0f, 4.0f, 4.0f, 4.0f };
        float dashdotdot[] = { 16.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f };

        switch (style) {
            case SOLID:
                return new BasicStroke(weight);
            case DASH:
                return new BasicStroke(weight, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER, 10f, dash, 0f);
            case DOT:
                return new BasicStroke(weight, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER, 10f, dot, 0f);
            case DASH_DOT:
                return new BasicStroke(weight, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER, 10f, dashdot, 0f);
            case DASH_DOT_DOT:
                return new BasicStroke(weight, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER, 10f, dashdotdot, 0f);
            default:
                return null;
        }
    }

    //	 utility drawing functions

    private void drawSeries(Graphics2D gra, Series series) {
        // All points go to screen space in one batch, stored as interleaved x,y pairs, so path
        // coordinates are in pixels while the Graphics transform stays unchanged.
        GeneralPath path = new GeneralPath();
        double[] x = series.getX();
        double[] y = series.getY();
        double[] pts = new double[2 * x.length];

        for (int i = 0; i < x.length; i++) {
            pts[2 * i] = x[i];
            pts[2 * i + 1] = y[i];
        }

        transform.transform(pts, 0, pts, 0, x.length);

        if (x.length == 0) {
            return;
        }

        Stroke oldStroke = gra.getStroke();

        Color color = series.getColor();
        if (color == null) {
            color = getAutoColor(series);
        }
        // The paint is set before the NO_LINE return because drawMarkers draws with whatever paint
        // drawSeries left, so markers take the series color.
        gra.setPaint(color);

        if (series.getLineType() == NO_LINE) {
            return;
        }

        Stroke stroke = getStroke(series);
        assert(stroke != null);
        gra.setStroke(stroke);

        // clip drawing to the plot area
        Point2D pt1 = new Point2D.Double(xmin, ymax);
        Point2D pt2 = new Point2D.Double(xmax, ymin);
        transform.transform(pt1, pt1);
        transform.transform(pt2, pt2);

        Shape s = gra.getClip();
        gra.clipRect((int) pt1.getX(), (int) pt1.getY(), (int) (pt2.getX() - pt1
                .getX()), (int) (pt2.getY() - pt1.getY()));

        boolean drawing = false;

        for (int i = 0; i < x.length - 1; i++) {
            // A segment is skipped only when both ends lie beyond the same bound. A segment that
            // crosses the plot is still drawn and the clip trims it. A skipped segment breaks the
            // path, so the next visible one starts with a new moveTo.
            if ((x[i] < xmin && x[i + 1] < xmin)
                    || (x[i] > xmax && x[i + 1] > xmax)
                    || (y[i] < ymin && y[i + 1] < ymin)
                    || (y[i] > ymax && y[i + 1] > ymax)) {
                drawing = false;

            } else {
                //moveto first point of a visible segment run
                if (drawing == false) {
                    path.moveTo((float) pts[2 * i], (float) pts[2 * i + 1]);
                    drawing = true;
                }

                //lineto next point and continue
                path.lineTo((float) pts[2 * (i + 1)], (float) pts[2
                    * (i + 1) + 1]);

            }

        }

        gra.draw(path);

        // Restoring the clip and stroke keeps the clipping and dash pattern from reaching markers
        // and labels drawn later.
        gra.setClip(s);
        gra.setStroke(oldStroke);

    }

    /**
     * Only points inside the grid-aligned bounds get a marker; the mark type is resolved for each
     * point, and a code outside the switch draws nothing.
     */
    private void drawMarkers(Graphics2D gra, Series series) {
        double[] x = series.getX();
        double[] y = series.getY();
        double[] coord = new double[2];

        for (int i = 0; i < x.length; i++) {
            if (x[i] < xmin || x[i] > xmax || y[i] < ymin || y[i] > ymax) {
                continue;
            }

            coord[0] = x[i];
            coord[1] = y[i];
            transform.transform(coord, 0, coord, 0, 1);

            int mark = series.getMarkType();
            if (mark == AUTO) {
                mark = getAutoMarkStyle(series);
            }

            switch (mark) {
                case SQUARE:
                    drawSquare(gra, (float) coord[0], (float) coord[1], 1);
                    break;
                case DIAMOND:
                    drawDiamond(gra, (float) coord[0], (float) coord[1], 1);
                    break;
                case TRIANGLE:
                    drawTriangle(gra, (float) coord[0], (float) coord[1], 1);
                    break;
                case CIRCLE:
                    drawCircle(gra, (float) coord[0], (float) coord[1], 1);
                    break;
                case SQUARE_OUTLINE:
                    drawSquare(gra, (float) coord[0], (float) coord[1], 0);
                    break;
                case DIAMOND_OUTLINE:
                    drawDiamond(gra, (float) coord[0], (float) coord[1], 0);
                    break;
                case TRIANGLE_OUTLINE:
                    drawTriangle(gra, (float) coord[0], (float) coord[1], 0);
                    break;
                case CIRCLE_OUTLINE:
                    drawCircle(gra, (float) coord[0], (float) coord[1], 0);
                    break;
                case NO_MARK:
                    continue;
            }
        }
    }

    /**
     * A filled argument of 0 draws an outline and any other value fills; the square side is
     * 6*d_size, so 6 px at an 800 px width.
     */
    private void drawSquare(Graphics2D gra, float x, float y, int filled) {
        Rectangle2D.Float square = new Rectangle2D.Float(x - 3 * d_size, y - 3
                * d_size, 6 * d_size, 6 * d_size);

        if (filled == 0) gra.draw(square);
        else
            gra.fill(square);
    }

    private void drawDiamond(Graphics2D gra, float x, float y, int filled) {
        GeneralPath path = new GeneralPath();
        path.moveTo(x, y - 4 * d_size);
        path.lineTo(x + 4 * d_size, y);
        path.lineTo(x, y + 4 * d_size);
        path.lineTo(x - 4 * d_size, y);
        path.closePath();

        if (filled == 0) gra.draw(path);
        else
            gra.fill(path);
    }

    private void drawTriangle(Graphics2D gra, float x, float y, int filled) {
        GeneralPath path = new GeneralPath();
        // Apex points up; the base lies 2*d_size below the data point and is 8*d_size wide.
        path.moveTo(x - 4 * d_size, y + 2 * d_size);
        path.lineTo(x + 4 * d_size, y + 2 * d_size);
        path.lineTo(x, y - 4 * d_size);
        path.closePath();

        if (filled == 0) gra.draw(path);
        else
            gra.fill(path);
    }

    private void drawCircle(Graphics2D gra, float x, float y, int filled) {
        // Diameter is 7*d_size, centered on the point.
        Arc2D.Float circle = new Arc2D.Float(x - 3.5f * d_size, y - 3.5f
                * d_size, 7 * d_size, 7 * d_size, 0, 360, Arc2D.OPEN);

        if (filled == 0) gra.draw(circle);
        else
            gra.fill(circle);
    }

    private void drawGridlines(Graphics2D gra) {
        GeneralPath path = new GeneralPath();

        // Only interior lines are drawn (i from 1 to numGrids-1), since the border rectangle from
        // paint covers the edges; lines are built in world units and transformed once.
        int numGrids = (int) ((xmax - xmin) / xinc);

        for (int i = 1; i < numGrids; i++) {
            path.moveTo((float) (xmin + i * xinc), (float) ymin);
            path.lineTo((float) (xmin + i * xinc), (float) ymax);
        }
        path.transform(transform);

        gra.draw(path);
        path.reset();
        numGrids = (int) ((ymax - ymin) / yinc);

        for (int i = 1; i < numGrids; i++) {
            path.moveTo((float) xmin, (float) (ymin + i * yinc));
            path.lineTo((float) xmax, (float) (ymin + i * yinc));
        }
        path.transform(transform);

        gra.draw(path);
    }
    
    /**
     * Draw each axis and its tick marks.
     *
     */
    private void drawAxes(Graphics2D gra) {
        // Each axis sits at zero when zero lies inside the plot range, otherwise at the nearest
        // edge; for y from 2 to 10 the x axis is drawn at y=2.
        Point2D x1 = new Point2D.Double(xmin, 0.0);
        Point2D x2 = new Point2D.Double(xmax, 0.0);
        if (ymax < 0) {
            x1.setLocation(xmin, ymax);
            x2.setLocation(xmax, ymax);
        } else if (ymin > 0) {
            x1.setLocation(xmin, ymin);
            x2.setLocation(xmax, ymin);
        }
        Point2D y1 = new Point2D.Double(0.0, ymin);
        Point2D y2 = new Point2D.Double(0.0, ymax);
        if (xmax < 0) {
            y1.setLocation(xmax, ymin);
            y2.setLocation(xmax, ymax);
        } else if (xmin > 0) {
            y1.setLocation(xmin, ymin);
            y2.setLocation(xmin, ymax);
        }

        Point2D.Double x1n = new Point2D.Double();
        Point2D.Double x2n = new Point2D.Double();
        Point2D.Double y1n = new Point2D.Double();
        Point2D.Double y2n = new Point2D.Double();

        transform.transform(x1, x1n);
        transform.transform(x2, x2n);
        transform.transform(y1, y1n);
        transform.transform(y2, y2n);

        // These world-space lines are kept only for their coordinates, which place the ticks on
        // the axis.
        Line2D.Double xAxis = new Line2D.Double(x1, x2);
        Line2D.Double yAxis = new Line2D.Double(y1, y2);

        Line2D.Double xAxis2 = new Line2D.Double(x1n, x2n);
        Line2D.Double yAxis2 = new Line2D.Double(y1n, y2n);

        //draw the axis lines
        gra.draw(xAxis2);
        gra.draw(yAxis2);

        NumberFormat nf = NumberFormat.getNumberInstance();
        ((DecimalFormat) nf).applyPattern("0.00E00");
        Point2D.Double pt = new Point2D.Double();

        //Compute number of ticks so axes marks and labels are consistent
        int numGrids;

        //  Draw ticks along xAxis
        GeneralPath ticks = new GeneralPath();

        numGrids = (int) ((xmax - xmin) / xinc);

        // numGrids+1 ticks, both ends included, each 8*d_size long and centered on the axis.
        for (int i = 0; i <= numGrids; i++) {
            pt.x = xmin + i * xinc;
            pt.y = xAxis.y1;
            transform.transform(pt, pt);
            ticks.moveTo((float) pt.x, (float) (pt.y - 4 * d_size));
            ticks.lineTo((float) pt.x, (float) (pt.y + 4 * d_size));
        }

        gra.draw(ticks);
        ticks.reset();

        //  Draw ticks along yAxis
        numGrids = (int) ((ymax - ymin) / yinc);

        for (int i = 0; i <= numGrids; i++) {
            pt.x = yAxis.x1;
            pt.y = ymin + i * yinc;
            transform.transform(pt, pt);
            ticks.moveTo((float) (pt.x - 4 * d_size), (float) pt.y);
            ticks.lineTo((float) (pt.x + 4 * d_size), (float) pt.y);
        }

        gra.draw(ticks);

        //compute position for axis titles
        pt.x = (xmin + xmax) / 2.0;
        pt.y = xAxis.y1;

        if (d_gridlines != 0) pt.y = ymin;
        pt.y = (ymin + ymax) / 2.0;
        pt.x = xmin;
        transform.transform(pt, pt);
    }

    private void drawLabels(Graphics2D gra) {

        NumberFormat nf = NumberFormat.getNumberInstance();
        ((DecimalFormat) nf).applyPattern("0.00E00");
        Point2D.Double pt = new Point2D.Double();
        
        //Compute number of labels so axes marks and labels are consistent
        int numGrids;

        //  Draw labels along xAxis
        numGrids = (int) ((xmax - xmin) / xinc);
        // x labels go at y=0 by default, at ymin when the plot is above zero or gridlines are on,
        // or at ymax when the plot is at or below zero. In the last case BOTTOM alignment and a
        // negative offset put the text above that edge.
        double yi = 0.0;
        int align = TOP;
        float offset = 8 * d_size;
        if (ymax <= 0) {
            yi = ymax;
            align = BOTTOM;
            offset = -offset;
        } else if (ymin > 0 || d_gridlines != 0) yi = ymin;

        //pt, yi is the axis location
        //i * xinc is the gridline location
        if (d_axisTimeFormat != null) {
            gra.setFont(new Font("SansSerif", Font.PLAIN,
                    (int) (10 * d_size)));

            for (int i = 0; i <= numGrids; i++) {
                pt.x = xmin + i * xinc;
                pt.y = yi;
                transform.transform(pt, pt);

                // The x value is cut to a long and read as epoch milliseconds; time labels use a
                // smaller font than numbers.
                drawText(gra, d_axisTimeFormat.format(new Date(
                        (long) (xmin + i * xinc))), (float) pt.x, (float) pt.y
                        + offset, align);
            }
        } else {
            gra.setFont(new Font("SansSerif", Font.PLAIN,
                    (int) (14 * d_size)));

            for (int i = 0; i <= numGrids; i++) {
                pt.x = xmin + i * xinc;
                pt.y = yi;
                transform.transform(pt, pt);
                drawText(gra, Global.formatGraph(xmin + i * xinc),
                        (float) pt.x, (float) pt.y + offset, align);
            }
        }

        //Draw labels along yAxis

        numGrids = (int) ((ymax - ymin) / yinc);
        // y labels end 10*d_size left of their anchor using RIGHT alignment; when the whole range
        // is negative they sit on the right side of xmax with LEFT alignment.
        double xi = 0.0;
        align = RIGHT;
        offset = -10 * d_size;
        if (xmax < 0) {
            xi = xmax;
            align = LEFT;
            offset = -offset;
        } else if (xmin > 0 || d_gridlines != 0) xi = xmin;

        for (int i = 0; i <= numGrids; i++) {
            pt.x = xi;
            pt.y = ymin + i * yinc;
            transform.transform(pt, pt);

            drawText(gra, Global.formatGraph(ymin + i * yinc),
                    (float) pt.x + offset, (float) pt.y, align);
            
        }

        //compute position for axis titles
        pt.x = (xmin + xmax) / 2.0;
        pt.y = ymin;
        transform.transform(pt, pt);
        // set the font

        gra.setFont(new Font("SansSerif", Font.PLAIN, (int) (18 * d_size)));
        // The x title hangs 25*d_size below the bottom edge, centered on the plot.
        drawText(gra, d_xTitle, (float) pt.x, (float) pt.y + 25 * d_size,
                TOP);

        pt.y = (ymin + ymax) / 2.0;
        pt.x = xmin;
        transform.transform(pt, pt);
        AffineTransform oldTransform = gra.getTransform();
        AffineTransform newTransform = (AffineTransform)oldTransform.clone();
        // Rotating -90 degrees about the left-edge midpoint makes the title read upward. Its
        // offset of -75*d_size in the rotated frame moves it 75*d_size left on screen, and BOTTOM
        // alignment centers it vertically on the plot.
        newTransform.rotate(-Math.PI/2.0,pt.x,pt.y);
        gra.setTransform(newTransform);
        drawText(gra, d_yTitle, (float) pt.x, (float) (pt.y - 75 * d_size),
                BOTTOM);
        gra.setTransform(oldTransform);

    }

    /**
     * Uses ascent only, so vertical centering ignores descenders; TOP alignment also cuts x to a
     * whole pixel.
     */
    private void drawText(Graphics2D gra, String str, float x, float y,
            int align) {
        FontMetrics fm = gra.getFontMetrics();
        int height = fm.getAscent();
        int width = fm.stringWidth(str);

        switch (align) {
            case TOP:
                x = (int) (x - width / 2.0);
                y += height;
                break;
            case LEFT:
                y += (int) (height / 2.0);
                break;
            case RIGHT:
                x -= width;
                y += (int) (height / 2.0);
                break;
            case BOTTOM:
                x -= (int) (width / 2.0);
                break;
        }

        gra.drawString(str, x, y);
    }
    
    /** Draw an annotation as a colored dot with its text centered above it. */
    public void drawAnnotation(Graphics2D g, Annotation a) {
        // The annotation point is in world units. Radii of 6 and 4 pixels are turned into world
        // units through the inverse scales, so after g.transform(transform) they come out at 6 and
        // 4 pixels again. This leaves a window-colored ring 2 px wide around the colored dot.
        if (inverse == null) return;

        double x = a.point.getX();
        double y = a.point.getY();
        double r = 6;
        double wxr = Math.abs(inverse.getScaleX() * r);
        double wyr = Math.abs(inverse.getScaleY() * r);
        Arc2D circleBack = new Arc2D.Double(x - wxr, y - wyr, 2 * wxr, 2 * wyr,
                0, 360, Arc2D.OPEN);
        r = 4;
        wxr = Math.abs(inverse.getScaleX() * r);
        wyr = Math.abs(inverse.getScaleY() * r);
        Arc2D circleFore = new Arc2D.Double(x - wxr, y - wyr, 2 * wxr, 2 * wyr,
                0, 360, Arc2D.OPEN);

        AffineTransform old = new AffineTransform(g.getTransform());
        g.transform(transform);
        g.setColor(SystemColor.window);
        g.fill(circleBack);
        g.setColor(a.color);
        g.fill(circleFore);
        // The saved Graphics transform must be restored before the text, which is placed in pixels
        // through transform.
        g.setTransform(old);

        // Font size is 18*min(0.8, d_size), so it grows no larger than 14 points however wide the
        // panel is.
        g.setFont(new Font("Monospaced", Font.PLAIN,(int) (18.0 * Math.min(0.8,d_size))));
        FontMetrics fMetrics = g.getFontMetrics();
        Rectangle2D str_rect = fMetrics.getStringBounds(a.text, g);
        g.setColor(SystemColor.windowText);
        Point2D textPoint = new Point2D.Double(x, y);
        transform.transform(textPoint, textPoint);
        // The baseline sits half the text height above the point and the text is centered on it
        // horizontally.
        g.drawString(a.text, (float) (textPoint.getX() - str_rect.getWidth()/2.0),
                (float) (textPoint.getY() - str_rect.getHeight()/2.0));
    }

    public void drawLegend(Graphics2D g) {
        if(series.isEmpty())
            return;
        
        // Get maximum text width
        int textWidth = 0;
        // Same capped font as annotations; the longest series name sets the block width, so the
        // block's left edge is 12 px plus that width from the panel's right edge.
        g.setFont(new Font("Monospaced", Font.PLAIN,(int) (18.0 * Math.min(0.8,d_size))));
        FontMetrics fm = g.getFontMetrics();
        for(Series s : series) {
            textWidth = Math.max(textWidth, fm.stringWidth(s.getName()));
        }
        
        int rowHeight = fm.getMaxAscent() + fm.getMaxDescent() + 6;
        
        int leftBoundX = this.getWidth() - 12 - textWidth;
        // Rows start 10*d_size plus two row heights from the top, and each row is the font's full
        // height plus 6 px.
        int top = (int) (10 * d_size) + 2*rowHeight;
        
        int lineLen = 40;
        for(Series s : series) {
            // getStroke returns null for a NO_LINE series, which then gets no sample line. A null
            // getColor is resolved to the auto color.
            Stroke stroke = getStroke(s);
            Color color = s.getColor();
            g.setColor(color != null ? color : getAutoColor(s));
            if (stroke != null) {
                g.setStroke(stroke);
                Line2D line = new Line2D.Double(leftBoundX, top + rowHeight/2, leftBoundX 
                                 + lineLen, top + rowHeight/2);
                g.draw(line);
            }
            // Text
            g.setColor(SystemColor.windowText);
            drawText(g, s.getName(), leftBoundX, top, LEFT);
            top += rowHeight;
        }
    }

    /**
     * Order matters: d_size and the transform must be current before any drawing, and the series
     * loop depends on drawSeries setting the paint before drawMarkers.
     */
    @Override
    public void paint(Graphics g) {
        d_size = getWidth()/800.0f;
        updateTransform();

        Graphics2D gra = (Graphics2D) g;
        gra.addRenderingHints(AA_OFF);
        gra.setColor(SystemColor.window);
        // Clears the whole panel to the window color, since paint is overridden directly rather
        // than paintComponent.
        gra.fill(new Rectangle(getSize()));
        //		background
        Rectangle2D rect = new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax
                - ymin);
        gra.setColor(SystemColor.windowText);
        Point2D.Double pt = new Point2D.Double(xmin,ymin);
        transform.transform(pt, pt);
        pt.x=xmax;
        pt.y=ymax;
        transform.transform(pt, pt);
        // The border around the plot area is drawn only with gridlines, after the gray gridlines
        // so it sits on top.
        if (d_gridlines != 0) {
            gra.setPaint(java.awt.Color.gray);
            drawGridlines(gra);
            gra.setPaint(java.awt.Color.black);
            gra.draw(transform.createTransformedShape(rect));
        }

        gra.setStroke(new BasicStroke(2));
        drawAxes(gra);
        gra.addRenderingHints(AA_ON);

        gra.setPaint(java.awt.Color.blue);
        gra.setStroke(new BasicStroke(1));

        for(Series s : series) {
            drawSeries(gra, s);
            drawMarkers(gra, s);
        }

        gra.addRenderingHints(AA_OFF);

        gra.setPaint(java.awt.Color.black);
        drawLabels(gra);

        gra.setFont((new Font("SansSerif", Font.PLAIN,
                (int) (24 * d_size))).deriveFont(Font.BOLD));
        // Title is centered on the panel, not the plot, with its top 10*d_size below the panel's
        // top edge.
        drawText(gra, d_title, (float) (getSize().width / 2.0),
                10 * d_size, TOP);

        // Annotations
        for(Annotation a : d_annotations) {
            drawAnnotation(gra, a);
        }
        
        if (d_showLegend) drawLegend(gra);
    }

    /** Set the graph title text */
    public void setTitle(String title) {
        d_title = title;
    }

    /** Set x-axis title text */
    public void setXTitle(String title) {
        d_xTitle = title;
    }

    /** Set y-axis title text */
    public void setYTitle(String title) {
        d_yTitle = title;
    }

    /**
     * Series ids must be non-negative, because a negative remainder would index outside these
     * arrays.
     */
    private int getAutoMarkStyle(Series s) {
        return markers[s.getId() % markers.length];
    }

    private Color getAutoColor(Series s) {
        // In PATTERNS mode every automatic series uses the first color; otherwise the id cycles
        // through the ten colors, so id 12 gets colors[2].
        if (d_autoMode == PATTERNS) { return colors[0];
        }

        return colors[s.getId() % colors.length];
    }

    private int getAutoLineStyle(Series s) {
        if (d_autoMode == COLORS) { return SOLID; }

        if (d_autoMode == PATTERNS) { return styles[s.getId() % styles.length]; }

        // In the combined mode the pattern changes only after all ten colors are used: ids 0 to 9
        // are solid and 10 to 19 dashed, so id 23 is dotted and green.
        return styles[(s.getId() / colors.length) % styles.length];
    }

    private int getAutoWeight(Series s) {
        // The heavier weight comes in only after the other automatic choices run out: after 10 ids
        // in COLORS, 5 in PATTERNS, or 10*5 = 50 in the combined mode, where id 50 gets width 3.
        if (d_autoMode == COLORS) { return weights[(s.getId() / colors.length)
                % weights.length]; }

        if (d_autoMode == PATTERNS) { return weights[(s.getId() / styles.length)
                % weights.length]; }

        return weights[((s.getId() / colors.length) / styles.length)
                % weights.length];
    }

    /** Search for point on series near given point. Errors are reported by stack trace. */
    public boolean pickPoint(int sx, int sy, int pxTol, PickPointVal dest) {
        // Uses the inverse from the last paint, so before any paint inverse.transform fails and
        // the method returns false. The pixel tolerance is scaled into world units per axis and
        // combined into one length. The nearest point within that length across all series wins, a
        // tie going to the later point, and dest is written only on success.
        assert dest != null;
        Point2D ptScreen = new Point2D.Double(sx, sy);
        Point2D ptWorld = new Point2D.Double();
        Point2D tolWorld = null;
        try {
            inverse.transform(ptScreen, ptWorld);
            tolWorld = new Point2D.Double(inverse.getScaleX() * pxTol, inverse
                    .getScaleY()
                    * pxTol);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        double distMin = tolWorld.distance(0, 0);
        Series seriesMin = null;
        int ixMin = -1;

        for (Series s : series) {
            double[] xs = s.getX();
            double[] ys = s.getY();

            for (int i = 0; i < xs.length; i++) {
                double dist = ptWorld.distance(xs[i], ys[i]);
                if (dist <= distMin) {
                    distMin = dist;
                    seriesMin = s;
                    ixMin = i;
                }
            }
        }

        if (seriesMin != null) {
            dest.series = seriesMin;
            dest.i = ixMin;
            return true;
        }
        return false;
    }
    
    //
    //  Helper Classes
    //

    /** Used to return data returned by the pickPoint function. */
    public static class PickPointVal {
        /**
         * Holds the picked series and point index; the defaults stay when nothing was found.
         */
        public Series series = null;
        public int i = -1;
    }

    /** A user-created label and associated (x,y) coordinates and color. */
    public static class Annotation {
        /**
         * The point is in data coordinates and is kept by reference, so changing it later moves
         * the annotation on the next paint.
         */
        public final String text;
        public final Point2D point;
        public final Color color;
        
        public Annotation(String text, Point2D point, Color color) {
            this.text = text;
            this.point = point;
            this.color = color;
        }
    }
}
