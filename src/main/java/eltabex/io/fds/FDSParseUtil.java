package eltabex.io.fds;

import java.util.HashSet;
import java.util.Set;

/** Miscellaneous utilities for parsing FDS records. */
public class FDSParseUtil {

  /** Set of record types that support advanced records. */
  private static Set<String> s_recordsWithAdvanced = new HashSet<>();

  static {

    /* Fill the set. */
    s_recordsWithAdvanced.add("MISC");
    s_recordsWithAdvanced.add("TIME");
    s_recordsWithAdvanced.add("COMB");
    s_recordsWithAdvanced.add("CLIP");
    s_recordsWithAdvanced.add("WIND");
    s_recordsWithAdvanced.add("RADI");
    s_recordsWithAdvanced.add("DUMP");
    s_recordsWithAdvanced.add("PRES");
    s_recordsWithAdvanced.add("MESH");
    s_recordsWithAdvanced.add("SPEC");
    s_recordsWithAdvanced.add("REAC");
    s_recordsWithAdvanced.add("PART");
    s_recordsWithAdvanced.add("MATL");
    s_recordsWithAdvanced.add("SURF");
    s_recordsWithAdvanced.add("DEVC");
    s_recordsWithAdvanced.add("VENT");
    s_recordsWithAdvanced.add("OBST");
    s_recordsWithAdvanced.add("HOLE");
    s_recordsWithAdvanced.add("HVAC");
    s_recordsWithAdvanced.add("INIT");
    s_recordsWithAdvanced.add("GEOM");
  }

  /** Returns whether the given record type supports advanced records. */
  public static boolean supportsAdvancedRecords(String recordType) {
    // Lookup is exact and case-sensitive; a null type is passed straight to contains on a HashSet,
    // which returns false for it.
    return s_recordsWithAdvanced.contains(recordType);
  }
}
