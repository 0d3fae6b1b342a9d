package eltabex.gui.auditing;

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

import eltabex.Intl;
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

/**
 * Modal dialog that runs every enabled model check on a worker thread and then shows the collected
 * warnings in a table, with a button to select and frame the objects behind the chosen rows.
 */
public class RunModelCheckDlg extends guiDialog {

    private final PyroMod d_pyroMod;

    /**
     * Public constructor
     */
    public RunModelCheckDlg(Window owner, PyroMod pyroMod) {

        super(owner, Intl.intl("Model Check Results"), 16);
        d_pyroMod = pyroMod;

        setPreferredSize(new Dimension(900, 500));
        setSize(new Dimension(500, 300));
    }

    public void process() {

        // Dialog pane.
        guiPanel mainPanel = getDialogPane();
        mainPanel.setLayout(new MigLayout("hidemode 3, " + "align 50% 50%"));

        // Get the model check manager.
        ModelCheckManager modelCheckManager = d_pyroMod.getModelCheckMgr();

        // Initial compute labels / progress bar.
        DefaultBoundedRangeModel progressModel = new DefaultBoundedRangeModel();
        JProgressBar progressBar = new JProgressBar(progressModel);

        guiLabel processing = new guiLabel(Intl.intl("Running Model Checks..."));

        mainPanel.add(processing, "wrap");
        mainPanel.add(progressBar, "h 20, w 300");

        // Block actions until complete.
        EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
        // One secondary loop is used twice: first to wait for the worker thread, then to block
        // process() until the dialog closes. Both waits keep pumping events so the UI stays
        // responsive.
        SecondaryLoop waitLoop = eq.createSecondaryLoop();

        // Results report.
        WarningReport<ModelWarning> warningReport = new WarningReport<>(ModelWarning.class, new int[]{1, 2, 0, 3}, new String[]{Intl.intl("Name"), Intl.intl("Description"), Intl.intl("Value"), Intl.intl("Objects")}, 0);

        // Only enabled checks run, and the list is built before the thread starts, so the progress
        // maximum matches the number of checks that will report progress.
        List<ModelCheck> modelChecks = modelCheckManager.flatten(ModelCheck.class).stream().filter(mc -> mc.isEnabled()).collect(Collectors.toList());
        // The range runs from 1 to the check count. With zero enabled checks the maximum is below
        // the minimum, and the range model adjusts its values to stay consistent.
        progressModel.setMinimum(1);
        progressModel.setMaximum(modelChecks.size());

        // Model Check thread.
        Runnable execTask = () -> {

            try {
                addModelWarnings(warningReport, modelChecks, progressModel);
            } finally {
                // Exiting in finally releases the first enter() even when a check throws. Without
                // it process() would wait forever.
                waitLoop.exit();
            }
        };
        // The checks run off the event thread. The progress model is updated from this thread, not
        // the event thread.
        new Thread(execTask).start();

        // Wait for the model checks to complete.
        waitLoop.enter();

        // Warning Dialog.
        WarningDlg<ModelWarning> warningDlg = new WarningDlg<>(EltaBex.getApp().getActiveFrame(), Intl.intl("Model Check Results"), null, warningReport, 16, WarningDlg.Severity.INFO);

        // Create the "show selected objects" button.
        JButton resetToSelectedBtn = new JButton(Intl.intl("Show Selected Objects"));
        resetToSelectedBtn.setToolTipText(Intl.intl("Reset the view to the objects that may have caused the problems."));

        // Create the consumer to select the objects.
        BiConsumer<List<IPyroObject>, ActionEvent> selectObjs = (objs, e) -> SwingUtilities.invokeLater(() -> {

            // Pause updates until we complete.
            d_pyroMod.pauseUpdates();

            try {
                // Define the selected items.
                d_pyroMod.getSelectionModel().clearSelection();
                d_pyroMod.getSelectionModel().selectAll(objs);

                // Run the 'reset to selected' action.
                ModelView mv = EltaBex.getApp().getModelView();
                guiAction action = mv.getResetToSelectedAction();
                action.actionPerformed(e);
            } finally {
                // Updates resume even if selection or the view action throws, so the model is
                // never left paused.
                d_pyroMod.resumeUpdates();
            }
        });

        // Add action listener.
        resetToSelectedBtn.addActionListener(e -> {

            // Get list of selected warnings.
            List<ModelWarning> warnings = warningDlg.getSelectedWarnings();
            // The table shows a message and does nothing else when no row is selected or the
            // selected rows name no objects.
            if (warnings.isEmpty()) {
                JOptionPane.showMessageDialog(warningDlg, Intl.intl("Select at least one row first."), Intl.intl("Select a Row"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Extract associated objects
            List<IPyroObject> objs = warnings.stream().flatMap(warning -> warning.causeObjs.stream()).collect(Collectors.toList());
            if (objs.isEmpty()) {
                JOptionPane.showMessageDialog(warningDlg, Intl.intl("There are no objects associated with the selected rows."), Intl.intl("No Objects"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Select and modify the model view
            selectObjs.accept(objs, e);
        });
        warningDlg.getActionPanel().add(resetToSelectedBtn, 0);

        // Observer to remove warnings when the respective object is removed from the model.
        IEventObserver cancelObserver = (events) -> {

            IEventRecord<IPyroObject> oevts = events.getEvents(IPyroObject.class);
            if (oevts.hasRemovedObjs()) {

                // Remove model warnings.
                Set<IPyroObject> removed = oevts.getRemovedObjs();
                // Drops every warning that refers to any object just removed from the model, so
                // the button never selects deleted objects.
                warningDlg.removeIf(err -> err.causeObjs.stream().anyMatch(removed::contains));
            }
        };
        // The observer lives only as long as this dialog. It is removed in windowClosed, or it
        // would keep a reference to the dialog and keep filtering a closed table.
        d_pyroMod.getEvents().addObserver(cancelObserver);

        // Listen for the window close event.
        resetToSelectedBtn.setVisible(true);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {

                // Remove observer.
                d_pyroMod.getEvents().removeObserver(cancelObserver);

                // Releases the second enter() at the end of process(). If windowClosed never
                // fires, process() never returns.
                waitLoop.exit();
            }
        });

        // Hide the progress labels.
        processing.setVisible(false);
        progressBar.setVisible(false);

        // The warning dialog's own pane is placed inside this dialog; the WarningDlg window itself
        // is not shown here.
        mainPanel.add(warningDlg.getDialogPane());

        // Set window size if we have rows.
        if (!warningReport.isEmpty()) {

            // Set size.
            int width = Integer.min(mainPanel.getPreferredSize().width, this.getPreferredSize().width);
            // Width is the smaller of the content width and this dialog's preferred 900; for
            // example, content 1200 wide gives 900.
            setSize(width, mainPanel.getPreferredSize().height);
            setLocationRelativeTo(getParent());

        } // Resize the table columns to take up the available width.
        else {
            warningDlg.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        }

        // Block until the dialog is closed.
        waitLoop.enter();
    }

    /**
     * Runs on the worker thread. Progress starts at the model's current value, which is the
     * minimum of 1 set above. Each finished check increments it, so after n checks the last value
     * set is n.
     */
    private void addModelWarnings(WarningReport<ModelWarning> warningReport, List<ModelCheck> modelChecks, DefaultBoundedRangeModel progressModel) {

        // Add warnings.
        int i = progressModel.getValue();
        for (ModelCheck modelCheck : modelChecks) {

            Collection<ModelWarning> warnings = modelCheck.getModelWarnings(d_pyroMod);
            for (ModelWarning warning : warnings) {
                warningReport.addWarning(warning);
            }

            // Indicate progress.
            progressModel.setValue(i++);
        }
    }
}
