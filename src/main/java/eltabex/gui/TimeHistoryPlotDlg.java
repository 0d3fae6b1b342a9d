package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.io.TimeHistoryData;

import thunderheadeng.gui.Graph;
import thunderheadeng.gui.Series;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.FileFilters;

// -----------------------------------------------------------------------------
// TimeHistoryPlotDlg is a dialog for plotting time history data.
//
public class TimeHistoryPlotDlg extends guiFrame {
	private static final long serialVersionUID = -3930005600781236822L;
	
	
	private static final Color LINE_COLOR = new Color(0,64,128);
	
	private TimeHistoryData	d_data;
	
	private final Graph	d_graph;
	private final JList	d_list;
	private int			d_showindex;
	
	
	public TimeHistoryPlotDlg(JFrame owner, TimeHistoryData data) {
		super("Time History Plots");
		
		super.setResizable(true);
		
		d_showindex = 0;
		
	// Hold a pointer to the data that we are visualizing:
		d_data = data;
		
		// The list model skips column 0 (time), so list row i shows data column i+1.
		d_list = new JList(new ListData());
		d_list.addListSelectionListener(new ListReactor());
		
		d_graph = new Graph();
		d_graph.setPreferredSize(new Dimension(500, 400));
		
		Container content = super.getContentPane();
		content.setLayout(new BorderLayout());
		
		JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildNav(), buildVis());
		content.add(pane, BorderLayout.CENTER);
		
		final ImageIcon ico = PyroGuiUtil.loadEltaBexIcon("EltaBexIcon16.png");
		setIconImage(ico.getImage());

		setJMenuBar(buildMenuBar());
		
		// Selecting row 0 fires ListReactor, which draws the first non-time column before the
		// window is shown; with only a time column there is no row 0 and nothing is drawn.
		d_list.setSelectedIndex(0);
		
		pack();
		center();
	}	// end of Constructor()
	
	
	private JMenuBar buildMenuBar() {
		final JMenuBar bar = new JMenuBar();
		
	// The File Menu:
		final JMenu fileMenu = new guiMenu(Intl.intl("File"));
		fileMenu.add(new RefreshAction());
		fileMenu.add(new ExportAction());
		bar.add(fileMenu);
		
		return bar;
	}	// end of buildMenuBar()
	
	
	private Container buildNav() {
		final JScrollPane jsp = new JScrollPane(d_list);
		
		jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		final Dimension prefSize = jsp.getPreferredSize();
		
		jsp.setMinimumSize(new Dimension(prefSize));
		
		// The minimum size keeps the natural width, but the preferred width is raised to at least
		// 100 pixels so short labels still get a usable pane.
		prefSize.width = Math.max(100, prefSize.width);
		
		jsp.setPreferredSize(prefSize);
		
		return jsp;
	}	// end of buildNav()
	
	
	private Container buildVis() {
		return d_graph;
	}	// end of buildVis()
	
	
	// -------------------------------------------------------------------------
	// showDataFor() sets the current Graph to visualize the given column of the
	// current Data.
	// NOTE: index is 0-based.
	//
	public void showDataFor(int index) {
		d_graph.reset();
		
	// Update the Graph parameters:
	//
	// Get the variable and quantity names:
		String	label = d_data.getLabels().get(index+1);
		
	// Get the quantity name AND units:
		String	quantX = d_data.getQuantities().get(0),
				quantY = d_data.getQuantities().get(index+1),
				unitsX = d_data.getUnits().get(0),
				unitsY = d_data.getUnits().get(index+1);
		
		d_graph.setTitle(label);
		d_graph.setXTitle(quantX + " (" + unitsX + ")");
		d_graph.setYTitle(quantY + " (" + unitsY + ")");
		
	// Create a Series from the Variable data:
		final int	n = d_data.getNumValues();
		
		final double[]	xs = new double[n], ys = new double[n];
		
		// These start at the extreme opposite values so the first sample replaces them; with no
		// samples they stay inverted.
		double	minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
		
		for (int i=0;i<n;++i) {
			// Values are cast to Double, so every cell in the plotted columns must be a Double or
			// this throws.
			xs[i] = d_data.getValues(i).get(0);		// column 0 is time
			ys[i] = d_data.getValues(i).get(index + 1);
			
		// for keeping track of our ranges:
			minx = Math.min(minx, xs[i]);
			maxx = Math.max(maxx, xs[i]);
			miny = Math.min(miny, ys[i]);
			maxy = Math.max(maxy, ys[i]);
		}	// end of for()

		final Series s = new Series(xs, ys, label, LINE_COLOR,
				13, 0, 3);
		
		d_graph.addSeries(s);
		
	// Repaint the Graph:
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				d_graph.repaint();
			}
		});
	}	// end of showDataFor()
	
	
	
	
	// -------------------------------------------------------------------------
	// class ListReactor acts on selection changes in the list.
	//
	private class ListReactor implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Skips the intermediate events of a drag or multi-step change so the graph is rebuilt
			// once per final selection.
			if (e.getValueIsAdjusting()) { return; }
			
		// If we got a data selection change, update the Graph:
			d_showindex = d_list.getSelectedIndex();
			showDataFor(d_showindex);
		}
		
	}	// end of class ListReactor
	
	
	
	private class ListData extends AbstractListModel {
		private static final long serialVersionUID = -1892703556290673639L;

		// Get size:
		@Override
		public int getSize() {
			// Subtract 1 to exclude time from this list:
			return d_data.getLabels().size() - 1;
		}

		// Get element at index:
		@Override
		public Object getElementAt(int index) {
			return d_data.getLabels().get(index+1);
		}
		
	}	// end of class ListData
	
	
	
	
	private class RefreshAction extends guiAction {
		private static final long serialVersionUID = -4835775713376103652L;

		public RefreshAction() {
			super(Intl.intl("Refresh"));
			
			addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		}	// end of Constructor()
		
		
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// The field is replaced only after refresh returns, so a failed read leaves the
				// old data and graph in place.
				final TimeHistoryData refreshData = d_data.refresh();
				d_data = refreshData;

				// The list model reads d_data live, but no change event is fired, so the list can
				// show stale rows if the column count changed.
				showDataFor(d_list.getSelectedIndex());
			} catch(Throwable t) {
				guiUtil.showError(TimeHistoryPlotDlg.this,
					Intl.intl("CSV Error"),
					Intl.intl("Error Reading CSV File"),
					t);
			}
		}
		
	}	// end of class RefreshAction
	
	
	
	
	private class ExportAction extends guiAction {
		private static final long serialVersionUID = 4043590402228677578L;
		
		public ExportAction() {
			super(Intl.intl("Image Capture..."));
		}	// end of Constructor()
		
		
		@Override
		public void actionPerformed(ActionEvent e) {
			guiJFXFileChooser chooser = new guiJFXFileChooser("untitled.png",
				PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
				null, false, false, false, new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_PNG});
			
			File f = chooser.showSaveDialog();
			
			if(f == null) { return; }
			
			// The chosen folder is stored so the next chooser opens there.
			PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());
	
		// Draw into a separate image:
			final BufferedImage img = new BufferedImage(d_graph.getWidth(), d_graph.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2d = img.createGraphics();
			d_graph.paint(g2d);
			g2d.dispose();
	
	// Save graph image:
			try {
				// Names without a .png ending get the extension added; the check ignores case, so
				// ".PNG" is kept as is.
				if(f.getName().toLowerCase().endsWith(".png")) {
					ImageIO.write(img, "png", f);
				}
				else {
					ImageIO.write(img, "png", new File(f.getPath() + ".png"));
				}
			} catch(Exception ex) {
				JOptionPane.showMessageDialog(TimeHistoryPlotDlg.this,
					Intl.intl("Error saving image: ") + ex.getMessage());
			}
		}
	}	// end of class ExportAction
	
}	// end of class TimeHistoryPlotDlg
