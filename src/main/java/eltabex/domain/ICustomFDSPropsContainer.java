package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implemented by objects which support custom FDS properties.
 */
public interface ICustomFDSPropsContainer {

    /**
     * Get the stored custom FDS types.
     */
    default public Collection<String> getCustomFDSTypes() {
        // The list is sized for one, since most containers hold a single type.
        List<String> recTypes = new ArrayList<>(1);
        getCustomFDSTypes(recTypes);
        return recTypes;
    }

    /**
     * Gets custom FDS types and adds them to the input collection.
     * This is used to avoid an unnecessary object creation step.
     */
    public void getCustomFDSTypes(Collection<String> types);

    /**
     * Sets properties for the given type.
     */
    public void setCustomFDSProps(String type, CustomFDSProps props);

    /**
     * Gets properties for the given type.
     */
    CustomFDSProps getCustomFDSProps(String type);

    /**
     * Gets properties for data stored with {@link #setCustomFDSProps(java.lang.String, eltabex.domain.CustomFDSProps)} when type is null.
     */
    public default CustomFDSProps getCustomFDSProps() {
        // The null type acts as the default slot for properties not tied to a named type.
        return getCustomFDSProps(null);
    }

    /**
     * Sets properties for the null type.
     */
    public default void setCustomFDSProps(CustomFDSProps props) {
        setCustomFDSProps(null, props);
    }
}
