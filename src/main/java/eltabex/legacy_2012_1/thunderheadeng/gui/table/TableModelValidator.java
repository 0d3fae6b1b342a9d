package eltabex.legacy_2012_1.thunderheadeng.gui.table;

/**
 * Checks the contents of a table's model.
 */
public interface TableModelValidator
{
}
