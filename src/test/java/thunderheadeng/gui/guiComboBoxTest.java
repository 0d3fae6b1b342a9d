/*
 * Checks that adding an item, whether new or already listed, keeps guiComboBox's selected item.
 */
package thunderheadeng.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class guiComboBoxTest {

	@Test
	void addKeepsTheSelectedItem() {
		guiComboBox<String> box = new guiComboBox<String>("a", "b", "c");
		box.setSelectedItem("b");
		box.add("d");
		box.add("c");
		assertEquals("b", box.getSelectedItem());
	}
}
