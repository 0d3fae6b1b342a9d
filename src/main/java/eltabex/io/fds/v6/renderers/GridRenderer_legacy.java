/*
 * Writes one FDS MESH record per Grid, followed directly by TRNX, TRNY or TRNZ records for each
 * axis whose divisions are not uniform. Each TRN record is tied to its mesh by MESH_NUMBER, which
 * is a 1-based count of grids rendered so far by this instance. The order from sortPyroObjects
 * therefore decides those numbers. Identical spacing on different grids produces repeated TRN
 * records.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.Grid;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IPyroObject;
import eltabex.gui.grid.RegularGridCreator;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

public class GridRenderer_legacy extends AFDS6Renderer {
  /**
   * Zero-based index of the grid being rendered. It is incremented only after that grid's TRN
   * records are written, so the increment must stay after them.
   */
  private int d_gridIx=0;

  private GridProcessUtil d_procUtil;

  public GridRenderer_legacy(GridProcessUtil util) {
    d_procUtil=util;
  }

  @Override public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
    types.add(Grid.class);
  }

  /**
   * When every grid has an MPI process, returns a copy ordered by process and then by ascending
   * cell count. Otherwise the input order is kept.
   */
  @Override public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs) {
    boolean usingProcSpec=objs.stream()
      .allMatch((o)-> d_procUtil.getMPI_PROCESS((Grid)o)!=null);
    if (usingProcSpec) {
      Comparator<IPyroObject> cmp=Comparator.comparing(o-> d_procUtil.getMPI_PROCESS((Grid)o));
      cmp=cmp.thenComparing(o-> ((Grid)o).getCellCount());
      List<IPyroObject> sorted=new ArrayList<>(objs);
      sorted.sort(cmp);
      return sorted;
    }
    return objs;
  }

  @Override public boolean render(IFDSRecordRenderer props, IPyroObject o) {
    Grid obj=(Grid)o;

    writeMeshRecord(props,obj);

    if (!RegularGridCreator.isUniform(obj.getXDivisions()))
      writeTRNRecords(props,obj,"TRNX",
          obj.getMinPoint().xu(),obj.getMaxPoint().xu(),obj.getXDivisions());
    if (!RegularGridCreator.isUniform(obj.getYDivisions()))
      writeTRNRecords(props,obj,"TRNY",
          obj.getMinPoint().yu(),obj.getMaxPoint().yu(),obj.getYDivisions());
    if (!RegularGridCreator.isUniform(obj.getZDivisions()))
      writeTRNRecords(props,obj,"TRNZ",
          obj.getMinPoint().zu(),obj.getMaxPoint().zu(),obj.getZDivisions());

    d_gridIx++;
    return true;
  }

  private void writeMeshRecord(
      IFDSRecordRenderer props
     ,Grid obj
    ) {
    FDSRenderRecord rec=FDS6Const.newRenderRecord("MESH");

    rec.setValue("ID",obj.getName());
    rec.setValue("FYI",obj.getFYI(),false);

    renderColor(rec,true,obj.getColor(),"RGB","COLOR",null);

    FDSArray<Integer> ijk=new FDSArray<>(new Integer[]{
        obj.getXDivisions().length,
        obj.getYDivisions().length,
        obj.getZDivisions().length
    });
    rec.setValue("IJK",ijk);

    renderXB(rec,"XB",obj.getMinPoint(),obj.getMaxPoint());

    Integer mpiProcess=d_procUtil.getMPI_PROCESS(obj);
    if (mpiProcess!=null)
      rec.setValue("MPI_PROCESS",mpiProcess);

    // Thread count is written only when one is set, as with MPI_PROCESS.
    Integer numThreads=d_procUtil.getNumThreads(obj);
    if (numThreads!=null)
      rec.setValue("N_THREADS",numThreads);

    if (obj.getEvacuation()) {
      rec.setValue("EVACUATION",obj.getEvacuation());
      rec.setValue("EVAC_HUMANS",obj.getEvacHumans(),false);
      rec.setValue("EVAC_Z_OFFSET",obj.getEvacZOffset(),true);
    }

    renderCustomFDSProps(rec,obj);

    props.render(rec,obj);
  }

  /**
   * Emits one record per boundary where the cell size changes. It emits nothing for empty
   * divisions or a single run of equal sizes.
   */
  private void writeTRNRecords(
      IFDSRecordRenderer props
     ,Grid grid
     ,String recName
     ,UnitDouble minu,UnitDouble maxu
     ,UnitDouble divisions[]
    ) {
    if (divisions.length<=0) return;
    double vals[]=new double[divisions.length];
    Unit u=SIUS.getInstance().getLengthUnit();
    for (int i=0;i<divisions.length;i++) vals[i]=divisions[i].getValue(u);

    double min=minu.getValue(u);
    double max=maxu.getValue(u);

    // ccMult is the uniform cell width, so CC is where boundary m would sit on a uniform grid and
    // PC is its real position. Example: min 0, max 3 and sizes [0.5,0.5,2] give ccMult 1; at m=2
    // this yields CC 2 and PC 1.
    double ccMult=(max-min)/vals.length;
    double numSame=1;
    double sizeLast=vals[0];
    double pc=min+sizeLast;
    double ccLast=min;

    for (int m=1;m<vals.length;m++) {
      if (vals[m]==sizeLast) {
        numSame+=1;
      }
      else {
        double ccCurrent=ccLast+numSame*ccMult;

        FDSRenderRecord trnRec=FDS6Const.newRenderRecord(recName);
        trnRec.setComment(grid.getName());
        trnRec.setValue("CC",new UnitDouble(ccCurrent,u));
        trnRec.setValue("PC",new UnitDouble(pc,u));
        // Adding one converts the zero-based grid index into a 1-based mesh number.
        trnRec.setValue("MESH_NUMBER",d_gridIx+1);
        props.render(trnRec,grid);

        numSame=1;
        sizeLast=vals[m];
        ccLast=ccCurrent;
      }

      // Advanced after the comparison so that, at the next step, pc is the boundary before the
      // next cell.
      pc+=vals[m];
    }
  }
}
