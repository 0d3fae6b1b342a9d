package eltabex.domain.particle;

import java.io.Serializable;

/**
 * How a particle class is colored in the output: a constant color ({@link ConstColoring}) or by
 * droplet quantities ({@link DropletColoring}). Saved with the particle.
 */
public interface IColoring extends Serializable
{
}
