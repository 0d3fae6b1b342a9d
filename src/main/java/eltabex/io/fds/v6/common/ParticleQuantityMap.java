/*
 * Converts particle quantities between integer codes and quantity names through one
 * QuantityLookup. Both public methods go through getLookup, which fills the table on first use and
 * keeps it in a static field shared by all later calls.
 */
package eltabex.io.fds.v6.common;

public class ParticleQuantityMap {
    private static QuantityLookup<Integer> d_lookup = null;

    /**
     * Registers codes 0 through 24, each exactly once. The table is built only while the field is
     * still null.
     */
    private static QuantityLookup<Integer> getLookup() {
        if (null == d_lookup) {
            d_lookup = new QuantityLookup<>();
            // Codes 0 to 4 are registered with a second, underscore-joined spelling of the name.
            d_lookup.add(4, "PARTICLE AGE", "PARTICLE_AGE");
            d_lookup.add(1, "PARTICLE DIAMETER", "PARTICLE_DIAMETER");
            d_lookup.add(3, "PARTICLE MASS", "PARTICLE_MASS");
            d_lookup.add(0, "PARTICLE TEMPERATURE", "PARTICLE_TEMPERATURE");
            d_lookup.add(2, "PARTICLE VELOCITY", "PARTICLE_VELOCITY");
            // From code 5 on, each entry has only the spaced name.
            d_lookup.add(5, "PARTICLE PHASE");
            d_lookup.add(6, "PARTICLE WEIGHTING FACTOR");
            d_lookup.add(7, "PARTICLE U");
            d_lookup.add(8, "PARTICLE V");
            d_lookup.add(9, "PARTICLE W");
            d_lookup.add(10, "PARTICLE X");
            d_lookup.add(11, "PARTICLE Y");
            d_lookup.add(12, "PARTICLE Z");
            d_lookup.add(13, "PARTICLE ACCEL X");
            d_lookup.add(14, "PARTICLE ACCEL Y");
            d_lookup.add(15, "PARTICLE ACCEL Z");
            d_lookup.add(16, "PARTICLE DRAG FORCE X");
            d_lookup.add(17, "PARTICLE DRAG FORCE Y");
            d_lookup.add(18, "PARTICLE DRAG FORCE Z");
            d_lookup.add(19, "PARTICLE DRAG COEFFICIENT");
            d_lookup.add(20, "PARTICLE BULK DENSITY");
            d_lookup.add(21, "PARTICLE HEAT TRANSFER COEFFICIENT");
            d_lookup.add(22, "PARTICLE RADIATIVE HEAT FLUX");
            d_lookup.add(23, "PARTICLE CONVECTIVE HEAT FLUX");
            d_lookup.add(24, "PARTICLE TOTAL HEAT FLUX");
        }
        return d_lookup;
    }

    /**
     * The table lookups are done by QuantityLookup. This class only makes sure the table is built
     * first.
     */
    public static String getFDSVal(int pyroVal) {
        return getLookup().getFDSValp(pyroVal);
    }

    public static Integer getPyroVal(String quantity) {
        return getLookup().getPyroValp(quantity);
    }
}
