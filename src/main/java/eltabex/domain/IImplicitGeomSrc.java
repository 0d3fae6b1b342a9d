package eltabex.domain;

import java.util.Collection;

/**
 * Indicates that some geometry source is created from implicit elements.
 */
public interface IImplicitGeomSrc extends IPyroGeomSrc {

    /**
     * For all implicit sources below this one, adds them to the list and
     * recurses to the next level if there is one.
     */
    public Collection<IPyroGeomSrc> getDefiningObjs(Collection<IPyroGeomSrc> srcs);
}
