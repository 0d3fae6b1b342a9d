/*
 * Runs each enabled model check on a background thread while this dialog shows a progress bar,
 * then replaces the progress display with the pane of a WarningDlg listing the collected
 * ModelWarnings. process() holds its caller twice on one SecondaryLoop, which keeps dispatching
 * events: first until the worker thread ends, then until this dialog is closed. A button added to
 * the results selects the cause objects of the chosen rows in the model and resets the view to
 * them. While the dialog is open, an observer on the model's events drops rows whose cause objects
 * are removed.
 */
package eltabex.gui.auditing;

import static eltabex.Intl.intl;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.auditing.ModelWarning;
import eltabex.mv.ModelView;

import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.WarningReport;

public class RunModelCheckDlg extends guiDialog {

  /**
   * Model that supplies the model check manager, and whose selection, update pausing and event
   * channel the results view uses.
   */
  private final PyroMod d_pyroMod;

  /**
   * The 900x500 preferred size later caps the width once warnings are shown, and the 500x300 size
   * only holds the progress display.
   */
  public RunModelCheckDlg(Window owner, PyroMod pyroMod) {
    super(owner, intl("Model Check Results"), 16);
    d_pyroMod = pyroMod;
    setPreferredSize(new Dimension(900, 500));
    setSize(new Dimension(500, 300));
  }

  /**
   * Returns only after this dialog has been closed, because the second waitLoop.enter() ends only
   * in windowClosed.
   */
  public void process() {
    guiPanel mainPanel = getDialogPane();
    // Center the content of the dialog
    mainPanel.setLayout(new MigLayout("hidemode 3, align 50% 50%"));
    ModelCheckManager modelCheckManager = d_pyroMod.getModelCheckMgr();

    DefaultBoundedRangeModel progressModel = new DefaultBoundedRangeModel();
    JProgressBar progressBar = new JProgressBar(progressModel);
    guiLabel processing = new guiLabel(intl("Running Model Checks..."));
    mainPanel.add(processing, "wrap");
    mainPanel.add(progressBar, "h 20, w 300");

    EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
    SecondaryLoop waitLoop = eq.createSecondaryLoop();
    // Build ModelWarning information and append to result, once complete exit the wait loop
    WarningReport<ModelWarning> warningReport =
        new WarningReport<>(ModelWarning.class, new int[] {1, 2, 0, 3},
            new String[] {intl("Name"), intl("Description"), intl("Value"), intl("Objects")}, WarningReport.SORT_NONE);
    // Only enabled checks are run, and their count sets the range of the progress bar.
    List<ModelCheck> modelChecks = modelCheckManager.flatten(ModelCheck.class).stream()
        .filter(mc -> mc.isEnabled()).collect(Collectors.toList());
    // Raising the minimum to 1 also raises the model's value to 1, so addModelWarnings starts
    // counting there. With three checks, the bar reads 1, 2 and 3 after each check and ends at the
    // maximum.
    progressModel.setMinimum(1);
    progressModel.setMaximum(modelChecks.size());
    // The finally block exits the loop even if a check throws, so process() cannot stay stuck at
    // the first enter().
    Runnable execTask = () -> {
      try {
        addModelWarnings(warningReport, modelChecks, progressModel);
      } finally {
        waitLoop.exit();
      }
    };
    new Thread(execTask).start(); // Execute model checks and add results to warning report
    waitLoop.enter(); // Wait for all processing to finish

    // Only this WarningDlg's dialog pane, action panel and selection are used here, and its pane
    // is moved into this dialog further down.
    WarningDlg<ModelWarning> warningDlg = new WarningDlg<>(EltaBex.getApp().getActiveFrame(),
        intl("Model Check Results"), null, warningReport, 16,
        WarningDlg.Severity.INFO);
    JButton resetToSelectedBtn = new JButton(intl("Show Selected Objects"));
    resetToSelectedBtn
        .setToolTipText(intl("Reset the view to the objects that may have caused the problems."));
    // Runs later through invokeLater. Updates stay paused while the selection is replaced and the
    // view is reset, and the finally block resumes them even if either step throws.
    BiConsumer<List<IPyroObject>, ActionEvent> selectObjs = (objs, e) -> {
      SwingUtilities.invokeLater(() -> {
        d_pyroMod.pauseUpdates();
        try {
          d_pyroMod.getSelectionModel().clearSelection();
          d_pyroMod.getSelectionModel().selectAll(objs);
          ModelView mv = EltaBex.getApp().getModelView();
          guiAction action = mv.getResetToSelectedAction();
          action.actionPerformed(e);
        } finally {
          d_pyroMod.resumeUpdates();
        }
      });
    };
    // Gathers the cause objects of every selected row in order, so an object shared by several
    // rows is passed on more than once.
    resetToSelectedBtn.addActionListener((e) -> {
      List<ModelWarning> warnings = warningDlg.getSelectedWarnings();
      if (warnings.isEmpty()) {
        JOptionPane.showMessageDialog(warningDlg, intl("Select at least one row first."),
            intl("Select a Row"), JOptionPane.WARNING_MESSAGE);
        return;
      }
      List<IPyroObject> objs =
          warnings.stream().flatMap(warning -> warning.causeObjs.stream()).collect(Collectors.toList());
      if (objs.isEmpty()) {
        JOptionPane.showMessageDialog(warningDlg,
            intl("There are no objects associated with the selected rows."),
            intl("No Objects"), JOptionPane.WARNING_MESSAGE);
        return;
      }
      selectObjs.accept(objs, e);
    });
    warningDlg.getActionPanel().add(resetToSelectedBtn, 0);
    // When objects leave the model, this drops every row that names one of them as a cause, which
    // keeps the listed rows in step with the model.
    IEventObserver cancelObserver = (events) -> {
      IEventRecord<IPyroObject> oevts = events.getEvents(IPyroObject.class);
      if (oevts.hasRemovedObjs()) {
        Set<IPyroObject> removed = oevts.getRemovedObjs();
        warningDlg.removeIf(err -> err.causeObjs.stream().anyMatch(removed::contains));
      }
    };
    d_pyroMod.getEvents().addObserver(cancelObserver);
    resetToSelectedBtn.setVisible(true);

    // Closing the dialog detaches the observer and ends the second wait, which lets process()
    // return.
    addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent e) {
        d_pyroMod.getEvents().removeObserver(cancelObserver);
        waitLoop.exit();
      }
    });

    processing.setVisible(false); // No longer processing
    progressBar.setVisible(false); // No longer processing
    // The hidden label and bar take no space because the layout uses hidemode 3.
    mainPanel.add(warningDlg.getDialogPane());

    // Resize warning report based on if there were warnings found or not
    if (!warningReport.isEmpty()) {
      // With warnings, the width is the panel's preferred width capped at this dialog's 900
      // preferred width, the height follows the panel, and the dialog is re-centred. With no
      // warnings, the size stays and the columns are stretched to fill the table.
      int width = Integer.min(mainPanel.getPreferredSize().width, getPreferredSize().width);
      setSize(width, mainPanel.getPreferredSize().height);
      setLocationRelativeTo(getParent());
    } else {
      warningDlg.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }

    waitLoop.enter(); // Will be exited when this dialog is closed
  }

  /**
   * Runs on the worker thread. Each check's warnings are added in check order, and then the
   * progress value is set to the number of checks done so far.
   */
  private void addModelWarnings(WarningReport<ModelWarning> warningReport,
      List<ModelCheck> modelChecks, DefaultBoundedRangeModel progressModel) {
    int i = progressModel.getValue();
    for (ModelCheck modelCheck : modelChecks) {
      Collection<ModelWarning> warnings = modelCheck.getModelWarnings(d_pyroMod);
      for (ModelWarning warning : warnings) {
        warningReport.addWarning(warning);
      }
      progressModel.setValue(i++); // Increment Progress bar by 1
    }
  }
}
