package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/** A container for statistics */
public class StatisticMgr extends Composite<IMeasurementStat> {
    static final long serialVersionUID = 1L;

    public StatisticMgr() {
        // The default name is localized through Intl.
        this(Intl.intl("Statistics"));
    }

    public StatisticMgr(final String name) {
        // The element type is the interface, so any IMeasurementStat implementation can be listed.
        super(name, IMeasurementStat.class);
    }
}
