package eltabex.io.fds;

import java.util.Set;

import eltabex.domain.IPyroObject;

import thunderheadeng.util.LinkedIdentityHashSet;

/** Wrapper class for all parsing results in one object. */
public class FDSParseResult {

  /**
   * Objects that were created or modified by the parse, but not included
   * yet to the model.
   */
  public final Set<IPyroObject> extractedObjs = new LinkedIdentityHashSet<>();

  /** Records which have been extracted to unsupported fields lists. */
  public final Set<FDSParseRecord> extractedUnsupportedRecs;

  /** Records which were not parsed into objects. */
  public final Set<FDSParseRecord> unparsedRecords;

  /** Report containing warnings relevant to the current import. */
  public final FDSWarningReport warningReport = new FDSWarningReport();

  /**
   * Identity-based linked sets keep records in insertion order and treat two equal-looking records
   * as distinct entries.
   */
  public FDSParseResult() {
    extractedUnsupportedRecs = new LinkedIdentityHashSet<FDSParseRecord>();
    unparsedRecords = new LinkedIdentityHashSet<>();
  }
}
