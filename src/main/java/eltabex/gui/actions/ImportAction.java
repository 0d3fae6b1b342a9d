/*
 * Imports external files into the open model from one menu action: a file chooser picks the file,
 * and its extension decides the route. FDS input files (fds, data, txt) become an ImportFDSFile
 * task run by the model's task manager, after a save prompt. STL, Smokeview INI and CAD files are
 * read on a low-priority worker thread behind a wait cursor. Each worker route builds its objects
 * off the event thread, then passes a CompositeTask to the task manager through
 * EventQueue.invokeLater. CAD imports share material and surface caches through an IPropertySet
 * that cleanupCad clears when the import ends.
 */
package eltabex.gui.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.PyroTaskManager;
import eltabex.domain.Floor;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialCache;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.geom.Geometry;
import eltabex.gui.CancelledException;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.io.ImportFDSFile;
import eltabex.io.STLReader;
import eltabex.io.fds.INIReader;
import eltabex.io.fds.SMVReader;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.NewObjCache;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.cad.in.CadImporter;
import thunderheadeng.cad.in.IGeomImportSession;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.NmtSolidUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.gui.wizard.WizardDlg;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsUtil;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.FileWarning;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Task;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * The Import action.
 */
public class
ImportAction extends guiAction
{
	private static final long serialVersionUID = 2465596277560605809L;

	/***************************************************************************
    * ImportAction
    ***************************************/
	public
	ImportAction()
	{
		super(Intl.intl("Import FDS/CAD File..."), PyroGuiUtil.loadTeciIcon("Import16.gif"));
		// The tooltip repeats the localized action name given to the superclass above.
		this.putValue(Action.SHORT_DESCRIPTION, this.getName());
	}

	/***************************************************************************
    * actionPerformed
    ***************************************/
	@Override
	public void
	actionPerformed(ActionEvent evt)
	{
		final EltaBex	pySim = EltaBex.getApp();
		pySim.getMainFrame();
		// Collects bare lower-case extensions from every offered filter, built-in and CAD alike;
		// the worker uses it to recognise CAD formats once the stl and ini checks have failed.
		Set<String> cadExt = new HashSet<>();

		// Built-in formats come first and the CAD importer's formats are appended, so one chooser
		// offers both.
		final FileChooser.ExtensionFilter[] filters = new FileChooser.ExtensionFilter[]{
			FileFilters.EXT_FILTER_FDS6, FileFilters.EXT_FILTER_FDS4,
			FileFilters.EXT_FILTER_STL, FileFilters.EXT_FILTER_SMOKEVIEW_INI };

		FileChooser.ExtensionFilter[] cadFilters = CadImporter.getSupportedFileFormats();

		List<FileChooser.ExtensionFilter> fileFilters = new ArrayList<>();
		fileFilters.addAll(Arrays.asList(filters));
		fileFilters.addAll(Arrays.asList(cadFilters));

		for (FileChooser.ExtensionFilter filt : fileFilters) {
			final List<String> exts = new ArrayList<>();
			for (String ext : filt.getExtensions()) {
				// Turns a pattern such as "*.DWG" into "dwg": lower-casing gives "*.dwg", and
				// removing the literal "*." leaves the bare extension for comparison with the
				// chosen file's lower-cased extension.
				exts.add(ext.toLowerCase().replaceAll("\\*\\.",""));
			}

			cadExt.addAll(exts);
		}

		// Opens in the directory stored under OPEN_DIR_PREF; a null file from the dialog means the
		// user backed out, so nothing further happens.
		guiJFXFileChooser chooser = new guiJFXFileChooser(null,
			PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
			null, true, true, false, fileFilters);
		final File	f = chooser.showOpenDialog();

		if (f == null)
		{
			return;
		}
		// Save the directory.
		PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());
		// Preferences are written before any import starts, so the stored directory is kept
		// whatever the import outcome.
		pySim.savePreferences();

		// The extension picks the route: fds, data and txt in any case are read as FDS input on
		// the event thread path below, and every other extension goes to the worker thread.
		String ext = FilenameManager.getExtension(f.getAbsolutePath());
		if (!ext.equalsIgnoreCase("fds") &&
			!ext.equalsIgnoreCase("data") &&
			!ext.equalsIgnoreCase("txt"))
		{
			// Import non-FDS files.
			final Runnable r = () -> {
				// The wait cursor begun here is ended in the finally block, for success, reported
				// errors and cancellation alike.
				pySim.beginWaitCursor();
				try {
					// The stl and ini checks must come before the CAD set, because cadExt also
					// holds the extensions of the built-in filters.
					if (ext.equalsIgnoreCase("stl"))
					{
						importSTL(pySim, f);
					}
					else if (ext.equalsIgnoreCase("ini"))
					{
						importINI(pySim, f);
					} else if (cadExt.contains(ext.toLowerCase())) {
						importCad(pySim, pySim.getMediator(), f);
					} else {
						// An unknown extension is raised as an IOException so it reaches the same
						// "Could not import file" error dialog as read failures.
						String msg = String.format(Intl.intl("%s files are not supported."), ext);
						throw new IOException(msg);
					}
				} catch (CancellationException | CancelledException cancelled) {

				} catch (ParseException e) {
					// The offset of a ParseException is shown to the user as a line number.
					PyroGuiUtil.showError(pySim, Intl.intl("File Error"),
							String.format(Intl.intl("Error on line %d."), e.getErrorOffset()), e);
				} catch (IOException e) {
					PyroGuiUtil.showError(pySim, Intl.intl("File Error"), Intl.intl("Could not import file."), e);
				} catch (Throwable t) {
					// Any other throwable is rethrown, wrapped, on the event dispatch thread, so
					// it is raised there rather than only ending this worker thread.
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							throw new RuntimeException(t);
						}
					});
				} finally {
					pySim.endWaitCursor();
				}
			};
			// Reading runs on its own minimum-priority thread, so actionPerformed returns at once
			// and the event thread stays free for the dialogs and tasks the import posts back.
			final Thread t = new Thread(r);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		else
		{
			// A false return from the save prompt aborts the FDS import before any task is built.
			if (!pySim.promptSaveIfModified(true))
			{
				return;
			}

			final PyroMod pyMod = pySim.getMediator();
			// ImportFDSFile takes the absolute path and does its reading inside the task manager,
			// which runs it with the OPT_RESET_CAMERA option.
			final Task	tsk = new ImportFDSFile(pySim, pyMod, f.getAbsolutePath());

			pyMod.getTaskManager().exec(tsk, Intl.intl("Import FDS File"), PyroTaskManager.OPT_RESET_CAMERA);
		}
	}

	/**
	 * Keys under which a CAD import keeps its material and surface caches in the options set;
	 * cleanupCad removes both when the import ends.
	 */
	private static final IPropertySet.Prop<MaterialCache> PROP_MAT_CACHE = new IPropertySet.Prop<>("ImportAction.MAT_CACHE", null);
	private static final IPropertySet.Prop<NewObjCache<SurfKey,Surface>> PROP_SURF_CACHE = new IPropertySet.Prop<>("ImportAction.SURF_CACHE", null);

	/**
	 * Fills the options for the CAD import wizard and returns its first card. Both caches are
	 * seeded with everything already in the model, and their add calls return the object the
	 * importer should use, so importCad can later tell which materials and surfaces were newly
	 * added and must be written into the model.
	 */
	private static AWizardCard<IPropertySet>
	getImportCard(final PyroMod pyroMod, File file, final IPropertySet options)
	{
		final MaterialCache matCache = new MaterialCache(pyroMod.getAppearances().flatten());

		// Surfaces are keyed by SurfKey, so two surfaces with the same name and pseudo-equal
		// appearance map to the same cache entry.
		final NewObjCache<SurfKey,Surface> surfCache = new NewObjCache<>(pyroMod.getSurfaceMgr().flatten(), s -> new SurfKey(s));

		options.setIfNotDefault(PROP_SURF_CACHE, surfCache);

		options.setIfNotDefault(PROP_MAT_CACHE, matCache);
		options.setIfNotDefault(IGeomImportSession.DST_LENGTH_UNIT, Geometry.LU);
		options.setIfNotDefault(CadImportUI.LENGTH_UNIT_SRC, UnitSystem.getSource(UnitSystem.LENGTH));
		// Factory the CAD importer calls per named material: the trimmed name builds a Material,
		// which goes through the material cache, and is then wrapped in a Surface of the same name
		// colored with the appearance's diffuse color and opacity; the importer receives what the
		// surface cache's add returns.
		options.setIfNotDefault(CadImportUI.MAT_FACTORY, (BiFunction<String, IMatAttrs, IMaterial>) (name, attrs) -> {
			name = name.trim();
			Material appearance = new Material(name, attrs);
			// Reassigned to what the cache returns, so the Surface built below refers to the
			// cached material instance.
			appearance = matCache.add(appearance);

			String surfName = name;
			Surface surf = new Surface(surfName, appearance.getAttributes().getDiffuseColorWithOpacity(), appearance);
			return options.get(PROP_SURF_CACHE).add(surf);
		});

		// The active floor's elevation becomes the default offset for imported geometry; with no
		// active floor, DEF_OFFSET is left as it was.
		Floor afloor = EltaBex.getApp().get3DView().getActiveFloor();
		if (afloor != null) {
			options.set(CadImportUI.DEF_OFFSET, afloor.getElevation());
		}

		options.set(CadImportUI.FILE, file);

		// The wizard reads FILE and every option above from this set, so they must all be in place
		// before the first card is created.
		return CadImportUI.getFirstWizardCard(options);
	}

	/**
	 * Cache key that compares surfaces by content instead of identity: the same name plus
	 * pseudo-equal appearances, letting NewObjCache match an imported surface to one already in
	 * the model.
	 */
	private static class SurfKey {
		public final Surface surface;
		public final int hash;

		public SurfKey(Surface surface) {
			this.surface = surface;
			// Hash is the name hash plus the appearance's pseudoHashCode, or plus 0 with no
			// appearance, covering the same fields equals compares.
			this.hash = surface.getName().hashCode() + (surface.getAppearance() != null ? surface.getAppearance().pseudoHashCode() : 0);
		}

		@Override
		public int hashCode() {
			return this.hash;
		}

		@Override
		public boolean equals(Object obj) {
			// Keys are equal when the names match and either both appearances are null or the
			// first is pseudoEquals to the second.
			return obj == this ||
					((obj instanceof SurfKey) &&
							this.surface.getName().equals(((SurfKey) obj).surface.getName()) &&
							(this.surface.getAppearance() == null
									? ((SurfKey) obj).surface.getAppearance() == null
									: this.surface.getAppearance().pseudoEquals(((SurfKey) obj).surface.getAppearance())));
		}
	}

	/**
	 * Removes the two caches, the setup keys from getImportCard and the warnings report, then lets
	 * CadImportUI drop its own entries; importCad calls it from its finally block, so it runs
	 * after success, cancel and failure.
	 */
	private static void cleanupCad(IPropertySet options) {
		// remove any cached items
		options.remove(PROP_SURF_CACHE);
		options.remove(PROP_MAT_CACHE);

		options.remove(IGeomImportSession.DST_LENGTH_UNIT);
		options.remove(CadImportUI.FILE);
		options.remove(CadImportUI.LENGTH_UNIT_SRC);
		options.remove(CadImportUI.DEF_OFFSET);
		options.remove(CadImportUI.MAT_FACTORY);
		options.remove(CadImportUI.WARNINGS);

		CadImportUI.cleanup(options);
	}

	/**
	 * Runs the CAD wizard, converts the chosen nodes into one ModelComposite, and adds it to the
	 * model with only the new materials and surfaces it uses. Runs on the worker thread and blocks
	 * on waitSema until the event thread has executed the add task, so the warning dialog and
	 * cleanup come after the model has changed.
	 */
	private void
	importCad(final EltaBex pySim, final PyroMod pyroMod, final File f) throws IOException, CancelledException
	{
		// Starts with zero permits, so the acquire below waits for the single release in the
		// event-thread runnable.
		final Semaphore waitSema = new Semaphore(0);

		IPropertySet options = new PropertySet();

		// Warning report the importer fills while reading; it is read back after the add task and
		// shown when not empty.
		options.set(CadImportUI.WARNINGS, new WarningReport(Warning.class,
				Warning.getWarningInfoTypes(),
				Warning.getWarningInfoDescriptions(),
				WarningReport.SORT_NONE));

		AWizardCard<IPropertySet> importCard = getImportCard(pyroMod, f, options);

		try {
			WizardDlg<IPropertySet> wizard = new WizardDlg<IPropertySet>(pySim.getActiveFrame(), Intl.intl("Import"), String.format(Intl.intl("Import %s"), f.getName()), importCard);

			wizard.init(options);
			// Any result other than OK ends the import with no model change; the finally block
			// still clears the options.
			if (wizard.doModal() != guiDialog.OK) return;

			// finalizeResult yields the import nodes chosen in the wizard, which convert turns
			// into model objects.
			final ModelComposite importGroup = convert(pyroMod, f, options, CadImportUI.finalizeResult(options));

			// An identity set keeps surfaces in first-use order and tells instances apart even
			// when their equals would match.
			Set<Surface> usedSurfs = new LinkedIdentityHashSet<Surface>();
			for (IObstruction obst : importGroup.flatten(IObstruction.class)) {
				Surface[] surfs = obst.getSurfaces();
				usedSurfs.addAll(Arrays.asList(surfs));
			}
			// Keeps only surfaces that appear among the cache's added objects, so surfaces already
			// in the model are not added a second time.
			usedSurfs.retainAll(options.<NewObjCache<SurfKey, Surface>>get(PROP_SURF_CACHE).getAddedObjects());

			Set<IMaterial> usedMats = new LinkedIdentityHashSet<IMaterial>();
			for (Surface surf : usedSurfs) {
				Material mat = surf.getAppearance();
				if (mat != null) {
					usedMats.add(mat);
				}
			}
			// Generic geometry can reference materials directly instead of through a surface, so
			// those references are collected as well.
			for (GenericGeomSrc geom : importGroup.flatten(GenericGeomSrc.class)) {
				PropsUtil.getReferencedMaterials(geom.getGeom(), geom.getDisplayProps(), usedMats);
			}
			// As with surfaces, only materials the cache added during this import remain.
			usedMats.retainAll(options.<MaterialCache>get(PROP_MAT_CACHE).getAddedMaterials());

			// One composite task, built in dependency order: materials first, then the surfaces
			// that use them, then the geometry that uses the surfaces.
			final CompositeTask<PyroMod> tsk = new CompositeTask<PyroMod>(pyroMod);

			// add modifications
			tsk.addTask(new AddAutoRenameTask<Material>(pyroMod.getAppearances(), (Set<Material>) (Set<?>) usedMats));
			tsk.addTask(new AddAutoRenameTask<Surface>(pyroMod.getSurfaceMgr(), usedSurfs));

			tsk.addTask(new AddTask<IPyroObject>(pyroMod.getObstructions(), importGroup));

			// Model changes happen only on the event thread; the release after exec lets the
			// waiting worker continue.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					pyroMod.getTaskManager().exec(tsk, Intl.intl("Import CAD"), PyroTaskManager.OPT_RESET_CAMERA);
					waitSema.release();
				}
			});

			try {
				// Blocks the worker until the event thread has run the task.
				waitSema.acquire();
			} catch (InterruptedException e) {

			}

			WarningReport warningReport = options.get(CadImportUI.WARNINGS);

			// Warnings from reading and conversion are shown only after the geometry has been
			// added.
			if (!warningReport.isEmpty()) {
				new WarningDlg<Warning>(EltaBex.getApp().getActiveFrame(), Intl.intl("Import Warning"),
						Intl.intl("Problem importing model."), options.get(CadImportUI.WARNINGS)).doModal();
			}

		} finally {
			cleanupCad(options);
		}
	}

	/**
	 * Converts each top-level node, starting from the identity transform, and wraps the results in
	 * one ModelComposite named after the file; an empty node collection is reported as an
	 * IOException.
	 */
	private ModelComposite
	convert(final PyroMod pyroMod, File fn, IPropertySet options, Collection<IGeomImportSession.Node> inodes) throws IOException
	{
		if (inodes.isEmpty()) {
			throw new IOException(Intl.intl("File contains no geometric data."));
		}
		final List<IPyroObject> cobjs = new ArrayList<>();

		for (IGeomImportSession.Node node : inodes) {
			cobjs.add(convert(pyroMod, TransformUtil.IDENTITY_INFO, node));
		}

		// The supplier unions the bounds of all converted geometry, so CadImportUI can size the
		// background quad; a null quad adds nothing.
		DisplayGeom bgquad = CadImportUI.createBackgroundQuad(options, () -> {
			AABox importBounds = new AABox();
			for (IPyroGeomSrc gobj : Hierarchy.flatten(cobjs, IPyroGeomSrc.class)) {
				importBounds.add(gobj.getBounds());
			}

			return importBounds;
		});

		if (bgquad != null) {
			GenericGeomSrc ig = new GenericGeomSrc(Intl.intl("background"), bgquad.node, bgquad.props);
			// A quad with infinite bounds is left out; otherwise it goes first so it precedes the
			// model geometry in the group.
			if (!ig.getBounds().isInfinite()) {
				// insert at beginning
				cobjs.add(0, ig);
			}
		}

		ModelComposite mresult = new ModelComposite(fn.getName());
		mresult.addAll(cobjs);

		return mresult;
	}

	/**
	 * Converts one node and its subtree. The node's own geometry, moved into world space by the
	 * accumulated transform, becomes an Obstruction when it has faces and a GenericGeomSrc
	 * otherwise; children that are not spaces are converted recursively with this node's world
	 * transform.
	 */
	private static IPyroObject convert(final PyroMod pyroMod, TransformInfo parentToWorldXform, IGeomImportSession.Node node) {
		List<IPyroObject> objs = new ArrayList<>();

		// so we want to extract the raw geometry from the Node
		// we then want to transform it by the accumulated transforms
		final TransformInfo nodeToWorld = parentToWorldXform.concatenate(node.transform);

		// DisplayGeom.EMPTY is compared by identity; a node without geometry yields only a group
		// of its converted children.
		if (node.dg != DisplayGeom.EMPTY) {
			DisplayGeom dg = node.dg.transform(nodeToWorld);

			// The count from getNumPrims(1) is what decides between a face-based Obstruction and a
			// generic display object.
			final int nfaces = dg.node.getNumPrims(1);

			IPyroObject obj;

			if (nfaces > 0) {
				// Per-face colors and surfaces, with the model's default surface wherever a face
				// has no material.
				Pair<Color[], Surface[]> faceProps = getFaceProps(dg.props, nfaces, pyroMod.getDefaultSurface());

				Obstruction obst = new Obstruction(node.name, dg.node, faceProps.v2, node.props.getBIMType());
				obst.setColors(faceProps.v1);
				obj = obst;
			} else {
				obj = new GenericGeomSrc(node.name, dg.node, dg.props, node.props.getBIMType());
			}

			objs.add(obj);

			// handoff
			if (node.children.isEmpty()) return objs.get(0);
		}

		// children that are spaces are skipped
		for (IGeomImportSession.Node child : node.children) {
			// Children whose BIM type descends from Space are skipped together with their whole
			// subtrees.
			if (!child.props.getBIMType().isDescendentOf(BIMType.Space)) {
				objs.add(convert(pyroMod, nodeToWorld, child));
			}
		}

		// A leaf with geometry was already returned directly above; otherwise a group named after
		// the node holds its own object first, then its children in order.
		ModelComposite group = new ModelComposite(node.name);
		group.addAll(objs);

		return group;
	}

	/**
	 * Extract face colors and surfaces from textured DisplayGeoms.
	 *
	 * @param props A list of DisplayGeom properties (one per face normally).
	 * @param primCount the primitive count.
	 * @param defSurf Default Surface to use if one is not included in props
	 */
	private static Pair<Color[], Surface[]>
	getFaceProps(IPropsSrc props, int primCount, Surface defSurf)
	{
		// Zero faces yields two empty arrays.
		if (primCount == 0) {
			return new Pair(new Color[0], new Surface[0]);
		}

		// When one property set covers every face, one-element arrays are returned; for example 12
		// faces all with red color and surface S give colors {red} and surfaces {S}.
		if (props.getUniformCount(0, primCount) == primCount) {
			IPrimProps pprops = props.get(0);
			// The cast relies on face materials being Surface objects, as the MAT_FACTORY set in
			// getImportCard produces.
			Surface surf = (Surface) pprops.getMaterial();
			if (surf == null) surf = defSurf;

			return new Pair(new Color[] { pprops.getColor() }, new Surface[]{ surf });
		}
		// Otherwise one entry per face is gathered and each array is collapsed separately: with
		// colors red, red, blue and a single surface S, colors stay three long while surfaces
		// become {S}.
		Color[] colors = new Color[primCount];
		Surface[] surfs = new Surface[primCount];

		for (int m = 0; m < primCount; m++) {
			IPrimProps pprops = props.get(m);
			colors[m] = pprops.getColor();
			surfs[m] = (pprops.getMaterial() == null) ? defSurf : (Surface) pprops.getMaterial();
		}

		return new Pair(finalizeColors(colors), finalizeSurfs(surfs));
	}

	private static Color[] finalizeColors(Color[] colors) {
		// Returns a one-element array when GeomUtil.isUniform reports all entries alike; the
		// length check keeps colors[0] from being read on an empty array.
		return (colors.length > 0 && GeomUtil.isUniform(colors)) ? new Color[] { colors[0] } : colors;
	}

	private static Surface[] finalizeSurfs(Surface[] surfs) {
		return (surfs.length > 0 && GeomUtil.isUniform(surfs)) ? new Surface[] { surfs[0] } : surfs;
	}

	/**
	 * Options from the last confirmed STL dialog, used as the defaults of the next one; null until
	 * an STL dialog has been confirmed.
	 */
	private static STLOptions	s_defSTLOptions = null;

	/***************************************************************************
	* importSTL - Import the specified STL file into the specified model.
	***************************************/
	private void
	importSTL(final EltaBex pySim, final File f) throws IOException
	{
		// First-use defaults: inch source units, model length units, a weld tolerance of 0.00001
		// m, filled obstructions and the model's default surface.
		STLOptions	defOptions = s_defSTLOptions;

		if (defOptions == null)
		{
			defOptions = new STLOptions(NonSI.INCH, Geometry.LU, new UnitDouble(0.00001, SI.METER),
				STLOptions.ObjType.SOLID_OBSTRUCTION, pySim.getMediator().getDefaultSurface());
		}

		// A null result means the dialog was not confirmed, so the file is not read.
		final STLOptions	options = getSTLOptions(pySim, defOptions);

		if (options == null)
		{
			return;
		}

		// Saved before reading, so the next import starts from these choices even if this read
		// fails.
		s_defSTLOptions = options;

		// Reader options carry the unit scale and the weld tolerance in model length units.
		final STLReader	reader = new STLReader(f, options.getReaderOptions());
		reader.read();

		String name = reader.getName();

		// Falls back to the file name when the reader reports an empty name.
		if (name.isEmpty())
		{
			name = f.getName();
		}
		final List<? extends IGeom> geoms = reader.getGeometry();

		// Empty geometry only warns; construction still runs and addObjs returns early on an empty
		// list.
		if (geoms.isEmpty()) {
			final String msg = Intl.intl("Warning: The STL file contained no valid triangles.  The weld tolerance may be set too high.");
			JOptionPane.showMessageDialog(pySim.getActiveFrame(), msg, Intl.intl("Warning"), JOptionPane.WARNING_MESSAGE);
		}

		final String fname = name;

		// Shared by the normal path and the shell fallback: a single object is added as is,
		// several are grouped in a ModelComposite named after the STL, and add plus select run as
		// one task on the event thread.
		final Consumer<List<IPyroObject>> addObjs = added -> {
			if (added.isEmpty()) return;
			final IPyroObject obj;
			if (added.size() == 1) {
				obj = added.get(0);
			} else {
				final ModelComposite comp = new ModelComposite(fname);
				comp.addAll(added);
				obj = comp;
			}

			EventQueue.invokeLater(() -> {
				CompositeTask ct = new SelectTask(pySim.getMediator(), obj);
				ct.addTask(new AddTask<IPyroObject>(pySim.getMediator().getObstructions(), obj));
				pySim.getMediator().getTaskManager().exec(ct, Intl.intl("Import STL File"), PyroTaskManager.OPT_RESET_CAMERA);
			});
		};

		try {
			final List<IPyroObject> objs = constructObjs(name, geoms, options);
			addObjs.accept(objs);
		} catch (NmtSolidUtil.ManifoldException e) {

			// The exception's class name stands in when its message is empty.
			String excStr = e.getLocalizedMessage().isEmpty() ? e.getClass().getSimpleName() : e.getLocalizedMessage();

			// A hole only warns; the other types offer a retry as a hollow shell obstruction that
			// keeps the units, tolerance and surface.
			if (options.type == STLOptions.ObjType.HOLE) {
				EventQueue.invokeLater(() -> {
					final String msg = String.format(Intl.intl("Warning: Could not construct a hole from the geometry.%nCause: %s"), excStr);
					JOptionPane.showMessageDialog(pySim.getActiveFrame(), msg, Intl.intl("Warning"), JOptionPane.WARNING_MESSAGE);
				});
			} else {
				EventQueue.invokeLater(() -> {
					final String msg = String.format(Intl.intl("Warning: Could not construct a manifold solid out of the geometry.%nCause: %s%nWould you like to convert to an unfilled obstruction instead?"), excStr);
					int opt = JOptionPane.showConfirmDialog(pySim.getActiveFrame(), msg, Intl.intl("Warning"), JOptionPane.YES_NO_OPTION);

					if (opt != JOptionPane.YES_OPTION) return;

					STLOptions newOpts = new STLOptions(options.srcUnit, options.dstUnit, options.weldTol,
							STLOptions.ObjType.SHELL_OBSTRUCTION, options.surf());

					// The shell type is not solid, so constructObjs skips the manifold split on
					// this retry.
					try {
						addObjs.accept(constructObjs(fname, geoms, newOpts));
					} catch (NmtSolidUtil.ManifoldException ex) {
						assert false;
					}
				});
			}
		}
	}

	/**
	 * Wraps one geometry with uniform white face properties: holes get no surface, all other types
	 * the chosen one.
	 */
	private static DisplayGeom toSTLDisplayGeom(final STLOptions options, final IGeom geom)
	{
		final Supplier<IPrimProps> getPrimProps = () -> {
			if (options.type.isHole) {
				return new IPrimProps.Face(Color.WHITE, null, 0);
			} else {
				return new IPrimProps.Face(Color.WHITE, options.surf(), 0);
			}
		};
		final IPropsSrc dprops = new UniformProps(getPrimProps.get());

		return new DisplayGeom(GeomNodeUtil.newNode(geom), dprops);
	}

	/**
	 * Flattens the node, converts it to a Mesh keeping its orientation elements, then rebuilds
	 * normals in counter-clockwise order with a 60-degree angle and derives crease flags from
	 * those normals and the face props; the new node carries creases, CCW orientation and normals.
	 */
	private static IGeomNode finalizeSTLGeom(final STLOptions options, IGeomNode geom, IPropsSrc dprops) {
		IGeomNode fgeom = geom.flatten();

		IElemSource<Elements.Orient> orients = fgeom.getElements(Elements.ORIENT);

		Mesh mesh = (Mesh) thunderheadeng.geometry.objs.GeomUtil.convertToMesh(0.1, fgeom.getLocalGeom(), orients).v1;
		IElemSource<Vector3d> normals = Elements.generateNormals(mesh, Elements.CCW, Math.toRadians(60d));
		IElemSource<Boolean>		creases = Elements.generateCreasesFromNormals(mesh, dprops, normals,
				orients);

		IPropertySet elements = Elements.newElements(new Object[]{Elements.CREASE, creases, Elements.ORIENT, Elements.CCW, Elements.NORMAL, normals});
		return GeomNodeUtil.newNode(mesh, elements);
	}

	/**
	 * Turns read geometry into model objects through toObj: each node is finalized, then becomes a
	 * Hole, or an Obstruction with the chosen surface that is also flagged to write as GEOM for
	 * that type. Solid types go through toSolids, which may throw ManifoldException.
	 */
	private static List<IPyroObject>
	constructObjs(final String name, final List<? extends IGeom> geoms,
				  final STLOptions options) throws NmtSolidUtil.ManifoldException
	{
		boolean solid = options.type.isSolid;

		BiFunction<IGeomNode, IPropsSrc, IPyroObject> toObj = (IGeomNode node, IPropsSrc dprops) -> {
			node = finalizeSTLGeom(options, node, dprops);
			if (options.type.isHole) {
				return new Hole(name, node);
			}
			Obstruction obst = new Obstruction(name, node, new Surface[]{options.surf()});

			if (options.type == STLOptions.ObjType.GEOM) {
				obst.setOptions(IObstruction.OPTION_WRITEGEOM, true);
			}

			return obst;
		};

		List<IPyroObject> result = new ArrayList<>();

		// The shell type gives one object per read geometry, for example three geometries yield
		// three obstructions.
		if (!solid) {
			for (IGeom geom : geoms) {
				DisplayGeom dg = toSTLDisplayGeom(options, geom);
				result.add(toObj.apply(dg.node, dg.props));
			}
		} else {
			// assume one object is made up of one manifold
			List<DisplayGeom> solidGeoms = toSolids(options, geoms);

			for (DisplayGeom geom : solidGeoms) {
				result.add(toObj.apply(geom.node, geom.props));
			}
		}

		return result;
	}

	/**
	 * Groups all geometries into one, then splits it with GeomUtil.makeManifold into manifold
	 * nodes; each node reuses the grouped props, which the assert checks are uniform over its face
	 * count.
	 */
	private static List<DisplayGeom> toSolids(final STLOptions options,
											  final List<? extends IGeom> geoms) throws NmtSolidUtil.ManifoldException {
		IGeom grouped = thunderheadeng.geometry.objs.GeomUtil.group(geoms);
		DisplayGeom dgeom = toSTLDisplayGeom(options, grouped);

		List<Pair<IGeomNode, IntUnaryOperator>> solids = GeomUtil.makeManifold(
				new GeomUtil.GEOMValidateParams(66),
				dgeom.node, dgeom.props);

		return solids.stream().map((Pair<IGeomNode, IntUnaryOperator> p) -> {
			assert dgeom.props.getUniformCount(0, p.v1.getNumPrims(1)) == p.v1.getNumPrims(1);

			return new DisplayGeom(p.v1, dgeom.props);
		}).collect(Collectors.toList());
	}

	/***************************************************************************
	* STLOptions
	***************************************/
	private static class
	STLOptions
	{
		/**
		 * Choices from the STL dialog. The surface is held through a WeakReference, so surf() can
		 * return null once the surface is no longer strongly reachable; getSTLOptions then falls
		 * back to the default surface.
		 */
		public final ObjType			type;
		public final WeakReference<Surface>	surf;
		public final UnitDouble			weldTol;
		public final Unit				srcUnit;
		public final Unit				dstUnit;

		/**
		 * isHole selects Hole objects and surface-less face props; isSolid routes construction
		 * through the manifold split, which every type except SHELL_OBSTRUCTION does.
		 */
		public enum ObjType
		{
			SHELL_OBSTRUCTION(false, false),
			SOLID_OBSTRUCTION(false, true),
			GEOM(false, true),
			HOLE(true, true);

			public final boolean isHole;
			public final boolean isSolid;

			ObjType(boolean isHole, boolean isSolid) {
				this.isHole = isHole;
				this.isSolid = isSolid;
			}
		};

		/*************************************************************************
		* Constructor.
		***************************************/
		public
		STLOptions(Unit srcUnit, Unit dstUnit, UnitDouble weldTol, ObjType type, Surface surf)
		{
			this.srcUnit = srcUnit;
			this.dstUnit = dstUnit;
			this.weldTol = weldTol;
			this.type = type;
			this.surf = new WeakReference<>(surf);
		}

		public Surface surf() {
			return this.surf.get();
		}

		public STLReader.Options getReaderOptions()
		{
			// Scale is one source unit expressed in destination units, applied on all three axes:
			// with meters as the model unit, inches give 0.0254; exactly 1 passes no transform.
			final double scale = this.srcUnit.getConverterTo(this.dstUnit).convert(1);
			final Matrix4d lwXform = scale == 1 ? null : Util.scaleMat(scale, scale, scale);
			// The weld tolerance is converted to destination units as well, so the reader works
			// entirely in model units.
			final double dstTol = this.weldTol.getValue(this.dstUnit);

			return new STLReader.Options(lwXform, dstTol);
		}
	}

	/***************************************************************************
	* getSTLOptions
	***************************************/
	private static STLOptions
	getSTLOptions(final EltaBex pySim, final STLOptions defOptions)
	{
		// Builds the modal STL options dialog preset from defOptions; returns new options on OK
		// and null otherwise.
		final guiDialog		dlg = new guiDialog(pySim.getActiveFrame(), Intl.intl("STL Import Options"),
													9);

		final guiPanel			pnl = dlg.getDialogPane();

		pnl.setLayout(new GridBagLayout());
		final guiComboBox<Unit> lengthUnitCB = new guiComboBox(
			new Object[]{SI.MILLI(SI.METER), SI.CENTI(SI.METER), SI.METER,
				SI.KILO(SI.METER), NonSI.INCH, NonSI.FOOT, NonSI.YARD});

		lengthUnitCB.setSelectedItem(defOptions.srcUnit);

		// The weld tolerance field is validated against a lower bound of zero meters.
		final ValueField<UnitDouble>
						weldTolFld = ValueFields.udFld(defOptions.weldTol, UnitDoubleVR.above(new UnitDouble(0.0, SI.METER), true),
				UnitSystem.getSource(UnitSystem.LENGTH));
		final guiRadioButton		filledObstBtn = new guiRadioButton(Intl.intl("Filled Obstruction"));

		filledObstBtn.setToolTipText("<html>" +
			Intl.intl("Attempts to create solid obstructions. The STL geometry must<br>consist of one or more closed manifolds."));

		final guiRadioButton		shellObstBtn = new guiRadioButton(Intl.intl("Hollow Obstruction"));

		shellObstBtn.setToolTipText(Intl.intl("Creates an obstruction from a collection of thin faces."));

		final guiRadioButton		geomBtn = new guiRadioButton(Intl.intl("Unstructured GEOM"));
		geomBtn.setToolTipText("<html>" +
			Intl.intl("Attempts to create unstructured GEOM objects for use with FDS7.<br>The STL geometry must consist of one or more closed manifolds."));

		final guiRadioButton		holeBtn = new guiRadioButton(Intl.intl("Hole"));

		holeBtn.setToolTipText("<html>" +
			Intl.intl("Attempts to create holes that will be subtracted from other<br>obstructions and unstructured GEOM objects. The STL geometry must<br>consist of one or more closed manifolds."));

		// The group ties the four type buttons together so only one is selected.
		new guiButtonGroup(new AbstractButton[]{filledObstBtn,
												shellObstBtn,
												geomBtn, holeBtn});

		// obstruction info
		final TitleSeparator obstSep = new TitleSeparator(Intl.intl("Obstruction/GEOM Properties"));

		Surface defSurf = defOptions.surf();

		// A surface that was collected from the weak reference, or is no longer in the model's
		// surface manager, is replaced by the model's default surface.
		if (defSurf == null || !pySim.getMediator().getSurfaceMgr().containsDeep(defSurf)) {
			defSurf = pySim.getMediator().getDefaultSurface();
		}

		final SurfaceComboBox	surfCB = new SurfaceComboBox(pySim.getMediator().getSurfaceMgr(), defSurf);
		final guiLabel			surfLbl = new guiLabel(Intl.intl("Surface:"));

		// The surface section is linked to the hole button's state, and the dialog repaints when
		// that button changes.
		LinkStatus.link(holeBtn, true, new Component[]{obstSep, surfCB, surfLbl});
		holeBtn.addItemListener(e -> dlg.repaint());

		// layout
		final GridBagHelper gb = new GridBagHelper(pnl);

		gb.addRow(new Object[]{Intl.intl("File Units:"), lengthUnitCB});
		gb.addRow(new Object[]{Intl.intl("Vertex weld tolerance:"), weldTolFld});
		gb.addFilledRow(Intl.intl("What type of geometry should the STL data be imported as?"));
		gb.indent();
		gb.addRow(new Object[]{filledObstBtn, GridBagHelper.REMAINING});
		gb.addRow(new Object[]{shellObstBtn, GridBagHelper.REMAINING});
		// The GEOM choice is only laid out when FDS GEOM support is enabled.
		if (EltaBex.isFDSGeomEnabled()) {
			gb.addRow(new Object[]{geomBtn, GridBagHelper.REMAINING});
		}
		gb.addRow(new Object[]{holeBtn, GridBagHelper.REMAINING});
		gb.unindent();
		gb.addFilledRow(obstSep);
		gb.addIdentRow(new Object[]{surfLbl, surfCB});
		gb.finalizeRows();

		switch (defOptions.type)
		{
			case SOLID_OBSTRUCTION:
				filledObstBtn.setSelected(true);
				break;

			case SHELL_OBSTRUCTION:
				shellObstBtn.setSelected(true);
				break;

			case HOLE:
				holeBtn.setSelected(true);
				break;

			case GEOM:
				geomBtn.setSelected(true);
				break;
		}

		// get response
		if (dlg.doModal() != guiDialog.OK)
		{
			return null;
		}
		final STLOptions.ObjType	type;

		if (filledObstBtn.isSelected())
		{
			type = STLOptions.ObjType.SOLID_OBSTRUCTION;
		}
		else if (shellObstBtn.isSelected())
		{
			type = STLOptions.ObjType.SHELL_OBSTRUCTION;
		}
		else if (geomBtn.isSelected())
		{
			type = STLOptions.ObjType.GEOM;
		}
		else if (holeBtn.isSelected())
		{
			type = STLOptions.ObjType.HOLE;
		} else {
			// default case when no button is selected
			type = STLOptions.ObjType.SHELL_OBSTRUCTION;
		}

		// The destination unit is always Geometry.LU, the model length unit.
		return new STLOptions(lengthUnitCB.getSelectedItem(), Geometry.LU,
			weldTolFld.getValue(), type, surfCB.getSelectedItem());
	}

	/**
	 * Unions the bounds of every mesh listed in the Smokeview file; any failure, parse errors
	 * included, becomes an IOException naming the file with the cause attached.
	 */
	private AABox readSMVBounds(File smvFile) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(smvFile))) {
			SMVReader reader = new SMVReader();
			SMVReader.SMVInfo smv = reader.read(in);

			AABox meshBounds = new AABox();

			for (SMVReader.MeshInfo mi : smv.meshes) {
				meshBounds.add(mi.bounds);
			}
			System.out.printf("Read mesh bounds from SMV file, %s:%n%s%n", smvFile.getAbsolutePath(), meshBounds);
			return meshBounds;
		} catch (Throwable t) {
			throw new IOException(String.format(Intl.intl("Could not read mesh bounds from \"%s\"."), smvFile.getAbsolutePath()), t);
		}
	}

	/***************************************************************************
	* importINI
	***************************************/
	private void
	importINI(final EltaBex pySim, final File f) throws IOException, ParseException
	{
		PyroMod pyMod = pySim.getMediator();
		// Looks for a .smv file beside the INI file with the same base name.
		File smvFile = new File(FilenameManager.changeExtension(f.getAbsolutePath(), "smv"));
		final AABox meshBounds;
		if (!smvFile.exists()) {
			final String chooseFile = Intl.intl("Choose SMV File");
			final String useModelBounds = Intl.intl("Use model bounds");

			// Dialogs are shown through PyroGuiUtil.ui, which hands their result back to this
			// worker thread; 0 picks an SMV file, 1 uses the enabled grids' bounds, and any other
			// answer cancels.
			final int option = PyroGuiUtil.ui(() -> {
				Object[] buttons = new Object[]{
						chooseFile, useModelBounds,
						Intl.intl("Cancel")
				};

				return JOptionPane.showOptionDialog(pySim.getActiveFrame(),
						Intl.intl("An SMV file is needed to calculate the mesh bounds, but one cannot\n" +
								"be found. What would you like to do?"),
						Intl.intl("Missing SMV File"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, buttons, chooseFile);
			});

			if (option == 0) {
				final File defSmvFile = smvFile;
				smvFile = PyroGuiUtil.ui(() -> {
					guiJFXFileChooser chooser = new guiJFXFileChooser(defSmvFile.getName(), defSmvFile.getAbsolutePath(), null,
							false, false, false,
							new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_SMOKEVIEW});
					return chooser.showOpenDialog();
				});

				// A chooser closed without a file ends the import.
				if (smvFile == null) return;

				meshBounds = readSMVBounds(smvFile);
			} else if (option == 1) {
				meshBounds = new AABox();

				for (Grid g : pyMod.getGridManager().flatten(grid -> grid.isEnabled())) {
					meshBounds.add(g.getBounds());
				}
			} else {
				return;
			}
		} else {
			meshBounds = readSMVBounds(smvFile);
		}

		BoundsCalculator boundsCalc = new BoundsCalculator();

		// Scene bounds are the union of the bounds of every clipping scene; an invalid box is then
		// given a valid size.
		Stream.of(pySim.getModelView().getClipManager().getClippingScenes()).forEach(s -> {
			s.getBounds(boundsCalc);
		});

		AABox sceneBounds = boundsCalc.getBounds();

		if (!sceneBounds.isValid()) {
			// 5m
			sceneBounds = sceneBounds.ensureValidSize(5, 5);
		}

		// The reader receives both the scene bounds and the mesh bounds.
		INIReader reader = new INIReader(sceneBounds, meshBounds);

		Collection<IPyroObject> objs;

		try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
			objs = reader.read(in);
		}
		int objCount = 0;

		CompositeTask<PyroMod>	task = new CompositeTask<>(pyMod);

		// Only View objects from the file are imported: they go into a new view group named after
		// the file, which is added and selected in one task, and objCount counts them.
		Collection<View> views = theUtil.filter(objs, View.class);
		if (!views.isEmpty()) {
			ViewList group = pyMod.getViews().newGroup(f.getName());
			group.addAll(views);

			task.addTask(new AddTask<ViewList>(pyMod.getViews(), new ViewList[]{group}));
			task.addTask(new SelectTask(pyMod, group));
			objCount += views.size();
		}

		final int numObjs = objCount;
		// Task, warnings and summary run on the event thread; with no views the task is empty and
		// the summary reports 0 objects.
		EventQueue.invokeLater(() -> {
			pyMod.getTaskManager().exec(task, Intl.intl("Import INI File"));

			if (!reader.getWarnings().isEmpty()) {
				WarningDlg<FileWarning> dlg = new WarningDlg<FileWarning>(pySim.getActiveFrame(), Intl.intl("Import Warnings"),
						Intl.intl("There were some problems importing the INI file:"), reader.getWarnings());
				dlg.doModal();
			}

			JOptionPane.showMessageDialog(pySim.getActiveFrame(),
					String.format(Intl.intl("Imported %d object(s)."), numObjs),
					(numObjs == 0) ? Intl.intl("No Objects Imported") : Intl.intl("Objects Imported"),
					JOptionPane.INFORMATION_MESSAGE);
		});
	}
}
