/*
 * Builds the Swing actions that start an FDS simulation on one process, in parallel with MPI, on a
 * cluster of hosts or in the cloud, plus resume variants of the first three. A click runs
 * actionPerformed, which calls prepare on the Swing thread. prepare finds the model file, picks
 * the files to write, asks before overwriting existing output and creates the output directory. It
 * then records an FDSRun in the model, lets the subclass change the model, saves, and writes a
 * zipped model copy next to the output. Only if prepare ends without cancellation does the action
 * start itself on a new thread, where run writes the FDS input file to d_outFile and hands it to
 * an FDSRunMonitor.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.SimParams;
import eltabex.gui.CancelledException;
import eltabex.gui.CloudFDSDlg;
import eltabex.gui.ClusterFDSDlg;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PyroGuiUtil;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.theTimer;

public class RunFdsActions {

    private static final Logger LOGGER = Logger.getLogger(RunFdsActions.class.getName());
    /**
     * Shared instances: each action keeps its d_outFile across clicks, so the value run reads on
     * the worker thread is the one set by the latest prepare on that instance.
     */
    public static final RunFDSAction RUN_FDS_ACTION = new RunFDSAction();
    public static final ResumeFDSAction RESUME_FDS_ACTION = new ResumeFDSAction();
    public static final RunFDSmpiAction RUN_FDS_MPI_ACTION = new RunFDSmpiAction();
    public static final ResumeFDSmpiAction RESUME_FDS_MPI_ACTION = new ResumeFDSmpiAction();
    public static final RunFDSClusterAction RUN_FDS_CLUSTER_ACTION = new RunFDSClusterAction();
    public static final ResumeFDSClusterAction RESUME_FDS_CLUSTER_ACTION = new ResumeFDSClusterAction();
    public static final RunFDSCloudAction RUN_FDS_CLOUD_ACTION = new RunFDSCloudAction();

    /**
     * Extends guiAction so it can be placed on menus and toolbars, and implements Runnable so
     * actionPerformed can start the same object on a background thread once preparation succeeds.
     */
    public static abstract class ARunFDSAction extends guiAction implements Runnable {

        private static final long serialVersionUID = -6295012538846486394L;
        /**
         * Stored in the FDSRun that prepare records on the model as its last run.
         */
        private final FDSRun.Mode d_mode;
        /**
         * First of the files returned by getFilesToWrite, set in prepare before the thread starts;
         * it is the FDS input file, and its parent is the output directory.
         */
        protected File d_outFile;

        /**
         * Constructor for abstract class.
         */
        public ARunFDSAction(String name, Icon icon, FDSRun.Mode mode) {
            super(name, icon);
            // The tooltip is set from the action's name at construction; the resume subclasses
            // change NAME afterwards without updating it.
            putValue(SHORT_DESCRIPTION, getName());
            d_mode = mode;
        }

        /**
         * Default input location derived from the model and its file; the cluster action overrides
         * this to prefer previously used locations.
         */
        public File getFdsInputFile(File pyroFile, PyroMod pyMod) {
            return FdsIoUtil.getDefaultFDSInputFile(pyMod, pyroFile);
        }

        /**
         * The first element of the returned array becomes d_outFile, and its parent directory is
         * named in the overwrite prompt and receives the model copy.
         */
        protected File[] getFilesToWrite(File pyroFile) throws CancelledException {
            return FdsIoUtil.getFDSFiles(getFdsInputFile(pyroFile, EltaBex.getApp().getMediator()));
        }

        /**
         * Hook called by prepare after the new FDSRun is set on the model and while model updates
         * are paused; the default makes no changes.
         */
        protected void makeModelChanges(PyroMod model) throws CancelledException {
        }

        /**
         * When false, existing output never causes a prompt, and neither does the long-name
         * warning, because that text is only shown together with the overwrite question.
         */
        protected boolean showOverwriteWarn() {
            return true;
        }

        /**
         * Returns normally when nothing needs confirming or the user answers Yes; any other answer
         * throws CancelledException so prepare stops before creating directories or writing files.
         */
        private void getOverwriteWarning(File pyroFile, File[] files, EltaBex app) throws CancelledException {
            List<File> existingFiles = new ArrayList<File>();
            // Keeps the text before the first dot of the model file name, so "fire.test.ext" gives
            // "fire".
            String fileName = pyroFile.getName().split("\\.")[0];
            String message = "";

            // With a base name of, say, 60 characters the warning paragraph is put in front of the
            // overwrite question; %1$d puts 50 into each of its three placeholders.
            if (fileName.length() > 50) {
                message = Intl.intl(String.format("Warning: Your filename is longer than %1$d characters.\n"
                        + "Differences in filename past the %1$dth character "
                        + "will be dropped in the CHID parameter.\n"
                        + "This may result in overwriting of existing data if the "
                        + "first %1$d characters are the same "
                        + "as existing output data filenames.\n\n", 50));
            }
            for (File file : files) {
                if (file.exists()) {
                    existingFiles.add(file);
                }
            }

            // Only files that already exist count; if none exist, the method returns without any
            // dialog even when the name is long.
            if (!existingFiles.isEmpty() && showOverwriteWarn()) {
                message = message.concat(String.format(Intl.intl("Output already exists in %s.%n"
                        + "Would you like to overwrite and continue?"), files[0].getParent()));
                int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), message,
                        Intl.intl("Overwrite Output?"), JOptionPane.YES_NO_OPTION);
                // Choosing No or closing the dialog both count as cancelling.
                if (option != JOptionPane.YES_OPTION) {
                    throw new CancelledException();
                }
            }
        }

        /**
         * Performs the steps necessary to prepare EltaBex to start FDS. This
         * method is run in the Swing thread before a new thread is created to
         * run the simulation. It gets the EltaBex file (prompting for it if
         * needed), gets the files to write, warns about overwriting existing
         * output, creates the output directory, asks the subclass to make any
         * necessary changes to the model, saves the EltaBex file if necessary
         * and writes a zipped copy of the EltaBex file to the output directory.
         */
        private void prepare() throws IOException, CancelledException {
            // Every failure path that the user should see as a cancellation ends in
            // CancelledException, which actionPerformed swallows silently.
            EltaBex app = EltaBex.getApp();

            File pyroFile = null;

            //get the EltaBex file, prompting for it if needed
            if (app.getPromptOnNextSave()) {
                // A model that has not been saved yet must be given a file first; backing out of
                // the save dialog cancels the whole run.
                pyroFile = app.promptSaveFile();
                if (pyroFile == null) {
                    throw new CancelledException();
                }
            } else {
                pyroFile = new File(app.getFilename());
            }

            // The order matters: the file list may come from a dialog (cluster mode), the
            // overwrite prompt must come before anything is written, and d_outFile is set only
            // after the user agreed.
            File[] files = getFilesToWrite(pyroFile);
            getOverwriteWarning(pyroFile, files, app);
            d_outFile = files[0];

            File parentDir = d_outFile.getParentFile();
            // exists is checked first so an existing directory is not treated as a mkdirs failure,
            // since mkdirs returns false for a directory that is already there.
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                JOptionPane.showMessageDialog(app.getActiveFrame(),
                        String.format(Intl.intl("Could not create directory, \"%s\"."),
                                parentDir.getAbsolutePath()),
                        Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
                throw new CancelledException();
            }

            // The recorded path is null when the chosen input file equals the default location, so
            // FDSRun only stores a path the user picked; the cluster action reads it back from
            // getLastFDSRun.
            String runFilename = FilenameManager.equal(d_outFile,
                    FdsIoUtil.getDefaultFDSInputFile(app.getMediator(), pyroFile))
                            ? null : d_outFile.getAbsolutePath();
            FDSRun run = new FDSRun(d_mode, runFilename);
            //make changes to model by derived classes
            app.getMediator().pauseUpdates();
            app.getMediator().setLastFDSRun(run);
            makeModelChanges(app.getMediator());
            app.getMediator().resumeUpdates();

            //Save the file
            if (app.getPromptOnNextSave() && !app.doSave(pyroFile)) {
                throw new CancelledException();
            }

            //Copy the eltabex file to the FDS output directory.
            theTimer timer = new theTimer();
            //Save the file to out dir
            File outputPyroFile = new File(d_outFile.getParentFile(), pyroFile.getName());

            // Entries are stored without compression in both branches.
            int zipLevel = Deflater.NO_COMPRESSION;
            // With autosave on, the model is saved if modified and the file on disk is zipped;
            // otherwise the in-memory model is serialized straight into the archive and the model
            // file itself is left as it is.
            if (PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS)) {
                if (!app.saveIfModified()) {
                    throw new CancelledException();
                }
                try {
                    CopyFile.copyAndZipFileStream(pyroFile, new File(outputPyroFile.getAbsolutePath() + ".zip"),
                                zipLevel);
                } catch (IOException e) {
                    Actions.showIOException(e, Intl.intl("Could not copy EltaBex file to FDS output directory."));
                    throw new CancelledException();
                }
            } else {
                // The entry is named after the EltaBex file, and the archive name gets ".zip"
                // added to it.
                try (FileOutputStream fos = new FileOutputStream(outputPyroFile + ".zip");
                        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos))) {
                    zos.setLevel(zipLevel);
                    zos.putNextEntry(new ZipEntry(outputPyroFile.getName()));
                    try (ObjectOutputStream oos = new EltaBexObjectOutputStream(zos)) {
                        EltaBex.getApp().writeModel(EltaBex.getApp().getMediator(), oos);
                    }

                } catch (IOException e) {
                    Actions.showIOException(e, Intl.intl("Could not write EltaBex file to FDS output directory."));
                    throw new CancelledException();
                }
            }
            // Logs the time spent on the copy, measured from the timer started before the zip
            // branch.
            LOGGER.log(Level.INFO, String.format("Saved file in %g s", timer.curr()));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                prepare();
            } catch (CancelledException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
                EltaBex.getApp().error(Intl.intl("Unknown Error"),
                        String.format("%s: %s", Intl.intl("Message:"), e.getLocalizedMessage()));
                return;
            }
            // The thread runs this same object, so run sees the d_outFile and, for clusters, the
            // hosts set during prepare.
            new Thread(this).start();
        }
    }

    /**
     * Single-process run; also the base of ResumeFDSAction, which reuses its no-argument
     * constructor.
     */
    private static class RunFDSAction extends ARunFDSAction {

        private static final long serialVersionUID = 6124293910171361477L;

        public RunFDSAction() {
            super(Intl.intl("Run FDS") + "...", PyroGuiUtil.loadEltaBexIcon("run16.png"), FDSRun.Mode.SINGLE);
        }

        @Override
        public void run() {
            //get a reference to the App
            EltaBex app = (EltaBex) Application.getApp();
            //make a reference to the model
            PyroMod pyMod = app.getMediator();

            //if the model is invalid, get out of here
            if (!FdsIoUtil.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS)) {
                return;
            }

            //get a copy of the output file chosen by the user
            File tempFile = this.d_outFile;
            if (tempFile != null) {
                if (app.writeFDSFile(tempFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS)) {
                    FDSRunMonitor runner = new FDSRunMonitor(Intl.intl("FDS Simulation") + " - "
                            + tempFile.getName(), tempFile.getAbsolutePath());
                    SimParams.OpenMp ompInput = pyMod.getSimParams().getOpenMp();
                    // One MPI process with the ONE_PROC rule; thread count comes from the non-MPI
                    // OpenMP settings, unlike the parallel and cluster actions, which use the MPI
                    // thread settings.
                    runner.startFDSmpi(1, GridProcessUtil.PROC_COUNT.ONE_PROC, new FDSRunMonitor.OpenMpOptions(
                            ompInput.getOmpNumThreadsFlag(),
                            ompInput.getOmpNumThreads(), ompInput.getOmpStacksizeFlag(),
                            ompInput.getOmpStacksize()));
                }
            }
        }
    }

    /**
     * Runs FDS with MPI across the model's enabled grids; also the base of ResumeFDSmpiAction.
     */
    private static class RunFDSmpiAction extends ARunFDSAction {

        private static final long serialVersionUID = -7891598376681965087L;

        public RunFDSmpiAction() {
            super(Intl.intl("Run FDS Parallel") + "...", PyroGuiUtil.loadEltaBexIcon("runparallel16.png"), FDSRun.Mode.PARALLEL);
        }

        @Override
        public void run() {
            //get a reference to the App
            EltaBex app = (EltaBex) Application.getApp();
            //make a reference to the model
            PyroMod pyMod = app.getMediator();

            //if the model is invalid, get out of here
            if (!FdsIoUtil.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI)) {
                return;
            }

            //get the process count from the preferences settings
            GridProcessUtil.PROC_COUNT processRule = GridProcessUtil.getProcCountForString(PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT));

            //get the number of active grids
            GridList meshMgr = pyMod.getGridManager();
            // Counts enabled grids across the flattened grid tree; with 4 grids of which 1 is
            // disabled, this gives 3. Unlike the cluster action, the count is not raised to at
            // least 1.
            int enabledGrids = (int) meshMgr.flatten().stream().filter(g -> g.isEnabled()).count();

            //get a copy of the output file chosen by the user
            File inputFile = this.d_outFile;
            if (inputFile != null) {
                if (EltaBex.getApp().writeFDSFile(inputFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI)) {
                    FDSRunMonitor runner = new FDSRunMonitor(Intl.intl("FDS Parallel") + " - "
                            + inputFile.getName(), inputFile.getAbsolutePath());
                    SimParams.OpenMp ompInput = pyMod.getSimParams().getOpenMp();
                    runner.startFDSmpi(enabledGrids, processRule, new FDSRunMonitor.OpenMpOptions(
                            ompInput.getOmpNumThreadsMPIFlag(),
                            ompInput.getOmpNumThreadsMPI(), ompInput.getOmpStacksizeFlag(),
                            ompInput.getOmpStacksize()));
                }
            }

        }
    }

    private static class RunFDSClusterAction extends ARunFDSAction {

        private static final long serialVersionUID = -5511615526467851768L;
        /**
         * Host name to process count, filled from the dialog in getFilesToWrite during prepare,
         * then stored in the model options and trimmed in run.
         */
        private Map<String, Integer> d_hosts;

        public RunFDSClusterAction() {
            super(Intl.intl("Run FDS Cluster..."), PyroGuiUtil.loadEltaBexIcon("runcluster.png"),
                    FDSRun.Mode.CLUSTER);
        }

        /**
         * Returns a new list of the enabled grids, so callers can change it without touching the
         * grid manager.
         */
        private List<Grid> getActiveGrids(PyroMod model) {
            Collection<Grid> grids = model.getGridManager().flatten(new Predicate<Grid>() {

                @Override
                public boolean test(Grid o) {
                    return o.isEnabled();
                }
            });

            return new ArrayList<>(grids);
        }

        @Override
        public File getFdsInputFile(File pyroFile, PyroMod pyMod) {
            FDSClusterOptions options = pyMod.getClusterOptions();
            if (options != null) {
                return new File(options.lastFDSLocation);
            } else {
                return (pyMod.getLastFDSRun().fdsFilepath != null)
                        ? new File(pyMod.getLastFDSRun().fdsFilepath) : FdsIoUtil.getDefaultFDSInputFile(pyMod, pyroFile);
            }
        }

        @Override
        protected File[] getFilesToWrite(File pyroFile) throws CancelledException {
            EltaBex app = EltaBex.getApp();
            PyroMod pyMod = app.getMediator();
            List<Grid> gridsList = getActiveGrids(pyMod);

            //Display dialog to choose file location and set nodes.
            ClusterFDSDlg dlg = new ClusterFDSDlg(app.getMainFrame(), gridsList, pyMod);
            File fdsFile = getFdsInputFile(pyroFile, pyMod);
            dlg.setFDSFile(fdsFile);

            //If options already applied to current model, use them as defaults
            FDSClusterOptions options = pyMod.getClusterOptions();
            if (options != null) {
                dlg.setHosts(options.hosts);
            }

            if (dlg.doModal() != guiDialog.OK) {
                throw new CancelledException();
            }

            d_hosts = dlg.getHosts();
            return FdsIoUtil.getFDSFiles(dlg.getOutFile());
        }

        @Override
        protected void makeModelChanges(PyroMod model) throws CancelledException {
            if (model.getClusterOptions() != null) {
                model.getEvents().removeObserver(model.getClusterOptions());
            }
            FDSClusterOptions opt = new FDSClusterOptions(d_outFile.getAbsolutePath(), d_hosts);
            model.getEvents().addObserver(opt);
            model.setClusterOptions(opt);
        }

        /**
         * Walks hosts in map order, giving each at most the grids still unassigned; with hosts
         * a=4, b=4, c=2 and 6 enabled grids, a gets 4, b gets 2 and the loop stops, so c is left
         * out.
         */
        private Map<String, Integer> limitHosts(Map<String, Integer> hosts) {
            List<Grid> grids = getActiveGrids(EltaBex.getApp().getMediator());
            Map<String, Integer> result = new LinkedHashMap<>(hosts.size());
            int remaining = grids.size();

            for (Map.Entry<String, Integer> entry : hosts.entrySet()) {
                int count = Math.min(remaining, entry.getValue());
                // Hosts with zero slots are dropped; with no enabled grids, remaining starts at 0
                // and the result is empty.
                if (count == 0) {
                    continue;
                }
                result.put(entry.getKey(), count);
                if ((remaining -= count) == 0) {
                    break;
                }
            }

            return result;
        }

        @Override
        public void run() {
            EltaBex app = (EltaBex) Application.getApp();
            if (!EltaBex.getApp().writeFDSFile(d_outFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLUSTER)) {
                JOptionPane.showMessageDialog(app.getMainFrame(),
                        Intl.intl("Unable to write FDS file."));
                return;
            }
            File simulatorExe = new File(PyroPrefs.getFDSLocation());

            //make a reference to the model
            PyroMod pyMod = app.getMediator();

            // Counts only enabled grids, with a minimum of 1.
            int numGrids = Math.max(1, getActiveGrids(pyMod).size());

            //if the model is invalid, get out of here
            if (!FdsIoUtil.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLUSTER)) {
                return;
            }
            FDSRunMonitor runner = new FDSRunMonitor(Intl.intl("FDS Cluster") + " - "
                    + d_outFile.getName(), d_outFile.getAbsolutePath());
            SimParams.OpenMp ompInput = pyMod.getSimParams().getOpenMp();
            FDSRunMonitor.OpenMpOptions omp = new FDSRunMonitor.OpenMpOptions(
                    ompInput.getOmpNumThreadsMPIFlag(),
                    ompInput.getOmpNumThreadsMPI(), ompInput.getOmpStacksizeFlag(),
                    ompInput.getOmpStacksize());
            // Hosts are trimmed here against the grids enabled at run time, so no more processes
            // are requested than the model has active grids.
            runner.startClusterFDS(limitHosts(d_hosts), numGrids, simulatorExe, omp);
        }
    }

    /**
     * The inherited constructor sets the single-process mode; only the name is replaced and the
     * icon cleared, because ICON is null.
     */
    private static class ResumeFDSAction extends RunFDSAction {

        private static final long serialVersionUID = -6901847619976469970L;

        private static final ImageIcon ICON = null;

        public ResumeFDSAction() {
            this.putValue(Action.NAME, Intl.intl("Resume FDS..."));
            this.putValue(Action.SMALL_ICON, ICON);
        }

        @Override
        public void run() {
            //get a reference to the App
            EltaBex app = (EltaBex) Application.getApp();
            //make a reference to the model
            PyroMod pyMod = app.getMediator();

            SimParams simParams = pyMod.getSimParams();
            SimParams.Misc misc = simParams.getMisc();
            misc.setResume(true);

            //now do what run does
            super.run();
        }

        @Override
        protected boolean showOverwriteWarn() {
            return false;
        }
    }

    /**
     * Parallel resume: same MPI launch as RunFDSmpiAction, with the resume flag set first.
     */
    private static class ResumeFDSmpiAction extends RunFDSmpiAction {

        private static final long serialVersionUID = 9184979190758384730L;

        private static final ImageIcon ICON = null;

        public ResumeFDSmpiAction() {
            this.putValue(Action.NAME, Intl.intl("Resume FDS Parallel..."));
            this.putValue(Action.SMALL_ICON, ICON);
        }

        @Override
        public void run() {
            //get a reference to the App
            EltaBex app = (EltaBex) Application.getApp();
            //make a reference to the model
            PyroMod pyMod = app.getMediator();

            SimParams simParams = pyMod.getSimParams();
            SimParams.Misc misc = simParams.getMisc();
            misc.setResume(true);

            //now do what run does
            super.run();
        }

        @Override
        protected boolean showOverwriteWarn() {
            return false;
        }
    }

    /**
     * Cluster resume: keeps the host dialog and host trimming of RunFDSClusterAction and adds the
     * resume flag.
     */
    private static class ResumeFDSClusterAction extends RunFDSClusterAction {

        private static final long serialVersionUID = 1834321905800219436L;

        private static final ImageIcon ICON = null;

        public ResumeFDSClusterAction() {
            this.putValue(Action.NAME, Intl.intl("Resume FDS Cluster..."));
            this.putValue(Action.SMALL_ICON, ICON);
        }

        @Override
        public void run() {
            //get a reference to the App
            EltaBex app = (EltaBex) Application.getApp();
            //make a reference to the model
            PyroMod pyMod = app.getMediator();

            SimParams simParams = pyMod.getSimParams();
            SimParams.Misc misc = simParams.getMisc();
            misc.setResume(true);

            //now do what run does
            super.run();
        }

        @Override
        protected boolean showOverwriteWarn() {
            return false;
        }
    }

    /**
     * Runs FDS in the cloud with parameters chosen in a dialog shown from the worker thread.
     */
    private static class RunFDSCloudAction extends ARunFDSAction {

        private static final long serialVersionUID = 1L;

        public RunFDSCloudAction() {
            super(Intl.intl("Run FDS Cloud") + "...", PyroGuiUtil.loadEltaBexIcon("run16.png"), FDSRun.Mode.CLOUD);
        }

        @Override
        public void run() {
            EltaBex app = (EltaBex) Application.getApp();
            PyroMod pyMod = app.getMediator();

            CloudFDSDlg dlg = new CloudFDSDlg(app.getMainFrame(), d_outFile);
            // The case id is the input file name without its extension, so "room.fds" gives
            // "room"; with the output directory it names the files for startCloudFDS.
            String chid = FilenameUtils.removeExtension(d_outFile.getName());
            FDSRenderer.Filenames filenames = new FDSRenderer.Filenames(d_outFile.getParentFile(), chid);
            int runDlg = dlg.doModal();
            // Only an explicit CANCEL stops here, before anything is written; any other result
            // goes on to write, validate and launch.
            if (runDlg == guiDialog.CANCEL) {
                return;
            }

            if (!EltaBex.getApp().writeFDSFile(d_outFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLOUD)) {
                JOptionPane.showMessageDialog(app.getMainFrame(),
                        Intl.intl("Unable to write FDS file."));
                return;
            }

            // If the model has gone invalid, get out of here
            if (!FdsIoUtil.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLOUD)) {
                return;
            }

            FDSRunMonitor runner = new FDSRunMonitor(Intl.intl("FDS Simulation - ") + d_outFile.getName(), d_outFile.getAbsolutePath());
            CloudFDSDlg.CFD_FEA_Params params = dlg.getParams();
            runner.startCloudFDS(params, filenames, d_outFile);
        }
    }
}
