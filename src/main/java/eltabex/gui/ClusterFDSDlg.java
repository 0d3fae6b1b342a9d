/*
 * Dialog that collects the cluster settings for an FDS run: where the FDS input file is written
 * and which hosts run how many processes. The host table is filled from preferences when the
 * dialog is built, and written back only when the dialog closes with OK. Every edit to the host or
 * process column recomputes the read-only third column by dealing the model's meshes out to hosts
 * in table order, so the user sees which meshes each host gets. Chosen file paths are turned into
 * UNC form unless the unc_disable system property is set. Validation warns when a run with several
 * hosts, or on the local host, uses a path that may not be shared.
 */
package eltabex.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.stage.FileChooser;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.Grid;
import eltabex.gui.actions.FdsIoUtil;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.UncUtil;

public class ClusterFDSDlg extends guiDialog {

	private static final long                   serialVersionUID = 2262726238112569914L;

	/**
	 * Meshes to distribute; only their count, order and names are read here.
	 */
	private final List<Grid>                     d_grids;
    private final guiTextField                  d_locationTF;
    private final JButton                       d_locationBtn;
    private final guiTableEditor                d_tableEditor;
    private final guiTable                      d_table;
    /**
     * Chosen FDS input file; null until the user picks one, setFDSFile is called, or the
     * moved-file prompt supplies a default.
     */
    private File                                d_outFile;

    public ClusterFDSDlg(JFrame owner, List<Grid> grids, PyroMod pymod) {
        super(owner, Intl.intl("Cluster FDS Parameters"), 9);

        d_grids = grids;
        
        GridBagHelper gb = new GridBagHelper(getDialogPane(), true);

        d_locationTF = new guiTextField();
        d_locationTF.setEditable(false);
        d_locationTF.setColumns(30);
        d_locationBtn = new JButton(PyroGuiUtil.loadTeciIcon("Open16.gif"));
        d_locationBtn.setToolTipText(Intl.intl("Click to save FDS file."));
        d_locationBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Opens the chooser at the previously chosen file, if there is one, and limits it
				// to FDS6 input files.
				guiJFXFileChooser chooser = new guiJFXFileChooser(
						d_outFile != null ? d_outFile.getName() : null,
						d_outFile != null ? d_outFile.getAbsolutePath() : null,
						null,
						false, false, false, new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_FDS6 });
				File f = chooser.showOpenDialog();
		        if (f == null) {
		        	return;
		        }
		            
		        d_outFile = f;
		        // Unless the unc_disable system property is set, the path is rewritten in UNC
		        // form; any failure is printed and the path as chosen is kept.
		        if (System.getProperty("unc_disable") == null) {
		            try {
		                d_outFile = new File(UncUtil.convertToUnc(f.getAbsolutePath()));
		            } catch (Throwable t)  { t.printStackTrace(); }
		        }
		        d_locationTF.setText(d_outFile.getAbsolutePath());
		        System.out.println(d_outFile.getPath());
			}
		});

		guiLabel noteLbl = new guiLabel(Intl.intl("Note: FDS file should be saved in a shared location"));

        String[] columnHeaders = new String[] { Intl.intl("Host"),
                Intl.intl("Number of Processes"),
                Intl.intl("Assigned Meshes") };
        // Three fixed columns hold the host name, the process count and the derived mesh list;
        // only the first two can be edited, and empty cells are refused.
        d_tableEditor = new guiTableEditor(guiTableUtil.fixedColumnTable(columnHeaders, new Class<?>[] { String.class, Integer.class, String.class }), 0);
        d_table = d_tableEditor.getTable();
        d_table.setColumnEditable(2, false);
        d_table.setNullValuesAllowed(false);
        
        guiTextField numMeshTF = new guiTextField();
        numMeshTF.setEditable(false);
        numMeshTF.setText(Integer.toString(d_grids.size()));
        guiTextField localHostTF = new guiTextField();
        localHostTF.setEditable(false);
        guiLabel localHostLbl = null;
        // If the local host name cannot be resolved, the label stays null and the local host row
        // is left out of the layout below.
        try {
            String localHost = getHostname();
            localHostTF.setText(localHost);
            localHostLbl = new guiLabel(Intl.intl("Local Host:"));
        } catch (IOException ex) {
        }

        gb.addRow(new Object[] { Intl.intl("FDS File Location:"), d_locationTF, 1.0,
            2, d_locationBtn });
        gb.addRow(new Object[] { noteLbl, 0 });
        gb.addRow(new Object[] { d_tableEditor, new double[] { 1.0, 1.0 }, 0});
        if (localHostLbl != null) {
            gb.addRow(new Object[] { localHostLbl, 2, localHostTF });
        }
        gb.addRow(new Object[] { Intl.intl("Number of meshes: "), 2, numMeshTF });
        gb.finalizeRows();

        // Column 2 is written by updateAssignedMeshes itself, so filtering to columns 0 and 1
        // keeps that write from triggering the listener again; whole-row events report column -1
        // and also pass.
        d_table.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // we're only interested in the host name and number of processes
                if (e.getColumn() < 2) {
                    updateAssignedMeshes();
                }
            }
        });
        setResizable(true);
        // Rows are loaded from preferences before the first recomputation, so the mesh column is
        // filled when the dialog first appears.
        setHostsToTable(getHostsFromPrefs());
        d_table.autoSizeColumns(100);
        updateAssignedMeshes();
        FDSClusterOptions opts = pymod.getClusterOptions();
        // The relocation prompt is offered only when the stored cluster options say the model file
        // has moved.
        if (opts == null || !opts.hasFileChanged) {
        	return;
        }
        // Queued on the event thread so the question is asked after construction completes rather
        // than from inside the constructor.
        EventQueue.invokeLater(new Runnable() {

			public void run() {
				int answer = 
						JOptionPane.showConfirmDialog(
								ClusterFDSDlg.this, 
								Intl.intl("Update FDS file location to match new save location?"), 
								Intl.intl("PSM File Moved"), 
								JOptionPane.YES_NO_OPTION);
				if (answer != JOptionPane.YES_OPTION) {
					return;
				}
				EltaBex app = (EltaBex) Application.getApp();
				PyroMod pyMod = app.getMediator();
				File psmFile = new File(app.getFilename());
				// The case ID comes from the model file name and the default scenario name.
				String chid = FDSRenderer.generateChid(psmFile.getName(), FDSRenderer.getDefaultScenarioNameForChid(pyMod.getScenarios()));
				// The default input file beside the model's new save location.
				d_outFile = FdsIoUtil.getDefaultFDSInputFile(psmFile, chid);
		        // Same UNC rewrite as for a file picked in the chooser.
		        if (System.getProperty("unc_disable") == null) {
		            try {
		                d_outFile = new File(UncUtil.convertToUnc(d_outFile.getAbsolutePath()));
		            } catch (Throwable t)  { t.printStackTrace(); }
		        }
		        d_locationTF.setText(d_outFile.toString());
			}});
    }

    @Override
	public int doModal() {
        // Hosts are persisted only on OK, so cancelling leaves the stored preferences untouched.
        int result = super.doModal();
        if (result == guiDialog.OK) {
            saveHostsToPrefs(getHostsFromTable());
        }
        return result;
    }

    /**
     * Reads the count stored under the cluster-hosts preference, then the indexed keys mpi_host_i
     * and mpi_proc_i; an index with no host or a negative count is skipped, so fewer pairs than
     * the count may come back.
     */
    private List<Pair<String,Integer>> getHostsFromPrefs() {
        int numHosts = PyroPrefs.getInt(PyroPrefs.PREF_CLUSTER_NUMHOSTS);
        List<Pair<String,Integer>> hosts = new ArrayList<Pair<String,Integer>>(numHosts);
        for (int i = 0; i < numHosts; ++i) {
            String hostKey = "mpi_host_" + i;
            String procKey = "mpi_proc_" + i;
            String host = PyroPrefs.instance().getString(hostKey, null);
            int num = PyroPrefs.instance().getInt(procKey, -1);
            if (host != null && num >= 0) {
                hosts.add(new Pair<String,Integer>(host, num));
            }
        }
        return hosts;
    }

    private void saveHostsToPrefs(List<Pair<String,Integer>> hosts) {
        // The stored count bounds later reads, so keys left from a longer earlier list are never
        // read again.
        PyroPrefs.set(PyroPrefs.PREF_CLUSTER_NUMHOSTS, Integer.valueOf(hosts.size()), true);
        int i = 0;
        for (Pair<String,Integer> host : hosts) {
            String hostKey = "mpi_host_" + i;
            String procKey = "mpi_proc_" + i;
            PyroPrefs.instance().set(hostKey, host.v1);
            PyroPrefs.instance().set(procKey, host.v2);
            ++i;
        }
    }

    /**
     * Builds one pair per table row in row order; host names are lowercased so duplicate checks
     * and mesh lookups ignore case, while counts are passed through as stored.
     */
    private List<Pair<String,Integer>> getHostsFromTable() {
        List<Pair<String,Integer>> hosts = new ArrayList<Pair<String,Integer>>();
        TableModel tm = d_table.getModel();
        for (int i = 0; i < tm.getRowCount(); ++i) {
            Integer count = (Integer) d_table.getValueAt(i, 1);
            String host = (String) d_table.getValueAt(i, 0);
            if (host != null) {
                host = host.toLowerCase();
            }
            hosts.add(new Pair<String,Integer>(host, count));
        }
        return hosts;
    }

    private void setHostsToTable(List<Pair<String,Integer>> hosts) {
        // Resizing the model to the list length drops surplus rows before the remaining ones are
        // overwritten.
        guiDefaultTableModel tm = (guiDefaultTableModel) d_table.getModel();
        tm.setRowCount(hosts.size());
        for (int row = 0; row < hosts.size(); ++row) {
            Pair<String,Integer> host = hosts.get(row);
            tm.setValueAt(host.v1, row, 0);
            tm.setValueAt(host.v2, row, 1);
        }
    }

    /**
     * @return map from hostname to gridlist
     */
    private Map<String,List<Grid>> getMeshAssignments() {
        // With no meshes, every host gets an empty mesh column.
        if (d_grids.isEmpty()) {
            return Collections.emptyMap();
        }
        
        // Loop through all the hosts and assign grids in order to them.
        List<Pair<String,Integer>> hosts = getHostsFromTable();
        List<Pair<String,List<Grid>>> assignments = new ArrayList<Pair<String,List<Grid>>>();
        String firstHost = null;
        Deque<Grid> remainingGrids = new ArrayDeque<Grid>(d_grids);
        // Meshes are dealt in order, one per process: with meshes A to E and rows h1=2, h2=0,
        // h3=1, h1 gets A and B, h2 is skipped, h3 gets C, and the leftover D and E go to h3
        // below.
        for (Pair<String,Integer> host : hosts) {
            String hostName = host.v1;
            if (firstHost == null) {
                firstHost = hostName;
            }
            Integer numProcs = host.v2;
            // Rows without a name, or with a count below one, take nothing, but the first named
            // row still serves as the fallback host.
            if (hostName == null || numProcs == null || numProcs < 1) {
                continue;
            }
            List<Grid> grids = new ArrayList<Grid>();
            for (int n = 0; n < numProcs && !remainingGrids.isEmpty(); ++n) {
                Grid grid = remainingGrids.removeFirst();
                grids.add(grid);
            }
            if (!grids.isEmpty()) {
                assignments.add(new Pair<String,List<Grid>>(hostName, grids));
            }
        }

        // If there are any grids left over, stick them onto the last machine.
        // If no machine received any grids, assign them all to the first host.
        if (!remainingGrids.isEmpty()) {
            if (!assignments.isEmpty()) {
                assignments.get(assignments.size()-1).v2.addAll(remainingGrids);
            } else if (firstHost != null) {
                // No host had a usable count, for example every count is zero, so the first named
                // host takes all meshes.
                assignments.add(new Pair<String,List<Grid>>(firstHost, new ArrayList<Grid>(d_grids)));
            }
        }

        // A LinkedHashMap keeps the hosts in table order.
        Map<String,List<Grid>> result = new LinkedHashMap<String,List<Grid>>();
        for (Pair<String,List<Grid>> pair : assignments) {
            result.put(pair.v1, pair.v2);
        }
        return result;
    }

    /**
     * Rewrites column 2 of every row as the host's mesh names joined with "; ", or as an empty
     * string for hosts that received none.
     */
    private void updateAssignedMeshes() {
        Map<String,List<Grid>> assignments = getMeshAssignments();
        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        for (int m = 0; m < model.getRowCount(); ++m) {
            String host = (String) model.getValueAt(m, 0);
            String meshStr = "";
            // Table names are lowercased to match the keys built by getHostsFromTable.
            if (host != null && assignments.containsKey(host.toLowerCase())) {
                List<Grid> grids = assignments.get(host.toLowerCase());
                for (Grid grid : grids) {
                    if (!meshStr.isEmpty()) {
                        meshStr += "; ";    
                    }
                    meshStr += grid.getName();
                }
            }
            model.setValueAt(meshStr, m, 2);
        }
    }
    
    /**
     * Sets the output file from outside the dialog, applying the same UNC rewrite as the chooser
     * before showing the absolute path.
     */
    public void setFDSFile(File fileName) {
        d_outFile = fileName;
        if (System.getProperty("unc_disable") == null) {
            try {
                d_outFile = new File(UncUtil.convertToUnc(d_outFile.getAbsolutePath()));
            } catch (Throwable t)  { t.printStackTrace(); }
        }
        d_locationTF.setText(d_outFile.getAbsolutePath());
    }

    public File getOutFile() {
        return d_outFile;
    }

    /**
     * Returns each host with its process count in table order, with names already lowercased by
     * getHostsFromTable.
     */
    public Map<String,Integer> getHosts() {
        List<Pair<String,Integer>> hostsList = getHostsFromTable();
        Map<String,Integer> hosts = new LinkedHashMap<String,Integer>(hostsList.size());
        for (Pair<String,Integer> host : hostsList) {
            hosts.put(host.v1, host.v2);
        }
        return hosts;
    }

    /**
     * Merges rather than replaces: hosts already in the table stay, with zero processes unless the
     * given map names them, and new hosts follow in the map's order. For example, a table of a=2,
     * b=1 and a map of b=4, c=3 yields a=0, b=4, c=3.
     */
    public void setHosts(Map<String,Integer> hosts) {
        Map<String,Integer> current = getHosts();
        Map<String,Integer> allHosts = new LinkedHashMap<String,Integer>();
        for (String hostName : current.keySet()) {
            allHosts.put(hostName, 0);
        }
        allHosts.putAll(hosts);
        List<Pair<String,Integer>> hostsList = new ArrayList<Pair<String,Integer>>(allHosts.size());
        for (Map.Entry<String, Integer> host : allHosts.entrySet()) {
            hostsList.add(new Pair<String,Integer>(host.getKey(), host.getValue()));
        }
        setHostsToTable(hostsList);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }
        List<Pair<String,Integer>> hosts = getHostsFromTable();
        // An empty table is rejected before any other check.
        if (hosts.isEmpty()) {
            if (showWarn) {
                JOptionPane.showMessageDialog(this, Intl.intl("Enter at least one host."));
            }
            return false;
        }
        for (Pair<String,Integer> entry : hosts) {
            if (entry.v2 < 0) {
                if (showWarn) {
                    JOptionPane.showMessageDialog(this, Intl.intl("The number of processes must be positive."));
                }
                return false;
            }
        }
        // Names were lowercased, so rows that differ only in case count as duplicates.
        Set<String> encounteredNames = new HashSet<String>();
        for (Pair<String,Integer> entry : hosts) {
            if (!encounteredNames.add(entry.v1)) {
                if (showWarn) {
                    JOptionPane.showMessageDialog(this, Intl.intl("Duplicate host names"));
                }
                return false;
            }
        }
        try {
            String name = getHostname();
            String filePath = d_outFile.getAbsolutePath();
            if (filePath.startsWith("\\\\")) {
                return true; // UNC path implies shared
            }
            // Because empty lists were rejected above, this branch covers exactly one host whose
            // name differs from the local name, ignoring case.
            if (hosts.size() <= 1 && !(hosts.size() == 1 && hosts.get(0).v1.equalsIgnoreCase(name))) {
                return true; // Running on different machine
            }
            String errorMsg = null;
            if (!UncUtil.isShared(filePath)) {
                errorMsg = Intl.intl("FDS file may not be visible to other hosts.\nWould you like to continue with the chosen path?");
            }
            // When warnings are off, a path that may not be shared is accepted silently.
            if (errorMsg == null || !showWarn) {
                return true;
            }
            int sel = JOptionPane.showConfirmDialog(this, errorMsg, Intl.intl("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (sel == JOptionPane.YES_OPTION) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            System.out.println(Intl.intl("Error validating FDS output folder."));
            t.printStackTrace();
            return true; // just don't check if there's an error while checking
        }
    }
    
    /**
     * Resolves the local machine name through InetAddress; a resolution failure reaches callers as
     * an IOException subclass.
     */
    private String getHostname() throws IOException {
        InetAddress addr;
        addr = InetAddress.getLocalHost();
        // Get hostname
        return addr.getHostName();
    }
}
