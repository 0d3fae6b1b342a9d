/*
 * Combines several file filters under one description: accept hands the file to each registered
 * filter in turn and returns true at the first that accepts it, so with no filters registered
 * every file is rejected.
 */
package eltabex.legacy_2012_1.thunderheadeng.io;

import java.io.File;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;

public class CompositeFileFilter extends FileFilter {
	public CompositeFileFilter(final String desc) {
		d_description = desc;
	}

	public void resetFilters() {
		d_filters.clear();
	}

	public void addFilter(final FileFilter f) {
		d_filters.add(f);
	}

	public void removeFilter(final FileFilter f) {
		d_filters.remove(f);
	}


	@Override
	public boolean accept(final File f) {
		for (final FileFilter filter: d_filters) {
			if (filter.accept(f)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return d_description;
	}


	public final String d_description;
	private Set<FileFilter> d_filters = new IdentityHashSet<FileFilter>();
}
