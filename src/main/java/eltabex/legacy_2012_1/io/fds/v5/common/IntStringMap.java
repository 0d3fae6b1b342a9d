/*
 * Two-way lookup between integer codes and text names. A subclass constructor calls add to
 * register each code with one or more names, and the getters read either direction, returning null
 * for an unknown key.
 */
package eltabex.legacy_2012_1.io.fds.v5.common;

import java.util.HashMap;
import java.util.Map;

public class IntStringMap {
    private final Map<String, Integer> d_fdsPyroMap = new HashMap<String, Integer>();
    private final Map<Integer, String> d_pyroFDSMap = new HashMap<Integer, String>();
    
    /**
     * Every name maps back to pyroVal, but only the first name is returned for that code;
     * repeating a code or a name overwrites the earlier entry.
     */
    protected void add(int pyroVal, String... fdsQuantities){
        assert fdsQuantities.length > 0;
        for(String fdsQuantity : fdsQuantities){
            d_fdsPyroMap.put(fdsQuantity, pyroVal);
        }
        d_pyroFDSMap.put(pyroVal, fdsQuantities[0]);
    }
    
    public String getFDSValp(int pyroVal){
        return d_pyroFDSMap.get(pyroVal);
    }
    
    public Integer getPyroValp(String quantity) {
        return d_fdsPyroMap.get(quantity);
    }
}
