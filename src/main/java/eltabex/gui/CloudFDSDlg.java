/*
 * Modal dialog that gathers cloud simulation job settings: provider, API key, simulator version,
 * vCPU count and memory tier. The constructor builds the combo boxes and lays them out, and
 * initDefaults then selects LATEST and fills the key from the stored preference. validateData
 * rejects a blank key. Once the user confirms, doModal writes the key back to preferences so it is
 * prefilled next time. Callers read the choices afterwards through the getters, or all at once
 * through getParams.
 */
package eltabex.gui;

import static eltabex.Intl.intl;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.gui.actions.CloudFDSUtil;

import thunderheadeng.gui.HTMLLabel;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class CloudFDSDlg extends guiDialog {
	static final long serialVersionUID = 1L;
	/**
	 * Used in initDefaults as the preselected version; it should name the newest FDS_VERS
	 * constant.
	 */
	static final Object LATEST = FDS_VERS.FDS_6_8_0;

	/**
	 * value holds the identifier string that is sent with a job, and name holds the label shown in
	 * the combo box through toString.
	 */
	public enum FDS_VERS {
		FDS_6_7_0("fds6.7.0", "FDS 6.7.0"),
		FDS_6_7_1("fds6.7.1", "FDS 6.7.1"),
		FDS_6_7_4("fds6.7.4", "FDS 6.7.4"),
		FDS_6_7_5("fds6.7.5", "FDS 6.7.5"),
		FDS_6_7_6("fds6.7.6", "FDS 6.7.6"),
		FDS_6_7_7("fds6.7.7", "FDS 6.7.7"),
		FDS_6_7_8("fds6.7.8", "FDS 6.7.8"),
		FDS_6_7_9("fds6.7.9", "FDS 6.7.9"),
		FDS_6_8_0("fds6.8.0", "FDS 6.8.0");
	
		public final String value;
		public final String name; 
		private FDS_VERS(String value, String name) {
			this.value = value;
			this.name = name;
		}
		
		@Override
		public String toString() {
			return this.name;
		}
	}
	
	/**
	 * The constructor parameters here come in the order (name, value), which is the reverse of
	 * FDS_VERS; name is the label shown, and value is the tier identifier.
	 */
	public enum MEM_OPTS {
		HIGHCPU("1 GB / vCPU", "highcpu"),
		STANDARD("4 GB / vCPU", "standard"),
		HIGHMEM("8 GB / vCPU", "highmem");
		
		public final String name;
		public final String value;
		private MEM_OPTS(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		public String toString() {
			return this.name;
		}
	}
	
	/**
	 * An immutable snapshot of the dialog's choices. uri comes from CLOUD_PROVIDERS.CFD_FEA
	 * regardless of which provider was selected.
	 */
	public static class CFD_FEA_Params {
		public final FDS_VERS version;
		public final MEM_OPTS ramOpts;
		public final int numCores;
		public final String uri;
		public final String apiKey;
		
		public CFD_FEA_Params(String apiKey, FDS_VERS vers, MEM_OPTS ram, int cores) {
			this.apiKey = apiKey;
			this.version = vers;
			this.ramOpts = ram;
			this.numCores = cores;
			this.uri = CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA.URI;
		}
	}

	

	// list available cpu options
	private static final Collection<Integer>
        s_cpuOpts = Collections.unmodifiableList(Arrays.asList(1, 2, 4, 8, 16, 32, 64, 96));
	
	/**
	 * This combo contains a single provider, so getProvider can only return
	 * CLOUD_PROVIDERS.CFD_FEA.
	 */
	private final guiComboBox<CloudFDSUtil.CLOUD_PROVIDERS> d_cloudServCombo = 
			new guiComboBox<>(new CloudFDSUtil.CLOUD_PROVIDERS[] { CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA });
    private final guiTextField d_apiKeyField = new guiTextField(); 
    private final guiComboBox<FDS_VERS> d_fdsVerCombo;
    private final guiComboBox<MEM_OPTS> d_ramCombo;
    private final guiComboBox<Integer> d_cpuCombo;

	
	public CloudFDSDlg(JFrame owner, File outFile) {
        super(owner, intl("Cloud FDS Parameters"), 9);
        
        d_apiKeyField.setRangeCheck(true);
        d_apiKeyField.setToolTipText(intl("Enter the API Key from your CFD FEA Service Account Profile"));
        d_fdsVerCombo = new guiComboBox<>(FDS_VERS.values());
        d_ramCombo = new guiComboBox<>(new MEM_OPTS[] { MEM_OPTS.HIGHCPU, MEM_OPTS.STANDARD, MEM_OPTS.HIGHMEM});
        d_cpuCombo = new guiComboBox<>(s_cpuOpts);

        guiPanel panel = getDialogPane();
        // The layout has three columns: one for labels and two sized 50 that the wider fields
        // span.
        panel.setLayout(new MigLayout("insets 0",
    		"[][50][50]"));
        
        HTMLLabel serviceLink = new HTMLLabel("<a href=" 
        		+ "https://cloudhpc.cloud/cloud-hpc-registration-thunderheadeng/" + ">"
        		+ "Create a new CFD FEA Service Account</a>", 200);
        
        // Add components to panel
        panel.add(new guiLabel(intl("Cloud Provider:")));
        panel.add(d_cloudServCombo, "growx, wrap");
        panel.add(new guiLabel(intl("API Key:")));
        panel.add(d_apiKeyField, "wrap, growx, span 2");
        // Skipping one cell keeps the account link under the key field, spanning its two columns,
        // instead of in the label column.
        panel.add(serviceLink, "gapbottom 2, wrap, skip 1, spanx 2");
        panel.add(new guiLabel(intl("FDS Version:")));
        panel.add(d_fdsVerCombo, "growx, wrap");
        panel.add(new guiLabel(intl("Number of vCPUs:")));
        panel.add(d_cpuCombo, "growx, wrap");
        panel.add(new guiLabel(intl("Memory Options:")));
        panel.add(d_ramCombo, "growx, wrap");
        // Defaults are applied after the components exist and have been added, so the selection
        // and the stored key show up when the dialog opens.
        initDefaults();
	}
	
	private void initDefaults() {
        // add some default selections
    	d_fdsVerCombo.setSelectedItem(LATEST);
    	// Prefills the key that doModal saved after the last confirmed dialog.
    	d_apiKeyField.setValue(PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey));
    }

	public boolean validateData(boolean showWarn, boolean allowModify) {
        // Base-class validation runs first, and failing it stops the method before the key is
        // checked.
        if ( !super.validateData(showWarn, allowModify) ) {
            return false;
        }
        
		// A key made only of whitespace counts as empty; the dialog reports the problem through
		// invalidateFld and returns its result.
		if (d_apiKeyField.getText().trim().isEmpty()) {
			return invalidateFld(showWarn, allowModify, d_apiKeyField,
					intl("Please enter an API Key."));
        }
		return true;
	}
	
	public int doModal() {
		int result = super.doModal();
		if (result == guiDialog.OK) {
			// The key is stored only when the user confirms, so cancelling leaves the saved key
			// unchanged.
			EltaBex.setPref(PyroPrefs.FDSFEA_ApiKey, d_apiKeyField.getValue(), false);
		}
		return result;
	}
	
	public CloudFDSUtil.CLOUD_PROVIDERS getProvider() {
		return d_cloudServCombo.getSelectedItem();
	}
	
	public FDS_VERS getFDSVers() {
		return d_fdsVerCombo.getSelectedItem();
	}

	public MEM_OPTS getRamOpts() {
		return d_ramCombo.getSelectedItem();
	}

	public int getNumCores() {
		// Auto-unboxes the selected Integer from s_cpuOpts.
		return d_cpuCombo.getSelectedItem();
	}

	public String getAPIKey() {
		return d_apiKeyField.getValue();
	}
	
	public CFD_FEA_Params getParams() {
		// Builds a new snapshot on each call, so it should be called after doModal has returned OK
		// to capture what the user confirmed.
		return new CFD_FEA_Params(getAPIKey(), getFDSVers(), getRamOpts(), getNumCores());
	}

}
