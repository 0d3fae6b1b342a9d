/*
 * Translates particle quantity codes to FDS quantity names and back, through one shared
 * QuantityLookup that is built on first use. Writing a code gives the spaced name, such as 4 to
 * PARTICLE AGE. Reading accepts that name and, for codes 0 to 4, also the underscored form, so
 * both PARTICLE AGE and PARTICLE_AGE read back as 4.
 */
package eltabex.io.fds.v7.common;

public class ParticleQuantityMap {

    private static QuantityLookup<Integer> d_lookup;

    /**
     * Fills the lookup only on the first call; later calls get the same instance, so the entries
     * below stay fixed for the life of the class.
     */
    private static QuantityLookup<Integer> getLookup() {
        if (d_lookup == null) {
            d_lookup = new QuantityLookup<Integer>();

            d_lookup.add(4, "PARTICLE AGE", "PARTICLE_AGE");
            d_lookup.add(1, "PARTICLE DIAMETER", "PARTICLE_DIAMETER");
            d_lookup.add(3, "PARTICLE MASS", "PARTICLE_MASS");
            d_lookup.add(0, "PARTICLE TEMPERATURE", "PARTICLE_TEMPERATURE");
            d_lookup.add(2, "PARTICLE VELOCITY", "PARTICLE_VELOCITY");
          
            // Codes 5 to 24 have one name each, so only the spaced form reads back; PARTICLE_PHASE
            // gives null.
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

    public static String getFDSVal(int pyroVal) {
        return getLookup().getFDSValp(pyroVal);
    }

    public static Integer getPyroVal(String quantity) {
        return getLookup().getPyroValp(quantity);
    }
}
