/*
 * Checks that addRow respects guiDefaultTableModel's row limits. addRow reaches the overridden
 * insertRow, which inserts only if rows may be added and the count is below the maximum. For the
 * first table 2 < 2 fails, and the second table forbids added rows.
 */
package thunderheadeng.gui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class guiDefaultTableModelTest {

	@Test
	void addRowKeepsTheRowLimits() {
		guiDefaultTableModel full = new guiDefaultTableModel(2, 1, true, 2, false, 1);
		full.addRow(new Object[] { "x" });
		assertEquals(2, full.getRowCount());
		guiDefaultTableModel fixed = new guiDefaultTableModel(1, 1, false, 10, false, 1);
		fixed.addRow(new Object[] { "x" });
		assertEquals(1, fixed.getRowCount());
	}
}
