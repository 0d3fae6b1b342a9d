/*
 * Holds particle output settings, an age and a sampling factor, as an immutable value compared by
 * those two fields.
 */
package eltabex.domain.particle;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class Output implements Serializable
{
    static final long serialVersionUID = 1L;

    public final UnitDouble d_age;
    @Deprecated public final UnitDouble d_dtInsert;
    public final int d_samplingFactor;

    /**
     * Uses a default age of 60 seconds.
     */
    public Output(int samplingFactor)
    {
        this(new UnitDouble(60.0, SI.SECOND), samplingFactor);
    }

    public Output(UnitDouble age, int samplingFactor)
    {
        d_samplingFactor = samplingFactor;
        d_age = age;
        // Both current constructors leave the insertion interval null; only the deprecated one
        // sets it.
        d_dtInsert = null;
    }

    @Deprecated
    public Output(UnitDouble age, UnitDouble dtInsert, int samplingFactor)
    {
        d_samplingFactor = samplingFactor;
        d_age = age;
        d_dtInsert = dtInsert;
    }

    /**
     * The insertion interval is ignored, so two outputs that differ only there are equal, which
     * keeps equals in step with hashCode.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Output))
            return false;

        Output o = (Output) obj;

        return d_age.equals(o.d_age)
            && d_samplingFactor == o.d_samplingFactor;
    }

    @Override
    public int hashCode()
    {
        return -1724929366 + d_age.hashCode() + d_samplingFactor;
    }
}
