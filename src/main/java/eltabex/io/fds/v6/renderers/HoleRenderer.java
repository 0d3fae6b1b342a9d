/*
 * Writes one FDS HOLE record per hole, carrying its box, evacuation settings, colour and
 * control-pin binding. It can also grow the box so that it reaches slightly past a mesh face it
 * nearly meets. render first records every grid that has cells on all three axes, together with an
 * inset test box. It then hands the holes to the superclass, which calls back into the renderBlock
 * overloads. Both overloads share the private renderBlock, whose finalizeGeom consults the
 * recorded grids. Pin inputs and connections are delegated to the PinConnectionRenderer.
 */
package eltabex.io.fds.v6.renderers;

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
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class HoleRenderer extends AFDSObjRenderer<IHole> {
  /**
   * The fraction of a boundary cell by which an expanded hole face passes beyond the mesh face.
   */
  public static final double EXPANSION_SCALE=0.1;

  private final PinConnectionRenderer d_pinConns;

  /**
   * Grids seen by render, each paired with its bounds shrunk by half a boundary cell on every
   * face. The list is filled before holes are rendered because finalizeGeom reads it.
   */
  private final List<Pair<Grid,AABox>> d_grids;

  public HoleRenderer(FDSRasterization raster, PinConnectionRenderer pinConns) {
    super(raster);
    d_pinConns=pinConns;
    d_grids=new ArrayList<>();
  }

  @Override public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
    // Grid is requested as well so that render receives grids alongside the holes.
    types.add(IHole.class);
    types.add(Grid.class);
  }

  @Override public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
    for (Grid grid: theUtil.filter(objs,Grid.class)) {
      // Grids with no divisions on some axis are skipped, because getGridTestBounds and
      // testExpansion index the first and last division.
      if (grid.getXDivisions().length==0||grid.getYDivisions().length==0||
          grid.getZDivisions().length==0) continue;
      d_grids.add(new Pair<>(grid,getGridTestBounds(grid)));
    }

    return super.render(props,theUtil.filter(objs,IHole.class));
  }

  @Override protected boolean renderBlock(
      IFDSRecordRenderer props
     ,AABoxGeom geom, Collection<IHole> srcObjs
     ,FaceProps[] faceProps
     ) {
    // For a merged block, colours come from the face properties and every other value comes from
    // the first source hole.
    Color colors[]=new Color[faceProps.length];
    for (int m=0;m<faceProps.length;m++) colors[m]=faceProps[m].color;

    return renderBlock(props,geom,srcObjs.iterator().next(),colors);
  }

  @Override protected boolean renderBlock(IFDSRecordRenderer props, IHole obj) {
    return renderBlock(props,
        obj.getGeom().flatten().getLocalGeom(),obj,obj.getColors()
      );
  }

  private boolean renderBlock(IFDSRecordRenderer props, IGeom geom, IHole propSource, Color colors[]) {
    FDSRenderRecord rec=FDS6Const.newRenderRecord("HOLE");

    rec.setValue("ID",propSource.getName());
    rec.setComment(propSource.getDesc());

    geom=finalizeGeom(props.props(),geom);
    renderAABox(rec,"XB",geom.getBoundingBox(new AABox()));

    renderEvac(rec,"EVACUATION","MESH_ID",propSource.getEvac());
    renderColor(rec,
        propSource.isVisible(),colors[0],
        "RGB","COLOR","TRANSPARENCY");

    renderCustomFDSProps(rec,propSource);

    // The hole's input pin is bound to CTRL_ID or DEVC_ID on this record, and its connections are
    // then rendered.
    d_pinConns.markForInputRetrieval(propSource.getInputPin(),rec,"CTRL_ID","DEVC_ID");
    d_pinConns.renderConnections(props,propSource);

    return true;
  }

  /**
   * Expands hole geometry as necessary (based on grid intersection) to ensure
   * the intersected meshes are properly trimmed by the hole, if requested.
   *
   * @return same instance if no changes were made, or a new instance if changes were made
   */
  private IGeom finalizeGeom(FDSRenderProps props, IGeom geom) {
    AABox bounds=geom.getBoundingBox(new AABox());

    // One slot per face, in the order minX, maxX, minY, maxY, minZ, maxZ. MAX_VALUE marks a face
    // with no expansion, and across grids the smallest expansion wins.
    double expansions[]=new double[6];
    Arrays.fill(expansions,Double.MAX_VALUE);

    boolean modified=false;

    for (Pair<Grid,AABox> pair: d_grids) {
      Grid grid=pair.v1;
      AABox gridTestBounds=pair.v2;

      // The test box is inset by half a cell, so a hole that only touches a grid's outer face is
      // not treated as intersecting that grid.
      if (!bounds.test(gridTestBounds,1e-09).positive) continue;
        // grid doesn't intersect bounds at all

      AABox gridBounds=grid.getBounds();

      modified|=testExpansion(expansions,0,bounds.getMinX(),gridBounds.getMinX(),grid.getXDivisions());
      modified|=testExpansion(expansions,1,bounds.getMaxX(),gridBounds.getMaxX(),grid.getXDivisions());
      modified|=testExpansion(expansions,2,bounds.getMinY(),gridBounds.getMinY(),grid.getYDivisions());
      modified|=testExpansion(expansions,3,bounds.getMaxY(),gridBounds.getMaxY(),grid.getYDivisions());
      modified|=testExpansion(expansions,4,bounds.getMinZ(),gridBounds.getMinZ(),grid.getZDivisions());
      modified|=testExpansion(expansions,5,bounds.getMaxZ(),gridBounds.getMaxZ(),grid.getZDivisions());
    }

    // The original geometry is returned when no face qualified or when expansion is disabled in
    // the render properties.
    if (!modified||!props.expandBoundaryHoles()) return geom;

    double vals[]=new double[] {
        bounds.getMinX(),bounds.getMaxX()
       ,bounds.getMinY(),bounds.getMaxY()
       ,bounds.getMinZ(),bounds.getMaxZ()
    };

    for (int m=0;m<expansions.length;m++) {
      double amount=expansions[m];
      if (amount!=Double.MAX_VALUE) {
        // Even slots are minimum faces and move down; odd slots are maximum faces and move up.
        if (m%2==0)
          vals[m]-=amount;
        else
          vals[m]+=amount;
      }
    }

    // An axis-aligned box input keeps its swizzle and winding; other geometry gets swizzle 0 and
    // cw true.
    short swizzle=0;
    boolean cw=true;
    if (geom instanceof AABoxGeom) {
      AABoxGeom box=(AABoxGeom)geom;
      swizzle=box.swizzle;
      cw=box.cw;
    }

    return new AABoxGeom(
        new Point3d(
            vals[0],vals[2],vals[4]
          ),new Point3d(
            vals[1],vals[3],vals[5]
          ),swizzle,cw
      );
  }

  /**
   * Returns true and records an expansion when the face lies within half a cell inside, or a tenth
   * of a cell outside, the mesh face. It uses the first cell for minimum faces and the last cell
   * for maximum faces. Example: mesh min 0, first cell 0.2 and hole min 0.05 fall within (-0.02,
   * 0.1), giving an expansion of 0.07 and a new min of -0.02.
   */
  private boolean testExpansion(double expansions[], int ix, double geomVal, double meshVal, UnitDouble[] divs) {
    if (ix%2==0) {
      double div=divs[0].getValue(Geometry.LU);
      if (geomVal<meshVal+0.5*div&&geomVal>meshVal-EXPANSION_SCALE*div) {
        double expansion=geomVal-(meshVal-EXPANSION_SCALE*div);
        if (expansion<expansions[ix]) expansions[ix]=expansion;
        return true;
      }
    }
    else {
      double div=divs[divs.length-1].getValue(Geometry.LU);
      if (geomVal>meshVal-0.5*div&&geomVal<meshVal+EXPANSION_SCALE*div) {
        double expansion=meshVal+EXPANSION_SCALE*div-geomVal;
        if (expansion<expansions[ix]) expansions[ix]=expansion;
        return true;
      }
    }

    return false;
  }

  /**
   * Shrinks the grid bounds by half the first cell at each minimum face and half the last cell at
   * each maximum face. The result is used only for the intersection test in finalizeGeom.
   */
  private static AABox getGridTestBounds(Grid grid) {
    AABox gridBounds=grid.getBounds();
    return new AABox(
         gridBounds.getMinX()+0.5*grid.getXDivisions()[0].getValue(Geometry.LU)
        ,gridBounds.getMinY()+0.5*grid.getYDivisions()[0].getValue(Geometry.LU)
        ,gridBounds.getMinZ()+0.5*grid.getZDivisions()[0].getValue(Geometry.LU)
        ,gridBounds.getMaxX()-0.5*grid.getXDivisions()[grid.getXDivisions().length-1].getValue(Geometry.LU)
        ,gridBounds.getMaxY()-0.5*grid.getYDivisions()[grid.getYDivisions().length-1].getValue(Geometry.LU)
        ,gridBounds.getMaxZ()-0.5*grid.getZDivisions()[grid.getZDivisions().length-1].getValue(Geometry.LU)
      );
  }
}
