package eltabex.legacy_2012_1.geom.rasterization;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * Interface for a 3D rasterizer to take in a 3D geometry and
 * turn it into a 3D list of faces
 */
public interface IRaster3D {
	/**
	 * Clear the current rasterization data
	 */
	public void clear();
	
	/**
	 * Set the rasterization subdivisions
	 * 
	 * @param xDiv		Subdivisions along the X axis, from small values to large, these values create a range of cells
	 * @param yDiv		Same as xDiv but along the Y axis
	 * @param zDiv		Same as xDiv but along the Z axis
	 */
	public void setDivisions(double[] xDiv, double[] yDiv, double[] zDiv);
	
	/** Subdivisions along the X axis */
	public double[] getXDiv();
	/** Subdivisions along the Y axis */
	public double[] getYDiv();
	/** Subdivisions along the Z axis */
	public double[] getZDiv();
	
	/**
	 * Rasterize a new polygon into the 3D voxel data. The polygon can be either a planar N-gon or a triangle.
	 * 
	 * @param primId		ID of the prim for adding to the cell data
	 * @param points		Points for the polygon to rasterize
	 */
	public void rasterizePolygon(int primId, Point3d ... points);
	
	/**
	 * Rasterize a new solid geometry into the 3D voxel data.
	 * 
	 * @param primId			ID of the solid for adding to the cell data
	 * @param faceSizes			Number of points in each of the solid's component polygons
	 * @param faceVertices		All of the vertices for the solid's faces
	 */
	public void rasterizeSolid(int primId, int[] faceSizes, Point3d[][] faceVertices);

	/**
	 * Expand the solid geometries found in the cell listing data so they are thicker.
	 * 
	 * @param thickness		Amount of thickening, this is a number of cells, not a real measurement
	 */
	public void thicken(int thickness);
	
	/**
	 * Merge solid structures from another rasterizer.
	 */
	public boolean merge(IRaster3D rasterizer);

    /**
     * Renders the data to cell array
     */
	public void finalizeData();

	/**
	 * Returns the cell lists and list of unique IDs that are contained in the cell listing.
	 */
	public CellListing[] getListings(boolean outline);
	
	/** ID list used in a cell */
	public static class CellListing {
		/** All Prim IDs contained in a given cell */
	    public Pair<Point3i, int[]>[] cell;
	    /** Cell Outline */
	    public Pair<Point3i, int[]>[] xy, yz, xz;
	}
}
