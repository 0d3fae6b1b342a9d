/*
 * Menu that mirrors an MRUFileList: each change to the list is followed by update, which rebuilds
 * all items from the current file list and disables the menu when the list is empty. Choosing an
 * item is deferred to the event queue and then passed to the listener. If the listener reports
 * success the file is recorded as used, otherwise it is removed from the list.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import eltabex.legacy_2012_1.thunderheadeng.io.MRUFileList;

/**
 * A menu that shows the items of a Most Recently Used file list and keeps
 * the list updated as items are opened or fail to open.
 *
 */
public class MRUMenu extends guiMenu {
	private static final long serialVersionUID = -2212846934551560803L;

	private MRUFileList d_mru;
	private MRUListener d_listener;
	
	public MRUMenu(String text, MRUFileList mru, MRUListener listener) {
		super(text);
		d_mru = mru;
		d_listener = listener;
		update();
	}
	
	public void usedFile(String filename) {
		d_mru.usedFile(filename);
		update();
	}
	
	public void removeFile(String filename) {
		d_mru.removeFile(filename);
		update();
	}
	
	private void update() {
		// Clearing first stops items from being duplicated on each rebuild.
		removeAll();
		String []files = d_mru.getFileList();
		
		for (int i = 0; i < files.length; i++) {
			JMenuItem item = new JMenuItem(files[i]);
			item.addActionListener(new ItemListener(files[i], i));
			add(item);
		}
		
		setEnabled(files.length > 0);
	}
	
	private class ItemListener implements ActionListener, Runnable {
		private String d_name;
		protected int d_index;
		
		public ItemListener(String name, int index) {
			d_name = name;
			d_index = index;
		}
		
		public void actionPerformed(ActionEvent e) {
			// Deferring moves the open, and the menu rebuild it triggers, out of the clicked
			// item's own action handling.
			EventQueue.invokeLater(this);
		}
		
		public void run() {
			// With no listener, choosing an item leaves the list unchanged.
			if (d_listener != null) {
				if (d_listener.itemSelected(d_index, d_name)) usedFile(d_name);
				else removeFile(d_name);
			}
		}
	}
}
