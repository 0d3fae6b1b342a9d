package eltabex.domain.particle;

import java.awt.Color;
import java.util.Objects;

/**
 * Coloring with one constant color, written as the particle's COLOR or RGB.
 */
public class ConstColoring implements IColoring
{
    static final long serialVersionUID = 1L;

    public final Color color;

    public ConstColoring(Color color)
    {
        this.color = color;
    }

    @Override
    public boolean equals(Object obj)
    {
        // A subclass instance can equal a ConstColoring of the same color; two null colors are
        // equal.
        return obj instanceof ConstColoring &&
               Objects.equals(color, ((ConstColoring) obj).color);
    }

    @Override
    public int hashCode()
    {
        // Objects.hashCode gives 0 for a null color, so that case hashes to the constant alone.
        return 1235877643 + Objects.hashCode(color);
    }
}
