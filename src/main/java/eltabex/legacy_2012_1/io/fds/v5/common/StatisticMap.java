/*
 * Maps statistic names to codes that are successive powers of two, from 65536 (2^16) to 16777216
 * (2^24). One shared instance backs the static lookups.
 */
package eltabex.legacy_2012_1.io.fds.v5.common;

public class StatisticMap extends IntStringMap {
    public StatisticMap(){
        // Each code sets one distinct bit, for example 65536 is 1<<16; getFDSVal(262144) returns
        // "MEAN", and getPyroVal of an unlisted name returns null.
        add(65536, "MIN");
        add(131072, "MAX");
        add(262144, "MEAN");
        add(524288, "VOLUME MEAN");
        add(1048576, "MASS MEAN");
        add(2097152, "VOLUME INTEGRAL");
        add(4194304, "AREA INTEGRAL");
        add(8388608, "SURFACE INTEGRAL");
        add(16777216, "TIME INTEGRAL");
    }
    
    private static final StatisticMap s_instance = new StatisticMap();
    public static String getFDSVal(int pyroVal){
        return s_instance.getFDSValp(pyroVal);
    }
    
    public static Integer getPyroVal(String quantity) {
        return s_instance.getPyroValp(quantity);
    }
}
