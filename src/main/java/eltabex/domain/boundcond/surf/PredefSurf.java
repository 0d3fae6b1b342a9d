package eltabex.domain.boundcond.surf;

/** The predefined surfaces.
 */
public enum PredefSurf {
    INERT("INERT"),
    OPEN("OPEN"),
    /** Causes a wall to act as a symmetry plane.*/
    MIRROR("MIRROR"),
    HVAC("HVAC"),
    ADIABATIC("ADIABATIC"),
    /** Specifies that the given boundary is connected with a like boundary on the opposite side of the domain.*/
    PERIODIC("PERIODIC"),
    /**
     * The name string holds spaces, so it differs from the constant name and should be used
     * wherever the text form is needed.
     */
    PERIODIC_FLOW_ONLY("PERIODIC FLOW ONLY"),
    DEFAULT("DEFAULT");

    /** Name for each of these built-in surface properties.*/
    public final String name;
    PredefSurf(String name) { this.name = name; }
}
