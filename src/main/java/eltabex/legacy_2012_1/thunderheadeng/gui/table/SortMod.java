package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.TableModel;

/**
 * Maps between model rows and the rows shown by a table sorted on one column. Until a sort (or
 * with order {@link guiTable#NONE}) both are the same.
 */
public class SortMod
{
	private int d_sortColumn = -1;
	private int d_sortOrder = guiTable.NONE;
	/** The model row of each view row; null while unsorted. */
	private int[] d_modelIxes;
	/** The view row of each model row; null while unsorted. */
	private int[] d_viewIxes;

	/**
	 * Sorts the rows of the model on the column, {@link guiTable#ASCENDING} or
	 * {@link guiTable#DESCENDING}; any other order (or no column) unsorts. Equal rows keep their
	 * model order.
	 */
	public void sort(final TableModel model, final int column, int dir)
	{
		// The column and order are stored even when they are invalid, so the getters report what
		// was asked.
		d_sortColumn = column;
		d_sortOrder = dir;
		// An invalid column or order drops both maps, so both index lookups return their argument.
		if (column < 0 || column >= model.getColumnCount()
			|| (dir != guiTable.ASCENDING && dir != guiTable.DESCENDING)) {
			d_modelIxes = null;
			d_viewIxes = null;
			return;
		}

		int numRows = model.getRowCount();
		Integer[] rows = new Integer[numRows];
		for (int m = 0; m < numRows; m++)
			rows[m] = m;
		Comparator<Integer> comp = new Comparator<Integer>()
		{
			@Override
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(Integer r1, Integer r2)
			{
				Object v1 = model.getValueAt(r1, column);
				Object v2 = model.getValueAt(r2, column);
				// empty cells go last
				if (v1 == null || v2 == null)
					return v1 == null ? (v2 == null ? 0 : 1) : -1;
				// Values are compared directly only when v2 is of v1's class. Otherwise their text
				// is compared, so 10 and "9" order as "10" < "9".
				if (v1 instanceof Comparable && v1.getClass().isInstance(v2))
					return ((Comparable) v1).compareTo(v2);
				return v1.toString().compareTo(v2.toString());
			}
		};
		// Arrays.sort on objects is stable, so rows that compare equal keep their model order in
		// both directions.
		Arrays.sort(rows, dir == guiTable.ASCENDING ? comp : comp.reversed());

		d_modelIxes = new int[numRows];
		d_viewIxes = new int[numRows];
		for (int m = 0; m < numRows; m++) {
			d_modelIxes[m] = rows[m];
			// The two maps are inverses: d_modelIxes {2,0,1} gives d_viewIxes {1,2,0}. They are a
			// snapshot, so rows added to the model later map to themselves until the next sort.
			d_viewIxes[rows[m]] = m;
		}
	}

	/** @return the view row of the model row (the row itself if it is outside the sorted rows). */
	public int getSortIndex(int modelRowIndex)
	{
		return d_viewIxes != null && modelRowIndex >= 0 && modelRowIndex < d_viewIxes.length
			? d_viewIxes[modelRowIndex] : modelRowIndex;
	}

	/** @return the model row of the view row (the row itself if it is outside the sorted rows). */
	public int getModelIndex(int viewRowIndex)
	{
		return d_modelIxes != null && viewRowIndex >= 0 && viewRowIndex < d_modelIxes.length
			? d_modelIxes[viewRowIndex] : viewRowIndex;
	}

	public int getSortOrder()
	{
		return d_sortOrder;
	}

	public int getSortColumn()
	{
		return d_sortColumn;
	}
}
