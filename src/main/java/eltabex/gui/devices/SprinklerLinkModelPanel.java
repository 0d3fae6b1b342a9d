/*
 * Edits one sprinkler link model in a two-tab Swing panel: a grid of property fields and a custom
 * panel under "Advanced". The constructor builds the layout, then loads a blank model and disables
 * itself until a real model arrives. `init` copies a model's values into the fields. `save` copies
 * them back, writing a null initial temperature whenever the check box is clear. `preview` calls
 * `save` directly on the object it gets, while `commit` runs `save` inside a one-time task given
 * to the application's task manager and then clears the modified flag.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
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

public class SprinklerLinkModelPanel extends guiPanel implements IEditor<SprinklerLinkModel>
{
	private static final long serialVersionUID = -3162190571986760271L;
	private final SprinklerLinkModelMgr d_sprinklerLMMgr;
	private final guiDialog d_parent;
	private final UnitSystem d_currentUS;
	private final guiCheckBox d_initTempCB;
	private final ValueField<UnitDouble> d_initTemp;
	private final ValueField<UnitDouble> d_activTemp;
	private final guiConstUnitDoubleField d_respTimeInd;
	private final guiConstUnitDoubleField d_cFactor;
	private final CustomFDSPanel d_customPnl;
	private final guiTextField d_name;
	private final guiTextField d_fyi;
	
	public SprinklerLinkModelPanel(guiDialog parent)
	{
		guiLabel lab;
		EltaBex pySim      = EltaBex.getApp();
		PyroMod pyMod      = pySim.getMediator();
		d_sprinklerLMMgr   = pyMod.getSprinklerLinkModels();
		d_currentUS        = pySim.getUnitSystem();
		
		d_parent           = parent;
		d_name             = new guiTextField(); d_name.setEditable(false);
		d_fyi              = new guiTextField();
		// The custom panel handles the "Advanced" tab; it is filled from and written back to the
		// same model by `init` and `save`.
		d_customPnl        = new CustomFDSPanel(6);

		d_initTempCB       = new guiCheckBox(Intl.intl("Initial Temperature")+":");
		// Both temperature fields take the unit system's source temperature unit, so values are
		// entered in that unit.
		d_initTemp         = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
		d_activTemp        = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
		// RTI and C factor use fixed-unit fields, so their units are shown by separate labels in
		// the third grid column.
		d_respTimeInd      = new guiConstUnitDoubleField(UnitSystem.getSource(UnitSystem.RTI).getUnit());
		d_cFactor          = new guiConstUnitDoubleField(UnitSystem.getSource(UnitSystem.C_FACTOR).getUnit());

		// Create panel
		guiLabel activTempLab  = new guiLabel(Intl.intl("Activation Temperature")+":");
		guiLabel respTimeIndLab = new guiLabel(Intl.intl("Response Time Index")+":");
		guiLabel cFactorLab    = new guiLabel(Intl.intl("C Factor")+":");
		guiLabel respTimeIndULab = new guiLabel(d_respTimeInd.getUnit().toString());
		guiLabel cFactorULab   = new guiLabel(d_cFactor.getUnit().toString());
		
		guiPanel propPnl = new guiPanel(new GridBagLayout());
		int row = 0;

		lab = new guiLabel(Intl.intl("Sprinkler Link Model ID")+":");
		GridBagUtil.add(propPnl, lab,  0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		// Each grid row ends with `row++` on its last cell, so the next label starts on a new row.
		GridBagUtil.add(propPnl, d_name, 1, row++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0.0, 17);

		lab = new guiLabel(Intl.intl("Description")+":");
		GridBagUtil.add(propPnl, lab,  0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(propPnl, d_fyi, 1, row++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0.0, 17);
		
		GridBagUtil.add(propPnl, d_initTempCB, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(propPnl, d_initTemp, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);

		GridBagUtil.add(propPnl, activTempLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(propPnl, d_activTemp, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);

		GridBagUtil.add(propPnl, respTimeIndLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(propPnl, d_respTimeInd, 1, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(propPnl, respTimeIndULab, 2, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);

		GridBagUtil.add(propPnl, cFactorLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(propPnl, d_cFactor, 1, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(propPnl, cFactorULab, 2, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
		
		GridBagUtil.addGlue(propPnl);
		LinkStatus.link(d_initTempCB, new Component[]{d_initTemp});
		propPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		
		JTabbedPane tpane = new JTabbedPane();
		tpane.addTab(Intl.intl("Properties"), propPnl);
		tpane.addTab(Intl.intl("Advanced"), d_customPnl);

		this.add(tpane, BorderLayout.CENTER);
		
		// Load 
		init(new SprinklerLinkModel(""));
		this.setEnabled(false);
		this.setModified(false);
	}
	
	@Override
	public SprinklerLinkModel commit(final SprinklerLinkModel slm)
	{
		// `slm` is final so the anonymous task can capture it; the model is only changed when the
		// task manager runs the task.
		Task t = new AOneTimeTask(){
			 
			@Override public void run()
			{ save(slm); }			
		};
		EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Sprinkler Link Model"));
		
		// The flag is cleared and the same object returned right after handing the task to `exec`.
		this.setModified(false);
		return slm;
	}
	
	@Override
	public SprinklerLinkModel preview(SprinklerLinkModel previewObj)
	{
		// This writes into the given object without going through the task manager, so no task is
		// recorded for a preview.
		save(previewObj);
		return previewObj;
	}
	
	private void save(SprinklerLinkModel slm)
	{
		slm.setFYI(d_fyi.getText());

		// `initTemp` stays null while the box is clear, so a value still shown in the field (such
		// as the 20 °C placeholder) is not stored.
		UnitDouble initTemp = null;
		if (d_initTempCB.isSelected())
			initTemp = d_initTemp.getValue();
		
		slm.setCFactor(d_cFactor.getValue());
		slm.setActivationTemp(d_activTemp.getValue());
		slm.setRti(d_respTimeInd.getValue());
		slm.setInitialTemp(initTemp);
		
		// The custom panel writes after the core properties.
		d_customPnl.save(slm);
	}

	@Override
	public guiPanel getEditorPanel()
	{ return this; }
	
	@Override
	public void init(SprinklerLinkModel slm)
	{
		// For a null model the panel is disabled and the fields keep their previous contents, but
		// the modified flag is still cleared.
		this.setEnabled(slm != null);
		
		if (slm != null){
			d_name.setText(slm.getName());
			d_fyi.setText(slm.getFYI());

			if (slm.getInitialTemp() != null){
				d_initTempCB.setSelected(true);
				d_initTemp.setValue(slm.getInitialTemp());
			}
			else{
				d_initTempCB.setSelected(false);
				// A model without an initial temperature shows 20 °C with the box clear. Saving
				// without ticking it writes null again, so the placeholder never reaches the
				// model.
				d_initTemp.setValue(new UnitDouble(20., SI.CELSIUS));
			}
			d_activTemp.setValue(slm.getActivationTemp());
			d_respTimeInd.setValue(slm.getRti());
			d_cFactor.setValue(slm.getCFactor());
			
			d_customPnl.load(slm);
		}
		this.setModified(false);
	}

	
	
}
