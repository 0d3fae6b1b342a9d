package eltabex.legacy_2012_1.legacy.v22.domain.measure;

import java.io.Serializable;
import java.util.Objects;

/**
 * Measurement as saved before file version 23: a pre-defined measurement known by its
 * description. The reader swaps it for the current quantity of that description.
 */
public class Measurement implements Serializable
{
    /**
     * Serialized in old files, so this value must stay 1L or reading them fails with an
     * InvalidClassException.
     */
    static final long serialVersionUID = 1L;

    private String d_description;

    public String getDescription()
    {
        return d_description;
    }

    /**
     * Equality and hash use only the description, and a null description equals another null one.
     */
    public int hashCode() { return Objects.hashCode(d_description); }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof Measurement))
            return false;
        return Objects.equals(((Measurement) obj).d_description, d_description);
    }
}
