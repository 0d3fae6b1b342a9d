/*
 * Shows a triangle mesh read from the file triangle.data in the working directory, drawn in a view
 * fixed to the unit square. The constructor loads points and index triples once; paint fills every
 * triangle light gray as one path and then strokes that path, together with the edge list, in red.
 * Each point is mapped through a transform that is rebuilt on every paint and on every resize.
 */
package eltabex.legacy_2012_1.thunderheadeng.delaunay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Point2d;

public class Triangles extends JPanel
{
	private static final long serialVersionUID = 2408084301129701635L;

	/**
	 * Pair of indices into d_points.
	 */
	private static class Edge
	{
		public int p1, p2;
		
		public Edge(int v1, int v2)
		{
			this.p1 = v1;
			this.p2 = v2;
		}
	}
	
	/**
	 * Triple of indices into d_points; the indices are not range-checked until paint looks them
	 * up.
	 */
	private static class Tri
	{
		public int p1, p2, p3;
		
		public Tri(int v1, int v2, int v3)
		{
			this.p1 = v1;
			this.p2 = v2;
			this.p3 = v3;
		}
	}		
	
	private Vector<Point2d> d_points = new Vector<Point2d>();
	private Vector<Edge> d_edges = new Vector<Edge>();
	private Vector<Tri> d_tris = new Vector<Tri>();
	
	/**
	 * Maps data coordinates to pixels; updateTransform resets and rebuilds it.
	 */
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
		frame.getContentPane().add(new Triangles());
		frame.pack();
		
		frame.setVisible(true);		
    }    
    
	private float d_size = 0;
	
    public Triangles()
    {
        readFile();
        setPreferredSize(new Dimension(800, 800));   
    }
    
	private void readFile()
	{
		d_points.clear();
		d_tris.clear();
		
		// Expected format: a vertex count, that many "x,y" lines, a triangle count, then that many
		// lines of three space-separated indices; leftover lines are echoed to standard output.
		// The asserts only run with assertions enabled, and only IOException is caught, so a
		// malformed number throws NumberFormatException out of the constructor.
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
				
				d_points.add(new Point2d(x, y));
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
				
				d_tris.add(new Tri(v1, v2, v3));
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
	}        
        
    public void paint(Graphics g)
    {
        Graphics2D g2d = (Graphics2D)g;
        
        // clear the background
    
        g2d.setColor(SystemColor.window);
        g2d.fill(new Rectangle(getSize()));
        
        updateTransform();
        
        // All triangles share one path that is filled once, so overlapping triangles get the same
        // single color.
        Path2D.Double path = new Path2D.Double();
        
        g2d.setPaint(Color.LIGHT_GRAY);
        
        for (int i=0; i < d_tris.size(); ++i)
        {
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
        	
        	path.moveTo(p1.x, p1.y);
        	path.lineTo(p2.x, p2.y);
        	path.lineTo(p3.x, p3.y);
        	path.lineTo(p1.x, p1.y);
        }
        
        g2d.fill(path);
        g2d.setColor(Color.RED);
        
        // The path still holds the triangle outlines, so the red stroke below outlines every
        // triangle as well as each edge.
        for (int i=0; i < d_edges.size(); ++i)
        {
        	Edge e = d_edges.get(i);
        	
        	Point2d v1 = d_points.get(e.p1);
        	Point2d v2 = d_points.get(e.p2);

        	Point2D.Double p1 = new Point2D.Double(v1.x, v1.y);
        	Point2D.Double p2 = new Point2D.Double(v2.x, v2.y);
        	
        	d_transform.transform(p1, p1);
        	d_transform.transform(p2, p2);
            
        	path.moveTo(p1.x, p1.y);
        	path.lineTo(p2.x, p2.y);
        }   
        g2d.draw(path);
    }   
    
    /**
     * The domain is the fixed unit square padded by 0.2 of its size on each side, so 1.4 domain
     * widths must fit the panel. Example for 800x800: scale = 800/1.4 ≈ 571.4; x = 0 maps to ≈
     * 114.3 and x = 1 to ≈ 685.7, while the negative y scale puts y = 1 at ≈ 114.3 near the top
     * and y = 0 at ≈ 685.7.
     */
    private void updateTransform()
    {
    	double xmin = 0;
    	double xmax = 1;
    	double ymin = 0;
    	double ymax = 1;    	
    	
    	Dimension dim = getSize();
    	d_transform.setToIdentity();
        
        // fill the viewport with a bit of border (0.2 of domain)
        
   		double scale = Math.min(dim.width / (xmax - xmin) / 1.4, dim.height / (ymax - ymin) / 1.4);
   		d_transform.scale(scale, -scale);
   		// This translate is applied to points before the scale, moving the padded top-left corner
   		// (xmin − 0.2 of the width, ymax + 0.2 of the height) to the pixel origin.
   		d_transform.translate(-(xmin - 0.2 * (xmax - xmin)), -(ymax + 0.2 * (ymax - ymin)));
    }  
    
    /**
     * Rebuilds the transform on resize and sets d_size so that markers scale with the width: 800
     * px gives 1.0 and 400 px gives 0.5.
     */
    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
        updateTransform();
        
        d_size = (float)w/800;
    }       
    
	/**
	 * Circle of diameter 7·d_size centred on the given pixel position; filled 0 draws the outline,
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
