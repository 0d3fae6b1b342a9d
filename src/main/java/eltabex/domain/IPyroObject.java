package eltabex.domain;

import java.io.Serializable;
import java.util.Collection;

import eltabex.PyroMod;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.ICloneRequired;

public interface IPyroObject extends ICloneRequired, IDomainObject<PyroMod>, Serializable {

    final long serialVersionUID = 1L;

    /**
     * Equality check for {@link IPyroObject}.
     */
    @Override
    public boolean equals(Object obj);

    /**
     * Checks whether any of the given properties have changed.
     * @param props Props to check for change.
     */
    public boolean changedEvt(Object... props);

    /**
     * Return true if object is enabled and should be exported.
     */
    public boolean isEnabled();

    /**
     * Enable or disable the object for inclusion into the scenario &amp; export to FDS-solver.
     */
    public void setEnabled(boolean enabled);

    /**
     * Gets the ID used to index corresponding results; -1 by default.
     */
    public default long getResultsId() {
        // -1 means the object has no results index.
        return -1;
    }

    @Override
    @Deprecated
    /**Use {@link #setDomain(eltabex.PyroMod, eltabex.domain.IPyroObject)}*/
    public void setDomain(PyroMod domain);

    public void setDomain(PyroMod domain, IPyroObject parent);

    /**
     * If object is the child of some parent, return it. Else, null.
     */
    public IPyroObject getParent();

    /**
     * If object has direct children, return them. Else, an empty collection.
     */
    public Collection<? extends IPyroObject> getMembers();

    /**
     * Essentially a weaker equals(), this method returns true if two objects are comparable
     * (e.g. instance of) and have the same values, whereas {@link #equals(java.lang.Object) }
     * checks for referential equivalence as well.
     */
    public boolean isEquiv(Object other);
}
