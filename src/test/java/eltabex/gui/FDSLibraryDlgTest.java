package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.ScriptApi;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.actions.Actions;
import eltabex.util.Util;

/**
 * Model > Edit Libraries...: the dialog opens on the install folder's default library
 * (stubs/property_library.fds) and copies a surface of it, with its material, into the model.
 */
class FDSLibraryDlgTest {

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)	// a modal dialog left open would block
	void editLibrariesCopiesASurfaceOfTheDefaultLibraryIntoTheModel() throws Exception {
		PyroMod pyMod = new ScriptApi().create(new String[0]).getMediator();
		pyMod.resetModel(true);
		// The last-used library is a user preference. It is set to its default so the dialog opens
		// on the default library, and is put back in the finally block.
		String lastLib = PyroPrefs.getString(PyroPrefs.PREF_LASTLIBRARY);
		PyroPrefs.set(PyroPrefs.PREF_LASTLIBRARY, PyroPrefs.PREF_LASTLIBRARY.defVal);
		try {
			// This is not waited on, because the modal dialog would block this thread until it
			// closes.
			SwingUtilities.invokeLater(() -> ((Action) Actions.EDIT_LIBRARIES_ACTION).actionPerformed(null));
			Window dlg = null;
			// Up to 50 polls 200 ms apart, which is about 10 s.
			for (int i = 0; i < 50 && dlg == null; i++) {
				Thread.sleep(200);
				dlg = Stream.of(Window.getWindows()).filter(w -> w instanceof FDSLibraryDlg && w.isShowing())
						.findFirst().orElse(null);
			}
			assertNotNull(dlg, "the library dialog opens");
			List<Component> comps = components(dlg, new ArrayList<>());
			// The components are changed on the event thread and waited for, so the checks after
			// this see the result.
			SwingUtilities.invokeAndWait(() -> {
				// The first combo box is taken as the category chooser.
				JComboBox<?> category = find(comps, JComboBox.class, c -> true);
				for (int i = 0; i < category.getItemCount(); i++)
					if (((FDSLibraryDlg.IMgrRetriever<?>) category.getItemAt(i)).getDescription().equals("Surfaces"))
						category.setSelectedIndex(i);
				// The label shortens the library path to "..." followed by the file name.
				assertEquals("Library: ...property_library.fds", find(comps, JLabel.class, l -> l.getText().startsWith("Library:")).getText());
				// The first list that is not empty is taken as the library's list.
				JList<?> libList = find(comps, JList.class, l -> l.getModel().getSize() > 0);
				for (int i = 0; i < libList.getModel().getSize(); i++)
					if (Util.getName((IPyroObject) libList.getModel().getElementAt(i)).equals("GYPSUM BOARD"))
						libList.setSelectedIndex(i);
				find(comps, AbstractButton.class, b -> "< Add to Model".equals(b.getText())).doClick();
				// Close ends the modal loop, so the dialog no longer shows after this.
				find(comps, AbstractButton.class, b -> "Close".equals(b.getText())).doClick();
			});
			assertFalse(dlg.isShowing());
		} finally {
			// The preference is put back even when the test fails.
			PyroPrefs.set(PyroPrefs.PREF_LASTLIBRARY, lastLib, true);
		}
		// The surface brings its material GYPSUM into the model with it.
		assertNotNull(pyMod.getSurfaceMgr().find("GYPSUM BOARD", Surface.class, true));
		assertNotNull(pyMod.getMaterialMgr().find("GYPSUM", Material.class, true));
		// Only the selected surface is added, not the rest of the library.
		assertNull(pyMod.getSurfaceMgr().find("PINE BOARD", Surface.class, true));
	}

	private static List<Component> components(Container c, List<Component> all) {
		for (Component k : c.getComponents()) {
			all.add(k);
			if (k instanceof Container)
				components((Container) k, all);
		}
		return all;
	}

	private static <T> T find(List<Component> comps, Class<T> cls, java.util.function.Predicate<T> test) {
		// This gives the first match in depth-first order, or null.
		return comps.stream().filter(cls::isInstance).map(cls::cast).filter(test).findFirst().orElse(null);
	}
}
