/*
 * Translates statistic names to and from long bit codes, using separate spatial and temporal
 * tables. It also keeps plain maps that pair each temporal name with its LINE form, link the
 * surface-integral area and volume names, and give legacy name-to-code values. All tables are
 * filled once in the static initializer and are only read afterwards. Every code is a single power
 * of two. Apart from the repeated SURFACE INTEGRAL entry, no bit is used twice across the spatial
 * and temporal tables.
 */
package eltabex.io.fds.v6.common;

import java.util.HashMap;
import java.util.Map;

public class StatisticMap {
    private static final QuantityLookup<Long> s_spacialStats = new QuantityLookup<>();
    private static final QuantityLookup<Long> s_temporalStats = new QuantityLookup<>();
    private static final Map<String, String> s_temporalToLineMap = new HashMap<>();
    private static final Map<String, String> s_lineToTemporalMap = new HashMap<>();
    private static final Map<String, String> s_areaToVolumeMap = new HashMap<>();
    private static final Map<String, String> s_volumeToAreaMap = new HashMap<>();
    private static final Map<String, Long> s_legacyStatMap = new HashMap<>();

    static {
        // Spatial codes sit on bits 16 to 23, 26, 36 to 41, 50 and 52 to 54. For example, MIN is
        // 65536, which is 2^16.
        s_spacialStats.add(65536L, "MIN");
        s_spacialStats.add(131072L, "MAX");
        s_spacialStats.add(262144L, "MEAN");
        s_spacialStats.add(524288L, "VOLUME MEAN");
        s_spacialStats.add(1048576L, "MASS MEAN");
        s_spacialStats.add(2097152L, "VOLUME INTEGRAL");
        // MASS INTEGRAL uses 2^26, out of sequence. Bits 24 and 25 belong to TIME INTEGRAL and the
        // legacy STEADY STATE.
        s_spacialStats.add(67108864L, "MASS INTEGRAL");
        s_spacialStats.add(4194304L, "AREA INTEGRAL");
        // "SURFACE INTEGRAL" is written for two bits, 8388608 (2^23) and 1125899906842624 (2^50),
        // and read as 2^23; 2^50 reads back only through the area-to-volume map.
        s_spacialStats.add(8388608L, "SURFACE INTEGRAL");
        // The MINLOC codes use bits 36 to 38 and the MAXLOC codes use bits 39 to 41, listed here
        // by axis.
        s_spacialStats.add(68719476736L, "MINLOC X");
        s_spacialStats.add(549755813888L, "MAXLOC X");
        s_spacialStats.add(137438953472L, "MINLOC Y");
        s_spacialStats.add(1099511627776L, "MAXLOC Y");
        s_spacialStats.add(274877906944L, "MINLOC Z");
        s_spacialStats.add(2199023255552L, "MAXLOC Z");
        s_spacialStats.add(1125899906842624L, "SURFACE INTEGRAL", "SURFACE INTEGRAL VOLUME");
        // Adds the 2^23 entry again after the 2^50 one, so it is the last SURFACE INTEGRAL
        // registration.
        s_spacialStats.add(8388608L, "SURFACE INTEGRAL");
        s_spacialStats.add(4503599627370496L, "CENTROID X");
        s_spacialStats.add(9007199254740992L, "CENTROID Y");
        s_spacialStats.add(18014398509481984L, "CENTROID Z");
        // MIN and MAX exist in both tables with different bits: 2^34 and 2^35 here, 2^16 and 2^17
        // above. The caller must pick the matching table.
        s_temporalStats.add(2147483648L, "TIME AVERAGE");
        s_temporalStats.add(4294967296L, "RUNNING AVERAGE");
        s_temporalStats.add(8589934592L, "INSTANT VALUE");
        s_temporalStats.add(16777216L, "TIME INTEGRAL");
        s_temporalStats.add(17179869184L, "MIN");
        s_temporalStats.add(34359738368L, "MAX");
        s_temporalStats.add(134217728L, "RMS");
        s_temporalStats.add(268435456L, "COV");
        s_temporalStats.add(536870912L, "CORRCOEF");
        s_temporalStats.add(36028797018963968L, "FAVRE AVERAGE");
        s_temporalStats.add(72057594037927936L, "FAVRE RMS");
        // The LINE forms use bits 42 to 49, 30 and 57 to 58. Their order does not follow the plain
        // names: LINE CORRCOEF is 2^48 and LINE COV is 2^49.
        s_temporalStats.add(4398046511104L, "LINE TIME AVERAGE");
        s_temporalStats.add(8796093022208L, "LINE RUNNING AVERAGE");
        s_temporalStats.add(17592186044416L, "LINE INSTANT VALUE");
        s_temporalStats.add(35184372088832L, "LINE TIME INTEGRAL");
        s_temporalStats.add(70368744177664L, "LINE MIN");
        s_temporalStats.add(140737488355328L, "LINE MAX");
        s_temporalStats.add(1073741824L, "LINE RMS");
        s_temporalStats.add(562949953421312L, "LINE COV");
        s_temporalStats.add(281474976710656L, "LINE CORRCOEF");
        s_temporalStats.add(144115188075855872L, "LINE FAVRE AVERAGE");
        s_temporalStats.add(288230376151711744L, "LINE FAVRE RMS");
        // The two LINE maps are exact inverses over eleven names. For example, "MIN" gives "LINE
        // MIN" and back. Unknown names give null.
        s_temporalToLineMap.put("TIME AVERAGE", "LINE TIME AVERAGE");
        s_temporalToLineMap.put("RUNNING AVERAGE", "LINE RUNNING AVERAGE");
        s_temporalToLineMap.put("INSTANT VALUE", "LINE INSTANT VALUE");
        s_temporalToLineMap.put("TIME INTEGRAL", "LINE TIME INTEGRAL");
        s_temporalToLineMap.put("MIN", "LINE MIN");
        s_temporalToLineMap.put("MAX", "LINE MAX");
        s_temporalToLineMap.put("RMS", "LINE RMS");
        s_temporalToLineMap.put("COV", "LINE COV");
        s_temporalToLineMap.put("CORRCOEF", "LINE CORRCOEF");
        s_temporalToLineMap.put("FAVRE AVERAGE", "LINE FAVRE AVERAGE");
        s_temporalToLineMap.put("FAVRE RMS", "LINE FAVRE RMS");
        s_lineToTemporalMap.put("LINE TIME AVERAGE", "TIME AVERAGE");
        s_lineToTemporalMap.put("LINE RUNNING AVERAGE", "RUNNING AVERAGE");
        s_lineToTemporalMap.put("LINE INSTANT VALUE", "INSTANT VALUE");
        s_lineToTemporalMap.put("LINE TIME INTEGRAL", "TIME INTEGRAL");
        s_lineToTemporalMap.put("LINE MIN", "MIN");
        s_lineToTemporalMap.put("LINE MAX", "MAX");
        s_lineToTemporalMap.put("LINE RMS", "RMS");
        s_lineToTemporalMap.put("LINE COV", "COV");
        s_lineToTemporalMap.put("LINE CORRCOEF", "CORRCOEF");
        s_lineToTemporalMap.put("LINE FAVRE AVERAGE", "FAVRE AVERAGE");
        s_lineToTemporalMap.put("LINE FAVRE RMS", "FAVRE RMS");
        // Both maps hold only the SURFACE INTEGRAL pair, so every other name returns null.
        s_areaToVolumeMap.put("SURFACE INTEGRAL", "SURFACE INTEGRAL VOLUME");
        s_volumeToAreaMap.put("SURFACE INTEGRAL", "SURFACE INTEGRAL");
        // The legacy map holds fifteen names. Each value equals that name's code in the spatial or
        // temporal table, except STEADY STATE (2^25), which appears in neither. MIN and MAX give
        // the spatial bits.
        s_legacyStatMap.put("MIN", 65536L);
        s_legacyStatMap.put("MAX", 131072L);
        s_legacyStatMap.put("MEAN", 262144L);
        s_legacyStatMap.put("VOLUME MEAN", 524288L);
        s_legacyStatMap.put("MASS MEAN", 1048576L);
        s_legacyStatMap.put("VOLUME INTEGRAL", 2097152L);
        s_legacyStatMap.put("MASS INTEGRAL", 67108864L);
        s_legacyStatMap.put("AREA INTEGRAL", 4194304L);
        s_legacyStatMap.put("SURFACE INTEGRAL", 8388608L);
        s_legacyStatMap.put("TIME INTEGRAL", 16777216L);
        s_legacyStatMap.put("STEADY STATE", 33554432L);
        s_legacyStatMap.put("RMS", 134217728L);
        s_legacyStatMap.put("LINE RMS", 1073741824L);
        s_legacyStatMap.put("COV", 268435456L);
        s_legacyStatMap.put("CORRCOEF", 536870912L);
    }

    /**
     * The four table accessors forward to the matching QuantityLookup. Keep spatial and temporal
     * calls apart for names that exist in both tables.
     */
    public static String getFDSVal_spatial(long pyroVal) {
        return s_spacialStats.getFDSValp(pyroVal);
    }

    public static Long getPyroVal_spatial(String quantity) {
        return s_spacialStats.getPyroValp(quantity);
    }

    public static String getFDSVal_temporal(long pyroVal) {
        return s_temporalStats.getFDSValp(pyroVal);
    }

    public static Long getPyroVal_temporal(String quantity) {
        return s_temporalStats.getPyroValp(quantity);
    }

    /**
     * Reads the legacy map directly, returning null for names it does not hold.
     */
    public static Long getPyroVal_legacy(String quantity) {
        return s_legacyStatMap.get(quantity);
    }

    public static String getLineValForFDSTemporal(String fdsVal) {
        return s_temporalToLineMap.get(fdsVal);
    }

    public static String getFDSTemporalForLineVal(String lineVal) {
        return s_lineToTemporalMap.get(lineVal);
    }

    /**
     * Only "SURFACE INTEGRAL" gives a result, "SURFACE INTEGRAL VOLUME".
     */
    public static String getVolumeForArea(String fdsVal) {
        return s_areaToVolumeMap.get(fdsVal);
    }

    public static String getAreaForVolume(String vol) {
        return s_volumeToAreaMap.get(vol);
    }
}
