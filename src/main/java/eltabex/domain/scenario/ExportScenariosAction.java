package eltabex.domain.scenario;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.SimParams;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.MpiUtil;
import eltabex.gui.actions.FdsIoUtil;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.MultiSelectTableWithSearch;
import thunderheadeng.gui.Win32;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/**
 * Writes one FDS input file per selected scenario, then a Windows batch file that runs them all
 * one after another.
 */
public class ExportScenariosAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    
    final EltaBex d_app;
    
    public ExportScenariosAction(EltaBex app) {
        d_app = app;
        putValue(NAME, Intl.intl("Export Scenarios..."));

        putValue(SHORT_DESCRIPTION, Intl.intl("Batch Export Scenario FDS Files"));
        putValue(LONG_DESCRIPTION, Intl.intl("Batch Export Scenario FDS Files"));
    }
 
    @Override
    public void actionPerformed(ActionEvent e) {
        run(d_app);
    }
    
    @SuppressWarnings("resource")
    private static void run(EltaBex app) {
        PyroMod pyMod = app.getMediator();

        // Save the PSM file. If the user cancels, abort operation.
        if (!app.doSave(true))
            return;
        // The PSM file name is the base for every CHID and output path below, so the file has to
        // be saved first.
        File psmFile = new File(app.getFilename());

        // Validate the model.
        if (!FdsIoUtil.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI))
            return;

        // Create the Scenario selection dialog
        guiDialog scenarioChooser;
        scenarioChooser = new guiDialog(app.getMainFrame(), 
                Intl.intl("Export Scenarios"), 9);
        Collection<Scenario> availableScenarios = pyMod.getScenarios().flatten();
        MultiSelectTableWithSearch<Scenario> dataTable = new MultiSelectTableWithSearch<>(
                Intl.intl("Scenario (CHID)"), 
                (obj) -> {
                    String chid = FDSRenderer.generateChid(psmFile.getName(), obj.getName());
                    return String.format("%s (%s)", obj.getName(), chid);
                });
        // Every scenario is selected by default.
        dataTable.setObjs(availableScenarios, availableScenarios);

        // Add the controls into the dialog.
        Container dlgComp = scenarioChooser.getDialogPane();
        dlgComp.setLayout(new MigLayout("fill, insets 0", "", 
                "[]6[grow]"));
        dlgComp.add(new guiLabel(Intl.intl("Select Scenarios to Export:")), "wrap");
        dlgComp.add(dataTable.getEditor(), "grow");
        scenarioChooser.setResizable(true);

        // Show the dialog. If the user clicks Cancel, abort operation.
        if (scenarioChooser.doModal() != guiDialog.OK)
            return;

        // Get the list of selected Scenarios
        Collection<Scenario> scenariosToExport = availableScenarios
                .stream()
                .filter((obj) -> dataTable.isSelected(obj))
                .collect(Collectors.toList());

        // Check to see if the output files already exist. If so, warn the
        // user.
        List<String> overwriteWarnings = new ArrayList<>();
        for (Scenario scenario : scenariosToExport) {
            String chid = FDSRenderer.generateChid(psmFile.getName(), scenario.getName());
            File fdsInputFile = FdsIoUtil.getDefaultFDSInputFile(psmFile, chid);
            File [] files = FdsIoUtil.getFDSFiles(fdsInputFile);
            boolean willOverwrite = Arrays.stream(files)
                    .anyMatch((f) -> f.exists());
            if (willOverwrite) {
                // Only the folder of each scenario that already has output is recorded, and only
                // the first folder is named in the prompt.
                overwriteWarnings.add(fdsInputFile.getParent());
            }
        }

        if (!overwriteWarnings.isEmpty()) {
            String msg = String.format(Intl
                    .intl("Output already exists in %s.%n" + "Would you like to overwrite and continue?"),
                    overwriteWarnings.get(0));
            int choice = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Overwrite Output?"),
                    JOptionPane.YES_NO_OPTION);
            if (JOptionPane.YES_OPTION != choice) {
                return;
            }
        }

        // Export the FDS files for the selected Scenarios.
        activateAndPerform(pyMod, scenariosToExport, (scenario) -> {

            // Generate FDS file name for this Scenario and create its
            // directory if needed.
            String chid = FDSRenderer.generateChid(psmFile.getName(), scenario.getName());
            File fdsInputFile = FdsIoUtil.getDefaultFDSInputFile(psmFile, chid);
            // The scenario's output directory is created before writing if it is missing.
            if (!fdsInputFile.getParentFile().exists()) {
                fdsInputFile.getParentFile().mkdirs();
            }

            // Write the FDS file to disk
            boolean result = app.writeFDSFile(fdsInputFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI);
            if (!result) {
                JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("Unable to write FDS file."));
                // This return only ends the current scenario's step; later scenarios are still
                // written.
                return;
            }
        });

        // Get the paths to the required executables.
        File fdsExeFile = new File(PyroPrefs.getFDSLocation());
        File runfdsFile = new File(PyroPrefs.getRunFDSLocation());
        File mpiexecFile = new File(PyroPrefs.getMPIExecLocation());

        // Get the set of enclosing folders of the above files, kept unique.
        // Use a LinkedHashSet so we don't lose ordering.
        Set<String> envPath = new LinkedHashSet<>();
        envPath.add(runfdsFile.getParent());
        envPath.add(mpiexecFile.getParent());
        envPath.add(fdsExeFile.getParent());
        // If WINDIR is unset, a null entry and the text "null\system32" are added here.
        envPath.add(System.getenv("WINDIR"));
        envPath.add(System.getenv("WINDIR") + "\\system32");

        // Open batch file for writing. It is placed next to the PSM file and
        // named run_scenarios-<CHID>.bat.
        String sharedChid = FDSRenderer.generateChid(psmFile.getName(), null);
        String runnerFn = String.format("run_scenarios-%s.bat", sharedChid);
        File batFile = new File(psmFile.getParentFile(), runnerFn);
        try (PrintWriter writer = new PrintWriter(batFile, StandardCharsets.US_ASCII.name())) {

            // Turn off output, and print a "greeting" message.
            writer.println("@SETLOCAL");
            writer.println("@ECHO off");
            writer.println("@ECHO [%~n0] Beginning at %time%");
            writer.println();

            // This adds the folders of FDS, RunFDS.bat, MPIEXEC.EXE and the
            // Windows system folders to the PATH, so they don't need to be
            // "hard-coded" in the batch file.
            writer.println("SET PATH=");
            for (String folder : envPath) {
                writer.println("SET PATH=%PATH%;" + folder);
            }
            writer.println();

            // Set some environment variables using MpiUtil.getMpiEnvEx().
            SimParams.OpenMp omp = pyMod.getSimParams().getOpenMp();
            FDSRunMonitor.OpenMpOptions ompOpts = new FDSRunMonitor.OpenMpOptions(omp.getOmpNumThreadsMPIFlag(), omp.getOmpNumThreadsMPI(),
                    omp.getOmpStacksizeFlag(), omp.getOmpStacksize());
            Map<String, String> envEx = MpiUtil.getMpiEnvEx(ompOpts);
            for (Map.Entry<String, String> entry : envEx.entrySet()) {
                writer.println(String.format("SET %s=%s", entry.getKey(), entry.getValue()));
            }
            writer.println();

            // Write the commands to execute FDS for each Scenario.
            activateAndPerform(pyMod, scenariosToExport, (scenario) -> {

                // Determine the number of processes to use.
                String mpiProcRuleStr = PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT);
                GridProcessUtil.PROC_COUNT processRule = GridProcessUtil.getProcCountForString(mpiProcRuleStr);
                int enabledGrids = (int) pyMod.getGridManager().flatten().stream().filter((g) -> g.isEnabled())
                        .count();
                int numProcs = MpiUtil.getNumProcs(processRule, enabledGrids);

                String chid = FDSRenderer.generateChid(psmFile.getName(), scenario.getName());
                File fdsInputFile = FdsIoUtil.getDefaultFDSInputFile(psmFile, chid);
                writer.println();
                writer.println("ECHO [%~n0] Scenario \"" + scenario.getName() + "\" beginning at %time%");
                // PUSHD changes into the scenario's folder, so the input file can be passed by
                // name only.
                writer.println("PUSHD " + strToBatArg(fdsInputFile.getParentFile().getName()));
                writer.println(String.format("%s %s -n %s -localonly %s %s", strToBatArg(runfdsFile.getName()),
                        strToBatArg(mpiexecFile.getName()), Integer.toString(numProcs),
                        strToBatArg(fdsExeFile.getPath()), strToBatArg(fdsInputFile.getName())));
                writer.println("POPD");
            });
            writer.println();
            writer.println("ECHO [%~n0] Completed at %time%");
            // pause keeps the console window open after the last run.
            writer.println("pause");
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(app.getMainFrame(), e.getLocalizedMessage());
            return;
        }

        // Open the Windows Explorer window at the batch file. No feedback is
        // required.
        try {
            Win32.openExplorerToItem(batFile);
        } catch (IOException e) {
            e.printStackTrace();
            if (Application.isVerbose()) {
                JOptionPane.showMessageDialog(app.getMainFrame(), e.getLocalizedMessage());
            }
            return;
        }

    }

    /**
     * Activates each item in turn and runs func, then restores the scenario that was active
     * before. Updates are paused for the whole loop.
     */
    private static void activateAndPerform(PyroMod pyMod, Collection<Scenario> items, Consumer<Scenario> func) {
        // Pause the PyroMod updates while switching Scenarios. Remember the
        // originally active Scenario so we can restore that upon completion.
        pyMod.pauseUpdates(false);
        // If func throws, the original scenario is not restored and updates stay paused.
        Scenario original = pyMod.getScenarios().getActive();

        for (Scenario obj : items) {
            pyMod.getScenarios().setActive(obj);
            func.accept(obj);
        }

        pyMod.getScenarios().setActive(original);
        pyMod.resumeUpdates();
    }

    /**
     * Surround {@code str} with quotes in case it contains spaces. Note that we
     * do not handle the case where {@code str} contains quotes.
     * 
     * @param str
     *            The string to "quotify".
     * @return Either {@code str} or a copy of {@code str} wrapped in quotes if
     *         necessary.
     */
    private static String strToBatArg(String str) {
        // Only spaces cause quoting; quotes inside str are not escaped.
        if (str.contains(" ")) {
            return "\"" + str + "\"";
        } else {
            return str;
        }
    }
}
