/*
 * Registers particle quantity codes 0 to 4, each with a spaced and an underscored name. One shared
 * instance backs the static lookups.
 */
package eltabex.legacy_2012_1.io.fds.v5.common;

public class ParticleQuantityMap extends IntStringMap {
    public ParticleQuantityMap(){
        // The spaced name is listed first, so getFDSVal(4) returns "DROPLET AGE", while either
        // spelling gives 4 back.
        add(4, "DROPLET AGE", "DROPLET_AGE");
        add(1, "DROPLET DIAMETER", "DROPLET_DIAMETER");
        add(3, "DROPLET MASS", "DROPLET_MASS");
        add(0, "DROPLET TEMPERATURE", "DROPLET_TEMPERATURE");
        add(2, "DROPLET VELOCITY", "DROPLET_VELOCITY");
    }
    
    private static final ParticleQuantityMap s_instance = new ParticleQuantityMap();
    public static String getFDSVal(int pyroVal){
        return s_instance.getFDSValp(pyroVal);
    }
    
    public static Integer getPyroVal(String quantity) {
        return s_instance.getPyroValp(quantity);
    }
}
