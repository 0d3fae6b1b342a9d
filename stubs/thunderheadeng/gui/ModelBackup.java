// Stand-in for the maker's thunderheadeng library (not available): model backups, i.e. a copy of a
// model file made when it is opened, and periodic autosaves of a modified model.
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.Timer;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * For a model "dir/name.ext" the backup made on open is "dir/name_backup.ext" and the autosave is
 * "dir/name_autosave.ext"; an untitled model autosaves to ~/.appName/untitled_autosave.ext. These
 * are the reserved paths: a model opened from one of them must be saved under another name.
 */
public class ModelBackup
{
	/** Default time between autosaves. */
	public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10, NonSI.MINUTE);

	/** Saves the current model to a file. */
	public interface IHandler
	{
		void save(File saveFile) throws Exception;
	}

	private static final String BACKUP = "_backup";
	private static final String AUTOSAVE = "_autosave";

	private final String d_appName;
	private final String d_ext;
	private final IHandler d_handler;
	private final Timer d_timer;
	private String d_filename;
	private boolean d_autosaveEnabled;
	private boolean d_backupEnabled = true;
	private boolean d_modified;


	/**
	 * @param appName name of the program (folder of untitled autosaves)
	 * @param ext extension of model files, without the dot
	 */
	public ModelBackup(String appName, String ext, IHandler handler)
	{
		d_appName = appName;
		d_ext = ext;
		d_handler = handler;
		d_timer = new Timer(periodMillis(DEF_AUTOSAVE_PERIOD), e -> autosave());
	}


	/** The model's file, or null for an untitled model. */
	public void setFilename(String filename)
	{
		d_filename = filename;
	}


	public void setAutosaveEnabled(boolean enabled)
	{
		d_autosaveEnabled = enabled;
		updateTimer();
	}


	public void setAutosavePeriod(UnitDouble period)
	{
		int ms = periodMillis(period);
		d_timer.setDelay(ms);
		d_timer.setInitialDelay(ms);
		updateTimer();
	}


	/** Whether {@link #createBackupFile(String)} makes backups. */
	public void setBackupEnabled(boolean enabled)
	{
		d_backupEnabled = enabled;
	}


	/** Marks the model modified (autosaves run only for a modified model). */
	public void setModified(boolean modified)
	{
		d_modified = modified;
		updateTimer();
	}


	private static int periodMillis(UnitDouble period)
	{
		return (int) Math.max(1000, Math.min(Integer.MAX_VALUE, period.getValue(SI.SECOND) * 1000));
	}


	private void updateTimer()
	{
		if(d_autosaveEnabled && d_modified)
		{
			if(!d_timer.isRunning())
				d_timer.restart();
		}
		else
			d_timer.stop();
	}


	private void autosave()
	{
		if(!d_autosaveEnabled || !d_modified)
			return;
		File f = getAutosaveFile(d_filename);
		try
		{
			File dir = f.getAbsoluteFile().getParentFile();
			if(dir != null)
				Files.createDirectories(dir.toPath());
			d_handler.save(f);
			System.out.println("Autosaved to " + f);
		}
		catch(Exception e)
		{
			System.err.println("Autosave to " + f + " failed");
			e.printStackTrace();
		}
	}


	private File getAutosaveFile(String filename)
	{
		if(filename == null)
			return new File(new File(System.getProperty("user.home"), "." + d_appName), "untitled" + AUTOSAVE + "." + d_ext);
		return sibling(filename, AUTOSAVE);
	}


	private File sibling(String filename, String suffix)
	{
		File f = new File(filename).getAbsoluteFile();
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		return new File(f.getParentFile(), base + suffix + "." + d_ext);
	}


	/**
	 * Copies the model file to its backup file, if backups are enabled and the file is not a
	 * reserved path itself.
	 * @return false if the copy failed
	 */
	public boolean createBackupFile(String filename)
	{
		if(!d_backupEnabled || isReservedPath(filename))
			return true;
		try
		{
			Files.copy(new File(filename).toPath(), sibling(filename, BACKUP).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}


	/** The newest of the backup and autosave files of the model, or null if there is none. */
	public File getBackupFile(String filename)
	{
		File best = null;
		for(File f : new File[]{sibling(filename, BACKUP), getAutosaveFile(filename)})
		{
			if(f.isFile() && !f.getAbsoluteFile().equals(new File(filename).getAbsoluteFile())
				&& (best == null || f.lastModified() > best.lastModified()))
				best = f;
		}
		return best;
	}


	/** Whether the file is a backup or autosave file. */
	public boolean isReservedPath(String filename)
	{
		if(filename == null)
			return false;
		File f = new File(filename).getAbsoluteFile();
		if(f.equals(getAutosaveFile(null).getAbsoluteFile()))
			return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		return base.endsWith(BACKUP) || base.endsWith(AUTOSAVE);
	}
}
