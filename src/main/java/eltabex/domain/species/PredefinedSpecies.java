/*
 * Declares an empty public class in the species package that has no members.
 */
package eltabex.domain.species;

public class PredefinedSpecies {
}
