package eltabex.legacy_2006_2.io;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import eltabex.legacy_2006_2.thunderheadeng.gui.guiFileChooser;

/**
 * Handles processing of MISC "DATABASE" and "DATABASE_DIRECTORY" records.
 * This class is special in that it actually opens an additional file when
 * the DATABASE param is specified to get an alternate database for chemical
 * properties.
 */
public class DatabaseProcessor extends AFDSRecordProcessor
{
	public DatabaseProcessor(FDSParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}
	
	public String getFDSTypeParsed()
	{
		return "DATABASE_RECORD";
	}
	
	public boolean process(FDSInputRecord rec) 
		throws FDSRecordFormatException
	{
		// DATABASE and DATABASE_DIRECTORY are read from MISC records; the method always returns
		// false, so the same MISC record still reaches other processors.
		if(!"MISC".equals(rec.getType()))
			return false;
		
		FDSRecordFormatException caughtExc = null;

		boolean err = false;
		try
		{
			String currentFile = getParsingInfo().getCurrentParsingFile();
			String database = getAbsolutePath(currentFile, 
			                            (String)rec.getValue("DATABASE"));
			
			// DATABASE takes precedence; the directory form is used only when DATABASE is absent
			// and then names database4.data inside it.
			if(database == null)
			{
				String databaseDir = 
					getAbsolutePath(currentFile, 
										 (String)rec.getValue("DATABASE_DIRECTORY"));
				
				if(databaseDir != null)
					database = new File(databaseDir, "database4.data").getAbsolutePath();
			}
				
			// May show dialogs and replace the path with one the user picks, or throw if the user
			// cancels.
			database = checkDatabaseFile(database, rec);
			
			if(database != null)
			{
				// Checking the parse state first stops a database that is referenced again,
				// directly or in a cycle, from being parsed twice.
				boolean alreadyParsed = 
					getParsingInfo().fileParsingHasStarted(database);

				if(!alreadyParsed)
				{
					FDSInputFile newInputFile = new FDSInputFile();
					
					try
					{
						newInputFile.parseFile(database, getParsingInfo());
					}
					catch(IOException e)
					{
						throw new FDSRecordFormatException(rec, 
												"A file I/O exception occurred when processing " + database);
					}
				}
			}
		}
		catch(ClassCastException e)
		{ err = true; }
		catch(NullPointerException e)
		{ err = true; }
		catch(FDSRecordFormatException e)
		{
			err = true;
			caughtExc = e;
		}

		if(err)
		{
			if(caughtExc != null)
				throw caughtExc;
			else
				throw new FDSRecordFormatException(rec);
		}
		
		return false;
	}

	public void done() throws FDSRecordFormatException { }
	
	private String checkDatabaseFile(String databaseFile, FDSInputRecord rec) throws FDSRecordFormatException
	{
		boolean fileOkay = true;
		String newDatabase = databaseFile;
		if(databaseFile != null)
		{
			//Open prop db and check it
			File f = new File(databaseFile);
			// A missing file blocks on a modal dialog, so this path needs an interactive UI.
			if(!f.exists()){
						
				int option = JOptionPane.showConfirmDialog(null,
				"The specified database file, \"" + databaseFile + 
				",\"\ndoes not exist.  Press \"OK\" to select another database or press \"Cancel\" to stop reading.",
				"Invalid Database", JOptionPane.OK_CANCEL_OPTION);
				if(option == JOptionPane.CANCEL_OPTION){
					fileOkay = false;
				}
				else
				{
					//Bring up dialog for file search
					guiFileChooser dbChooser = new guiFileChooser("data", 
																	"Database File");
					//Set dbChooser directory to cpf's directory
					String strCpf = getParsingInfo().getCurrentParsingFile();
					if(strCpf == null)
					{
						// With no current file the chooser starts from the parent of an empty
						// path.
						strCpf = "";
					}
					File cpf = new File(strCpf);
					File dir = cpf.getParentFile();
					
					dbChooser.setCurrentDirectory(dir);
					int selection = dbChooser.showOpenDialog(null);
					//Verify file is okay or Cancel and Break
					if(selection != JFileChooser.APPROVE_OPTION)
					{
						fileOkay = false;
					}
					else
					{
						File selectedFile = dbChooser.getSelectedFile();
						newDatabase = selectedFile.getAbsolutePath();
					}
				}
			}
		}
		// Cancel at either dialog throws; an existing file or a null path passes through
		// unchanged.
		if(!fileOkay)
		{
			throw new FDSRecordFormatException(rec, 
				"The database file, \"" + databaseFile + 
				",\" does not exist.");
		}
		return newDatabase;
	}
	
	/**
	 * Resolves a relative database path against the directory of the source file.
	 */
	public static String getAbsolutePath(String sourceFile, String databaseFile)
	{
		// Absolute paths and null arguments are returned unchanged. Example: source /a/b/in.fds
		// with db x.data gives /a/b/x.data.
		String retDatabaseDir = databaseFile;
		// parse the file name to determine if it is absolute
		if(sourceFile != null && databaseFile != null)
		{
			File dbFile = new File(databaseFile);
			if(!dbFile.isAbsolute())
			{
				File parseFile = new File(sourceFile);
				// A source file with no parent directory makes getParentFile() return null and
				// throws here.
				String parseFileParentPath = parseFile.getParentFile().getAbsolutePath();
				retDatabaseDir = new File(parseFileParentPath, 
											databaseFile).getAbsolutePath();
			}
		}
	
		return retDatabaseDir;
	}
}
