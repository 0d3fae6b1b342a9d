package eltabex.gui.actions;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.FileChooser;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.FDSRun;
import eltabex.domain.ResultsArchive;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.ProfList;
import eltabex.domain.particle.Particle;
import eltabex.gui.CancelledException;
import eltabex.gui.ExSpecManagerDlg;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.devices.SmokeLinkModelMgrDlg;
import eltabex.gui.fds.ArchiveResultsDlg;
import eltabex.gui.fds.RestoreResultsDlg;
import eltabex.gui.output.ProfListDlg;
import eltabex.gui.output.StatisticsDlg;
import eltabex.gui.particle.ParticleManagerDlg;
import eltabex.io.IOUtil;
import eltabex.io.fds.FDSRenderer;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.Win32;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Task;

public class Actions
{
   private static final Logger LOGGER =
      Logger.getLogger(Actions.class.getName());

   public static void editParticles(
      Particle defSel)
   {
      EltaBex pySim = EltaBex.getApp();
      PyroMod pyMod = pySim.getMediator();
      ParticleManagerDlg dlg = new ParticleManagerDlg(pySim.getMainFrame());
      dlg.init(pyMod.getPartList(), defSel);
      dlg.doModal();
   }

   public static void editSmokeLinkModels(
      SmokeLinkModel defaultSel)
   {
      EltaBex pySim = EltaBex.getApp();
      JFrame frm = pySim.getMainFrame();
      PyroMod pyMod = pySim.getMediator();
      SmokeLinkModelMgrDlg dlg = new SmokeLinkModelMgrDlg(frm);
      dlg.init(pyMod.getSmokeLinkModels(), defaultSel);
      dlg.doModal();
   }

   private static class ExSpecListAction extends guiAction
   {
      private static final long serialVersionUID = 7833174983211536934L;

      private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon(
         "molecule16.png"); //$NON-NLS-1$

      public ExSpecListAction()
      {
         super(Intl.intl("Edit Species") + "...", ICON); //$NON-NLS-1$ //$NON-NLS-2$
      }

      @Override
      public void actionPerformed(
         ActionEvent evt)
      {
         Actions.editSpecies(null);
      }
   }

   public static void editSpecies(
      ExSpec defaultSel)
   {
      EltaBex pySim = (EltaBex)Application.getApp();
      JFrame frm = pySim.getMainFrame();
      PyroMod pyMod = pySim.getMediator();
      ExSpecList exSpecList = pyMod.getExSpecList();
      ExSpecManagerDlg dlg = new ExSpecManagerDlg(frm);
      dlg.init(exSpecList, defaultSel);
      dlg.doModal();
   }

   public static boolean isValidSpecies(
      ExSpec spec)
   {
      if (spec == null)
         return false;

      ExSpecList specList = ((EltaBex)Application.getApp())
         .getMediator().getExSpecList();

      // A name counts as valid if it is either defined in the model's species list or is a
      // predefined species; spec.getName() is assumed non-null.
      if (specList.get(spec.getName()) != null)
         return true;
      if (ExSpecList.isPredefinedSpecies(spec.getName()))
         return true;

      return false;
   }

   private static class SmodLinkModelsAction extends guiAction
   {
      private static final long serialVersionUID = -8587146107133497882L;

      public SmodLinkModelsAction()
      {
         super(Intl.intl("Edit Smoke Detector Models") + "..."); //$NON-NLS-1$ //$NON-NLS-2$
      }

      @Override
      public void actionPerformed(
         ActionEvent e)
      {
         Actions.editSmokeLinkModels(null);
      }
   }

   private static class ProfListAction extends guiAction
   {
      private static final long serialVersionUID = -7698826729950460193L;

      public ProfListAction()
      {
         super(Intl.intl("Edit Solid &Profiles...")); //$NON-NLS-1$
      }

      @Override
      public void actionPerformed(
         ActionEvent e)
      {
         EltaBex pySim = (EltaBex)Application.getApp();
         JFrame frm = pySim.getMainFrame();
         PyroMod pyMod = pySim.getMediator();

         ProfList profList = pyMod.getProfList();
         Unit uLen = pySim.getUnitSystem().getLengthUnit();
         ProfListDlg dlg = new ProfListDlg(frm, uLen);
         dlg.init(profList);
         // Saving only runs when the dialog returns 1; it goes through the task manager, labelled
         // "Edit Solid Profiles".
         if (dlg.doModal() == 1)
         {
            Task t = dlg.taskSaveTo(pyMod, profList);
            pyMod.getTaskManager().exec(t, Intl.intl("Edit Solid Profiles")); //$NON-NLS-1$
         }
      }
   }

   public static class MsrStatsAction extends guiAction
   {
      private static final long serialVersionUID = 2526136464453806397L;

      public MsrStatsAction()
      {
         super(Intl.intl("Statistics..."), //$NON-NLS-1$
            Actions.createIcon("eltabex/icons/stat16.png")); //$NON-NLS-1$
      }

      @Override
      public void actionPerformed(
         ActionEvent e)
      {
         Actions.editStats(Collections.<IMeasurementStat>emptyList());
      }
   }

   private static void editStats(
      Collection<? extends IMeasurementStat> stats)
   {
      EltaBex pySim = EltaBex.getApp();
      JFrame frm = pySim.getMainFrame();
      PyroMod pyMod = pySim.getMediator();
      StatisticsDlg dlg = new StatisticsDlg(frm);
      // Only the first stat, if any, is preselected; an empty collection opens the dialog with no
      // selection.
      IMeasurementStat init =
        stats.isEmpty() ? null : stats.iterator().next() ;
      dlg.init(pyMod.getMsrStatMgr(), init);
      dlg.doModal();
   }

   public static File getResultsDir(
      EltaBex app)
   {
      File fdsFile = getFDSFile(app);
      return fdsFile == null ? null : fdsFile.getParentFile();
   }

   public static File getFDSFile(
      EltaBex app)
   {
      PyroMod pyMod = app.getMediator();
      FDSRun lastRun = pyMod.getLastFDSRun();

      // A path from the last FDS run takes precedence over the default input file derived from the
      // project filename; with neither, null is returned.
      if (lastRun.fdsFilepath != null)
         return new File(lastRun.fdsFilepath);

      if (app.getFilename() != null)
      {
         File pyroFile = new File(app.getFilename());
         return FdsIoUtil.getDefaultFDSInputFile(pyMod, pyroFile);
      }

      return null;
   }

   public static File[] getFDSFiles(
      EltaBex app)
   {
      File fdsFile = getFDSFile(app);

      // Returns null rather than an empty array when there is no FDS file, and callers check for
      // null.
      if (fdsFile == null)
         return null;

      return FdsIoUtil.getFDSFiles(fdsFile);
   }

   private static File getDefaultResultsDir(
      PyroMod pyMod,
      File eltabexFile)
   {
      return FdsIoUtil.getDefaultFDSInputFile(pyMod, eltabexFile)
         .getParentFile();
   }

   private static abstract class ViewResultsAction
      extends guiAction
      implements IEventObserver
   {
      private static final long serialVersionUID = -2275722072265128579L;

      public ViewResultsAction(
         String name, Icon icon)
      {
         super(name, icon);
         // Uses the action name as the tooltip text.
         putValue("ShortDescription", getName()); //$NON-NLS-1$

         // Listen for events that could change the file name
         EltaBex.getApp().getMediator().getEvents().addObserver(this);

         // Disable if no results file found
         setEnabledUpdator(() ->
         {
            File resultsFile = getResultsFile(EltaBex.getApp());
            return
               resultsFile != null &&
               resultsFile.exists();
         });

         // Also set a timer to recheck every 2 seconds
         ActionListener updator = e -> updateEnabled();
         // Polls every 2000 ms; coalescing keeps a busy event thread from queuing several checks.
         // The timer is never stopped, so it runs for the life of the action.
         Timer timer = new Timer(2000, updator);
         timer.setCoalesce(true);
         timer.start();
      }

      protected abstract File getResultsFile(
         EltaBex app);

      protected abstract void showResults(
         File file);

      public void actionPerformed(
         ActionEvent e)
      {
         EltaBex app = EltaBex.getApp();
         File resultsFile = getResultsFile(app);

         if (resultsFile == null || !resultsFile.exists())
         {
            String msg = resultsFile == null
               ? Intl.intl("Results do not exist.") //$NON-NLS-1$
               : String.format(
                  Intl.intl("Cannot find %s."), //$NON-NLS-1$
                  resultsFile.getAbsolutePath());
            JOptionPane.showMessageDialog(
               EltaBex.getApp().getActiveFrame(),
               msg, Intl.intl("Missing Results"), //$NON-NLS-1$
               JOptionPane.WARNING_MESSAGE);
            return;
         }

         showResults(resultsFile);
      }

      public void update(
         Events events)
      {
         // Only a filename change triggers a re-check here, since it moves the FDS file location;
         // other changes are left to the timer.
         if (events.getEvents(
            PyroMod.class).hasChangedObjs(PyroMod.EVT_FILENAME_CHANGED))
         {
            updateEnabled();
         }
      }
   }

   private static class Results3dAction
      extends ViewResultsAction
   {
      private static final long serialVersionUID = 6453125073690686274L;

      public Results3dAction()
      {
         super(
            Intl.intl("View Results"), //$NON-NLS-1$
            PyroGuiUtil.loadEltaBexIcon(
               "EltaBexResults16.png")); //$NON-NLS-1$
      }

      @Override
      protected File getResultsFile(
         EltaBex app)
      {
         File[] fdsFiles = getFDSFiles(app);
         if (fdsFiles != null)
         {
            // The third file is the results file
            return fdsFiles[2];
         }
         return null;
      }

      @Override
      protected void showResults(
         File file)
      {
         // Run in a separate thread
         Runnable r = new Runnable()
         {
            @Override
            public void run()
            {
               runResults(file);
            }
         };

         new Thread(r).start();
      }

      private void runResults(
         File file)
      {
         FDSRunMonitor.showResults(
            FDSRunMonitor.ResultsApp.RESULTS,
            null, file);
      }
   }

   private static class RunResultsAction
      extends guiAction
      implements Runnable
   {
      private static final long serialVersionUID = 3775970234632272022L;

      private final Consumer<File> d_run;
      private final FileChooser.ExtensionFilter[] d_filters;
      /**
       * Handed from the event thread to the worker thread started in actionPerformed; volatile
       * makes the chosen file visible to that thread.
       */
      private volatile File d_tempFile;

      public RunResultsAction(
         String actionName,
         Icon icon,
         Consumer<File> run,
         FileChooser.ExtensionFilter... filters)
      {
         super(actionName, icon);
         d_run = run;
         d_filters = filters;
      }

      public void actionPerformed(
         ActionEvent e)
      {
         EltaBex app = EltaBex.getApp();
         File[] fdsFiles = getFDSFiles(app);

         // Default to the results file
         File defFile = fdsFiles == null ? null : fdsFiles[2];

         guiJFXFileChooser chooser = new guiJFXFileChooser(
            defFile != null ? defFile.getName() : null,
            defFile != null ? defFile.getAbsolutePath() :
               PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
            null,
            true, true, false,
            d_filters);

         d_tempFile = chooser.showOpenDialog();
         if (d_tempFile == null)
            return;

         new Thread(this).start();
      }

      @Override
      public void run()
      {
         // Read once into a local so a second click that replaces d_tempFile cannot change the
         // file between the null check and the call.
         File tempFile = d_tempFile;
         if (tempFile != null)
            d_run.accept(tempFile);
      }
   }


   public static boolean hasResults(
      File resultsDir)
   {
      // An existing but empty directory counts as having no results.
      return
         resultsDir != null &&
         resultsDir.exists() &&
         resultsDir.isDirectory() &&
         IOUtil.listFiles(resultsDir).size() > 0
      ;
   }

   private static class OpenResultsFolderAction extends guiAction
   {
      private static final long serialVersionUID = 1L;

      public OpenResultsFolderAction()
      {
         super(Intl.intl("Open Results Folder")); //$NON-NLS-1$
      }

      @Override
      public void actionPerformed(
         ActionEvent evt)
      {
         EltaBex app = EltaBex.getApp();
         File f = getResultsDir(app);
         if (f != null && f.exists() && f.isDirectory())
         {
            try
            {
               Win32.openExplorerToFolder(f);
            }
            catch (Exception e)
            {
               guiUtil.showError(
                  app,
                  Intl.intl("Error in Open Results Folder"), //$NON-NLS-1$
                  Intl.intl("Operation Aborted"), e); //$NON-NLS-1$
               TeciLogging.log(
                  LOGGER,
                  Level.WARNING,
                  e);
            }
         }
         else
         {
            JOptionPane.showMessageDialog(
               EltaBex.getApp().getActiveFrame(),
               Intl.intl("Results folder not found."), //$NON-NLS-1$
               Intl.intl("No results"), //$NON-NLS-1$
               JOptionPane.WARNING_MESSAGE);
         }
      }
   }

   private static class ArchiveResultsAction extends guiAction
   {
      private static final long serialVersionUID = 8423782582048981884L;

      public ArchiveResultsAction()
      {
         super(Intl.intl("Archive FDS Results...")); //$NON-NLS-1$
      }

      @Override
      public void actionPerformed(
         ActionEvent e)
      {
         EltaBex app = EltaBex.getApp();
         app.beginWaitCursor();
         try
         {
            // getResultsDir may return null; hasResults treats null as no results and shows the
            // warning.
            archiveResults(getResultsDir(app));
         }
         catch (CancelledException e1)
         {
            ; // already handled..
         }
         finally
         {
            app.endWaitCursor();
         }
      }
   }

   private static void archiveResults(
      File srcResultsDir)
      throws CancelledException
   {
      if (!hasResults(srcResultsDir))
      {
         JOptionPane.showMessageDialog(
            EltaBex.getApp().getActiveFrame(),
            Intl.intl("There are no results to archive."), //$NON-NLS-1$
            Intl.intl("No results"), //$NON-NLS-1$
            JOptionPane.WARNING_MESSAGE);
         return;
      }

      EltaBex app = EltaBex.getApp();
      ArchiveResultsDlg dlg = new ArchiveResultsDlg(app.getActiveFrame());
      String suggestedName = suggestArchiveName(
         app.getMediator(),
         app.getFilename());
      dlg.setName(suggestedName);

      // Cancelling the dialog is reported as CancelledException; the caller ignores it, so no
      // further message is shown.
      if (dlg.doModal() != 1)
         throw new CancelledException();

      String name = dlg.getName();
      ResultsArchive.IMethod method = dlg.getMethod();
      boolean keepCurrentResults = dlg.getRetainCurrentResults();
      Object options = dlg.getOptions();

      try
      {
         // Archives are written beside the project file, which is the same directory
         // suggestArchiveName checked for free names.
         File pyroFile = new File(app.getFilename());
         method.archive(
            srcResultsDir,
            pyroFile.getParentFile(),
            name,
            keepCurrentResults,
            options);

         // The record is only added after method.archive returns, so a failed archive never
         // appears in the archive list.
         ResultsArchive.Record rec =
            new ResultsArchive.Record(
               name,
               method,
               Calendar.getInstance().getTimeInMillis());
         EltaBex.getApp().getMediator().getResultsArchive().addArchive(rec);
      }
      catch (IOException e)
      {
         showArchiveIOException(e);
         // The error dialog is already shown, so the failure is passed up as a cancel to keep the
         // caller from reporting it twice.
         throw new CancelledException();
      }
   }

   private static void showArchiveIOException(
      IOException e)
   {
      showIOException(e, Intl.intl("Could not create archive.")); //$NON-NLS-1$
   }

   private static void showRestoreIOException(
      IOException e)
   {
      showIOException(e, Intl.intl("Could not restore archive.")); //$NON-NLS-1$
   }

   public static void showIOException(
      IOException e,
      String baseMsg)
   {
      JOptionPane.showMessageDialog(
         EltaBex.getApp().getActiveFrame(),
         baseMsg + "\n" + //$NON-NLS-1$
         e.getClass().getSimpleName() + ": " + e.getLocalizedMessage(), //$NON-NLS-1$
         Intl.intl("File Error"), //$NON-NLS-1$
         JOptionPane.ERROR_MESSAGE);
   }

   private static String suggestArchiveName(
      PyroMod pyMod,
      String psmFile)
   {
      // 1st Priority name: [case]_results_YYYY_MM_DD
      String chid = FDSRenderer.generateChid(
         new File(psmFile).getName(),
         FDSRenderer.getDefaultScenarioNameForChid(pyMod.getScenarios()));

      Calendar cal = Calendar.getInstance();
      int year = cal.get(Calendar.YEAR);
      // Calendar.MONTH is zero based, hence month + 1 in the format below, and %02d pads it to two
      // digits, e.g. March becomes "03".
      int month = cal.get(Calendar.MONTH);
      int day = cal.get(Calendar.DAY_OF_MONTH);
      String baseName = String.format(
         "%s_results_%d_%02d_%02d", //$NON-NLS-1$
         chid,
         year,
         month + 1,
         day);

      String suggestedName = baseName;

      // Otherwise append _1, _2, etc until the name is free
      File dir = new File(psmFile).getParentFile();
      // The first candidate is the bare base name; id starts at 1 and is only appended after a
      // clash, e.g. "x_results_2024_03_05", then "x_results_2024_03_05_1", "_2".
      for (int id = 1;
           archiveNameExists(dir, suggestedName);
           suggestedName = baseName + "_" + id++) //$NON-NLS-1$
         ;

      return suggestedName;
   }

   private static boolean archiveNameExists(
      File dir,
      String name)
   {
      // A name counts as taken if any archive method already has an archive by that name in the
      // directory, so two methods never share a name.
      for (ResultsArchive.IMethod method : ResultsArchive.ALL_METHODS)
      {
         if (method.exists(dir, name))
            return true;
      }
      return false;
   }

   private static class RestoreResultsAction extends guiAction
   {
      private static final long serialVersionUID = -7446116802125072040L;

      public RestoreResultsAction()
      {
         super(Intl.intl("Restore FDS Results...")); //$NON-NLS-1$
      }

      private List<ResultsArchive.Record> getActiveRecords()
      {
         String filename = EltaBex.getApp().getFilename();
         if (filename == null)
            return Collections.emptyList();

         ResultsArchive archive =
            EltaBex.getApp().getMediator().getResultsArchive();

         return archive.getActiveArchives(new File(filename).getParentFile());
      }

      public void actionPerformed(
         ActionEvent e)
      {
         EltaBex app = EltaBex.getApp();
         app.beginWaitCursor();

         try
         {
            run();
         }
         finally
         {
            app.endWaitCursor();
         }
      }

      private void run()
      {
         EltaBex app = EltaBex.getApp();

         List<ResultsArchive.Record> recs = getActiveRecords();
         if (recs.isEmpty())
         {
            JOptionPane.showMessageDialog(
               EltaBex.getApp().getActiveFrame(),
               Intl.intl("There are currently no archived results."), //$NON-NLS-1$
               Intl.intl("No Archived Results"), //$NON-NLS-1$
               JOptionPane.WARNING_MESSAGE);
            return;
         }

         File outputDir = getResultsDir(app);
         // Re-checks existence because getResultsDir returns null when there is no last run path
         // and no project filename; here the project filename is assumed non-null, since
         // getActiveRecords returned early with an empty list otherwise.
         if (!outputDir.exists())
            outputDir = getDefaultResultsDir(EltaBex.getApp().getMediator(),
               new File(EltaBex.getApp().getFilename()));

         RestoreResultsDlg dlg = new RestoreResultsDlg(EltaBex.getApp().getActiveFrame());
         dlg.setDefaultDestination(outputDir);
         dlg.load(recs);
         if (dlg.doModal() != 1)
            return;

         outputDir = dlg.getDestinationDir();
         File workingDir = new File(EltaBex.getApp().getFilename()).getParentFile();
         boolean retain = dlg.getRetainArchive();
         ResultsArchive.Record rec = dlg.getSelectedRecord();

         // The temp directory is created inside outputDir, so the delete loop below must skip it
         // by name or the freshly restored files would be removed.
         File tempOutputDir = getTempResultsDir(outputDir);

         try
         {
            // Restore writes into the temp directory first, so the old results are only deleted
            // after the archive has been extracted without an IOException.
            rec.method.restore(workingDir, rec.name, tempOutputDir, retain);

            // Remove the old directory contents
            for (File child : IOUtil.listFiles(outputDir))
            {
               if (child.getName().equals(tempOutputDir.getName()))
                  continue;

               IOUtil.delete(child);
            }

            // Move the new into place
            for (File child : IOUtil.listFiles(tempOutputDir))
            {
               File newName = new File(outputDir, child.getName());
               // File.renameTo reports failure by returning false, not by throwing, so the failure
               // is turned into an IOException to reach the shared error path.
               if (!child.renameTo(newName))
               {
                  String msg = String.format(
                     Intl.intl("Cannot rename %1$s to %2$s."), //$NON-NLS-1$
                     tempOutputDir.getAbsolutePath(),
                     outputDir.getAbsolutePath());
                  throw new IOException(msg);
               }
            }

            IOUtil.delete(tempOutputDir);
         }
         catch (IOException exc)
         {
            Actions.showRestoreIOException(exc);
            // Cleanup failure is only printed, so the user sees just the restore error and the
            // method returns without the success message.
            try
            {
               if (tempOutputDir.exists())
                  IOUtil.delete(tempOutputDir);
               return;
            }
            catch (IOException exc2)
            {
               exc2.printStackTrace();
               return;
            }
         }

         JOptionPane.showMessageDialog(
            EltaBex.getApp().getActiveFrame(),
            String.format(
               Intl.intl("Archive, \"%1$s,\" successfully restored to%n%2$s."), rec.name, //$NON-NLS-1$
               outputDir.getAbsolutePath()),
            Intl.intl("Archive Restored"), //$NON-NLS-1$
            JOptionPane.INFORMATION_MESSAGE);
      }

      /**
       * Picks a name that does not exist yet inside the results directory, e.g. for "run" it tries
       * "~run", then "~run_1", "~run_2" and so on.
       */
      private static File getTempResultsDir(
         File actualResultsDir)
      {
         File parent = actualResultsDir;
         String actualResultsName = actualResultsDir.getName();
         int ix = 1;
         File result = new File(parent, "~" + actualResultsName); //$NON-NLS-1$
         while (result.exists())
            result = new File(parent, "~" + actualResultsName + "_" + ix++); //$NON-NLS-1$ //$NON-NLS-2$
         return result;
      }
   }

   private static class ResultsPreviewAction
      extends guiAction
      implements Runnable
   {
      private static final long serialVersionUID = -8495001270655031766L;
      private static final ImageIcon ICON = null;

      public ResultsPreviewAction()
      {
         super(
            Intl.intl("Preview Model in Results") + "...", //$NON-NLS-1$ //$NON-NLS-2$
            ICON);
      }

      public void actionPerformed(ActionEvent e)
      {
         // Run in a separate thread
         new Thread(this).start();
      }

      public void run()
      {
         EltaBex app = (EltaBex)Application.getApp();
         PyroMod pyMod = app.getMediator();

         // Pause model updates while the times are changed
         pyMod.pauseUpdates(false);

         UnitDouble startTime = pyMod.getSimParams().getTime().getStartTime();
         // Start and stop are both set to 0 s so the written FDS file only sets up the geometry
         // for preview and runs no simulated time.
         pyMod.getSimParams().getTime().setStartTime(new UnitDouble(0.0, SI.SECOND));
         UnitDouble stopTime = pyMod.getSimParams().getTime().getStopTime();
         pyMod.getSimParams().getTime().setStopTime(new UnitDouble(0.0, SI.SECOND));

         File tempFile = null;
         try
         {
            // A temp file failure returns after restoring updates but leaves the zero times in
            // place; only the path after writeFDSFile restores the old times.
            tempFile = File.createTempFile("eltabex", ".data");
         }
         catch (Exception e)
         {
            JOptionPane.showMessageDialog(
               Application.getApp().getMainFrame(),
               Intl.intl("An error occurred trying to create a " + //$NON-NLS-1$
                  "temporary file."), Intl.intl("Temporary File Error"), //$NON-NLS-1$
               JOptionPane.ERROR_MESSAGE);
            pyMod.resumeUpdates();
            return;
         }

         boolean written = app.writeFDSFile(tempFile, false,
            FDSRenderer.RENDER_ORIGIN.DEFAULT);

         // Revert to old times
         pyMod.getSimParams().getTime().setStartTime(startTime);
         pyMod.getSimParams().getTime().setStopTime(stopTime);

         pyMod.resumeUpdates();

         if (written)
         {
            FDSRunMonitor runner = new FDSRunMonitor(Intl.intl("Preview") + " - " + //$NON-NLS-1$ //$NON-NLS-2$
               tempFile.getName(), tempFile.getAbsolutePath());
            runner.previewResults(pyMod.getSimParams().getOpenMp());
         }
      }
   }

}
