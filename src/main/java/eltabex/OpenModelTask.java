package eltabex;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.mv.ModelView;

import thunderheadeng.io.CopyFile;
import thunderheadeng.util.Task;

/**
 * Opens a model file into the given PyroMod and reports the result through dialogs. It cannot be
 * undone, and success() is true only after a result code of 0.
 */
public class OpenModelTask implements Task, PyroTaskManager.BypassWriteProtection
{
final private EltaBex d_pySim;
final private PyroMod d_pyMod;
/**
 * For a backup, d_fn is the backup path, so the filename, backup and MRU steps all use it instead
 * of the original name.
 */
final private String d_fn; //in the case of backups, this can be different from d_pySim.getFilename()
private boolean d_success;
/**
 * This is set by the OpenModel callback during openModel. It is only read to print a trace when
 * the result is 4 or 6.
 */
private Throwable d_errOpenModel=null;

public OpenModelTask(EltaBex pySim, PyroMod pyMod, String fn)
{
    d_pySim = pySim;
    d_pyMod=pyMod;
    d_fn = fn;
    d_success = false;
}

@Override
public boolean canUndo()
{
    return false;
}

@Override
public void undo()
{
    assert canUndo();
}

@Override
public int getEst()
{
    return 1;
}

public boolean success()
{
    return(d_success);
}

@Override
public void run()
{
    // Updates stay paused for the whole load and resume at the end of run() on every result path,
    // including the recursive backup open.
    d_pyMod.pauseUpdates();
    final OpenModel.Callbacks callbacks=new OpenModel.Callbacks(){
        @Override
        public void setSnapToSpacing(double meters)
        {
            d_pySim.setSnapToSpacing(meters);
        }
        @Override
        public void setError(Throwable t)
        {
            d_errOpenModel=t;
        }
        @Override
        public void setActiveSnapper(int snapper)
        {
            d_pySim.getModelView().setActiveSnapper(snapper);
        }
        @Override
        public void setModelViewFilters(ModelView.ModelViewFilterProps mvProps)
        {
            d_pySim.getModelView().setViewFilters(mvProps);
        }
        @Override
        public boolean doBackup()
        {
            // This routes the "back up older file" prompt to the enclosing task's dialog using the
            // file being opened.
            return OpenModelTask.this.doBackup(d_fn);
        }
        @Override
        public boolean confirmOpenUnsupported(int version)
        {
            return OpenModelTask.this.confirmOpenUnsupported(version);
        }
    };
    // This blocks until the file is read. The callbacks above may show modal dialogs and write
    // into the EltaBex view and snap state mid-load.
    final int result = OpenModel.openModel(d_pyMod, new File(d_fn), true, callbacks);

    //  process result: 0 = success, 3 = newer version, 2 = older version,
    //  4 = corrupt file, 6 = file not found
    if (result == OpenModel.SUCCEEDED) {
        // commit object state
        commitOpen();
        // after commitOpen so that the just-opened file name is available
        if ( ! d_pySim.getBackup().createBackupFile(d_fn)) {
            // A failed backup only warns the user. The open still counts as successful.
            JOptionPane.showMessageDialog(d_pySim.getActiveFrame(),
                    Intl.intl("Failed to create backup on open."),
                    Intl.intl("Error Creating Backup"), JOptionPane.WARNING_MESSAGE);
        }
        d_success=true;
    }
    else if (result == OpenModel.TOO_NEW)
        showError(String.format(Intl.intl("Could not open %s.  The file was made with a newer version of EltaBex."), d_fn));
    else if (result == OpenModel.TOO_OLD)
        showError(String.format(Intl.intl("Could not open %s.  The file was made with an old version of EltaBex."), d_fn));
    else if ( result == OpenModel.FAILED || result == OpenModel.NO_EXIST)
    {
        // Result codes 4 and 6 both offer the stored backup if one exists.
        if (d_errOpenModel!=null)
            d_errOpenModel.printStackTrace();
        // This may return null, and that case falls through to a plain error dialog.
        File bakFile = d_pySim.getBackup().getBackupFile(d_fn);
        String reasonStr="";
        if(result == OpenModel.FAILED)
            reasonStr = "The file may be corrupt.";
        else if(result==OpenModel.NO_EXIST)
            reasonStr = "The file could not be found.";
        
        if (bakFile == null)
        {
            //translation: file, reason
            String msg;
            msg = Intl.intl("Could not open %s.  %s"); 
            showError(String.format(msg, d_fn,reasonStr));
        }
        else
        {
            String msg = Intl.intl("Could not open %s.  %s\nWould you like to open the backup file, %s?");
            int option =
                    JOptionPane.showConfirmDialog(EltaBex.getApp().getActiveFrame(),
                        String.format(msg, d_fn, reasonStr, bakFile.getAbsolutePath()),
                        Intl.intl("Open Backup File?"), JOptionPane.YES_NO_OPTION);
            // A YES answer opens the backup in a nested task on the same objects. That inner task
            // pauses and resumes updates itself, and this task's d_success stays false.
            if (option == JOptionPane.YES_OPTION)
                new OpenModelTask(d_pySim, d_pyMod, bakFile.getAbsolutePath()).run();
        }
    }

    // synchronize render props with the current model state
    System.gc();
    // This runs after every outcome, failure included, so preferences and render props are always
    // saved and synchronized.
    d_pySim.savePreferences();
    d_pySim.synchronizeRenderProps();
    d_pyMod.resumeUpdates();
}

private void showError(String msg)
{
    JFrame parent = d_pySim.getActiveFrame();
    final String title = Intl.intl("File Error");
    final int type = JOptionPane.ERROR_MESSAGE;

    JOptionPane.showMessageDialog(parent, msg, title, type);
}

/*-------------------------------- commitOpen --------------------------------*/

/**
 *  Commits the effects of an open operation to the state of the EltaBex
 *  object.
 *
 */
private void commitOpen()
{
    // determine if this is a reserved "special file", which is handled
    // specially
    boolean specialFile = d_pySim.getBackup().isReservedPath(d_fn);

    // update filename
    d_pySim.setFilename(d_fn, specialFile);

    // update MRU menu
    if ( ! specialFile)
        d_pySim.getMRUMenu().usedFile(d_fn);

    // Both events fire together so listeners refresh the title and the model view at once.
    d_pyMod.getEvents().changed(d_pyMod, new Object[]{PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_MODEL_CHANGED});
} /*- - - - - - - - - - - - commitOpen - - - - - - - - - - - - - - - - - - - - */


/*----------------------------- confirmOpenUnsupported -------------------------*/

/**
 *  Presents the user with a dialog informing them that the chunk version of
 *  the file they are opening is not supported.  The user chooses OK to
 *  continue and attempt to open the file, or Cancel to abort.
 *
 */
private boolean confirmOpenUnsupported(int version)
{
    final String title =
        String.format(Intl.intl("Unsupported Version (%d)"), version);
    final String msg = Intl.intl("This model was made with a version of EltaBex that is not supported.\n" +
            "Data may be lost during the conversion process, subtle errors may appear\n" +
            "in the model, and EltaBex may crash.\n\nAttempt to load unsupported data?");
    final int type = JOptionPane.OK_CANCEL_OPTION;
    final JFrame parent = d_pySim.getActiveFrame();

    int val;
    // The dialog uses OK_CANCEL_OPTION. OK_OPTION and YES_OPTION share the value 0, so the YES
    // comparison matches OK and Cancel returns false.
    if ((val = JOptionPane.showConfirmDialog(parent, msg, title, type))
            == JOptionPane.YES_OPTION)
        return true;

    return false;

} /*- - - - - - - - - - - - confirmOpenUnsupported - - - - - - - - - - - - - - - - - - */


/*--------------------------------- doBackup ---------------------------------*/

/**
 *  Requests the user to choose whether they would like to backup the current
 *  project.
 *
 */
private boolean doBackup(String fn)
{
    final int YES_NO_CANCEL = JOptionPane.YES_NO_CANCEL_OPTION;

    final String title = Intl.intl("Create Backup File");
    final String msg = Intl.intl("This model was made with a previous version of EltaBex.\n" +
            "Some data may be lost during the conversion process.\n" +
            "Would you like to create a backup of the original data?");
    final JFrame parent = d_pySim.getActiveFrame();

    int val;
    // Yes copies the file first, No continues without copying, and Cancel or closing the dialog
    // returns false.
    val = JOptionPane.showConfirmDialog(parent, msg, title, YES_NO_CANCEL);

    if (val == JOptionPane.YES_OPTION)
    {
        File orig = new File(fn);
        // The backup sits beside the original with ".bak" appended, for example "a.psm" becomes
        // "a.psm.bak", and an existing file of that name is replaced.
        File backup = new File(fn + ".bak");

        try
        {
            CopyFile.copy(orig, backup);

            String confTitle = Intl.intl("Success");
            String confMsg = Intl.intl("Backup created: " + backup.getName());

            int type = JOptionPane.INFORMATION_MESSAGE;

            JOptionPane.showMessageDialog(parent, confMsg, confTitle, type);
        }
        catch (IOException e)
        {
              e.printStackTrace();

              String errTitle = Intl.intl("Error");
              String errMsg = Intl.intl("EltaBex has encountered an error while trying to \n" +
                       "create the backup file.  Open operation aborted. \n" +
                       "Error details:\n") + e.getLocalizedMessage();

              int type = JOptionPane.WARNING_MESSAGE;

              JOptionPane.showMessageDialog(parent, errMsg, errTitle, type);

              // A false return tells OpenModel to stop loading, as the message says.
              return false;
        }

        return true;
    }
    else if (val == JOptionPane.NO_OPTION)
        return true;

    return false;

} /*- - - - - - - - - - - - - - doBackup - - - - - - - - - - - - - - - - - - - - - */
}
