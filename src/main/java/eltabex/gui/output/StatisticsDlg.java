package eltabex.gui.output;

import static eltabex.Intl.intl;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.EltaBex;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.StatisticMgr;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

/**
 * Modal manager for the measurement statistics of a model: they are listed, edited, renamed and
 * deleted here. The actions work only after init supplies the manager.
 */
public class StatisticsDlg extends ManagerDlg<IMeasurementStat, StatisticMgr> {
	private static final long serialVersionUID = -8270148939613575036L;

	private final Action[] d_actions;
	private final StatisticsPanel d_editor;
	private StatisticMgr d_statMgr;

	public StatisticsDlg(JFrame owner) {
		super(owner, intl("Edit Statistics"), true);

		// updateActions and init use positions in this array (0 rename, 1 delete)
		d_actions = new Action[] {
			new RenameAction<>(this, intl("statistic")),
			new DeleteAction()
		};
		d_editor = new StatisticsPanel(EltaBex.getApp().getMediator());

		setPreviewTypes("DEVC");
	}

	private void updateActions() {
		// Rename and delete stay off until init supplies a manager and a row is selected; -1 means
		// no selection.
		boolean sel = d_statMgr != null && getList().getSelectedIx() > -1;
		d_actions[0].setEnabled(sel);
		d_actions[1].setEnabled(sel);
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}

	@SuppressWarnings("unchecked")
	public void init(StatisticMgr statMgr, IMeasurementStat stat) {
		d_statMgr = statMgr;
		((RenameAction<IMeasurementStat, StatisticMgr>) d_actions[0]).init(statMgr);
		super.init(d_statMgr, d_editor, d_actions, stat);
		// The buttons follow the selection that init may have made.
		updateActions();
	}
}
