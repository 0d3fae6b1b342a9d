package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ExplodeTask;
import eltabex.domain.tasks.GroupGeomTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.zones.Zone;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.appearance.MaterialDlg;
import eltabex.gui.auditing.ModelCheckManagerDlg;
import eltabex.gui.boundcond.MaterialManagerDlg;
import eltabex.gui.boundcond.SurfaceManagerDlg;
import eltabex.gui.controls.ControlDlg;
import eltabex.gui.geom.GroupChooserDlg;
import eltabex.gui.geom.MirrorDialog;
import eltabex.gui.geom.RotateDialog;
import eltabex.gui.geom.ScaleDialog;
import eltabex.gui.geom.TransformDialog;
import eltabex.gui.geom.TranslateDialog;
import eltabex.gui.grid.GridManagerDlg;
import eltabex.gui.reaction.ReactionManagerDlg;
import eltabex.gui.zones.ZoneDlg;
import eltabex.util.Util;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiAction;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Events;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class Actions {
	
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	
	private static class ChangeGroupAction extends guiAction {

		private static final long serialVersionUID = -8844052856105830129L;
		private static final ImageIcon ICON = createIcon("eltabex/icons/composite16_2.gif");

		public ChangeGroupAction() {
			super(Intl.intl("Change Group") + "...", ICON);
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Change Group"));
		}
		
		public void updateEnabled(PyroMod mediator, Events events, boolean selChanged) {
			// Enablement depends only on the selection, so it is recomputed only when the
			// selection changed.
			if (selChanged) {
				this.setEnabled(this.getEnabled(mediator));
			}
		}
		
		private boolean getEnabled(PyroMod mediator) {
			Collection<IPyroObject> objs = mediator.getSelectionModel().getSelected(IPyroObject.class);
			return this.getMoveInfo(objs) != null;
		}
		
		/**
		 * Returns null when the selection has no common Composite parent, or when that parent's
		 * category root is not a Composite; the pair is (category root, common parent) and is what
		 * the chooser dialog is opened with.
		 */
		private Pair<Composite, Composite> getMoveInfo(Collection<IPyroObject> objs) {
			IPyroObject commonParent = Hierarchy.getCommonParent(objs);
			if (!(commonParent instanceof Composite)) return null;
			IPyroObject categoryRoot = Hierarchy.getCategoryRoot(commonParent);
			if (!(categoryRoot instanceof Composite)) return null;
			return new Pair<Composite, Composite>((Composite)categoryRoot, (Composite) commonParent);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
			Collection<IPyroObject> objs = mediator.getSelectionModel().getSelected(IPyroObject.class);
			Pair<Composite, Composite> moveInfo = this.getMoveInfo(objs);
			// actionPerformed is only reachable while enabled, and getEnabled requires getMoveInfo
			// to be non-null for the same selection.
			assert moveInfo != null; // invariant
			JFrame mf = Application.getApp().getMainFrame();
			GroupChooserDlg dlg = new GroupChooserDlg(mf, moveInfo.v1, moveInfo.v2, objs);
			if (dlg.doModal() == 1) {
				Composite target = dlg.getGroup();
				boolean isNew = dlg.isCreateNew();
				String newCompositeName = dlg.getNewText();
				CompositeTask tsk = new CompositeTask(mediator);
				// Creating the new group and moving into it are queued in one composite task, so
				// undo reverses both in one step.
				if (isNew) {
					Composite child = target.newGroup(newCompositeName);
					tsk.addTask(new AddTask<IPyroObject>(target, child));
					target = child;
				}
				// Appending at index size() puts the moved objects after the target's existing
				// members.
				tsk.addTask(new ReorderObjectsTask(target, target.getMembers().size(), objs));
				mediator.getTaskManager().exec(tsk, Intl.intl("Change Group"));
			}
		}
		
	}
	
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Transform Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	
	
	private static abstract class AModelObjAction extends guiAction {
		private static final long serialVersionUID = 4665029373358628882L;

		private TypeFilter<IModelObj> d_filter;
		public AModelObjAction(String name, String shortDesc, Class<? extends IModelObj>... types) {
			super(name);
			this.putValue(Action.SHORT_DESCRIPTION, shortDesc);
			d_filter = new TypeFilter<IModelObj>(types);
		}
		
		protected Collection<IModelObj> getSelObjs() {
			return EltaBex.getApp().getMediator().getSelectionModel().flatten(IModelObj.class, d_filter);
		}
		
	}
	
	public static class ExplodeAction extends AModelObjAction {
		private static final long serialVersionUID = 530618320977170151L;
		public ExplodeAction() {
			super(Intl.intl("Explode Composites"),
					Intl.intl("Explode composite objects into multiple sub-objects"),
					IObstruction.class, IHole.class, GenericGeomSrc.class);
		
		}
		@Override
		protected Collection<IModelObj> getSelObjs() {
			// Keeps only objects whose geometry can be exploded, so the action stays disabled for
			// selections with nothing to split.
			return theUtil.filter(super.getSelObjs(), o -> isExplodable(o.getGeom()));
		}
		
		@Override
		public void updateEnabled() {
			this.setEnabled(!this.getSelObjs().isEmpty());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			Collection<IModelObj> coll = this.getSelObjs();
			// Guards against the selection changing after the last enablement update.
			if (coll.isEmpty()) return;
			ExplodeTask t = new ExplodeTask(EltaBex.getApp().getMediator(), coll);
			EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Explode"));
		}
	}
	
	public static class GroupGeomAction extends AModelObjAction {
		private static final long serialVersionUID = -2865070841485475727L;
		public GroupGeomAction() {
			super(Intl.intl("Merge into Composite..."),
					Intl.intl("Merge multiple objects into one composite object"),
					IObstruction.class, IHole.class, GenericGeomSrc.class);
		}
		
		@Override
		public void updateEnabled() {
			Collection<IModelObj> coll = this.getSelObjs();
			// Merging needs at least two objects, and they must be all FDS objects or all generic
			// sources; the two kinds are never merged together.
			boolean enabled = coll.size() >= 2 &&
					(Util.isExclusive(coll, FDSObject.class) || Util.isExclusive(coll, GenericGeomSrc.class));
			this.setEnabled(enabled);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			Collection<IModelObj> coll = this.getSelObjs();
			if (coll.isEmpty()) return;
			GroupGeomTask.ConvertType type;
			if (Util.isExclusive(coll, IObstruction.class)) {
				type = GroupGeomTask.ConvertType.OBSTRUCTION;
			} else if (Util.isExclusive(coll, IHole.class)) {
				type = GroupGeomTask.ConvertType.HOLE;
			} else if (Util.isExclusive(coll, GenericGeomSrc.class)) {
				type = GroupGeomTask.ConvertType.GENERIC;
			} else {
				// Only reached for a mix of obstructions and holes; updateEnabled allows a mix
				// only when every object is an FDSObject, so generic sources are not expected
				// here.
				assert theUtil.filter(coll, GenericGeomSrc.class).isEmpty();
				String obstStr = Intl.intl("Obstruction");
				String holeStr = Intl.intl("Hole"); 
				int sel = JOptionPane.showOptionDialog(
						EltaBex.getApp().getMainFrame(),
						Intl.intl("The selection has mixed object types. What type of object\n" + 
								"would you like to turn the selection into?"),
						Intl.intl("Object Type"),
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.INFORMATION_MESSAGE,
						null,
						new Object[] {obstStr, holeStr, Intl.intl("Cancel")},
						obstStr);
				// The three buttons map to indices 0, 1 and 2; OK_OPTION is 0 (Obstruction) and
				// NO_OPTION is 1 (Hole). Cancel (2) or closing the dialog (CLOSED_OPTION, -1)
				// aborts without running a task.
				if (sel != JOptionPane.OK_OPTION && sel != JOptionPane.NO_OPTION) return;
				type = sel == JOptionPane.OK_OPTION? GroupGeomTask.ConvertType.OBSTRUCTION : GroupGeomTask.ConvertType.HOLE;
			}
			GroupGeomTask t = new GroupGeomTask(EltaBex.getApp().getMediator(), coll, type);
			EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Group"));
		}
	}
	
	
	/**
	 * Picks selected objects that are geometry sources themselves or contain at least one at any
	 * depth, so empty groups are not passed to the transform dialogs.
	 */
	private static Collection<IPyroObject> getSelectedGeom(PyroMod pyMod) {
		Predicate<IPyroObject> filter = new Predicate<IPyroObject>() {
			@Override
			public boolean test(IPyroObject o) {
				if (o instanceof IPyroGeomSrc) return true;
				return !Hierarchy.flatten(o.getMembers(), IPyroGeomSrc.class).isEmpty();
			}
		}; 
		return pyMod.getSelectionModel().getSelected(IPyroObject.class, filter);
	}
	
	/**
	 * Expands the selection with the explicit geometry that implicit sources in it are built from,
	 * so a move, mirror, scale or rotate carries those along. Returns baseObjs itself when nothing
	 * has to be added; otherwise a new list with baseObjs first, then the missing sources in
	 * discovery order.
	 */
	public static Collection<IPyroObject> getTransformObjs(
			EltaBex app,
			PyroMod domain,
			Collection<IPyroObject> baseObjs) throws CancellationException {
		Collection<IImplicitGeomSrc> iobjs = Hierarchy.flatten(baseObjs, IImplicitGeomSrc.class);
		if (iobjs.isEmpty()) return baseObjs;
		
		// Insertion-ordered identity set: sources reached from several implicit objects are
		// collected once, in the order first found, and equality overrides on the domain objects
		// are ignored.
		Set<IPyroGeomSrc> definingObjs = new LinkedIdentityHashSet<IPyroGeomSrc>();
		{
			// breadth-first walk over implicit sources, collecting the explicit sources they depend on
			Deque<IImplicitGeomSrc> open = new ArrayDeque<IImplicitGeomSrc>(iobjs);
			// Seeded with the starting implicit sources so a dependency cycle, or two objects
			// sharing an implicit source, cannot queue the same object twice and loop forever.
			Set<IPyroGeomSrc> closed = new IdentityHashSet<IPyroGeomSrc>(iobjs);
			
			List<IPyroGeomSrc> tempList = new ArrayList<IPyroGeomSrc>();
			while(!open.isEmpty()) {
				IImplicitGeomSrc isrc = open.removeFirst();
				isrc.getDefiningObjs(tempList);
				// An implicit source that reports no defining objects is treated as a defining
				// object itself, so it still ends up in the transformed set.
				if (tempList.isEmpty()) {
					definingObjs.add(isrc);
				} else {
					for (IPyroGeomSrc src : tempList) {
						if (src instanceof IImplicitGeomSrc) {
							if (closed.add(src)) {
								open.addLast((IImplicitGeomSrc) src);
							}
						} else {
							definingObjs.add(src);
						}
					}
					// The scratch list is reused for every dequeued source; it must be cleared
					// here because getDefiningObjs is handed the same list on the next pass.
					tempList.clear();
				}
			}
		}
		
		if (definingObjs.isEmpty()) return baseObjs;
		
		Set<IPyroGeomSrc> allSrcs = new IdentityHashSet<IPyroGeomSrc>(Hierarchy.flatten(baseObjs, IPyroGeomSrc.class));
		// A defining source already in the selection (directly or inside a selected group) is not
		// added again, so it is transformed only once.
		Collection<IPyroGeomSrc> missing = theUtil.filter(definingObjs, src -> !allSrcs.contains(src));
		if (missing.isEmpty()) return baseObjs;
		List<IPyroObject> tobjs = new ArrayList<IPyroObject>(baseObjs);
		tobjs.addAll(missing);
		return tobjs;
	}
	
	private static class TransformAction extends guiAction {

		private static final long serialVersionUID = 5352086256413199064L;
		private final BiFunction<PyroMod, Collection<IPyroObject>, TransformDialog> d_dlgProducer;

		public TransformAction(String title, String desc, BiFunction<PyroMod, Collection<IPyroObject>,
				TransformDialog> dlgProducer) {
			super(title);
			this.putValue(Action.SHORT_DESCRIPTION, desc);
			d_dlgProducer = dlgProducer;
		}

		public TransformAction(String title, String desc, Icon icon,
				BiFunction<PyroMod, Collection<IPyroObject>, TransformDialog> dlgProducer) {
			super(title, icon);
			this.putValue(Action.SHORT_DESCRIPTION, desc);
			d_dlgProducer = dlgProducer;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex pySim = (EltaBex) Application.getApp();
			PyroMod pyMod = pySim.getMediator();
			Collection<IPyroObject> sel = getSelectedGeom(pyMod);
			Collection<IPyroObject> objs = getTransformObjs(pySim, pyMod, sel);
			TransformDialog dlg = d_dlgProducer.apply(pyMod, objs);
			dlg.doModal();
		}
		
	}
	
	private static class TranslateAction extends TransformAction {
		private static final long serialVersionUID = 7738165452601928234L;
		public TranslateAction() {
			super(Intl.intl("Move") + "...",
					Intl.intl("Move or copy an object"),
					createIcon("eltabex/icons/moveObj16.gif"),
					(pyMod, objs) -> new TranslateDialog(pyMod, objs));
		}
	}
	
	private static class MirrorAction extends TransformAction {
		private static final long serialVersionUID = -462716911275992089L;
		public MirrorAction() {
			super(
					Intl.intl("Mirror") + "...",
					Intl.intl("Mirror or copy an object"),
					createIcon("eltabex/icons/mirror16.png"),
					(pyMod, objs) -> new MirrorDialog(pyMod, objs));
		}
	}
	
	private static class ScaleAction extends TransformAction {
		private static final long serialVersionUID = -3336637975398614805L;
		
		public ScaleAction() {
			super(
					Intl.intl("Scale") + "...",
					Intl.intl("Scale or copy an object"),
					(pyMod, objs) -> new ScaleDialog(pyMod, objs));
		}
	}
	
	private static class RotateAction extends TransformAction {
		private static final long serialVersionUID = -5606456857221272593L;
		
		public RotateAction() {
			super(
					Intl.intl("Rotate") + "...",
					Intl.intl("Rotate or copy an object"),
					createIcon("eltabex/icons/rotateObj16.gif"),
					(pyMod, objs) -> new RotateDialog(pyMod, objs));
		}
	}


	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// View Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	private static class ControlsAction extends guiAction {

		private static final long serialVersionUID = -1353840320433837535L;
		
		public final static Icon ICON = PyroGuiUtil.loadEltaBexIcon("or16.png");
		
		public ControlsAction() {
			super(
					Intl.intl("Edit Activation Controls..."),
					ICON);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// A null initial selection lets the dialog choose what to show first; the other editor
			// actions below pass null for the same reason.
			editControls(null);
		}

	};
	
	public static void editControls(ControlBridge init) {
		EltaBex app = EltaBex.getApp();
		PyroMod pyMod = app.getMediator();
		ControlDlg dlg = new ControlDlg(app.getMainFrame(), pyMod);
		dlg.init(pyMod.getControls(), init);
		dlg.doModal();
	}
	
	private static class ZonesAction extends guiAction {

		private static final long serialVersionUID = 4370852229085106087L;
		
		public final static Icon ICON = PyroGuiUtil.loadEltaBexIcon("zones16.png");
		
		public ZonesAction() {
			super(
					Intl.intl("Edit Zones..."),
					ICON);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editZones(null);
		}

	};
	
	public static void editZones(Zone init) {
		PyroMod mediator = EltaBex.getApp().getMediator();
		ZoneDlg dlg = new ZoneDlg(EltaBex.getApp().getMainFrame(), mediator);
		dlg.init(mediator.getZoneMgr(), init);
		dlg.doModal();
	}


	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Grid Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	public static class GridAction extends guiAction {

		private static final long serialVersionUID = -4771890178672966907L;
	
		private static final ImageIcon ICON = createIcon("eltabex/icons/3dgrid_smooth16.gif");

		public GridAction() {
			super(Intl.intl("Edit Meshes..."), ICON);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			doEditGrids(null);
		}
	}
	
	public static void doEditGrids(Grid init) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		GridList gList = pyMod.getGridManager();
	
		GridManagerDlg dlg = new GridManagerDlg(pySim.getMainFrame());
		dlg.init(gList, init);
		dlg.doModal();
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Materials Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	private static class MaterialManagerAction extends guiAction {

		private static final long serialVersionUID = 1944586403465706691L;
	
		private static final ImageIcon ICON = createIcon(
				"eltabex/icons/surfacedb16.gif");
	
		public MaterialManagerAction() {
			super(Intl.intl("Edit Materials")+"...", ICON);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			editMaterials(null);
		}
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Surfaces Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	private static class SurfaceManagerAction extends guiAction {

		private static final long serialVersionUID = -5838150951911141872L;

		private static final ImageIcon ICON = createIcon(
				"eltabex/icons/surf2a.gif");
	
	
		public SurfaceManagerAction() {
			super(Intl.intl("Edit Surfaces")+"...", ICON);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			EltaBex pySim = (EltaBex) Application.getApp();
			PyroMod pyMod = pySim.getMediator();
			SurfaceManager surfs = pyMod.getSurfaceMgr();
			// The surface dialog opens with the predefined INERT surface selected.
			editSurfaces(surfs.get(PredefSurf.INERT));
		}
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Appearances Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	private static class AppearanceManagerAction extends guiAction {

		private static final long serialVersionUID = 6756339722458509542L;

		private static final ImageIcon ICON = PyroGuiUtil
				.loadEltaBexIcon("textures.png");

		public AppearanceManagerAction() {
			super(Intl.intl("Edit Appearances..."), ICON);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod pyMod = EltaBex.getApp().getMediator();
			MaterialDB mats = pyMod.getAppearances();
			Collection<eltabex.domain.appearance.Material> matsColl = mats.flatten();
			// Opens on the first appearance in the flattened database, or with none selected when
			// it is empty.
			eltabex.domain.appearance.Material initApp = !matsColl.isEmpty()?
					matsColl.iterator().next() : null;
					
			editAppearance(initApp);
		}
	}

	private static void editMaterials(Material init) {
		EltaBex pySim = (EltaBex) Application.getApp();
		PyroMod pyMod = pySim.getMediator();
		MaterialManagerDlg mm = new MaterialManagerDlg(pySim.getMainFrame());
		mm.init(pyMod.getMaterialMgr(), init);
		mm.doModal();
	}

	public static void editSurfaces(Surface init) {
		EltaBex pySim = (EltaBex) Application.getApp();
		PyroMod pyMod = pySim.getMediator();
		SurfaceManagerDlg mm = new SurfaceManagerDlg(pySim.getMainFrame());
		mm.init(pyMod.getSurfaceMgr(), init);
		mm.doModal();
	}
	
	public static void editModelChecks(ModelCheck init) {
		EltaBex pySim = (EltaBex) Application.getApp();
		PyroMod pyMod = pySim.getMediator();
		ModelCheckManagerDlg mcm = new ModelCheckManagerDlg(pySim.getMainFrame());
		mcm.init(pyMod.getModelCheckMgr(), init);
		mcm.doModal();
	}

	public static void editAppearance(eltabex.domain.appearance.Material init) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		MaterialDlg dlg = new MaterialDlg(pySim.getMainFrame(), Intl
				.intl("Appearances"), pyMod.getAppearances(), init, false);
		dlg.doModal();
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Reactions Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	private static class ReactionManagerAction extends guiAction {

		private static final long serialVersionUID = -6547490850786824553L;
		
		private static final ImageIcon ICON = createIcon(
				"eltabex/icons/reaction16.gif");
	
		public ReactionManagerAction() {
			super(Intl.intl("Edit Reactions")+"...", ICON);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			doEditReactions(null);
		}
	}

	public static void doEditReactions(Reaction rInit) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
	
		ReactionList reactMan = pyMod.getReactions();
		ExSpecList specList = pyMod.getExSpecList();
	
		ReactionManagerDlg dlg = new ReactionManagerDlg(
				pySim.getMainFrame(), reactMan, specList);
		dlg.init(rInit);
		dlg.doModal();
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Spray Models Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	

	private static class SprayModelManagerAction extends guiAction {

		private static final long serialVersionUID = 33312413867539079L;
	
		public SprayModelManagerAction() {
			super(Intl.intl("Edit Spray Models")+"...");
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			editSprayModel(null);
		}
	}

}
