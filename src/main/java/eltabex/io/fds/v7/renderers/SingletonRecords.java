/*
 * Holds one fresh render record for each singleton FDS group that renderers such as
 * SimParamsRenderer fill in, each created by FDS7Const.newRenderRecord from its group name.
 */
package eltabex.io.fds.v7.renderers;

import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v7.FDS7Const;

public class SingletonRecords {

    public final FDSRenderRecord headRec, timeRec, initRec, dumpRec, sm3dRec,
            miscRec, radiRec,
            persRec,
            presRec,
            windRec,
            combRec,
            clipRec;

    public final FDSRenderRecord[] allRecs;

    public SingletonRecords() {
        headRec = FDS7Const.newRenderRecord("HEAD");
        timeRec = FDS7Const.newRenderRecord("TIME");
        initRec = FDS7Const.newRenderRecord("INIT");
        dumpRec = FDS7Const.newRenderRecord("DUMP");
        sm3dRec = FDS7Const.newRenderRecord("SM3D");
        miscRec = FDS7Const.newRenderRecord("MISC");
        radiRec = FDS7Const.newRenderRecord("RADI");
        persRec = FDS7Const.newRenderRecord("PERS");
        presRec = FDS7Const.newRenderRecord("PRES");
        windRec = FDS7Const.newRenderRecord("WIND");
        combRec = FDS7Const.newRenderRecord("COMB");
        clipRec = FDS7Const.newRenderRecord("CLIP");

        // Lists the same twelve records as the fields, with SM3D moved to the end, giving callers
        // a fixed order for going through all records.
        allRecs = new FDSRenderRecord[]{
            headRec, timeRec, initRec, dumpRec, miscRec,
            radiRec, persRec, presRec, windRec, combRec, clipRec, sm3dRec
        };
    }
}
