// Stand-in for the maker's thunderheadeng library (not available): a menu of the most recently used
// files, kept up to date as files are opened or fail to open.
package thunderheadeng.gui;

import java.awt.EventQueue;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import thunderheadeng.io.MRUFileList;

/** The menu is rebuilt from the list on every change and disabled while the list is empty. */
public class MRUMenu extends JMenu
{
	private static final long serialVersionUID = -2212846934551560803L;

	private final MRUFileList d_mru;
	private final MRUListener d_listener;


	public MRUMenu(String text, MRUFileList mru, MRUListener listener)
	{
		super(text);
		d_mru = mru;
		d_listener = listener;
		update();
	}


	/** Moves the file to the top of the list. */
	public void usedFile(String filename)
	{
		d_mru.usedFile(filename);
		update();
	}


	public void removeFile(String filename)
	{
		d_mru.removeFile(filename);
		update();
	}


	/** The number of files the list keeps. */
	public int getNumMenuItems()
	{
		return d_mru.getMaxFiles();
	}


	public void setNumMenuItems(int num)
	{
		d_mru.setMaxFiles(num);
		update();
	}


	private void update()
	{
		removeAll();
		String[] files = d_mru.getFileList();
		for(int i = 0; i < files.length; i++)
		{
			final int index = i;
			final String name = files[i];
			JMenuItem item = new JMenuItem(name);
			// Handled after the menu has closed.
			item.addActionListener(e -> EventQueue.invokeLater(() -> selected(index, name)));
			add(item);
		}
		setEnabled(files.length > 0);
	}


	private void selected(int index, String name)
	{
		if(d_listener.itemSelected(index, name))
			usedFile(name);
		else
			removeFile(name);
	}
}
