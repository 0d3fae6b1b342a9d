package eltabex.domain;

/**
 * Common interface for objects which can be named.
 */
public interface INamed extends IPyroObject{

    String getName();

    /**
     * Set's object name, throwing exception if it's not supported.
     * @throws UnsupportedOperationException If names aren't supported on this object.
     */
    void setName(String name);

    /**
     * Returns true if object supports name changes.
     */
    default public boolean isSetNameSupported() {
        // Objects placed directly under the domain root cannot be renamed; detached objects, with
        // no domain, can.
        return (getDomain() == null) || (getParent() != getDomain());
    }
}
