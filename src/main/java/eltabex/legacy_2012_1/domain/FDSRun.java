/*
 * Describes one FDS run as a Mode (SINGLE, PARALLEL or CLUSTER) plus an optional file path, with
 * value equality on both fields.
 */
package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class FDSRun implements Serializable {

    static final long serialVersionUID = 1L;

    public static enum Mode { SINGLE, PARALLEL, CLUSTER };

    public FDSRun() {
        // The default run is SINGLE with a null file path.
        this(Mode.SINGLE, null);
    }

    public FDSRun(Mode mode, String fdsFilepath) {
        this.mode = mode;
        this.fdsFilepath = fdsFilepath;
    }

    @Override
    public boolean equals(Object obj) {
        // Two runs are equal when their modes match and theUtil.equal accepts their paths.
        return obj == this || obj instanceof FDSRun && mode == ((FDSRun)obj).mode
            && theUtil.equal(fdsFilepath, ((FDSRun)obj).fdsFilepath);
    }

    public final Mode mode;

    public final String fdsFilepath;
}
