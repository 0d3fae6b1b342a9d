package eltabex.domain.species;

/**
 * Empty class with no members or behaviour.
 */
public class PredefinedSpecies
{
}
