/*
 * Writes one FDS MESH record per Grid, plus TRNX, TRNY or TRNZ transformation records for each
 * axis whose cell sizes are not uniform. For each grid, render first builds the transformation
 * cards for the non-uniform axes so their IDs can go on the MESH record. It then emits the MESH
 * record, and only after it any newly created TRN records. Card lists are cached per axis across
 * calls, so a later grid with identical spacing on an axis reuses the earlier ID and emits no
 * further TRN records.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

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

public class GridRenderer extends AFDS6Renderer {
  private int d_gridIx=0;

  /**
   * One cache per axis (0 is x, 1 is y, 2 is z) mapping a card list to the ID already issued for
   * it. Lookup uses list equality, which depends on TRNCard.equals and hashCode.
   */
  private final Map<List<TRNCard>,String> d_trnRecs[]=new Map[]{
      new HashMap<>(),new HashMap<>(),new HashMap<>()
  };
  /**
   * Per-axis count of IDs issued so far, used to suffix later IDs so each stays distinct within
   * its axis.
   */
  private final int d_trnIdNextIx[]=new int[]{0,0,0};

  private GridProcessUtil d_procUtil;

  public GridRenderer(GridProcessUtil util) {
    d_procUtil=util;
  }

  @Override public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
    types.add(Grid.class);
  }

  /**
   * If every grid has an MPI process, returns a new list ordered by process number and then by
   * ascending cell count. If any grid lacks one, the input is returned in its given order. An
   * empty input passes allMatch and yields an empty list.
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

    // Collected rather than rendered at once so that the TRN records follow the MESH record that
    // references their IDs.
    List<FDSRenderRecord> newTRNRecs=new ArrayList<>();
    // Entries stay null for uniform axes, so the MESH record gets no transformation ID for those
    // axes.
    String trnIds[]=new String[3];

    if (!RegularGridCreator.isUniform(obj.getXDivisions()))
      trnIds[0]=getTRNRecordsId(props,obj,"TRNX",
          obj.getMinPoint().xu(),obj.getMaxPoint().xu(),obj.getXDivisions(),
          newTRNRecs::add,0);
    if (!RegularGridCreator.isUniform(obj.getYDivisions()))
      trnIds[1]=getTRNRecordsId(props,obj,"TRNY",
          obj.getMinPoint().yu(),obj.getMaxPoint().yu(),obj.getYDivisions(),
          newTRNRecs::add,1);
    if (!RegularGridCreator.isUniform(obj.getZDivisions()))
      trnIds[2]=getTRNRecordsId(props,obj,"TRNZ",
          obj.getMinPoint().zu(),obj.getMaxPoint().zu(),obj.getZDivisions(),
          newTRNRecs::add,2);

    writeMeshRecord(props,obj,trnIds[0],trnIds[1],trnIds[2]);

    for (FDSRenderRecord trnRec: newTRNRecs)
      props.render(trnRec,obj);

    d_gridIx++;
    return true;
  }

  private void writeMeshRecord(
      IFDSRecordRenderer props
     ,Grid obj
     ,String... trnIds
    ) {
    FDSRenderRecord rec=FDS6Const.newRenderRecord("MESH");

    rec.setValue("ID",obj.getName());
    rec.setValue("FYI",obj.getFYI(),false);

    renderColor(rec,true,obj.getColor(),"RGB","COLOR",null);

    // The cell count per axis is the number of division entries on that axis.
    FDSArray<Integer> ijk=new FDSArray<>(new Integer[]{
        obj.getXDivisions().length,
        obj.getYDivisions().length,
        obj.getZDivisions().length
    });
    rec.setValue("IJK",ijk);

    renderXB(rec,"XB",obj.getMinPoint(),obj.getMaxPoint());

    rec.setValue("TRNX_ID",trnIds[0]);
    rec.setValue("TRNY_ID",trnIds[1]);
    rec.setValue("TRNZ_ID",trnIds[2]);

    Integer mpiProcess=d_procUtil.getMPI_PROCESS(obj);
    if (mpiProcess!=null)
      rec.setValue("MPI_PROCESS",mpiProcess);

    d_procUtil.getNumThreads(obj);

    if (obj.getEvacuation()) {
      rec.setValue("EVACUATION",obj.getEvacuation());
      rec.setValue("EVAC_HUMANS",obj.getEvacHumans(),false);
      rec.setValue("EVAC_Z_OFFSET",obj.getEvacZOffset(),true);
    }

    renderCustomFDSProps(rec,obj);

    props.render(rec,obj);
  }

  /**
   * One transformation point: CC is where a boundary would sit on a uniform grid, and PC is the
   * physical position it maps to. Value equality lets identical card lists share one ID.
   */
  private static class TRNCard {
    public final UnitDouble CC;
    public final UnitDouble PC;
    public TRNCard(UnitDouble cC, UnitDouble pC) {
      super();
      CC = cC;
      PC = pC;
    }
    @Override public int hashCode() {
      return 0x8a7f893^Objects.hash(CC,PC);
    }
    @Override public boolean equals(Object obj) {
      return obj==this||(obj instanceof TRNCard)
          &&((TRNCard)obj).CC.equals(CC)
          &&((TRNCard)obj).PC.equals(PC);
    }
  }

  /**
   * Returns null when there are no divisions or no change in cell size. Otherwise returns the ID
   * for this card list, creating and passing on its TRN records only the first time that list is
   * seen for the axis.
   */
  private String getTRNRecordsId(
      IFDSRecordRenderer props
     ,Grid grid
     ,String recName
     ,UnitDouble minu,UnitDouble maxu
     ,UnitDouble divisions[]
     ,Consumer<FDSRenderRecord> newTrnRecords
     ,int trnix
    ) {
    if (divisions.length<=0) return null;
    double vals[]=new double[divisions.length];
    // Every value is converted to the SI length unit before any comparison or arithmetic.
    Unit u=SIUS.getInstance().getLengthUnit();
    for (int i=0;i<divisions.length;i++) vals[i]=divisions[i].getValue(u);

    List<TRNCard> cards=new ArrayList<>();

    double min=minu.getValue(u);
    double max=maxu.getValue(u);

    // ccMult is the uniform cell width, and a card is produced at each boundary where the cell
    // size changes. Example: min 0, max 4 and sizes [1,1,2] give ccMult 4/3; at m=2 the size
    // changes, producing CC 8/3 and PC 2.
    double ccMult=(max-min)/vals.length;
    double numSame=1;
    double sizeLast=vals[0];
    // pc holds the physical position of the boundary before cell m; it is advanced only after the
    // comparison.
    double pc=min+sizeLast;
    double ccLast=min;

    for (int m=1;m<vals.length;m++) {
      if (vals[m]==sizeLast) {
        numSame+=1;
      }
      else {
        // This equals min plus m uniform widths, because ccLast accumulated the widths of all
        // earlier runs.
        double ccCurrent=ccLast+numSame*ccMult;

        cards.add(new TRNCard(
            new UnitDouble(ccCurrent,u),new UnitDouble(pc,u)
          ));

        numSame=1;
        sizeLast=vals[m];
        ccLast=ccCurrent;
      }

      pc+=vals[m];
    }

    if (cards.isEmpty()) return null;

    // The mapping function runs only for an unseen card list; a cached list returns its ID and
    // adds no records.
    return d_trnRecs[trnix].computeIfAbsent(cards,(cardList)->{
      String id=recName.toLowerCase();
      int nidix=d_trnIdNextIx[trnix];

      // The first ID per axis is the bare lower-case record name, e.g. "trnx"; later ones become
      // "trnx01", "trnx02" and so on.
      if (nidix>0) id+=String.format("%02d",nidix);
      d_trnIdNextIx[trnix]++;

      for (TRNCard card: cardList) {
        FDSRenderRecord trnRec=FDS6Const.newRenderRecord(recName);
        trnRec.setComment(grid.getName());
        trnRec.setValue("ID",id);
        trnRec.setValue("CC",card.CC);
        trnRec.setValue("PC",card.PC);
        newTrnRecords.accept(trnRec);
      }

      return id;
    });
  }
}
