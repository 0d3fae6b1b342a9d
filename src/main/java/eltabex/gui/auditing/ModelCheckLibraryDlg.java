package eltabex.gui.auditing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.stage.FileChooser;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Actions;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.util.Util;

import thunderheadeng.gui.ALibraryDlg;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Dialog for editing model check libraries
 * 
 *
 */
public class ModelCheckLibraryDlg extends ALibraryDlg<ModelCheck> { 
	
	// Data
	private List<ModelCheck> d_libModel;   // list that keeps track of library objects being managed
	private List<ModelCheck> d_curModel;   // keeps track of current model objects being operated on
	private PyroMod d_domain; 
	
	// Data
	private String d_currentLib = "";
	
	/**
	 * Parametrized constructor
	 * @param owner parent frame
	 */
	public ModelCheckLibraryDlg(JFrame owner) {
		super(owner, Intl.intl("Model Check Libraries"));
		
		d_domain = EltaBex.getApp().getMediator();
		
		d_curModel = new ArrayList<ModelCheck>();
		d_curModel.addAll(EltaBex.getApp().getMediator().getModelCheckMgr().flatten());

		d_libModel = new ArrayList<>();
				
		// Fill model list
		loadList(d_curModel, d_modelObjs);
		
		// init() must run between the two fills: it replaces d_libModel with the loaded library,
		// and the library list is filled only after that.
		init();
		
		// Fill library list
		loadList(d_libModel, d_libObjs);
	}
	
	/**
	 * Initialize the library dialog with a library of model checks. 
	 * First tries to use the user's last library, then the installed library, and finally an empty library
	 * @return always true
	 */
	private boolean init() {
		// Try last library used
		String prefLib = PyroPrefs.getString(PyroPrefs.PREF_LASTLIBRARY);
		List<String> libsToTry = new ArrayList<>();
		libsToTry.add(prefLib);

		// The default library is added only when it differs from the preferred one, so the same
		// file is never read twice.
		if (!prefLib.equals(PyroPrefs.PREF_LASTLIBRARY.defVal)) {
			// Also try the library installed with EltaBex if the last library used
			// isn't already the installed library
			libsToTry.add(PyroPrefs.PREF_LASTLIBRARY.defVal);
		}
		
		// Try each library. The first one we are able to successfully load is the one the user
		// will see
		for(String lib : libsToTry) {
			File f = new File(lib);
			if(loadLibraryModelFromFile(f, false)) {
				setCurrentLibrary(lib);
				return true;
			}
		}
		
		// Couldn't load any libraries; create an empty one as a fallback
		createLibrary();
		// createLibrary() marks the new library as unsaved. Clearing the flag here means the empty
		// fallback library does not cause a save prompt when the dialog closes.
		d_libUnsaved = false;
		
		return true;
	}
	
	/**
	 * Override for setVisible. If the user selected to close the dialog, the library will
	 * be remembered. The user has explicitly said that this library needs to be in use
	 * and remembered until replaced by another
	 * @param visible
	 */
	@Override 
	public void setVisible(boolean visible) {
		if(!visible) {
			// If checkSaveNewLib() returns false, the dialog stays open and the last-library
			// preference is left as it was.
			if(!checkSaveNewLib()) {
				return;
			} else {
				PyroPrefs.set(PyroPrefs.PREF_LASTLIBRARY, d_currentLib, true);
			}
		}
		super.setVisible(visible);
	}
	
		
	/**
	 * Loads the specified list from the specified model list
	 * @param from
	 * @param to
	 */
	private void loadList(List<ModelCheck> from, JList<ModelCheck> to) {
		to.setListData(theUtil.toArray(from, ModelCheck.class));
	}
	
	/**
	 * Load library of model checks from the specified file 
	 * @param f file object
	 * @return true if a new library was loaded, false otherwise
	 */
	public boolean loadLibraryModelFromFile(File f, boolean showWarnings) {
		List<ModelCheck> newLibModel = new ArrayList<>();

		try {
			FileInputStream fis = new FileInputStream(f);
			BufferedInputStream bis = new BufferedInputStream(fis);
			EltaBexObjectInputStream ois = new EltaBexObjectInputStream(bis, false);
			// The file must hold one serialized List of ModelCheck, the form written by
			// serialize().
			newLibModel = (List<ModelCheck>) ois.readObject();
		} catch (ClassNotFoundException cnfe) {
			if (showWarnings == true) {
				JOptionPane.showMessageDialog(this, cnfe.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.WARNING_MESSAGE);
			}
			cnfe.printStackTrace();
			// Notify user of the issue and continue without a library
			return false;
		} catch (IOException e) {
			if (showWarnings == true) {
				JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.WARNING_MESSAGE);
			}
			e.printStackTrace();
			return false;
		}

		// If the stream reads back null, the current library is kept and the method returns false.
		if (newLibModel != null) {
			d_libModel = newLibModel;
		} // else the newLibModel is null, we just stick with our empty library
		
		return (newLibModel != null);
	}
	/**
	 * Update the data structures of the dialog to mark lib as the new current library
	 * @param lib
	 */
	private void setCurrentLibrary(String lib) {
		d_currentLib = lib;
		
		// Remember the directory of the current library
		File f = new File(d_currentLib); 
		// The library's directory is stored as the last directory for this key.
		EltaBex.getApp().setLastDir(PyroPrefs.LastFDSDatabaseDirProp.key.toString(), f);

		// Update GUI
		String libLabel = String.format(Intl.intl("Library: ...%s"), f.getName());
		String fullLabel = String.format(Intl.intl("Library: %s"), f.getAbsolutePath()); 
		d_libLbl.setText(libLabel);
		d_libLbl.setToolTipText(fullLabel);
	}

	@Override
	protected boolean loadLibraryModel() {
		if(!checkSaveNewLib()) {
			return false;
		}
		
		guiJFXFileChooser chooser = new guiJFXFileChooser(d_currentLib != null ? d_currentLib : null, 
			PyroPrefs.get(PyroPrefs.LastFDSDatabaseDirProp), null, 
			Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true), new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_PSLIB});
		File f = chooser.showOpenDialog();	
		if(f == null) {
			return false;
		} else {
			PyroPrefs.set(PyroPrefs.LastFDSDatabaseDirProp, f.getParent());
		}
		if(loadLibraryModelFromFile(f, true)) {
			setCurrentLibrary(f.getAbsolutePath());
			return true;
		} else {
			JOptionPane.showMessageDialog(this, 
					String.format(Intl.intl("The file \"%s\" could not be read."), f.getAbsolutePath()));
			return false;
		}
	}
	@Override
	protected void loadLibraryUI() {
		loadList(d_libModel, d_libObjs);
	}
	@Override
	protected void saveToLibrary() {
		Application.getApp().beginWaitCursor();

		// The library is marked unsaved only when something was actually copied. An empty
		// selection changes nothing.
		if (!copyListSelection(d_modelObjs, d_libObjs, d_libModel).isEmpty()) {
			d_libUnsaved = true;
		}
		Application.getApp().endWaitCursor();
	}
	@Override
	protected void loadFromLibrary() {
		Application.getApp().beginWaitCursor();
		
		// The clones go into d_curModel directly. They reach the model check manager only through
		// the AddTask below, which runs inside a SelectTask as one named task.
		List<ModelCheck> added = copyListSelection(d_libObjs, d_modelObjs, d_curModel);
		Task t = new AddTask<ModelCheck>(d_domain.getModelCheckMgr(), added);
		SelectTask wrapper = new SelectTask(d_domain, added);
		wrapper.addTask(t);
		d_domain.getTaskManager().exec(wrapper, Intl.intl("Add Checks"));

		Application.getApp().endWaitCursor();
	}
	
	/**
	 * Serialize the given list of checks out to a file. Query the user for a file name
	 * @param checks list of checks that will be serialized out
	 * @return the file object for the newly saved file
	 */
	private File serialize(List<ModelCheck> checks) {
		guiJFXFileChooser chooser = new guiJFXFileChooser("checks.pslib", 
			PyroPrefs.get(PyroPrefs.LastFDSDatabaseDirProp), 
			null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_PSLIB});
		File f = chooser.showSaveDialog();
		
		if (f == null) {
			return null;
		} else {
			PyroPrefs.set(PyroPrefs.LastFDSDatabaseDirProp, f.getParent());
		}
		try (ObjectOutputStream oos = new EltaBexObjectOutputStream(new FileOutputStream(f));) {
			oos.writeObject(checks);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.WARNING_MESSAGE);
			e.printStackTrace();
		}

		return f;
	}
	
	@Override
	protected boolean saveLibrary() {
		File newLibFile = serialize(d_libModel); 
		if(newLibFile == null) {
			return false;
		}
		setCurrentLibrary(newLibFile.getAbsolutePath());
		// This is reached only after a file was chosen. Cancelling the chooser keeps the unsaved
		// flag.
		d_libUnsaved = false;
		return true;	
	}
	@Override
	protected void createLibrary() {
		if(!checkSaveNewLib()) {
			return;
		}

		d_libModel = new ArrayList<ModelCheck>();
		d_libUnsaved = true;
		// This is a relative placeholder name. setCurrentLibrary() shows its absolute path,
		// resolved against the working directory, in the tooltip.
		setCurrentLibrary("untitled.pslib");
		loadList(d_libModel, d_libObjs);
	}
	
	/*** PROTECTED ***/
	
	protected void decorateCells(ManagerRenderer r, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		IPyroObject obj = (IPyroObject) value;
		r.setText(Util.getName(obj));
	}
	
	@Override
	protected void deleteModObjs() {
		List<ModelCheck> deleted = deleteObjs(d_modelObjs, d_curModel);
		
		if (deleted.size() > 0) {
			Task t = Actions.getDeleteTask(d_domain, deleted);
			if(t == null) {
				return;
			}
			d_domain.getTaskManager().exec(t, Intl.intl("Delete Objects"));
		}
	}

	@Override
	protected void deleteLibObjs() {
		//delete library objects
		if (deleteObjs(d_libObjs, d_libModel).size() > 0) {
			d_libUnsaved = true;
		}
	}
	
	/**
	 * Delete the selected objects for a model/library pair
	 * @param jlist the list of objects to be deleted
	 * @param model the model/library
	 * @return the list of objects that were deleted
	 */
	private List<ModelCheck> deleteObjs(JList<ModelCheck> jlist, List<ModelCheck> model) {
		List<ModelCheck> objs = jlist.getSelectedValuesList();
		// An empty selection returns a new empty list, so callers can always test size().
		if(objs.isEmpty()) {
			return new ArrayList<>();
		}

		List<ModelCheck> deletedObjs = objs;
		
		// remove entries in model/library that correspond to deleted objects
		for (ModelCheck obj : objs) {
			model.remove(obj);
		}

		// re-set list 
		loadList(model, jlist);
		
		return deletedObjs;
	}

	
	/**
	 * get the index of the object in the list
	 * @param jlist
	 * @param obj
	 * @return the index, or -1 if not found
	 */
	private int indexOf(JList<ModelCheck> jlist, IPyroObject obj) {
		// silly, but works
		for (int m = 0; m < jlist.getModel().getSize(); m++) {
			// Matching is by identity, so an equal but distinct object gives -1.
			if (jlist.getModel().getElementAt(m) == obj) {
				return m;
			}
		}
		return -1;
	}
	
	/**
	 * Returns a new, unique name for a new object based off the name the current
	 * object
	 */
	private String getNewName(INamed namedObj, Collection<? extends INamed> containerCopiedTo) {
		String baseName = namedObj.getName();
		String newName = baseName;
		int i = 1;
		boolean alreadyExists = false;
		// The suffix is always added to the base name and the counter keeps rising. For example,
		// if "Check" and "Check (1)" are taken, the result is "Check (2)".
		do {
			alreadyExists = false;
			for(INamed o : containerCopiedTo) {
				if(o.getName().equals(newName)) {
					alreadyExists = true;
					break;
				}
			} 
			if(alreadyExists) {
				newName = baseName + " (" + i++ + ")";
			}
		} while(alreadyExists);
		
		return newName;	
	}
	
	/**
	 * Copy the selected list objects from one of the libraries in the model
	 * @param jlistBeingCopied the list to copy from
	 * @param jlistCopiedTo the list to copy to
	 * @param containerCopiedTo the library/model to copy to
	 * @return list that contains the objects that were copied
	 */
	public List<ModelCheck> copyListSelection(JList<ModelCheck> jlistBeingCopied, JList<ModelCheck> jlistCopiedTo, List<ModelCheck> containerCopiedTo) {
		
		List<ModelCheck> objsToCopy = jlistBeingCopied.getSelectedValuesList();
		if (objsToCopy.isEmpty()) {
			return Collections.<ModelCheck>emptyList();
		}
		
		Map<ModelCheck,ModelCheck> replacements = new LinkedHashMap<>();
		for(ModelCheck check : objsToCopy) {
			String newName = getNewName(check, containerCopiedTo);
			// Each copy is a clone, so the model and the library never share a ModelCheck
			// instance. The source object keeps its own name.
			ModelCheck newCheck = (ModelCheck) check.clone();
			if(!newName.equals(check.getName())) {
				newCheck.setName(newName);
			}
			replacements.put(check, newCheck);
		}
		
		// Originals are swapped for their clones at the same positions, so the result keeps the
		// selection order. The LinkedHashMap keeps that order as well.
		for(ModelCheck check : replacements.keySet()) {
			int replIndex = objsToCopy.indexOf(check);
			objsToCopy.remove(replIndex);
			objsToCopy.add(replIndex, replacements.get(check));
		}
		
		containerCopiedTo.addAll(objsToCopy);
		
		// re-set list 
		loadList(containerCopiedTo, jlistCopiedTo);
		
		// The returned list holds the clones, not the selected objects. loadFromLibrary() hands
		// these clones to AddTask.
		return objsToCopy;
	}
}
