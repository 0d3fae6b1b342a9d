package eltabex.gui;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * List cell renderer that shows each value as the text a mapping function gives for it (the
 * function also receives null values, e.g. for an empty combo box selection).
 */
public class MappedListCellRenderer<T> implements ListCellRenderer<T> {

	/**
	 * A single renderer component is reused for every cell, as Swing expects.
	 */
	private final DefaultListCellRenderer d_renderer = new DefaultListCellRenderer();
	private final Function<T, String> d_mapping;

	public MappedListCellRenderer(Function<T, String> mapping) {
		d_mapping = mapping;
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
			boolean isSelected, boolean cellHasFocus) {
		// The mapped text is rendered instead of the value; a null mapping result shows an empty
		// cell.
		return d_renderer.getListCellRendererComponent(list, d_mapping.apply(value), index, isSelected,
				cellHasFocus);
	}
}
