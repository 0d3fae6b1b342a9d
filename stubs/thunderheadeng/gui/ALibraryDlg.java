// Stand-in for the maker's thunderheadeng library (not available): ALibraryDlg, the base of the
// dialogs that copy objects between the current model and a library file, with the library's
// open, new, save and delete commands.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;


/**
 * Two lists side by side: the objects of the current model on the left, those of the library on
 * the right, with buttons to copy the selected objects either way and to delete them. The library
 * can be opened from a file, created empty and saved. Subclasses hold the model and library data
 * and fill the lists; they set d_libUnsaved when the library changes.
 *
 * The dialog pane uses a GridBagLayout; this content sits at row 2, so subclasses may add rows 0
 * and 1 above it.
 */
public abstract class ALibraryDlg<T> extends guiDialog
{
	private static final long serialVersionUID = -3094126624862413370L;

	/** Objects of the current model. */
	protected final JList<T> d_modelObjs = new JList<>();

	/** Objects of the library. */
	protected final JList<T> d_libObjs = new JList<>();

	/** Shows which library is open. */
	protected final JLabel d_libLbl = new JLabel(" ");

	/** True while the library has changes not saved to its file. */
	protected boolean d_libUnsaved;

	public ALibraryDlg(JFrame owner, String title)
	{
		super(owner, title, CLOSE);
		setResizable(true);

		JButton toLib = new JButton("Add to Library >");
		toLib.addActionListener(e -> saveToLibrary());
		JButton toModel = new JButton("< Add to Model");
		toModel.addActionListener(e -> loadFromLibrary());
		JButton delModel = new JButton("Delete");
		delModel.addActionListener(e -> deleteModObjs());
		JButton delLib = new JButton("Delete");
		delLib.addActionListener(e -> deleteLibObjs());
		JButton openLib = new JButton("Open Library...");
		openLib.addActionListener(e -> {
			if (loadLibraryModel())
				loadLibraryUI();
		});
		JButton newLib = new JButton("New Library");
		newLib.addActionListener(e -> createLibrary());
		JButton saveLib = new JButton("Save Library...");
		saveLib.addActionListener(e -> saveLibrary());

		d_modelObjs.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		d_modelObjs.setCellRenderer(new ManagerRenderer());
		d_libObjs.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		d_libObjs.setCellRenderer(new ManagerRenderer());
		// The copy and delete buttons act on a selection, so they are enabled only while there is one.
		d_modelObjs.addListSelectionListener(e -> {
			toLib.setEnabled(!d_modelObjs.isSelectionEmpty());
			delModel.setEnabled(!d_modelObjs.isSelectionEmpty());
		});
		d_libObjs.addListSelectionListener(e -> {
			toModel.setEnabled(!d_libObjs.isSelectionEmpty());
			delLib.setEnabled(!d_libObjs.isSelectionEmpty());
		});
		toLib.setEnabled(false);
		delModel.setEnabled(false);
		toModel.setEnabled(false);
		delLib.setEnabled(false);

		JPanel transfer = new JPanel(new GridLayout(0, 1, 0, 6));
		transfer.add(toLib);
		transfer.add(toModel);
		JPanel libBtns = new JPanel(new GridLayout(2, 0, 6, 6));
		libBtns.add(openLib);
		libBtns.add(newLib);
		libBtns.add(saveLib);
		libBtns.add(delLib);
		JPanel modelBtns = new JPanel(new GridLayout(1, 0, 6, 0));
		modelBtns.add(delModel);

		JPanel content = new JPanel(new GridBagLayout());
		GridBagUtil.add(content, new JLabel("Current Model"), 0, 0, 1, 1, 0, 0, 6, 0);
		GridBagUtil.add(content, d_libLbl, 2, 0, 1, 1, 0, 0, 6, 0);
		GridBagUtil.add(content, scroll(d_modelObjs), 0, 1, 1, 1, 0, 0, 6, 0, GridBagConstraints.BOTH, 1.0, 1.0);
		GridBagUtil.add(content, transfer, 1, 1, 1, 1, 0, 12, 0, 12, GridBagConstraints.NONE, 0.0, 0.0,
			GridBagConstraints.CENTER);
		GridBagUtil.add(content, scroll(d_libObjs), 2, 1, 1, 1, 0, 0, 6, 0, GridBagConstraints.BOTH, 1.0, 1.0);
		GridBagUtil.add(content, modelBtns, 0, 2, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(content, libBtns, 2, 2, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0,
			GridBagConstraints.WEST);

		guiPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		GridBagUtil.add(pane, content, 0, 2, GridBagConstraints.REMAINDER, 1, 6, 0, 0, 0,
			GridBagConstraints.BOTH, 1.0, 1.0);
	}

	private static JScrollPane scroll(JList<?> list)
	{
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(260, 320));
		return sp;
	}

	/**
	 * If the library has unsaved changes, asks whether to save it first.
	 * @return false if the user cancelled (or the save failed), so the caller should stop
	 */
	protected boolean checkSaveNewLib()
	{
		if (!d_libUnsaved)
			return true;
		int answer = JOptionPane.showConfirmDialog(this,
			"The library has unsaved changes. Do you want to save them?",
			"Save Library", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer == JOptionPane.YES_OPTION)
			return saveLibrary();
		return answer == JOptionPane.NO_OPTION;
	}

	/** Asks for a library file and reads it. @return true if a library was read */
	protected abstract boolean loadLibraryModel();

	/** Fills the library list from the library. */
	protected abstract void loadLibraryUI();

	/** Copies the selected model objects into the library. */
	protected abstract void saveToLibrary();

	/** Copies the selected library objects into the model. */
	protected abstract void loadFromLibrary();

	/** Saves the library to a file. @return true if it was saved */
	protected abstract boolean saveLibrary();

	/** Replaces the library with an empty one. */
	protected abstract void createLibrary();

	/** Deletes the selected model objects. */
	protected abstract void deleteModObjs();

	/** Deletes the selected library objects. */
	protected abstract void deleteLibObjs();

	/** Sets how an object of either list is shown (text, icon...) on the renderer. */
	@SuppressWarnings("rawtypes")
	protected abstract void decorateCells(ManagerRenderer r, JList list, Object value, int index,
		boolean isSelected, boolean cellHasFocus);

	/**
	 * Renderer of both lists; the subclass decorates it for each object.
	 */
	protected class ManagerRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 5410858779812006187L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			decorateCells(this, list, value, index, isSelected, cellHasFocus);
			return this;
		}
	}
}
