/*
 * Holds the model's Floor objects as a Composite named with the localized "Floors". addDefaults
 * seeds it with one floor of default size named with the localized "Default".
 */
package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

import eltabex.Intl;

public class FloorManager extends Composite<Floor> implements Serializable {

    static final long serialVersionUID = 1L;

    public FloorManager() {
        this(Intl.intl("Floors"));
    }

    public FloorManager(String name) {
        super(name, Floor.class);
    }

    public void addDefaults() {
        addDefault(new Floor(Intl.intl("Default")));
    }
}
