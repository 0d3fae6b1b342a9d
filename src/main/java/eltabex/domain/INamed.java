package eltabex.domain;

/**
 * A eltabex domain object that can have a name
 */
public interface INamed extends IPyroObject {
    /**
     * @return The name of this object
     */
    public String getName();
    
    /**
     * Set this entity's name
     * @param name The name
     */
    public void setName(String name);
    
    /**
     * @return true if names can be set for this object, false otherwise
     */
    public default boolean isSetNameSupported() {
        // Renaming is offered for objects with no domain, and for those whose parent is not the
        // domain itself.
        return getDomain() == null || getParent() != getDomain();
    }
}
