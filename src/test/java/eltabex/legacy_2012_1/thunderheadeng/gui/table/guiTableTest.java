/*
 * Checks that pasted tab-separated text with an empty line keeps the later rows at their own
 * index: rows 0 and 2 are available, and row 2 starts with "3".
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.datatransfer.StringSelection;
import java.util.List;

import org.junit.jupiter.api.Test;

class guiTableTest {

	@Test
	void pastedTextKeepsRowsAfterAnEmptyLine() {
		guiTable.TableObjectSelection sel = guiTable.getClipboardContents(new StringSelection("1\t2\t\n\n3\t4\t\n"));
		assertEquals(List.of(0, 2), List.copyOf(sel.getAvailableRows()));
		assertEquals("3", sel.getObjectsForRow(2).get(0));
	}
}
