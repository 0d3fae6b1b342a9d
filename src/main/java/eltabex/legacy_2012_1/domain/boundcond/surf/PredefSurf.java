package eltabex.legacy_2012_1.domain.boundcond.surf;

/**
 * The predefined surfaces; a surface is predefined when its name is the constant's name.
 */
public enum PredefSurf {
    /**
     * Renaming a constant changes which surface name counts as predefined.
     */
    INERT,
    OPEN,
    /** Causes a wall to act as a symmetry plane. */
    MIRROR,
    HVAC
}
