/*
 * Writes FDS HOLE records for hole objects, and can push hole faces that lie near a mesh boundary
 * slightly past it. render first records each Grid in the batch together with its bounds shrunk by
 * half a boundary cell on each side. It then passes the holes to the base renderer, which calls
 * back into the renderBlock overloads. Both overloads funnel into the private renderBlock, which
 * adjusts the box through finalizeGeom, writes ID, XB, evacuation, color and custom properties,
 * and registers the hole's input pin with the pin connection renderer. Any expansion found is
 * applied only when the render properties enable boundary hole expansion.
 */
package eltabex.io.fds.v7.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class HoleRenderer extends AFDSObjRenderer<IHole> {
	public static final double EXPANSION_SCALE = 1./10.; // fraction of a boundary cell by which a hole may be expanded beyond the mesh

	private final PinConnectionRenderer d_pinConns;
	/**
	 * Each grid paired with its shrunk test bounds. render adds to this list on every call, and
	 * finalizeGeom reads it.
	 */
	private final List<Pair<Grid,AABox>> d_grids;
	
	public HoleRenderer(FDSRasterization raster, PinConnectionRenderer pinConns) {
		super(raster);
		d_pinConns = pinConns;
		d_grids = new ArrayList<>();
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types){
		types.add(IHole.class);
		types.add(Grid.class);
	}
	
	@Override
	public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs){
		// discover grids
		for(Grid grid : theUtil.filter(objs,Grid.class)){
			// Grids with no cells on an axis are skipped because getGridTestBounds and
			// testExpansion read the first and last division.
			if(grid.getXDivisions().length == 0 || grid.getYDivisions().length == 0 || grid.getZDivisions().length == 0)
				continue;
			d_grids.add(new Pair<>(grid,getGridTestBounds(grid)));
		}
		
		// Only holes are passed on; the grids were needed just to fill d_grids.
		return super.render(props, theUtil.filter(objs,IHole.class));
	}
	
	@Override
	protected boolean renderBlock(IFDSRecordRenderer props, AABoxGeom geom, Collection<IHole> srcObjs, FaceProps[] faceProps){
		Color[] colors = new Color[faceProps.length];
		for(int m=0;m<faceProps.length;m++)
			colors[m] = faceProps[m].color;
		// A rasterized block takes its name, evacuation, pin and other properties from the first
		// source hole, and its colors from the face properties.
		return renderBlock(props, geom, srcObjs.iterator().next(), colors);
	}
	
	@Override
	protected boolean renderBlock(IFDSRecordRenderer props, IHole obj){
		// Renders the hole's own flattened local geometry with its own colors.
		return renderBlock(props, obj.getGeom().flatten().getLocalGeom(), obj, obj.getColors());
	}
	
	private boolean renderBlock(IFDSRecordRenderer props, IGeom geom, IHole propSource, Color[] colors){
		FDSRenderRecord rec = FDS7Const.newRenderRecord("HOLE");
		rec.setValue("ID",propSource.getName());
		rec.setComment(propSource.getDesc());
		
		// This must run before XB is written, because an expanded box replaces the original
		// bounds.
		geom = finalizeGeom(props.props(), geom);
		
		renderAABox(rec,"XB",geom.getBoundingBox(new AABox()));		
		renderEvac(rec, "EVACUATION", "MESH_ID", propSource.getEvac());
		// Only the first color is used for the record.
		renderColor(rec,propSource.isVisible(),colors[0],"RGB","COLOR","TRANSPARENCY");
		renderCustomFDSProps(rec,propSource);
		
		// pin connections
		d_pinConns.markForInputRetrieval(propSource.getInputPin(),rec,"CTRL_ID","DEVC_ID");
		d_pinConns.renderConnections(props, propSource);
		
		return true;
	}

	private IGeom finalizeGeom(FDSRenderProps props, IGeom geom) {
		AABox bounds = geom.getBoundingBox(new AABox());
		
		// test for bulk expansion
		double[] expansions = new double[6]; // -X,+X,-Y,+Y,-Z,+Z
		// MAX_VALUE marks a side that no grid has asked to move. Otherwise each slot keeps the
		// smallest expansion found across all grids.
		Arrays.fill(expansions,Double.MAX_VALUE);
		boolean modified = false;
		for(Pair<Grid,AABox> pair : d_grids){
			Grid grid = pair.v1;
			AABox gridTestBounds = pair.v2;
			// only test surface if inside core part of grid
			if(!bounds.test(gridTestBounds, 1e-09).positive)
				continue;

			AABox gridBounds = grid.getBounds();
			// The |= operator evaluates every call, so all six sides are tested for each
			// qualifying grid.
			modified |= testExpansion(expansions, 0, bounds.getMinX(), gridBounds.getMinX(), grid.getXDivisions());
			modified |= testExpansion(expansions, 1, bounds.getMaxX(), gridBounds.getMaxX(), grid.getXDivisions());
			modified |= testExpansion(expansions, 2, bounds.getMinY(), gridBounds.getMinY(), grid.getYDivisions());
			modified |= testExpansion(expansions, 3, bounds.getMaxY(), gridBounds.getMaxY(), grid.getYDivisions());
			modified |= testExpansion(expansions, 4, bounds.getMinZ(), gridBounds.getMinZ(), grid.getZDivisions());
			modified |= testExpansion(expansions, 5, bounds.getMaxZ(), gridBounds.getMaxZ(), grid.getZDivisions());
		}
		
		// handle modification if enabled
		if(modified && props.expandBoundaryHoles()){
			double[] vals = new double[]{bounds.getMinX(),bounds.getMaxX(),bounds.getMinY(),bounds.getMaxY(),bounds.getMinZ(),bounds.getMaxZ()};
			for(int m=0;m<expansions.length;m++){
				double amount = expansions[m];
				if(amount == Double.MAX_VALUE)
					continue;
				// Even indices are minimum sides and move down; odd indices are maximum sides and
				// move up.
				if(m%2 == 0)
					vals[m] -= amount;
				else
					vals[m] += amount;
			}
			// An AABoxGeom input keeps its swizzle and winding; any other geometry gets swizzle 0
			// and cw true.
			short swizzle = 0;
			boolean cw = true;
			if(geom instanceof AABoxGeom){
				AABoxGeom box = (AABoxGeom)geom;
				swizzle = box.swizzle;
				cw = box.cw;
			}
			return new AABoxGeom(
					new Point3d(vals[0],vals[2],vals[4]), 
					new Point3d(vals[1],vals[3],vals[5]),
					swizzle, cw);
		}
		
		return geom;
	}
	
	/**
	 * A minimum face qualifies when it lies less than half the first cell inside the mesh and less
	 * than a tenth of a cell outside it. Its expansion then moves it to a tenth of a cell beyond
	 * the mesh edge. Example: mesh min 0, cell 1 and face 0.3 give an expansion of 0.4 and a new
	 * min of -0.1. Maximum faces mirror this using the last cell: mesh max 10, cell 0.5 and face
	 * 9.9 give 0.15, so the new max is 10.05. Returns whether the face qualified.
	 */
	private boolean testExpansion(double[] expansions, int ix, double geomVal, double meshVal, UnitDouble[] divs){
		if(ix%2 == 0){
			double div = divs[0].getValue(Geometry.LU);
			if(geomVal < meshVal + 0.5*div && geomVal > meshVal - EXPANSION_SCALE*div){
				// can test
				double expansion = geomVal - (meshVal - EXPANSION_SCALE*div);
				if(expansion < expansions[ix])
					expansions[ix] = expansion;
				return true;
			}				
		}
		else{
			double div = divs[divs.length-1].getValue(Geometry.LU);
			if(geomVal > meshVal - 0.5*div && geomVal < meshVal + EXPANSION_SCALE*div){
				// can test
				double expansion = (meshVal + EXPANSION_SCALE*div) - geomVal;
				if(expansion < expansions[ix])
					expansions[ix] = expansion;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Shrinks the grid bounds by half the first and last cell on each axis. A hole's faces are
	 * considered for expansion only when its box tests positive against these bounds.
	 */
	private static AABox getGridTestBounds(Grid grid) {
		AABox gridBounds = grid.getBounds();
		return new AABox(
				gridBounds.getMinX() + grid.getXDivisions()[0].getValue(Geometry.LU)*0.5, 
				gridBounds.getMinY() + grid.getYDivisions()[0].getValue(Geometry.LU)*0.5, 
				gridBounds.getMinZ() + grid.getZDivisions()[0].getValue(Geometry.LU)*0.5,
				gridBounds.getMaxX() - grid.getXDivisions()[grid.getXDivisions().length-1].getValue(Geometry.LU)*0.5, 
				gridBounds.getMaxY() - grid.getYDivisions()[grid.getYDivisions().length-1].getValue(Geometry.LU)*0.5, 
				gridBounds.getMaxZ() - grid.getZDivisions()[grid.getZDivisions().length-1].getValue(Geometry.LU)*0.5
				);
	}
}
