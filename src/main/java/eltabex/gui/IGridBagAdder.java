package eltabex.gui;

import thunderheadeng.gui.GridBagHelper;

public interface IGridBagAdder {
    /** Adds additional components to the pane. */
    public abstract void add(GridBagHelper pane);
}
