/*
 * Draws a colored triangulation plus Voronoi points and polygons, taken either from a
 * TriangulatorInfo passed to view or, when none is given, from triangle.data and voronoi.data in
 * the working directory. init picks the source and fills the shared point and triangle lists and
 * the bounding box, then paint maps everything through a transform fitted to that box. Pressing R
 * reloads from the same source and repaints, so changes to the data files show without a restart.
 */
package eltabex.legacy_2012_1.thunderheadeng.delaunay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Point2d;

import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;

public class TriangulationViewer extends JPanel
{
	private static final long serialVersionUID = -1040243561985798067L;

	private static class Edge
	{
		public int p1, p2;
		
		public Edge(int v1, int v2)
		{
			this.p1 = v1;
			this.p2 = v2;
		}
	}
	
	private static class Tri
	{
		public int p1, p2, p3;
		/**
		 * Indexes the four-entry palette in paint, so it must be 0 to 3.
		 */
		public int color;
		
		public Tri(int v1, int v2, int v3, int c)
		{
			this.p1 = v1;
			this.p2 = v2;
			this.p3 = v3;
			this.color = c;
		}
	}		
	
	private Vector<Point2d> d_points = new Vector<Point2d>();
	private Vector<Edge> d_edges = new Vector<Edge>();
	private Vector<Tri> d_tris = new Vector<Tri>();
	private Vector<Point2d> d_voronoiPts = new Vector<Point2d>();
	/**
	 * Each entry lists indices into d_voronoiPts in ring order.
	 */
	private Vector<int[]> d_voronoiPolys = new Vector<int[]>();
	
	/**
	 * Bounding box of triangle vertices only; clearMinMax makes it an inverted empty box so the
	 * first updateMinMax sets both ends.
	 */
	private double d_xmin;
	private double d_xmax;
	private double d_ymin;
	private double d_ymax;
	
	private AffineTransform d_transform = new AffineTransform();
	
    public static void main(String[] args) 
    {
    	System.out.println("Triangle...");		
		
    	JFrame frame = new JFrame("Triangle");
		
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
	
		frame.setLayout(new BorderLayout());
		frame.getContentPane().add(new TriangulationViewer());
		frame.pack();
		
		frame.setVisible(true);		
    }  
    
    /**
     * Wraps a viewer for ti in a guiDialog built on parent and shows it through doModal.
     */
    public static void view(JDialog parent, TriangulatorInfo ti)
    {
    	guiDialog dlg = new guiDialog(parent, "Triangle", 1);
    	
    	dlg.getDialogPane().setLayout(new BorderLayout());
    	dlg.getDialogPane().add(new TriangulationViewer(ti));
    	dlg.doModal();
    }
    
	private float d_size = 0;
	
    public TriangulationViewer()
    {
    	this(null);
    }
    
    /**
     * Key events only arrive once the panel has focus, which setFocusable below allows; the
     * captured ti keeps R reloading from the same source.
     */
    public TriangulationViewer(final TriangulatorInfo ti)
    {
    	addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				System.out.println("key pressed");
				if (e.getKeyCode() == KeyEvent.VK_R)
				{
			        init(ti);
			        repaint();
				}
			}
		});
    	
    	init(ti);
    	
        setPreferredSize(new Dimension(800, 800));   
        setFocusable(true);
    }
    
    /**
     * A null ti means file mode, and only file mode loads Voronoi data.
     */
    private void init(TriangulatorInfo ti)
    {
    	if (ti != null)
    		initData(ti);
    	else
    		readFile();
    		
    }
    
    /**
     * Min starts at the largest double and max at its negative, so any real point replaces both.
     */
    private void clearMinMax()
    {
    	d_xmin = Double.MAX_VALUE;
    	d_ymin = Double.MAX_VALUE;
    	d_xmax = -Double.MAX_VALUE;
    	d_ymax = -Double.MAX_VALUE;
    }
    
    private void updateMinMax(Point2d p)
    {
    	if (p.x < d_xmin) d_xmin = p.x;
    	if (p.x > d_xmax) d_xmax = p.x;
    	
    	if (p.y < d_ymin) d_ymin = p.y;
    	if (p.y > d_ymax) d_ymax = p.y;
    }
   
    /**
     * ti.triangles is a flat array of index triples and ti.colors holds one color per triple: for
     * m = 6, t = 2 and the triangle uses entries 6, 7 and 8. The Voronoi lists are not touched
     * here.
     */
    private void initData(TriangulatorInfo ti)
    {
    	assert(ti.colors != null);
    	
		d_points.clear();
		// The bounds are cleared here, so the view fits only the triangles loaded below.
		clearMinMax();
		d_tris.clear();		
		
    	d_points.addAll(Arrays.asList(ti.points));
    	
    	for (int m=0; m < ti.triangles.length; m += 3)
    	{
    		int t = m / 3;
    		int c = ti.colors[t];
    		int v1 = ti.triangles[m];
    		int v2 = ti.triangles[m+1];
    		int v3 = ti.triangles[m+2];
    		
    		updateMinMax(d_points.get(v1));
    		updateMinMax(d_points.get(v2));
    		updateMinMax(d_points.get(v3));
    		
    		d_tris.add(new Tri(v1, v2, v3, c));
    	}
    	
    }
	private void readFile()
	{
		d_points.clear();
		d_tris.clear();	
		d_voronoiPts.clear();
		d_voronoiPolys.clear();
		
		clearMinMax();
		
		// Format: a vertex count, "x,y" lines, a triangle count, then lines of three vertex
		// indices and a color index separated by spaces; leftover lines are echoed. Only
		// IOException is caught, so a bad number propagates out.
		try (BufferedReader file = new BufferedReader(new FileReader("triangle.data")))
		{
			String line;
			
			
			line = file.readLine();
			assert(line != null);
			
			int numVerts = Integer.parseInt(line);
			
			for (int i=0; i < numVerts; ++i)
			{
				line = file.readLine();
				assert(line != null);
				
				String[] coords = line.split(",");
				double x = Double.parseDouble(coords[0]);
				double y = Double.parseDouble(coords[1]);
				
				Point2d p = new Point2d(x, y);
				
				d_points.add(p);
			}
			
			
			line = file.readLine();
			assert(line != null);
			
			int numTris = Integer.parseInt(line);
			
			for (int i=0; i < numTris; ++i)
			{
				line = file.readLine();
				assert(line != null);
				
				String[] verts = line.split(" ");
				int v1 = Integer.parseInt(verts[0]);
				int v2 = Integer.parseInt(verts[1]);
				int v3 = Integer.parseInt(verts[2]);
				int c = Integer.parseInt(verts[3]);
				
	    		updateMinMax(d_points.get(v1));
	    		updateMinMax(d_points.get(v2));
	    		updateMinMax(d_points.get(v3));
				d_tris.add(new Tri(v1, v2, v3, c));
			}			
			
			while ((line = file.readLine()) != null)
			{
				System.out.println(line);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		
		// Runs even if triangle.data failed to load. Points here are separated by spaces, not
		// commas; any exception is printed and leaves whatever was read before it.
		try (BufferedReader file = new BufferedReader(new FileReader("voronoi.data")))
		{
			String line = file.readLine();
			assert(line != null);
			
			int numVerts =  Integer.parseInt(line);
			
			for(int i=0; i < numVerts; ++i)
			{
				line = file.readLine();
				assert(line != null);
				
				String[] coords = line.split(" ");
				double x = Double.parseDouble(coords[0]);
				double y = Double.parseDouble(coords[1]);
				
				Point2d p = new Point2d(x, y);
				

				d_voronoiPts.add(p);
			}
			
			line = file.readLine();
			assert(line != null);
			
			int numPolys =  Integer.parseInt(line);
			
			for(int i=0; i < numPolys; ++i)
			{
				line = file.readLine();
				assert(line != null);
				
				// first token is skipped, the rest are vertex indices
				String[] verts = line.split(" ");
				int[] poly = new int[verts.length-1];
				
				for (int j=1; j < verts.length; ++j)
				{
					poly[j-1] = Integer.parseInt(verts[j]);
				}
				
				d_voronoiPolys.add(poly);
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}        
        
    static boolean 
    		dirty = true;
    GeneralPath path;
    public void paint(Graphics g)
    {
        Graphics2D g2d = (Graphics2D)g;
        
        // clear the background
    
        g2d.setColor(SystemColor.window);
        g2d.fill(new Rectangle(getSize()));
        
        updateTransform();
        
       
        g2d.setPaint(Color.LIGHT_GRAY);
        path = new GeneralPath();
        
        
        // Palette indexed by Tri.color; a value outside 0..3 throws ArrayIndexOutOfBoundsException
        // during paint.
        Color[] colors = new Color[4];
        colors[0] = new Color(0xCFE2AC);
        colors[1] = new Color(0xB8D388);
        colors[2] = new Color(0xA1C468);
        colors[3] = new Color(0x83B142);
        

        // Each triangle is filled separately in its own color, so the path is reset for each one.
        for (Tri tri : d_tris)
        {
        	g2d.setPaint(colors[tri.color]);
        	path.reset();
        	
        	Point2d v1 = d_points.get(tri.p1);
        	Point2d v2 = d_points.get(tri.p2);
        	Point2d v3 = d_points.get(tri.p3);
        	
        	Point2D.Double p1 = new Point2D.Double(v1.x, v1.y);
        	Point2D.Double p2 = new Point2D.Double(v2.x, v2.y);
        	Point2D.Double p3 = new Point2D.Double(v3.x, v3.y);
        	
        	d_transform.transform(p1, p1);
        	d_transform.transform(p2, p2);
        	d_transform.transform(p3, p3);
        	
        	path.moveTo((float)p1.x, (float)p1.y);
        	path.lineTo((float)p2.x, (float)p2.y);
        	path.lineTo((float)p3.x, (float)p3.y);
        	path.lineTo((float)p1.x, (float)p1.y);
        	
        	g2d.fill(path);
        }

        
        // Outlines are gathered into one path after all the fills, so the gray edges lie on top of
        // every fill; the path is not reset first, so the last filled triangle stays in it.
        for (int i=0; i < d_tris.size(); ++i)
        {
        	dirty = false;
        	Tri tri = d_tris.get(i);
        	
        	Point2d v1 = d_points.get(tri.p1);
        	Point2d v2 = d_points.get(tri.p2);
        	Point2d v3 = d_points.get(tri.p3);
        
        	Point2D.Double p1 = new Point2D.Double(v1.x, v1.y);
        	Point2D.Double p2 = new Point2D.Double(v2.x, v2.y);
        	Point2D.Double p3 = new Point2D.Double(v3.x, v3.y);
        	
        	d_transform.transform(p1, p1);
        	d_transform.transform(p2, p2);
        	d_transform.transform(p3, p3);
        	
        	path.moveTo((float)p1.x, (float)p1.y);
        	path.lineTo((float)p2.x, (float)p2.y);
        	path.lineTo((float)p3.x, (float)p3.y);
        	path.lineTo((float)p1.x, (float)p1.y);
        	

        }
        
        
        g2d.setColor(Color.GRAY);
        g2d.draw(path);
        

        g2d.setColor(Color.BLUE);
        
        // Voronoi vertices become filled blue circles sized by d_size.
        for (int i=0; i < d_voronoiPts.size(); ++i)
        {
        	Point2d pt = d_voronoiPts.get(i);
        	Point2D.Double pt2 = new Point2D.Double(pt.x, pt.y);
     
        	d_transform.transform(pt2, pt2);
        	drawCircle(g2d, pt2.x, pt2.y, 1);
        }
        
        path = new GeneralPath();
        
        // Each polygon is drawn as a closed ring because (j+1)%n wraps back to the first vertex:
        // with n = 3 the segments are 0-1, 1-2 and 2-0.
        for (int i=0; i < d_voronoiPolys.size(); ++i)
        {
        	int[] poly = d_voronoiPolys.get(i);
        	int n = poly.length;
        	// Prints the ring size and each index pair to standard output on every paint.
        	System.out.println(n);
        	for (int j=0; j < n; ++j)
        	{
            	Point2d v1 = d_voronoiPts.get(poly[j]);
            
                System.out.println(j + " " + (j+1)%n) ;
            	Point2d v2 = d_voronoiPts.get(poly[(j+1)%n]);

            	Point2D.Double p1 = new Point2D.Double(v1.x, v1.y);
            	Point2D.Double p2 = new Point2D.Double(v2.x, v2.y);
            
            	d_transform.transform(p1, p1);
            	d_transform.transform(p2, p2);
            	
            	path.moveTo((float)p1.x, (float)p1.y);
            	path.lineTo((float)p2.x, (float)p2.y);
            	
        	}

        }
        
        g2d.setColor(Color.RED);
        g2d.draw(path);
    }   
    
    /**
     * Fits the triangle bounding box to the panel with a 0.2 border on each side. Example: x 0..10
     * and y 0..5 on 800x800 give scale = min(800/10/1.4, 800/5/1.4) ≈ 57.1, set by the wider x
     * range; y is flipped so larger y appears higher on screen.
     */
    private void updateTransform()
    {
    	double xmin = d_xmin; 
    	double xmax = d_xmax;
    	double ymin = d_ymin;
    	double ymax = d_ymax;    	
    	
    	Dimension dim = getSize();
    	d_transform.setToIdentity();
        
        // fill the viewport with a bit of border (0.2 of domain)
        
   		double scale = Math.min(dim.width / (xmax - xmin) / 1.4, dim.height / (ymax - ymin) / 1.4);
   		d_transform.scale(scale, -scale);
   		d_transform.translate(-(xmin - 0.2 * (xmax - xmin)), -(ymax + 0.2 * (ymax - ymin)));
    }  
    
    /**
     * d_size = w/800, so markers are 7 px wide at a width of 800 px.
     */
    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
        updateTransform();
        
        d_size = (float)w/800;
    }       
    
	/**
	 * Circle of diameter 7·d_size centred on the pixel position; filled 0 draws only the outline,
	 * and any other value fills it.
	 */
	private void drawCircle(Graphics2D gra, double x, double y, int filled)
	{
		Arc2D.Double circle = new Arc2D.Double(
				x - 3.5f * d_size, y - 3.5f * d_size,
				7.0f * d_size, 7.0f * d_size,
				0, 360,
				Arc2D.OPEN);
		
		if (filled == 0) 
		{
			gra.draw(circle);
		}
		else 
		{
			gra.fill(circle);
		}
	}    
}
