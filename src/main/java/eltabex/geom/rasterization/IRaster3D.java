package eltabex.geom.rasterization;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import thunderheadeng.util.Pair;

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
	 * Rasterize the faces of a shell into the face cell data.
	 * 
	 * @param thicken		Whether the faces are thickened into solid cells
	 * @param internalId	ID used for cells filled by thickening
	 * @param groups		ID of each polygon
	 * @param polys			Points of each polygon
	 */
	public void rasterizeShell(boolean thicken, int internalId, int[] groups, Point3d[][] polys);
	
	/**
	 * Rasterize a new solid geometry into the 3D voxel data.
	 * 
	 * @param thicken		Whether thin parts of the solid are thickened to at least one cell
	 * @param fillGroup		ID of the solid's interior cells
	 * @param faceGroups	ID of each of the solid's faces
	 * @param polyPoints	All of the vertices of the solid's faces
	 */
	public void rasterizeSolid(boolean thicken, int fillGroup, int[] faceGroups, Point3d[][] polyPoints);
	
	/**
	 * Merge structures from another rasterizer.
	 * 
	 * @return false if the other rasterizer is of an incompatible type
	 */
	public boolean merge(IRaster3D rasterizer);

	/**
	 * Renders the data to cell array
	 */
	public void finalizeData();

	/**
	 * Returns the cell lists and list of unique IDs that are contained in the cell listing.
	 * 
	 * @param separate		Whether disconnected groups of cells are returned as separate listings
	 */
	public CellListing[] getListings(boolean separate);
	
	/** ID list used in a cell */
	public static class CellListing {
		/** All Prim IDs contained in a given cell */
		public Pair<Point3i, int[]>[] cell;
		/** Cell Outline */
		public Pair<Point3i, int[]>[] xy, yz, xz;
	}
}
