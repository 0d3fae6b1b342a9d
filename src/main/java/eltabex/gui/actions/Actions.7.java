package eltabex.gui.actions;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Predicate;

import javafx.stage.FileChooser;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.scenario.Scenario;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.tasks.FilterGeomTask;
import eltabex.domain.tasks.SetEnabledSomeObjsTask;
import eltabex.domain.tasks.ShowSomeGeomTask;
import eltabex.gui.CloudFDSJobsDlg;
import eltabex.gui.FDSLibraryDlg;
import eltabex.io.PyroDataContainer;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.FDSRenderer;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.MultiSelectTableWithSearch;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiExceptionError;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Task;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * A collection of guiActions which perform operations on the active eltabex document. These may be
 * associated with menu items and toolbar buttons.
 */
@SuppressWarnings("serial")
public class Actions {

	public static DataFlavor		PYRO_DATA_FLAVOR		= new DataFlavor(PyroDataContainer.class, "Mixed EltaBex Data");
	public static DataFlavor		FDS_DATA_FLAVOR		= DataFlavor.stringFlavor;

	private static class ViewFDSCloudJobsAction extends guiAction {
		private static final long		serialVersionUID		= -7543756586812759467L;
		private static final ImageIcon	ICON					= null;

		public ViewFDSCloudJobsAction() {
			super(Intl.intl("View FDS Cloud Jobs..."), ICON);
			putValue(SHORT_DESCRIPTION, Intl.intl("View FDS Cloud Jobs"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			JFrame frame = Application.getApp().getActiveFrame();
			final TaskProgress progress = new TaskProgress();
			final guiProgressMonitor progressMonitor = new guiProgressMonitor(Application.getApp().getMainFrame(), Intl.intl("Fetching Cloud FDS Jobs..."), true, progress, 0, true);
			// The fetch runs off the event thread so the progress monitor can show; begin() below
			// blocks until progress is cancelled, so every exit path of this lambda must call
			// progress.cancel().
			ForkJoinPool.commonPool().execute(() -> {
				try {
					progress.setMessage(Intl.intl("Verifying API Key..."));
					String apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);

					if (apiKey == null) {
						JOptionPane.showMessageDialog(frame, Intl.intl("Failed to get API Key."), Intl.intl("Error Loading API Key"), JOptionPane.ERROR_MESSAGE);
						progress.cancel();
						return;
					}

					progress.setMessage(Intl.intl("Fetching Cloud FDS Jobs..."));
					ArrayList<CloudFDSJobsDlg.CloudFDSJob> jobs = new ArrayList<CloudFDSJobsDlg.CloudFDSJob>();
					JSONArray listData = CloudFDSUtil.getSimsList(CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA, apiKey);
					progress.setIndeterminate(false);
					progress.setProgress(0);
					progress.setMax(listData.size());

					for (int i = 0; i < listData.size(); i++) {
						JSONObject data = (JSONObject) listData.get(i);
						String folder = (String) data.get("folder");
						// Numeric JSON values arrive as Long, so these casts fail on a missing or
						// non-integer field and fall into the catch below, aborting the whole
						// list.
						long id = (Long) data.get("id");
						long statusCode = (Long) data.get("status");
						CloudFDSUtil.FDS_FEA_STATUS status = CloudFDSUtil.getStatusFromCode(statusCode);
						jobs.add(new CloudFDSJobsDlg.CloudFDSJob(folder, id, status));
						// Progress is set to the index before increment, so the bar reaches max
						// minus one, e.g. 4 of 5, just before it is cancelled.
						progress.setProgress(i);
					}
					// Cancel before opening the dialog so the modal progress monitor closes first;
					// the jobs dialog itself is shown later on the event thread.
					progress.cancel();

					guiDialog dlg = new CloudFDSJobsDlg(Application.getApp().getMainFrame(), jobs);
					EventQueue.invokeLater(dlg::doModal);

				} catch (Exception ex) {
					JOptionPane.showMessageDialog(frame, Intl.intl("Failed to get Cloud FDS Jobs."), Intl.intl("Error Fetching Jobs"), JOptionPane.ERROR_MESSAGE);
					progress.cancel();
				}
			});
			// Called after the task is submitted; the worker may already be running, which the
			// shared TaskProgress tolerates.
			progressMonitor.begin();
		}
	}
	private static class EditLibAction extends guiAction {
		private static final long	serialVersionUID	= -8900685277728987112L;

		public EditLibAction() {
			super(Intl.intl("Edit Libraries..."), createIcon(null));
			putValue(SHORT_DESCRIPTION, Intl.intl("Edit Libraries"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex pySim = EltaBex.getApp();
			guiDialog dlg = new FDSLibraryDlg(pySim.getMainFrame(), null);
			dlg.doModal();
		}

	}

	/**
	 * Export objsToExport to the specified file.
	 * 
	 * @param parentComp
	 *            The parent component for the file dialog.
	 * @param defaultFile
	 *            The path to use in the file dialog, may be null
	 * @param container
	 *            The eltabex container
	 * @param objsToExport
	 *            The objects to export
	 * @param parentPathPref
	 *            The eltabex preference used to remember the last accessed path (for use in the
	 *            file dialog). Will be used only if non-null.
	 * 
	 * @return The path of the file that was written. Null if no file was written.
	 */
	public static File exportToFile(Component parentComp, File defaultFile, PyroMod container, Collection<? extends IPyroObject> objsToExport, String parentPathPref) {

		EltaBex pySim = EltaBex.getApp();

		// Returns null both on cancel and on a failed file creation, and the user has already been
		// told in the latter case.
		File selectedFile = getValidLibraryFileFromUser(parentComp, defaultFile, parentPathPref);

		if (selectedFile == null) { return null; }

		// The last directory is remembered even if the render below fails.
		if (parentPathPref != null) {
			EltaBex.getApp().setLastDir(parentPathPref, selectedFile);
		}

		pySim.beginWaitCursor();

		try {
			FDSRenderer writer = FDS.newRenderer(container, EltaBex.getApp().getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT);
			writer.renderFile(selectedFile, objsToExport);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parentComp, Intl.intl("The library file could not be written."), Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
			// The wait cursor is ended on both paths by hand; an unchecked exception from the
			// renderer would leave it on.
			pySim.endWaitCursor();
			return null;
		}

		pySim.endWaitCursor();

		return selectedFile;
	}

	private static File getValidLibraryFileFromUser(Component parentComp, File defaultFile, String parentPathPref) {
		if (defaultFile == null) {
			defaultFile = new File("untitled.fds");
		}
		else {
			// The built-in database files are never offered as the save target; the suggestion
			// falls back to untitled.fds in the same folder.
			if (defaultFile.getName().equals("database3.data") || defaultFile.getName().equals("database4.data")) {
				defaultFile = new File(defaultFile.getParent(), "untitled.fds");
			}
		}

		guiJFXFileChooser chooser = new guiJFXFileChooser(defaultFile.getName(), defaultFile.getAbsolutePath(), null, false, false, false, new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_FDS6_DATABASE });
		File f = chooser.showSaveDialog();
		if (f == null) { return null; }

		// Creating the file up front surfaces permission errors before rendering; an existing file
		// is left as is and overwritten by the renderer.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(parentComp, Intl.intl("The library file could not be written."), Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}

		return f;
	}

	/**
	 * Returns true when any enabled object outside objs depends, directly or through others, on a
	 * member of objs. Dependencies among objs themselves do not count, so a whole group can be
	 * disabled together. A null deps is taken fresh from pyroMod.
	 */
	public static boolean isObjectInUse(PyroMod pyroMod, final Collection<IPyroObject> objs, DepSnapshot deps) {
		if (deps == null) {
			deps = pyroMod.getDependencies();
		}

		Set<IPyroObject> total = new IdentityHashSet<IPyroObject>();
		Predicate<Object> filter = new Predicate<Object>() {
			@Override
			public boolean test(Object o) {
				// Only enabled direct dependents outside the set are reported; disabled ones never
				// block.
				if (o instanceof IPyroObject) { return ((IPyroObject) o).isEnabled() && !objs.contains(o)
						&& o instanceof IDirectDependent; }
				return false;
			}
		};

		for (IPyroObject obj : objs) {
			deps.findAllDependents(filter, obj, total);
		}

		return !total.isEmpty();
	}

	private static class ChangeEnabledNodeAction extends guiAction {

		private static final long			serialVersionUID					= -5664988163492864743L;
		private boolean						d_enabled;
		private boolean						d_perScenario;

		private static final String			IN_USE_DLG_TITLE					= Intl.intl("Error: In Use");

		public ChangeEnabledNodeAction(String actionName, boolean enabled, boolean perScenario) {
			super(actionName);
			d_enabled = enabled;
			d_perScenario = perScenario;
		}

		public ChangeEnabledNodeAction(String actionName, boolean enabled) {
			this(actionName, enabled, false);
		}

		protected Collection<IPyroObject> getSelection() {
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
			Predicate<IPyroObject> nonComposite = new Hierarchy.CompositeFilter<IPyroObject>();

			// Reactions are fixed in state with respect to enabled states of scenarios.
			Predicate<IPyroObject> nonReactionEnabled = new Predicate<IPyroObject>() {
				@Override
				public boolean test(IPyroObject o) {
					// In per-scenario mode objects are kept whatever their current state, since
					// each scenario may differ; otherwise only those whose state would change are
					// kept.
					return !(o instanceof Reaction) && (o.isEnabled() != d_enabled || d_perScenario);
				}
			};

			Predicate<IPyroObject> filter = nonComposite.and(nonReactionEnabled);

			return mediator.getSelectionModel().flatten(IPyroObject.class, filter);
		}

		public void updateState(PyroMod pyroMod) {
			Collection<IPyroObject> selObjs = getSelection();
			// Per-scenario toggling is offered only with two or more scenarios.
			boolean hasMultiScenarios = pyroMod.getScenarios().getMembers().size() > 1;
			boolean hasObjs = !selObjs.isEmpty();

			if (!d_perScenario) {
				setEnabled(hasObjs);
			}
			else {
				setEnabled(hasObjs && hasMultiScenarios);
			}

		}

		private void enable(PyroMod pyroMod, Collection<IPyroObject> selObjs) {
			// if there are disabled dependencies, ask the user if they also want to
			// enable the dependencies of these objects. If not selection is simply
			// enabled, otherwise the depedendencies will be enabled as well.
			DepSnapshot dp = new DepSnapshot();
			for (IPyroObject obj : selObjs) {
				dp.takeSnapshot(obj);
			}

			// The selection's own mappings are dropped so that objects being enabled together are
			// not counted as extra dependencies to ask about.
			dp.removeMappings(selObjs);

			Set<IPyroObject> allDepOns = dp.getAllDependedOn();
			Predicate<IPyroObject> filter = o -> !o.isEnabled();
			Collection<IPyroObject> disabledDepOns = theUtil.filter(allDepOns, IPyroObject.class, filter);
			// Insertion order is kept and duplicates between selection and dependencies collapse.
			Collection<IPyroObject> enableObjs = new LinkedHashSet<IPyroObject>(selObjs);

			boolean goForEnable = disabledDepOns.isEmpty();

			if (!goForEnable) {
				String msg = String.format(Intl.intl("Enable %s additional object(s)?"), disabledDepOns.size());
				int choice = JOptionPane.showConfirmDialog(EltaBex.getApp().getMainFrame(), msg, Intl.intl("Enable Dependencies"), JOptionPane.OK_CANCEL_OPTION);

				// OK_CANCEL_OPTION returns OK_OPTION, which has the same value as YES_OPTION, so
				// this tests for OK.
				if (choice == JOptionPane.YES_OPTION) {
					goForEnable = true;
					enableObjs.addAll(disabledDepOns);
				}
			}

			if (goForEnable) {
				Task tsk = new SetEnabledSomeObjsTask(pyroMod, enableObjs, true);
				pyroMod.getTaskManager().exec(tsk, getName());
			}
		}

		private String disable(PyroMod pyroMod, Collection<IPyroObject> selObjs) {

			String msg = "";

			// block disabling of object if it is in use by another object.
			Predicate<IPyroObject> filter = o -> o.isEnabled();
			// Only currently enabled objects are passed on; already disabled ones need no task and
			// no in-use check.
			Collection<IPyroObject> disabledObjs = theUtil.filter(selObjs, filter);

			// All or nothing: if any object is in use, none are disabled.
			if (!isObjectInUse(pyroMod, theUtil.filter(disabledObjs, filter), null)) {
				Task tsk = new SetEnabledSomeObjsTask(pyroMod, disabledObjs, false);
				pyroMod.getTaskManager().exec(tsk, getName());

			}
			else {
				if (selObjs.size() <= 1) {
					msg = Intl.intl("The selected object is in use.");
				}
				else {
					msg = Intl.intl("One or more of the selected objects is in use.");
				}

				// In per-scenario mode the message is not shown here; the caller collects it per
				// scenario into one warning report instead.
				if (!d_perScenario) {
					JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), msg, IN_USE_DLG_TITLE, JOptionPane.ERROR_MESSAGE);
				}
			}

			// Returns an empty string when the disable went ahead, otherwise the
			// untranslated-then-translated message.
			return msg;
		}

		private void toggleObjectsPerScenario(EltaBex app, PyroMod pyroMod, Collection<IPyroObject> selObjs, ScenarioList scenarioList) {
			String fileName = app.getFilename();
			guiDialog scenarioChooser = new guiDialog(app.getMainFrame(), Intl.intl("Enable/Disable Object(s) per Scenario"), 9);
			Collection<Scenario> availableScenarios = scenarioList.flatten();
			MultiSelectTableWithSearch<Scenario> dataTable = new MultiSelectTableWithSearch<Scenario>(Intl.intl("Scenario (CHID)"), obj -> {
				String chid = FDSRenderer.generateChid(fileName, obj.getName());
				return String.format("%s (%s)", obj.getName(), chid);
			});
			// First filter gives scenarios where all objects are enabled (shown selected); second
			// gives mixed scenarios (shown partial). The rest show deselected.
			dataTable.setObjs(availableScenarios, theUtil.filter(availableScenarios, s -> s.objsAreEnabled(selObjs)), theUtil.filter(availableScenarios, s -> !s.objsAreEnabled(selObjs) && !s
					.objsAreDisabled(selObjs)));

			Container dlgComp = scenarioChooser.getDialogPane();
			dlgComp.setLayout(new MigLayout("fill, insets 0", "", "[]6[grow]"));
			dlgComp.add(new guiLabel(Intl.intl("Select/Deselect Scenarios to Enable/Disable the Object(s) for:")), "wrap");
			dlgComp.add(dataTable.getEditor(), "grow");
			scenarioChooser.setResizable(true);

			// Any result other than 1, such as cancel or close, leaves every scenario unchanged.
			if (scenarioChooser.doModal() != 1) { return; }

			Collection<Scenario> scenariosToEnable = theUtil.filter(availableScenarios, s1 -> dataTable.isSelected(s1));
			Collection<Scenario> scenariosToDisable = theUtil.filter(availableScenarios, s1 -> dataTable.isDeselected(s1));

			Scenario initScenario = scenarioList.getActive();

			WarningReport warningReport = new WarningReport(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);

			// disable in the chosen scenarios first, collecting "in use" warnings.
			for (Scenario s : scenariosToDisable) {
				// enable and disable act on the active scenario, so each target is made active in
				// turn before the call.
				scenarioList.setActive(s);
				String warningString = disable(pyroMod, selObjs);

				if (!warningString.isEmpty()) {
					warningReport.addWarning(new Warning(String.format("%s: %s", s.getName(), Intl.intl(warningString)), Intl.intl("Objects were not disabled.")));
				}

				// Status is recorded even when the disable was refused, capturing the state
				// actually left in that scenario.
				s.recordStatus(selObjs);
			}

			// Restored between the loops so the enable pass starts from the user's scenario; it is
			// restored again at the end.
			scenarioList.setActive(initScenario);

			// then enable in the chosen scenarios, one at a time.
			for (Scenario s : scenariosToEnable) {
				scenarioList.setActive(s);
				enable(pyroMod, selObjs);
				s.recordStatus(selObjs);
			}

			if (!warningReport.isEmpty()) {
				WarningDlg warnDlg = new WarningDlg(EltaBex.getApp().getActiveFrame(), IN_USE_DLG_TITLE, Intl.intl("Could not disable objects in selection for some scenarios."),
						warningReport);
				warnDlg.doModal();
			}

			scenarioList.setActive(initScenario);
		}

		/**
		 * Uses the selection model to enable or disable the selected item(s)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = (EltaBex) Application.getApp();
			PyroMod mediator = app.getMediator();

			// Updates are paused for the whole action so many per-scenario changes refresh the
			// views once; resume is not in a finally, so an exception leaves updates paused.
			mediator.pauseUpdates();

			ScenarioList scenarioList = mediator.getScenarios();
			Collection<IPyroObject> selObjs = getSelection();

			if (d_perScenario) {
				toggleObjectsPerScenario(app, mediator, selObjs, scenarioList);
			}
			else if (d_enabled) {
				enable(mediator, selObjs);
			}
			else {
				disable(mediator, selObjs);
			}

			mediator.resumeUpdates();

		}
	};

	private static class HideNodeAction extends guiAction {
		private static final long	serialVersionUID	= -121363112383909202L;

		public HideNodeAction() {
			super(Intl.intl("Hide"));
			putValue(ACCELERATOR_KEY, Accelerators.HIDE);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();

			Task tsk = new ShowSomeGeomTask(mediator, mediator.getSelectionModel().flatten(IPyroGeomSrc.class), false);
			mediator.getTaskManager().exec(tsk, getName());
		}
	}
	private static class HideUnselectedNodeAction extends guiAction {
		private static final long	serialVersionUID	= 2847617481608042700L;

		public HideUnselectedNodeAction() {
			super(Intl.intl("Filter"));
			putValue(ACCELERATOR_KEY, Accelerators.FILTER);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();

			Task tsk = new FilterGeomTask(mediator, mediator.getSelectionModel().flatten(IPyroGeomSrc.class));
			mediator.getTaskManager().exec(tsk, getName());
		}
	}


	public static PyroDataContainer getClipboardObjects(Transferable contents, PyroMod destMod) {
		PyroDataContainer data = null;

		try {
			// The EltaBex flavor is tried first; an UnsupportedFlavorException falls through to
			// treating the clipboard as FDS text.
			data = (PyroDataContainer) contents.getTransferData(PYRO_DATA_FLAVOR);

			// block paste if between dissimilar versions of eltabex.
			try { // any failure here is treated as a version mismatch.
				// A container that throws while checking its version is treated the same as a
				// mismatch, so paste is refused either way.
				if (!data.isCurrentVersion()) {
					data = null;
					JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), Intl.intl("Cannot paste between dissimilar versions of EltaBex."), Intl.intl("Paste Error"), JOptionPane.WARNING_MESSAGE);
				}
			} catch (Exception e) {
				data = null;
				JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), Intl.intl("Cannot paste between dissimilar versions of EltaBex."), Intl.intl("Paste Error"), JOptionPane.WARNING_MESSAGE);
			}
		} catch (IOException ioe) {
			Application.getApp().error(new guiExceptionError(ioe));
		} catch (UnsupportedFlavorException udfe) {
			// Not EltaBex data, so try parsing the clipboard as FDS text.
			try {
				String clipboardText = (String) contents.getTransferData(FDS_DATA_FLAVOR);
				// parse the records into a temporary model.
				PyroMod emptyTempMod = new PyroMod();
				// Clipboard text is parsed as FDS version 6 into a throwaway model; destMod is
				// supplied so references can resolve against the target.
				FDSParser file = FDS.newParser(6);
				FDSParseResult result = file.parseBuffer(clipboardText, emptyTempMod, destMod);

				// Data is produced when the user accepts the warnings or any objects were
				// extracted; otherwise a beep signals nothing to paste. Returns null on every
				// failure path.
				if (result.warningReport.showWarnings(false) || !result.extractedObjs.isEmpty()) {
					String unprocessed = emptyTempMod.getUnprocessedRecords();
					data = new PyroDataContainer(result.extractedObjs, unprocessed);
				}
				else {
					Toolkit.getDefaultToolkit().beep();
				}
			} catch (IOException ioe) {
				Application.getApp().error(new guiExceptionError(ioe));
			} catch (UnsupportedFlavorException udfe2) {
				Toolkit.getDefaultToolkit().beep();
			} catch (FDSParseException rfe) {
				Application.getApp().error(new guiExceptionError(rfe));
			}
		}

		return data;
	}

	private static class PasteAction extends guiAction {
		private static final long		serialVersionUID	= -8752980443667274078L;
		final static private ImageIcon	ICON		= createIcon("thunderheadeng/gui/graphics/Paste16.gif");

		public PasteAction() {
			super(Intl.intl("Paste"), ICON);
			putValue(ACCELERATOR_KEY, Accelerators.PASTE);
			putValue(SHORT_DESCRIPTION, Intl.intl("Paste"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			PyroMod mediator = EltaBex.getApp().getMediator();

			Application.getApp().beginWaitCursor();
			try {
				// A CancellationException from doPaste means the user aborted and is ignored; the
				// wait cursor always ends.
				doPaste(mediator, clip, new UIPasteCallback(mediator));
			} catch (CancellationException e1) {
				// paste was canceled.
			} finally {
				Application.getApp().endWaitCursor();
			}
		}

	};
}
