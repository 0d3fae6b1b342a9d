package eltabex.io.fds.v7.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A data structure that maps quantity values between Eltabex and FDS.
 * 
 * Each quantity has a common FDS name and zero or more additional names used
 * to represent that quantity in different versions of FDS.  This allows 
 * backward-compatible reading of older FDS files.
 */
public class QuantityLookup<T> {

    /**
     * Maps every FDS name, including legacy names, to the Eltabex value, so several keys may share
     * one value.
     */
    private final Map<String, T> d_fdsPyroMap;
    /**
     * Holds only the primary name for each value, so writing never produces a legacy name; adding
     * the same value again replaces its name.
     */
    private final Map<T, String> d_pyroFDSMap;

    public QuantityLookup() {
        d_fdsPyroMap = new HashMap<String, T>();
        d_pyroFDSMap = new HashMap<T, String>();
    }

    public void add(T pyroVal, String fdsQuantity, String... legacyFdsQuantities) {

        // Map the FDS quantity to the pyro value.
        d_fdsPyroMap.put(fdsQuantity, pyroVal);

        // Map the pyroVal to fdsQuantity
        d_pyroFDSMap.put(pyroVal, fdsQuantity);

        // Now add in the other keys
        for (String legacyFdsQuantity : legacyFdsQuantities) {
            d_fdsPyroMap.put(legacyFdsQuantity, pyroVal);
        }
    }

    public String getFDSValp(T pyroVal) {
        return d_pyroFDSMap.get(pyroVal);
    }

    public T getPyroValp(String quantity) {
        return d_fdsPyroMap.get(quantity);
    }
}
