package eltabex.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * Settings of the last FDS run of the model: how FDS was run and the FDS input file written for
 * it (null for the default file next to the model).
 */
public class FDSRun implements Serializable {

	static final long serialVersionUID = 1L;

	public static enum Mode { SINGLE, PARALLEL, CLUSTER, CLOUD };

	public final Mode mode;

	public final String fdsFilepath;

	public FDSRun() {
		// Single-process run, writing the default FDS file next to the model.
		this(Mode.SINGLE, null);
	}

	public FDSRun(Mode mode, String fdsFilepath) {
		this.mode = mode;
		this.fdsFilepath = fdsFilepath;
	}

	/** Equal when mode and file path match, two null paths counting as equal. */
	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof FDSRun && mode == ((FDSRun) obj).mode
			&& Objects.equals(fdsFilepath, ((FDSRun) obj).fdsFilepath);
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal runs hash equally.
		return Objects.hash(mode, fdsFilepath);
	}
}
