/*
 * Editor panel for one heat detector link model. It has a Properties tab (ID, description,
 * optional initial temperature, activation temperature, response time index) and an Advanced tab
 * with custom FDS input. init copies a model into the fields and save copies the fields back.
 * commit runs that save as a named task through the application's task manager, then clears the
 * modified flag, while preview writes the fields into a caller-supplied object directly. The ID
 * field is read-only, and save never writes the name.
 */
package eltabex.gui.devices;

import static eltabex.Intl.intl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.gui.CustomFDSPanel;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiConstUnitDoubleField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Task;

public class HeatLinkModelPanel extends guiPanel implements IEditor<HeatLinkModel> {
	private static final long serialVersionUID = -4639877275088909555L;

	private final HeatLinkModelMgr d_heatLMMgr;
	private final guiDialog d_parent;
	private final UnitSystem d_currentUS;
	private final guiCheckBox d_initTempCB;
	private final ValueField<UnitDouble> d_initTemp;
	private final ValueField<UnitDouble> d_activTemp;
	private final guiConstUnitDoubleField d_respTimeInd;
	private final guiTextField d_name;
	private final guiTextField d_fyi;
	private final CustomFDSPanel d_customPnl = new CustomFDSPanel(6);

	public HeatLinkModelPanel(guiDialog parent) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		d_heatLMMgr = pyMod.getHeatLinkModels();
		d_currentUS = pySim.getUnitSystem();
		d_parent = parent;

		d_name = new guiTextField();
		d_name.setEditable(false);
		d_fyi = new guiTextField();
		setLayout(new GridBagLayout());
		d_initTempCB = new guiCheckBox(intl("Initial Temperature")+":");
		d_initTemp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
		d_activTemp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
		// The RTI field uses a fixed unit taken from the unit system source, and the label placed
		// to its right shows that unit's text.
		d_respTimeInd = new guiConstUnitDoubleField(UnitSystem.getSource(UnitSystem.RTI).getUnit());
		guiLabel activTempLab = new guiLabel(intl("Activation Temperature")+":");
		guiLabel respTimeIndLab = new guiLabel(intl("Response Time Index")+":");
		guiLabel respTimeIndULab = new guiLabel(d_respTimeInd.getUnit().toString());
		
		// Create properties panel
		
		guiPanel propPnl = new guiPanel(new GridBagLayout());
		// row advances only after the last cell of each line, giving five rows numbered 0 to 4.
		// The RTI line has three cells, so its post-increment sits on the unit label.
		int row = 0;
		
		GridBagUtil.add(propPnl, new guiLabel(intl("Heat Detector Model ID")+":"),
			0,row,
			1,1,
			0,0,
			6,12,
			0,
			0.0,0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(propPnl, d_name,
			1,row++,
			3,1,
			0,0,
			6,1,
			2,
			1.0,0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(propPnl, new guiLabel(intl("Description")+":"),
			0,row,
			1,1,
			0,0,
			6,12,
			0,
			0.0,0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(propPnl, d_fyi,
			1,row++,
			3,1,
			0,0,
			6,1,
			2,
			1.0,0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(propPnl, d_initTempCB,
			0,row,
			1,1,
			0,0,
			6,12,
			0,
			0.0,0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(propPnl, d_initTemp,
			1,row++,
			1,1,
			0,0,
			6,12,
			0,
			0.0,0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(propPnl, activTempLab,
			0,row,
			1,1,
			0,0,
			6,12,
			0,
			0.0,0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(propPnl, d_activTemp,
			1,row++,
			1,1,
			0,0,
			6,12,
			0,
			0.0,0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(propPnl, respTimeIndLab,
			0,row,
			1,1,
			0,0,
			6,12,
			0,
			0.0,0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(propPnl, d_respTimeInd,
			1,row,
			1,1,
			0,0,
			6,12,
			0,
			0.0,0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(propPnl, respTimeIndULab,
			2,row++,
			1,1,
			0,0,
			6,12,
			0,
			0.0,0.0,
			GridBagConstraints.WEST);
		
		GridBagUtil.addGlue(propPnl);
		
		LinkStatus.link(d_initTempCB, new Component[] {d_initTemp});
		
		// Pack properties panel into a tab
		
		propPnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(intl("Properties"), propPnl);
		tabs.addTab(intl("Advanced"), d_customPnl);
		
		// Pack tab into the parent
		
		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);
		
		// Initialize the LM
		
		init(new HeatLinkModel(""));
		setEnabled(false);
		setModified(false);
	}
	
	public HeatLinkModel commit(final HeatLinkModel hlm) {
		Task t = new AOneTimeTask() {
			public void run() { save(hlm); }
		};
		EltaBex.getApp().getMediator().getTaskManager().exec(t, intl("Edit Heat Detector Model"));
		setModified(false);
		
		return hlm;
	}
	
	private void save(HeatLinkModel hlm) {
		hlm.setFYI(d_fyi.getText());
		// Initial temperature is stored as null when the checkbox is clear, and init reads a null
		// back as an unticked box.
		UnitDouble initTemp = null;
		if (d_initTempCB.isSelected())
			initTemp = d_initTemp.getValue();
		hlm.setActivationTemp(d_activTemp.getValue());
		hlm.setRti(d_respTimeInd.getValue());
		hlm.setInitialTemp(initTemp);
		d_customPnl.save(hlm);
	}
	
	public guiPanel getEditorPanel() {
		return this;
	}

	public void init(HeatLinkModel hlm) {
		// A null model disables the panel and leaves the fields as they were, but the modified
		// flag is still cleared.
		setEnabled(hlm!=null);
		
		if (hlm!=null) {
			d_name.setText(hlm.getName());
			d_fyi.setText(hlm.getFYI());
			if (hlm.getInitialTemp() != null) {
				d_initTempCB.setSelected(true);
				d_initTemp.setValue(hlm.getInitialTemp());
			} else {
				d_initTempCB.setSelected(false);
				// With no stored initial temperature, the field shows 20 °C and the box is
				// cleared, so ticking it starts from that value. save ignores the field while the
				// box is unticked.
				d_initTemp.setValue(new UnitDouble(20.0, SI.CELSIUS));
			}			
			d_activTemp.setValue(hlm.getActivationTemp());
			d_respTimeInd.setValue(hlm.getRti());
			d_customPnl.load(hlm);
		}
		setModified(false);
	}

	public HeatLinkModel preview(HeatLinkModel previewObj) {
		// Unlike commit, this writes straight into previewObj with no task and no change to the
		// modified flag.
		save(previewObj);
		return previewObj;
	}
}
