/*
 * Holds one render record for each singleton FDS namelist group, created fresh for each instance,
 * for renderers to fill in. allRecs gathers them into one array. The two HVAC records share the
 * group name but are kept apart for node and duct values.
 */
package eltabex.io.fds.v6.renderers;

import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v6.FDS6Const;

public class SingletonRecords {
    public final FDSRenderRecord headRec = FDS6Const.newRenderRecord("HEAD");
    public final FDSRenderRecord timeRec = FDS6Const.newRenderRecord("TIME");
    public final FDSRenderRecord initRec = FDS6Const.newRenderRecord("INIT");
    public final FDSRenderRecord dumpRec = FDS6Const.newRenderRecord("DUMP");
    public final FDSRenderRecord sm3dRec = FDS6Const.newRenderRecord("SM3D");
    public final FDSRenderRecord miscRec = FDS6Const.newRenderRecord("MISC");
    public final FDSRenderRecord radiRec = FDS6Const.newRenderRecord("RADI");
    public final FDSRenderRecord persRec = FDS6Const.newRenderRecord("PERS");
    public final FDSRenderRecord presRec = FDS6Const.newRenderRecord("PRES");
    public final FDSRenderRecord windRec = FDS6Const.newRenderRecord("WIND");
    public final FDSRenderRecord combRec = FDS6Const.newRenderRecord("COMB");
    public final FDSRenderRecord clipRec = FDS6Const.newRenderRecord("CLIP");
    /**
     * Node and duct values go into separate HVAC records, so each gets its own line.
     */
    public final FDSRenderRecord hvacNodeSingletonRec =
            FDS6Const.newRenderRecord("HVAC");
    public final FDSRenderRecord hvacDuctSingletonRec =
            FDS6Const.newRenderRecord("HVAC");
    
    /**
     * Lists each record field exactly once, with sm3dRec placed after clipRec. A new record field
     * must also be added here to appear in this array.
     */
    public final FDSRenderRecord[] allRecs = new FDSRenderRecord[] {
            headRec, timeRec, initRec, dumpRec, miscRec, radiRec, persRec,
            presRec, windRec, combRec, clipRec, sm3dRec, 
            hvacNodeSingletonRec, hvacDuctSingletonRec
    };
}
