package eltabex.mv;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.EltaBexColors;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.Composite;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.ModelImage;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.ViewMode;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.MouseSelectionLogic;
import eltabex.mv.displays.ClippingManager;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.EventResult;
import eltabex.mv.displays.LabelMgr;
import eltabex.mv.gui.ToolPropertiesDlg;
import eltabex.mv.manip.ManipHook;
import eltabex.mv.manip.TransformMgr;
import eltabex.mv.snappers.CompositeModelGridSnapper;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.mv.snappers.ISnapper;
import eltabex.mv.snappers.OriginSnapper;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.APyroTool;
import eltabex.mv.tools.DrawAABoxGeomTool;
import eltabex.mv.tools.DrawAARectangleTool;
import eltabex.mv.tools.DrawDeviceTool;
import eltabex.mv.tools.DrawExtrudedPolyTool;
import eltabex.mv.tools.DrawGridCellTool;
import eltabex.mv.tools.DrawGridGeomTool;
import eltabex.mv.tools.DrawHvacDuctTool;
import eltabex.mv.tools.DrawPlaneGeomTool;
import eltabex.mv.tools.DrawProps;
import eltabex.mv.tools.DrawRoomTool;
import eltabex.mv.tools.DrawToolBridge;
import eltabex.mv.tools.DrawWallGeomTool;
import eltabex.mv.tools.MeasureTool;
import eltabex.mv.tools.Pyro3DSelector;
import eltabex.mv.tools.SurfacePainterTool;
import eltabex.mv.tools.ToolMeta;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.MutuallyExclusiveAction;
import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Disposable;
import thunderheadeng.util.DisposableCounter;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * The 3D/2D view of the model. It owns the scenes, cameras and display managers that show the
 * domain, the picker the tools snap with, the snappers (sketch grid, model grids, origin), the
 * clip region, the view filters and the tools of the view, and keeps them up to date with the
 * domain's events.
 */
public class ModelView implements IToolController, IEventObserver, ColorChangedListener, Disposable
{
	/** Snapper index: no snapping grid. */
	public static final int SNAPPER_NONE = 0;
	/** Snapper index: the sketch grid of uniform spacing. */
	public static final int SNAPPER_SKETCH = 1;
	/** Snapper index: the cells of the model's grids. */
	public static final int SNAPPER_MODEL_GRIDS = 2;

	/**
	 * Read when the view is built and written back by savePreferences.
	 */
	private static final TypedProp<Boolean> PREF_SHOW_ORIGIN = new TypedProp<>("ModelView.showOrigin", true);
	private static final TypedProp<Boolean> PREF_SHOW_GUIDES = new TypedProp<>("ModelView.showGuides", true);
	private static final TypedProp<Boolean> PREF_SHOW_POINTER = new TypedProp<>("ModelView.showPointer", true);
	private static final TypedProp<Boolean> PREF_SV_NAV = new TypedProp<>("ModelView.smokeViewNavigation", false);
	private static final TypedProp<Boolean> PREF_CUT_HOLES = new TypedProp<>("ModelView.cutHoles", true);

	/** The object types that can be shown or hidden in the view. */
	public enum Filter
	{
		/**
		 * Has no types: FilterAction switches the rasterizer for it instead of the display filter.
		 */
		FDSPREVIEW(Intl.intl("Preview FDS Blockages")),
		OBSTRUCTIONS(Intl.intl("Obstructions"), Obstruction.class),
		HOLES(Intl.intl("Holes"), IHole.class),
		VENTS(Intl.intl("Vents"), Vent.class),
		INIT(Intl.intl("Init Regions"), InitRegion.class),
		PARTCLOUDS(Intl.intl("Particle Clouds"), PartCloud.class),
		DEVICES(Intl.intl("Devices"), IDevice.class),
		HVAC(Intl.intl("HVAC"), IHvacGeomComp.class),
		ZONES(Intl.intl("Zones"), Zone.class),
		STATISTICS(Intl.intl("Statistics"), IMeasurementStat.class),
		/**
		 * One entry may cover several types; all are shown or hidden together.
		 */
		SLICES(Intl.intl("Slices"), PlanarSlice.class, VolumeSlice.class),
		LABELS(Intl.intl("Labels"), LabelMgr.Filter.class),
		CAD(Intl.intl("CAD Geometry"), GenericGeomSrc.class),
		CAMERAS(Intl.intl("Cameras"), CameraState.class),
		BGIMAGES(Intl.intl("Background Images"), ModelImage.class);

		public final String name;
		/** The types of the display filter this entry hides. */
		public final List<Class<?>> types;
		/** The show/hide action of the entry in a model view. */
		public final Function<ModelView, BooleanAction> action = mv -> mv.d_filterActions.get(this);

		private Filter(String name, Class<?>... types)
		{
			this.name = name;
			// Unmodifiable because each enum constant is shared by every view.
			this.types = Collections.unmodifiableList(Arrays.asList(types));
		}

		/** True if objects of the class are shown or hidden by this entry. */
		public boolean covers(Class<?> cls)
		{
			// isAssignableFrom, so subclasses and implementers of a type are covered too.
			for (Class<?> type : types)
				if (type.isAssignableFrom(cls))
					return true;
			return false;
		}
	}

	/** The shown object types of a model view, as saved with a model. */
	public static class ModelViewFilterProps implements Serializable
	{
		private static final long serialVersionUID = 2L;

		/** The entries shown. */
		public final EnumSet<Filter> flags;

		public ModelViewFilterProps(EnumSet<Filter> flags)
		{
			// Held as given, not copied; later changes to the set show here.
			this.flags = flags;
		}

		@Override
		public boolean equals(Object obj)
		{
			// EnumSet equality compares members, so equal flag sets make equal props.
			return obj instanceof ModelViewFilterProps && flags.equals(((ModelViewFilterProps) obj).flags);
		}

		@Override
		public int hashCode()
		{
			return flags.hashCode();
		}
	}

	/** The entries shown by default. */
	private static final EnumSet<Filter> DEFAULT_FILTERS = EnumSet.of(Filter.OBSTRUCTIONS, Filter.HOLES,
			Filter.VENTS, Filter.INIT, Filter.PARTCLOUDS, Filter.DEVICES, Filter.STATISTICS, Filter.SLICES,
			Filter.BGIMAGES, Filter.LABELS);

	/** A way of looking at the model: the camera and the scenes used. */
	public interface IViewMode
	{
		public ViewMode getViewMode();

		public Camera getCamera();
	}

	/** Looks down at the model through an orthographic camera. */
	public static class ViewMode2D implements IViewMode
	{
		private final OrthoCamera d_camera;

		public ViewMode2D(OrthoCamera camera) { d_camera = camera; }

		@Override public ViewMode getViewMode() { return ViewMode.MV_2D; }

		@Override public Camera getCamera() { return d_camera; }
	}

	/** Looks at the model through a perspective camera. */
	public static class ViewMode3D implements IViewMode
	{
		private final PerspectiveCamera d_camera;

		public ViewMode3D(PerspectiveCamera camera) { d_camera = camera; }

		@Override public ViewMode getViewMode() { return ViewMode.MV_3D; }

		@Override public Camera getCamera() { return d_camera; }
	}

	// domain
	private final PyroMod d_domain;
	private final EltaBexColors d_colors;

	// drawing
	private final RenderComponent d_renderComp;
	private final ModelScene d_mainScene, d_capsScene, d_patchScene, d_backgroundScene, d_gridScene,
			d_clipScene, d_clipExclScene, d_handleScene, d_xformScene;
	private final List<ModelScene> d_allScenes;
	private final View d_mainView;
	private final ViewMode2D d_mode2D;
	private final ViewMode3D d_mode3D;
	private IViewMode d_mode;
	private final PyroNativeProps d_nativeProps;
	private final PyroDrawProps d_drawProps;
	private final DisplayManager d_dispMgr, d_xformDispMgr;
	private final ClippingManager d_clipMgr;
	private final ManipHook d_manipHook;
	private final TransformMgr d_xformMgr;
	private final ScreenshotGenerator d_screenshots;
	private final DisposableCounter d_dc = new DisposableCounter();

	// picking and snapping
	private final PyroPickRoot d_pickRoot;
	private final GeomPicker d_picker;
	private final SnapToGrid d_sketchGrid;
	private final CompositeModelGridSnapper d_modelGridSnapper;
	private final OriginSnapper d_originSnapper;
	/**
	 * Still NONE while the snapper actions are built, so they start with "No Snapping Grid"
	 * selected until the constructor ends.
	 */
	private int d_currSnapper = SNAPPER_NONE;

	// tools
	private final ToolManager d_toolMgr;
	private final Map<eltabex.domain.view.View.NavTool, CursorTool> d_navTools;
	private final DrawToolBridge d_drawBridge;
	private eltabex.domain.view.View.NavTool d_navTool = eltabex.domain.view.View.NavTool.SELECT;

	// gui
	private final JPanel d_viewPanel;
	private final JLabel d_statusLabel;
	private final Map<Filter, BooleanAction> d_filterActions = new EnumMap<>(Filter.class);
	private final BooleanAction d_clipAction, d_svNavAction, d_cutHolesAction, d_showOriginAction,
			d_showGuidesAction, d_showPointerAction;
	private final MutuallyExclusiveAction d_noGridAction, d_sketchGridAction, d_modelGridsAction;
	private final guiAction d_editSnapSizeAction, d_resetToAllAction, d_resetToSelectedAction, d_fillViewAction,
			d_toolPropsAction;

	public ModelView(PyroMod domain, EltaBexColors colors)
	{
		d_domain = domain;
		d_colors = colors;

		d_renderComp = new RenderComponent();
		d_renderComp.setBackground(colors.getColor(EltaBexColors.BACKGROUND_COLOR));
		d_renderComp.setFocusable(true);

		// scenes, all seen through the camera of the current mode
		d_mainScene = new ModelScene();
		d_capsScene = new ModelScene();
		d_patchScene = new ModelScene();
		d_backgroundScene = new ModelScene();
		d_gridScene = new ModelScene();
		d_clipScene = new ModelScene();
		d_clipExclScene = new ModelScene();
		d_handleScene = new ModelScene();
		d_xformScene = new ModelScene();
		// Every scene in this list gets the current mode's camera; a scene left out would keep the
		// old camera after setMode.
		d_allScenes = Arrays.asList(d_backgroundScene, d_gridScene, d_mainScene, d_capsScene, d_patchScene,
				d_clipScene, d_clipExclScene, d_xformScene, d_handleScene);

		d_mode3D = new ViewMode3D(new PerspectiveCamera(new Point3d(10, -10, 10), new Point3d(0, 0, 0),
				new Vector3d(0, 0, 1), 0.1, 1000, 45));
		d_mode2D = new ViewMode2D(new OrthoCamera(new Point3d(0, 0, 100), new Point3d(0, 0, 0),
				new Vector3d(0, 1, 0), 0.1, 1000, 20));
		// The view starts in 3D.
		d_mode = d_mode3D;
		for (ModelScene scene : d_allScenes)
			scene.setCamera(d_mode.getCamera());
		d_mainView = new View(d_renderComp, d_mainScene);

		// display of the domain
		d_nativeProps = new PyroNativeProps(this::isWireframe);
		// The lambda reads the display manager when called; d_dispMgr is not yet assigned at this
		// point.
		d_drawProps = new PyroDrawProps(d_nativeProps, () -> getDisplayManager().getMergedGrids());
		d_drawProps.setCutHoles(PyroPrefs.getBoolean(PREF_CUT_HOLES));
		d_dispMgr = new DisplayManager(domain, this, d_mainScene, d_capsScene, d_patchScene, d_backgroundScene,
				d_gridScene, d_clipScene, d_clipExclScene);
		// The transform display manager puts everything in d_xformScene and has no caps scene.
		d_xformDispMgr = new DisplayManager(domain, this, d_xformScene, null, d_xformScene, d_xformScene,
				d_xformScene, d_xformScene, d_xformScene);
		// Clipping and manipulation get the main display filter object, the same one the filter
		// actions change.
		d_clipMgr = new ClippingManager(domain, this, d_dispMgr.d_dispFilter);
		d_drawProps.setClippingManager(d_clipMgr);
		d_manipHook = new ManipHook(domain, this, d_dispMgr, d_handleScene, d_dispMgr.d_dispFilter);
		d_xformMgr = new TransformMgr(domain, this, d_dispMgr, d_xformDispMgr);
		d_screenshots = new ScreenshotGenerator();

		// picking and snapping
		d_pickRoot = new PyroPickRoot(domain, this);
		d_picker = new GeomPicker(d_pickRoot, d_mainView);
		d_sketchGrid = new SnapToGrid(d_mainView, PyroPrefs.getDouble(PyroPrefs.DefaultSnapSpacing));
		d_modelGridSnapper = new CompositeModelGridSnapper(d_dispMgr.d_gridDispMan);
		d_originSnapper = new OriginSnapper();
		// Needs d_sketchGrid and d_originSnapper, made just above.
		updateSnapperColors();

		// tools
		d_toolMgr = new ToolManager(d_renderComp);
		d_navTools = new EnumMap<>(eltabex.domain.view.View.NavTool.class);
		d_statusLabel = new JLabel(" ");
		JToolBar toolBar = new JToolBar(JToolBar.HORIZONTAL);
		toolBar.setFloatable(false);
		// Needs d_toolMgr and d_navTools made first.
		addNavTools(toolBar);
		toolBar.addSeparator();
		addDrawTools(toolBar);
		// Made after the tools; isInteractive checks for null because the field is unset until
		// here.
		d_drawBridge = new DrawToolBridge(domain, this, d_dispMgr, d_toolMgr);

		// actions
		for (Filter f : Filter.values())
			d_filterActions.put(f, new FilterAction(f));
		// Selected means clipping on: removing the filter on EnableClipping enables it, filtering
		// that type disables it.
		d_clipAction = new BooleanAction(Intl.intl("Section Box Clipping"), true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void stateChanged()
			{
				if (isSelected())
					d_dispMgr.d_dispFilter.removeFilter(ClippingManager.EnableClipping.class);
				else
					d_dispMgr.d_dispFilter.filterAllOfType(ClippingManager.EnableClipping.class);
				repaint();
			}
		};
		// No stateChanged: orbit reads this action on every drag.
		d_svNavAction = new BooleanAction(Intl.intl("Smokeview-like Navigation"), PyroPrefs.getBoolean(PREF_SV_NAV));
		d_cutHolesAction = new BooleanAction(Intl.intl("Cut Holes"), d_drawProps.cutHoles()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void stateChanged()
			{
				// setHoleCuttingEnabled returns early when nothing changes.
				setHoleCuttingEnabled(isSelected());
			}
		};
		d_showOriginAction = new BooleanAction(Intl.intl("Show Origin"), PyroPrefs.getBoolean(PREF_SHOW_ORIGIN)) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void stateChanged()
			{
				updateOrigin();
			}
		};
		d_showGuidesAction = new BooleanAction(Intl.intl("Show Tool Guides"), PyroPrefs.getBoolean(PREF_SHOW_GUIDES));
		d_showPointerAction = new BooleanAction(Intl.intl("Show Tool Pointer"), PyroPrefs.getBoolean(PREF_SHOW_POINTER));
		// Initial selection comes from d_currSnapper, which is still SNAPPER_NONE here.
		d_noGridAction = new SnapperAction(Intl.intl("No Snapping Grid"), SNAPPER_NONE);
		d_sketchGridAction = new SnapperAction(Intl.intl("Snap to Sketch Grid"), SNAPPER_SKETCH);
		d_modelGridsAction = new SnapperAction(Intl.intl("Snap to Model Meshes"), SNAPPER_MODEL_GRIDS);
		d_editSnapSizeAction = new guiAction(Intl.intl("Sketch Grid Spacing...")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				editSketchGridSpacing();
			}
		};
		d_resetToAllAction = new guiAction(Intl.intl("Reset View to All")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				resetCurrentCamera();
			}
		};
		d_resetToSelectedAction = new guiAction(Intl.intl("Reset View to Selected")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				AABox bounds = getSelectionBounds();
				// Falls back to the whole scene when nothing selected has finite bounds.
				resetCamera(bounds.isValid() ? bounds : getSceneBounds(), false);
			}
		};
		d_fillViewAction = new guiAction(Intl.intl("Fill View")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Keeps the current direction and only refits to the scene.
				resetCamera(getSceneBounds(), true);
			}
		};
		d_toolPropsAction = new guiAction(Intl.intl("Tool Properties...")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				editToolProps();
			}
		};
		// Enabled only while the current tool is a drawing tool that creates objects.
		d_toolPropsAction.setEnabledUpdator(() -> getCurrentDrawMeta() != null);

		// the view component: tools, drawing surface and status line
		d_viewPanel = new JPanel(new BorderLayout());
		d_viewPanel.add(toolBar, BorderLayout.NORTH);
		d_viewPanel.add(d_renderComp, BorderLayout.CENTER);
		d_viewPanel.add(d_statusLabel, BorderLayout.SOUTH);
		d_renderComp.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e)
			{
				// The view layout follows the component's size.
				d_mainView.updateLayout();
			}
		});
		d_toolMgr.addToolChangeListener(new ToolManager.ToolChangeListener() {
			@Override
			public void toolWillChanged(Tool oldTool, Tool newTool)
			{
				d_toolPropsAction.updateEnabled();
			}
		});

		// show the model
		colors.addColorChangedListener(this);
		// Removed again in dispose.
		domain.getEvents().addObserver(this);
		d_dispMgr.addAll();
		// Same steps as the model-changed branch of update; keep the two in step.
		d_modelGridSnapper.setActiveFloor(getActiveFloor());
		d_modelGridSnapper.addAll(domain);
		d_domain.getGeomLocator().add(d_modelGridSnapper);
		d_clipMgr.forceSceneClippingUpdate();
		updateOrigin();
		// Runs after the snapper actions exist, so the sketch action gets selected.
		setActiveSnapper(SNAPPER_SKETCH);
		// Needs d_navTools filled by addNavTools.
		setNavTool(eltabex.domain.view.View.NavTool.SELECT);
	}

	// IToolController ////////////////////////////////////////////////////////

	@Override
	public RenderComponent getRenderComp() { return d_renderComp; }

	@Override
	public View getMainView() { return d_mainView; }

	@Override
	public GeomPicker getSnapper() { return d_picker; }

	@Override
	public void setStatusMessage(String message)
	{
		// Null or empty shows a space, so the status line keeps its height.
		d_statusLabel.setText(message == null || message.isEmpty() ? " " : message);
	}

	/** The native length unit, then the unit lengths are shown in. */
	@SuppressWarnings("rawtypes")
	@Override
	public Unit[] getLengthUnits()
	{
		return new Unit[] { Geometry.LU, UnitSystem.getSource(UnitSystem.LENGTH).getUnit() };
	}

	// parts of the view ///////////////////////////////////////////////////////

	/** The component that shows the view (tool bar, drawing surface, status line). */
	public JPanel getViewComponent() { return d_viewPanel; }

	public RenderComponent getRenderComponent() { return d_renderComp; }

	public EltaBexColors getColors() { return d_colors; }

	public ModelScene getMainScene() { return d_mainScene; }

	public ModelScene getPatchScene() { return d_patchScene; }

	public DisplayManager getDisplayManager() { return d_dispMgr; }

	public ClippingManager getClipManager() { return d_clipMgr; }

	public PyroDrawProps getDrawProps() { return d_drawProps; }

	public PyroNativeProps getNativeDrawProps() { return d_nativeProps; }

	public ManipMgr getManipMgr() { return d_manipHook.getManager(); }

	public TransformMgr getTransformMgr() { return d_xformMgr; }

	public ToolManager getToolManager() { return d_toolMgr; }

	public ScreenshotGenerator getScreenshotGenerator() { return d_screenshots; }

	public SnapToGrid getSketchGrid() { return d_sketchGrid; }

	public Floor getActiveFloor() { return d_domain.getFloorManager().getActive(); }

	/** True if the object is shown as the preview of a drawing tool. */
	public boolean isInteractive(Object obj) { return d_drawBridge != null && d_drawBridge.isInteractive(obj); }

	/** Meshes and section boxes show as outlines: their faces are neither drawn nor picked. */
	public boolean isWireframe(Object obj) { return obj instanceof Grid || obj instanceof SectionBox; }

	/**
	 * The group new drawn objects of the model go into: the selected group of the model if one
	 * group alone is selected, else the model's top group.
	 */
	public Composite getNewObstructionGroup()
	{
		Set<ModelComposite> groups = d_domain.getSelectionModel().getSelected(ModelComposite.class);
		// Only when exactly one group is selected; none or several fall back to the top group.
		if (groups.size() == 1)
			return groups.iterator().next();
		return d_domain.getObstructions();
	}

	public void repaint() { d_renderComp.repaint(); }

	// view mode and cameras /////////////////////////////////////////////////

	/** Switches between the 2D and 3D view of the model (the record view is not a mode of this view). */
	public void setMode(ViewMode mode)
	{
		// Any mode but MV_2D, the record view included, selects 3D.
		IViewMode newMode = mode == ViewMode.MV_2D ? d_mode2D : d_mode3D;
		// No work when the mode is unchanged.
		if (newMode == d_mode)
			return;
		d_mode = newMode;
		// Each mode keeps its own camera, so switching back returns to the earlier viewpoint.
		for (ModelScene scene : d_allScenes)
			scene.setCamera(newMode.getCamera());
		d_mainView.updateLayout();
		d_dispMgr.updateMode(newMode);
		// Floors and meshes are shown differently in 2D and 3D, so they are redrawn.
		d_dispMgr.d_floorDispMan.updateAll();
		d_dispMgr.d_gridDispMan.updateAll();
		d_clipMgr.forceSceneClippingUpdate();
		repaint();
	}

	public IViewMode getMode() { return d_mode; }

	/** Places the camera as saved in the camera state and selects the navigation tool. */
	public void setView(CameraState cstate, eltabex.domain.view.View.NavTool ntool)
	{
		// The mode is set first so the record goes to the camera of the saved mode.
		setMode(cstate.getViewMode());
		d_mode.getCamera().apply(cstate.getCameraRecord());
		d_clipMgr.forceSceneClippingUpdate();
		// A null tool keeps the current one.
		if (ntool != null)
			setNavTool(ntool);
		repaint();
	}

	/** A task that saves the current camera and navigation tool in the views. */
	public Task taskSaveViewState(PyroMod domain, List<eltabex.domain.view.View> views)
	{
		// Captured now, when the task is made, not when it runs.
		final CameraState cstate = new CameraState(d_mode.getCamera().capture());
		final eltabex.domain.view.View.NavTool ntool = d_navTool;
		CompositeTask<PyroMod> task = new CompositeTask<>(domain);
		// Each view gets its own clone, so no two views share one state object.
		task.addTask(ViewPropTask.set(views, eltabex.domain.view.View.PROP_CAMERA, (v, i) -> cstate.clone()));
		task.addTask(ViewPropTask.set(views, eltabex.domain.view.View.PROP_NAV_TOOL, (v, i) -> ntool));
		return task;
	}

	/** Fits the camera to the whole model. */
	public void resetCurrentCamera()
	{
		resetCamera(getSceneBounds(), false);
	}

	/**
	 * Fits the camera to the box; keepDirection keeps the direction the camera looks in, else a
	 * 2D view looks down and a 3D view looks from the default corner.
	 */
	private void resetCamera(AABox bounds, boolean keepDirection)
	{
		Camera cam = d_mode.getCamera();
		// An invalid box is replaced by the box from -1 to 1 on each axis.
		AABox bb = cam.ensureValidForReset(bounds.isValid() ? bounds : new AABox(-1, -1, -1, 1, 1, 1), 1e6);
		// At least 1 pixel, so a component not yet laid out (size 0) still gives a usable size.
		int w = Math.max(1, d_renderComp.getWidth()), h = Math.max(1, d_renderComp.getHeight());
		Vector3d viewDir, up;
		if (keepDirection) {
			viewDir = cam.getViewVector();
			up = cam.getUpVector();
		}
		else if (cam instanceof OrthoCamera) {
			viewDir = new Vector3d(0, 0, -1);
			up = new Vector3d(0, 1, 0);
		}
		else {
			// Same direction as the starting 3D camera, from (10, -10, 10) toward the origin.
			viewDir = new Vector3d(-1, 1, -1);
			up = new Vector3d(0, 0, 1);
		}
		cam.reset(viewDir, up, bb, w, h);
		cam.fitClipping(bb);
		d_clipMgr.forceSceneClippingUpdate();
		repaint();
	}

	/** Bounds of everything in the model scenes (ignoring clipping). */
	private AABox getSceneBounds()
	{
		// Falls back to the meshes' bounds when the clip manager has no valid bounds.
		AABox bounds = d_clipMgr.getUnclippedBounds();
		if (!bounds.isValid()) {
			BoundsCalculator bc = new BoundsCalculator();
			for (Grid grid : d_domain.getGridManager().flatten())
				bc.add(grid.getBounds());
			bounds = bc.getBounds();
		}
		return bounds;
	}

	private AABox getSelectionBounds()
	{
		BoundsCalculator bc = new BoundsCalculator();
		for (IPyroGeomSrc obj : d_domain.getSelectionModel().flatten(IPyroGeomSrc.class)) {
			AABox bounds = obj.getBounds();
			// Null, invalid and infinite bounds are skipped, so one unbounded object cannot swamp
			// the box.
			if (bounds != null && bounds.isValid() && !bounds.isInfinite())
				bc.add(bounds);
		}
		return bc.getBounds();
	}

	// tools ///////////////////////////////////////////////////////////////

	private void addNavTools(JToolBar toolBar)
	{
		ISelectionLogic selector = new Pyro3DSelector(new MouseSelectionLogic(d_domain, d_renderComp));
		// Rows are indexed by NavTool ordinal; a NavTool without a row here throws
		// ArrayIndexOutOfBoundsException.
		String[][] names = {
			{ Intl.intl("Select"), Intl.intl("Select objects") },
			{ Intl.intl("Pan"), Intl.intl("Move the view") },
			{ Intl.intl("Zoom"), Intl.intl("Zoom in and out") },
			{ Intl.intl("Zoom Box"), Intl.intl("Zoom to a box") },
			{ Intl.intl("Orbit"), Intl.intl("Turn the view about the model") },
			{ Intl.intl("Roam"), Intl.intl("Walk through the model") } };
		for (eltabex.domain.view.View.NavTool nt : eltabex.domain.view.View.NavTool.values()) {
			CursorTool tool = new CursorTool(this, new NavFunc(nt, selector));
			d_navTools.put(nt, tool);
			// Same ordinal order as the rows above.
			String[] name = names[nt.ordinal()];
			d_toolMgr.addTool(tool, name[0], name[1], null);
			toolBar.add(d_toolMgr.getToolbarButton(tool));
		}
	}

	private void addDrawTools(JToolBar toolBar)
	{
		// Each tool gets its own DrawProps, so settings are kept per tool.
		addDrawTool(toolBar, new DrawAABoxGeomTool(this, new DrawProps(d_domain)), Intl.intl("Draw Obstruction"),
				DrawProps.ObjType.OBSTRUCTION);
		addDrawTool(toolBar, new DrawRoomTool(this, new DrawProps(d_domain)), Intl.intl("Draw Room"),
				DrawProps.ObjType.OBSTRUCTION);
		addDrawTool(toolBar, new DrawWallGeomTool(this, new DrawProps(d_domain)), Intl.intl("Draw Wall"),
				DrawProps.ObjType.OBSTRUCTION);
		addDrawTool(toolBar, new DrawExtrudedPolyTool(this, new DrawProps(d_domain)), Intl.intl("Draw Polygon"),
				DrawProps.ObjType.OBSTRUCTION);
		// Same tool class as obstructions; the ToolMeta type is what tells them apart in
		// getCurrentDrawMeta and editToolProps.
		addDrawTool(toolBar, new DrawAABoxGeomTool(this, new DrawProps(d_domain)), Intl.intl("Draw Hole"),
				DrawProps.ObjType.HOLE);
		addDrawTool(toolBar, new DrawAARectangleTool(this, new DrawProps(d_domain)), Intl.intl("Draw Vent"),
				DrawProps.ObjType.VENT);
		addDrawTool(toolBar, new DrawAABoxGeomTool(this, new DrawProps(d_domain)), Intl.intl("Draw Particle Cloud"),
				DrawProps.ObjType.PART_CLOUD);
		addDrawTool(toolBar, new DrawAABoxGeomTool(this, new DrawProps(d_domain)), Intl.intl("Draw Init Region"),
				DrawProps.ObjType.INIT_REGION);
		addDrawTool(toolBar, new DrawDeviceTool(this, new DrawProps(d_domain)), Intl.intl("Draw Device"),
				DrawProps.ObjType.POINT_DEVC);
		addDrawTool(toolBar, new DrawGridGeomTool(this, new DrawProps(d_domain)), Intl.intl("Draw Mesh"),
				DrawProps.ObjType.MESH);
		addDrawTool(toolBar, new DrawGridCellTool(this, new DrawProps(d_domain)), Intl.intl("Draw Mesh Cells"),
				DrawProps.ObjType.MESH);
		addDrawTool(toolBar, new DrawPlaneGeomTool(this, new DrawProps(d_domain), false, true), Intl.intl("Draw Slice"),
				DrawProps.ObjType.SLICE);
		addDrawTool(toolBar, new DrawAABoxGeomTool(this, new DrawProps(d_domain)), Intl.intl("Draw 3D Slice"),
				DrawProps.ObjType.SLICE3D);
		addDrawTool(toolBar, new DrawPlaneGeomTool(this, new DrawProps(d_domain), true, true), Intl.intl("Split Mesh"),
				DrawProps.ObjType.MESH_SPLIT);
		addDrawTool(toolBar, new DrawAABoxGeomTool(this, new DrawProps(d_domain)), Intl.intl("Draw Zone"),
				DrawProps.ObjType.ZONE);
		addDrawTool(toolBar, new DrawDeviceTool(this, new DrawProps(d_domain)), Intl.intl("Draw HVAC Node"),
				DrawProps.ObjType.HVAC_NODE);
		addDrawTool(toolBar, new DrawHvacDuctTool(this, new DrawProps(d_domain)), Intl.intl("Draw HVAC Duct"),
				DrawProps.ObjType.HVAC_DUCT);
		// A null type makes getCurrentDrawMeta return null, so the tool properties action stays
		// disabled for these.
		addDrawTool(toolBar, new MeasureTool(this, new DrawProps(d_domain)), Intl.intl("Measure"), null);
		addDrawTool(toolBar, new SurfacePainterTool(d_domain, this, d_dispMgr, new DrawProps(d_domain)),
				Intl.intl("Paint Surfaces"), null);
	}

	private void addDrawTool(JToolBar toolBar, APyroTool tool, String name, DrawProps.ObjType type)
	{
		d_toolMgr.addTool(tool, name, name, null, false, new ToolMeta(type));
		toolBar.add(d_toolMgr.getToolbarButton(tool));
	}

	/** The meta data of the current tool, if it is a drawing tool that creates objects. */
	private ToolMeta getCurrentDrawMeta()
	{
		Tool tool = d_toolMgr.getCurrentTool();
		if (!(tool instanceof ADrawTool))
			return null;
		ToolManager.ToolProps props = d_toolMgr.getProps(tool);
		// Null unless the tool's props carry a ToolMeta with a creation type.
		return props != null && props.meta instanceof ToolMeta && ((ToolMeta) props.meta).objCreateType != null
				? (ToolMeta) props.meta : null;
	}

	/** Opens the properties of the current drawing tool. */
	private void editToolProps()
	{
		ToolMeta meta = getCurrentDrawMeta();
		if (meta == null)
			return;
		// getCurrentDrawMeta returned non-null, so the current tool is an ADrawTool.
		ADrawTool tool = (ADrawTool) d_toolMgr.getCurrentTool();
		DrawProps props = tool.getProps();
		// Shown for every type; the switch adds the type's own properties.
		List<DrawProps.Prop<?>> propTypes = new ArrayList<>(Arrays.asList(DrawProps.LOCATION, DrawProps.SURFACE,
				DrawProps.COLOR, DrawProps.SPECIFY_COLOR, DrawProps.SPECIFY_SURFACE));
		switch (meta.objCreateType) {
		case OBSTRUCTION:
			propTypes.addAll(Arrays.asList(DrawProps.HEIGHT, DrawProps.THICKNESS, DrawProps.THICKEN,
					DrawProps.PERMIT_HOLES));
			break;
		case PART_CLOUD:
			propTypes.addAll(Arrays.asList(DrawProps.PARTICLES, DrawProps.DROP_COUNT, DrawProps.INSERTION));
			break;
		case INIT_REGION:
			propTypes.add(DrawProps.INIT);
			break;
		case POINT_DEVC:
			propTypes.add(DrawProps.DEVC);
			break;
		case MESH:
			propTypes.addAll(Arrays.asList(DrawProps.CELL_TYPE, DrawProps.CELL_SIZE, DrawProps.CELL_COUNT));
			break;
		case SLICE:
		case SLICE3D:
			propTypes.addAll(Arrays.asList(DrawProps.SLICE_QUANTITY, DrawProps.SLICE_VECTOR,
					DrawProps.SLICE_CENTERED));
			break;
		default:
			break;
		}
		// Null when the view is not inside a JFrame.
		JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, d_renderComp);
		ToolPropertiesDlg dlg = new ToolPropertiesDlg(frame, d_domain, d_mode.getCamera(),
				DrawProps.getNameKey(meta.objCreateType), Intl.intl("Thickness:"), s -> true, props, propTypes);
		// Properties change and listeners are told only on OK.
		if (dlg.doModal() == guiDialog.OK) {
			dlg.saveProps();
			props.fireStateChanged();
		}
	}

	/** The action that opens the properties of the current drawing tool. */
	public Action getToolPropsAction()
	{
		// Refreshed first so the returned action reflects the current tool.
		d_toolPropsAction.updateEnabled();
		return d_toolPropsAction;
	}

	public void setNavTool(eltabex.domain.view.View.NavTool tool)
	{
		d_navTool = tool;
		d_toolMgr.setCurrentTool(d_navTools.get(tool));
		repaint();
	}

	public void cancelCurrentTool()
	{
		d_toolMgr.cancelCurrentTool();
	}

	// snapping ///////////////////////////////////////////////////////////

	/**
	 * Sets the grid the cursor snaps to: {@link #SNAPPER_NONE}, {@link #SNAPPER_SKETCH} or
	 * {@link #SNAPPER_MODEL_GRIDS}.
	 */
	public void setActiveSnapper(int snapper)
	{
		// Only 0, 1 and 2 are valid.
		if (snapper < SNAPPER_NONE || snapper > SNAPPER_MODEL_GRIDS)
			throw new IllegalArgumentException("snapper " + snapper);
		d_currSnapper = snapper;

		// the sketch grid is drawn and found only while it is the snapper
		boolean sketch = snapper == SNAPPER_SKETCH;
		// The sketch grid is added to the scene and the locator only while it is the snapper.
		d_sketchGrid.setVisible(sketch);
		if (sketch) {
			d_gridScene.addObjects(d_sketchGrid);
			d_domain.getGeomLocator().add(d_sketchGrid);
		}
		else {
			d_gridScene.removeObjects(d_sketchGrid);
			d_domain.getGeomLocator().remove(d_sketchGrid);
		}
		d_modelGridSnapper.setVisible(snapper == SNAPPER_MODEL_GRIDS);
		// The locator is told after the visibility change.
		d_domain.getGeomLocator().update(d_modelGridSnapper);

		MutuallyExclusiveAction action = snapper == SNAPPER_SKETCH ? d_sketchGridAction
				: snapper == SNAPPER_MODEL_GRIDS ? d_modelGridsAction : d_noGridAction;
		// Selects only if not already selected, so this and SnapperAction.stateChanged do not call
		// each other in a loop.
		if (action != null && !action.isSelected())
			action.setSelected(true);

		// in 2D the meshes show only while they are snapped to
		d_dispMgr.d_gridDispMan.updateAll();
		repaint();
	}

	public int getCurrentSnapper() { return d_currSnapper; }

	/** The grid snapper in use, or null when no grid is snapped to. */
	public IGridSnapper getCurrentSnapperObj()
	{
		switch (d_currSnapper) {
		case SNAPPER_SKETCH: return d_sketchGrid;
		case SNAPPER_MODEL_GRIDS: return d_modelGridSnapper;
		default: return null;
		}
	}

	public void setSketchGridSpacing(double spacing)
	{
		// Non-positive and unchanged spacings are ignored.
		if (spacing <= 0 || spacing == d_sketchGrid.getSpacing())
			return;
		d_sketchGrid.setSpacing(spacing);
		d_sketchGrid.setModified(true);
		repaint();
	}

	public double getSketchGridSpacing() { return d_sketchGrid.getSpacing(); }

	private void editSketchGridSpacing()
	{
		String unit = String.valueOf(Geometry.LU);
		Object value = JOptionPane.showInputDialog(d_renderComp,
				Intl.intl("Sketch grid spacing") + " (" + unit + "):", Intl.intl("Sketch Grid Spacing"),
				JOptionPane.PLAIN_MESSAGE, null, null, String.valueOf(getSketchGridSpacing()));
		if (value == null)
			return;
		try {
			// parseDouble takes only '.' as the decimal sign, so "0,5" is rejected.
			double spacing = Double.parseDouble(value.toString().trim());
			// Zero, negative and NaN all fall through to the error message.
			if (spacing > 0) {
				setSketchGridSpacing(spacing);
				return;
			}
		}
		catch (NumberFormatException e) {
			// reported below
		}
		JOptionPane.showMessageDialog(d_renderComp, Intl.intl("The spacing must be a positive number."),
				Intl.intl("Sketch Grid Spacing"), JOptionPane.ERROR_MESSAGE);
	}

	private void updateOrigin()
	{
		// Null only before the action is made; the origin is then shown.
		boolean show = d_showOriginAction == null || d_showOriginAction.isSelected();
		d_originSnapper.setVisible(show);
		if (show) {
			d_gridScene.addObjects(d_originSnapper);
			d_domain.getGeomLocator().add(d_originSnapper);
		}
		else {
			d_gridScene.removeObjects(d_originSnapper);
			d_domain.getGeomLocator().remove(d_originSnapper);
		}
		repaint();
	}

	private void updateSnapperColors()
	{
		d_sketchGrid.setColors(d_colors.getColor(EltaBexColors.SNAP_TO_GRID_COLOR),
				d_colors.getColor(EltaBexColors.SNAP_TO_POINTS_COLOR));
		d_originSnapper.setColor(d_colors.getColor(EltaBexColors.ORIGIN2D_COLOR));
	}

	// view filters ///////////////////////////////////////////////////////

	/** Shows or hides objects of one type by its filter entry. */
	private class FilterAction extends BooleanAction
	{
		private static final long serialVersionUID = 1L;
		private final Filter d_filter;

		FilterAction(Filter filter)
		{
			super(filter.name, DEFAULT_FILTERS.contains(filter));
			d_filter = filter;
			// Applied now so the display filter matches DEFAULT_FILTERS from the start; needs
			// d_drawProps and d_dispMgr set already.
			apply();
		}

		@Override
		protected void stateChanged()
		{
			apply();
			repaint();
		}

		private void apply()
		{
			if (d_filter == Filter.FDSPREVIEW) {
				// Off clears the rasterizer; either way every display is rebuilt.
				d_drawProps.setRasterizer(isSelected() ? d_domain.getRasterizations() : null);
				d_dispMgr.updateAll();
				return;
			}
			for (Class<?> type : d_filter.types) {
				// Shown means no filter on the type.
				if (isSelected())
					d_dispMgr.d_dispFilter.removeFilter(type);
				else
					d_dispMgr.d_dispFilter.filterAllOfType(type);
			}
		}
	}

	/** Makes one snapper current when selected. */
	private class SnapperAction extends MutuallyExclusiveAction
	{
		private static final long serialVersionUID = 1L;
		private final int d_snapper;

		SnapperAction(String name, int snapper)
		{
			// Reads d_currSnapper at construction for the initial selection.
			super(name, snapper == d_currSnapper);
			d_snapper = snapper;
		}

		@Override
		protected void stateChanged()
		{
			if (isSelected()) {
				// Later actions are still null while the earlier ones are built.
				for (MutuallyExclusiveAction other : new MutuallyExclusiveAction[] { d_noGridAction,
						d_sketchGridAction, d_modelGridsAction })
					if (other != this && other != null)
						other.setSelected(false);
				// Skipped when already current, so setActiveSnapper is not run twice.
				if (d_currSnapper != d_snapper)
					setActiveSnapper(d_snapper);
			}
		}
	}

	public Collection<BooleanAction> getFilterActions() { return Collections.unmodifiableCollection(d_filterActions.values()); }

	public Collection<BooleanAction> getClipFilterActions() { return Collections.singletonList(d_clipAction); }

	/** Shows or hides every filter entry that covers the class. */
	public void setViewFilterState(Class<?> cls, boolean visible)
	{
		// A class may be covered by several entries; all are set.
		for (Filter f : Filter.values())
			if (f.covers(cls))
				d_filterActions.get(f).setSelected(visible);
	}

	public ModelViewFilterProps getFilterProps()
	{
		EnumSet<Filter> shown = EnumSet.noneOf(Filter.class);
		for (Map.Entry<Filter, BooleanAction> entry : d_filterActions.entrySet())
			if (entry.getValue().isSelected())
				shown.add(entry.getKey());
		return new ModelViewFilterProps(shown);
	}

	public void setViewFilters(ModelViewFilterProps props)
	{
		// Entries missing from props are hidden.
		for (Map.Entry<Filter, BooleanAction> entry : d_filterActions.entrySet())
			entry.getValue().setSelected(props.flags.contains(entry.getKey()));
	}

	public void resetFilterProps()
	{
		// Copied so the shared default set is not changed through the props' flags.
		setViewFilters(new ModelViewFilterProps(EnumSet.copyOf(DEFAULT_FILTERS)));
		d_clipAction.setSelected(true);
	}

	// other view settings ///////////////////////////////////////////////////

	public boolean isHoleCuttingEnabled() { return d_drawProps.cutHoles(); }

	private void setHoleCuttingEnabled(boolean enabled)
	{
		// Returning early avoids a full display rebuild.
		if (enabled == d_drawProps.cutHoles())
			return;
		d_drawProps.setCutHoles(enabled);
		d_domain.updateGeomSearchesEnabled(enabled);
		d_dispMgr.updateAll();
		repaint();
	}

	public BooleanAction getUseSVNavAction() { return d_svNavAction; }

	public BooleanAction getCutHolesAction() { return d_cutHolesAction; }

	public MutuallyExclusiveAction getNoGridAction() { return d_noGridAction; }

	public MutuallyExclusiveAction getSketchGridAction() { return d_sketchGridAction; }

	public MutuallyExclusiveAction getModelGridsAction() { return d_modelGridsAction; }

	public guiAction getEditSnapSizeAction() { return d_editSnapSizeAction; }

	public BooleanAction getShowOriginAction() { return d_showOriginAction; }

	public BooleanAction getShowGuidesAction() { return d_showGuidesAction; }

	public BooleanAction getShowPointerAction() { return d_showPointerAction; }

	public guiAction getResetToAllAction() { return d_resetToAllAction; }

	public guiAction getResetToSelectedAction() { return d_resetToSelectedAction; }

	public guiAction getFillViewAction() { return d_fillViewAction; }

	public void savePreferences()
	{
		PyroPrefs.set(PREF_SHOW_ORIGIN, d_showOriginAction.isSelected(), false);
		PyroPrefs.set(PREF_SHOW_GUIDES, d_showGuidesAction.isSelected(), false);
		PyroPrefs.set(PREF_SHOW_POINTER, d_showPointerAction.isSelected(), false);
		PyroPrefs.set(PREF_SV_NAV, d_svNavAction.isSelected(), false);
		PyroPrefs.set(PREF_CUT_HOLES, d_cutHolesAction.isSelected(), false);
	}

	/** The render preferences this view starts with when none are set. */
	public IPropertySet getDefaultPrefs()
	{
		TeciProps props = new TeciProps();
		props.set(RenderPrefs.PREF_ANISOTROPIC_FILTERING, RenderPrefs.PREF_ANISOTROPIC_FILTERING.defVal);
		props.set(RenderPrefs.PREF_MULTISAMPLES, RenderPrefs.PREF_MULTISAMPLES.defVal);
		return props;
	}

	/** Warns once that integrated Intel graphics may draw the model poorly. */
	public void showIntelWarning()
	{
		// String.valueOf turns a null vendor into "null"; Locale.ROOT keeps "INTEL" lowercasing to
		// "intel" in every locale.
		String vendor = String.valueOf(d_renderComp.getOpenGLInfo().vendor).toLowerCase(Locale.ROOT);
		if (!vendor.contains("intel"))
			return;
		JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
				Intl.intl("Intel graphics was detected. If the model view draws incorrectly, update the graphics driver or use the compatibility render settings."),
				Intl.intl("Graphics Warning"), JOptionPane.WARNING_MESSAGE);
	}

	// events ////////////////////////////////////////////////////////////

	@Override
	public void update(Events events)
	{
		IEventRecord<PyroMod> modEvts = events.getEvents(PyroMod.class);
		// A new model gets a full rebuild and skips the incremental handling below.
		if (modEvts.containsChange(PyroMod.EVT_MODEL_CHANGED)) {
			// a new model: rebuild every display
			d_toolMgr.cancelCurrentTool();
			d_dispMgr.removeAll();
			d_dispMgr.addAll();
			d_modelGridSnapper.removeAll();
			d_modelGridSnapper.setActiveFloor(getActiveFloor());
			d_modelGridSnapper.addAll(d_domain);
			d_clipMgr.forceSceneClippingUpdate();
			repaint();
			return;
		}

		// Displays, then clipping, then the grid snapper.
		d_dispMgr.processEvents(events, new EventResult());
		d_clipMgr.processEvents(events);
		d_modelGridSnapper.processEvents(events);

		// A floor change resets the active floor of the mesh display and the snapper, then redraws
		// the floors.
		if (events.getEvents(FloorManager.class).containsChange(FloorManager.EVT_ACTIVE_FLOOR_CHANGED)) {
			Floor floor = getActiveFloor();
			d_dispMgr.d_gridDispMan.setActiveFloor(floor);
			d_modelGridSnapper.setActiveFloor(floor);
			d_dispMgr.d_floorDispMan.updateAll();
			d_clipMgr.forceSceneClippingUpdate();
		}
		repaint();
	}

	@Override
	public void colorChanged(ColorChangedEvent cce)
	{
		d_renderComp.setBackground(d_colors.getColor(EltaBexColors.BACKGROUND_COLOR));
		d_dispMgr.d_labelMan.updateColors(d_colors);
		updateSnapperColors();
		repaint();
	}

	@Override
	public void acquire() { d_dc.acquire(this); }

	@Override
	public void release() { d_dc.release(this); }

	/** Stops following the domain and takes the displays out of the scenes. */
	@Override
	public void dispose()
	{
		// Events and colors are stopped first, so no update runs during teardown.
		d_domain.getEvents().removeObserver(this);
		d_colors.removeColorChangedListener(this);
		d_dispMgr.removeAll();
		d_xformDispMgr.removeAll();
		// All three are removed whether or not they are currently added.
		for (ISnapper snapper : new ISnapper[] { d_sketchGrid, d_modelGridSnapper, d_originSnapper })
			d_domain.getGeomLocator().remove(snapper);
	}

	// screenshots ///////////////////////////////////////////////////////

	/** Writes pictures of the view at a chosen size. */
	public class ScreenshotGenerator
	{
		private int d_width = 1024, d_height = 768;

		/** The largest picture size. */
		public Dimension getMaximumSize() { return new Dimension(8192, 8192); }

		public void setSize(int width, int height)
		{
			Dimension max = getMaximumSize();
			// Clamped to 1..8192; e.g. setSize(0, 10000) gives 1 x 8192.
			d_width = Math.max(1, Math.min(width, max.width));
			d_height = Math.max(1, Math.min(height, max.height));
		}

		/** Paints the view scaled to the set size. */
		public BufferedImage createImage()
		{
			BufferedImage img = new BufferedImage(d_width, d_height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			try {
				// Filled first so areas the component leaves unpainted get the background color.
				g.setColor(d_renderComp.getBackground());
				g.fillRect(0, 0, d_width, d_height);
				int w = d_renderComp.getWidth(), h = d_renderComp.getHeight();
				// A component of zero size gives a picture of the background only.
				if (w > 0 && h > 0) {
					// x and y are scaled separately, so the aspect can change; 800x600 to 1024x768
					// scales both by 1.28.
					g.scale((double) d_width / w, (double) d_height / h);
					d_renderComp.paint(g);
				}
			}
			finally {
				g.dispose();
			}
			return img;
		}

		/**
		 * Writes the picture to the file, in the format of its extension (PNG if none is known).
		 * @return false if the file could not be written
		 */
		public boolean writeFile(String path)
		{
			String name = new File(path).getName();
			int dot = name.lastIndexOf('.');
			// No dot gives png; a trailing dot gives an empty format, which becomes png below.
			String format = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "png";
			if (format.equals("jpeg"))
				format = "jpg";
			// The file keeps its name even when the format falls back to png.
			if (!Arrays.asList(ImageIO.getWriterFormatNames()).contains(format))
				format = "png";
			try {
				// ImageIO.write returns false when no writer takes the format.
				return ImageIO.write(createImage(), format, new File(path));
			}
			catch (IOException e) {
				JOptionPane.showMessageDialog(d_renderComp, e.getLocalizedMessage(), Intl.intl("Snapshot"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
	}

	// navigation ////////////////////////////////////////////////////////

	/**
	 * Tool function of the navigation tools: selects (click or drag box), pans, zooms, zooms to a
	 * box, orbits or roams, by dragging in the view.
	 */
	private class NavFunc implements IToolFunction<CursorTool>
	{
		private final eltabex.domain.view.View.NavTool d_type;
		private final ISelectionLogic d_selector;
		private Point2d d_pressPt, d_lastPt;

		NavFunc(eltabex.domain.view.View.NavTool type, ISelectionLogic selector)
		{
			d_type = type;
			d_selector = selector;
		}

		private Point2d toScreen(MouseEvent e) { return d_mainView.windowScreenToViewScreen(e.getPoint()); }

		@Override
		public Cursor getCursor(CursorTool tool)
		{
			switch (d_type) {
			case PAN: return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
			case ZOOM: return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			case ZOOM_BOX: return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
			case ORBIT: case ROAM: return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			default: return Cursor.getDefaultCursor();
			}
		}

		/**
		 * Keeps d_navTool current, so taskSaveViewState saves the tool in use.
		 */
		@Override public void activate(CursorTool tool) { d_navTool = d_type; }

		@Override public void deactivate(CursorTool tool) { d_pressPt = d_lastPt = null; }

		@Override
		public boolean cancel(CursorTool tool)
		{
			// True only if a drag was in progress.
			boolean dragging = d_pressPt != null;
			d_pressPt = d_lastPt = null;
			return dragging;
		}

		@Override public boolean isDrawable(CursorTool tool) { return d_type == eltabex.domain.view.View.NavTool.SELECT; }

		@Override public boolean showDragGuides(CursorTool tool) { return false; }

		@Override public boolean enableZoomAboutPoint(CursorTool tool) { return true; }

		@Override public boolean isAltMenuAccessEnabled() { return true; }

		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
		{
			return new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
		}

		@Override public ISnapConstraint getSnapConstraint(CursorTool tool) { return null; }

		@Override public ISnapConstraint getDefaultConstraint(CursorTool tool) { return null; }

		@Override
		public void keyPressed(CursorTool tool, KeyEvent e)
		{
			if (e.getKeyCode() == CursorTool.CANCEL_KEY)
				cancel(tool);
		}

		@Override public void keyReleased(CursorTool tool, KeyEvent e) {}

		@Override public void mouseEntered(CursorTool tool, MouseEvent e) {}

		@Override public void mouseExited(CursorTool tool, MouseEvent e) {}

		@Override
		public void mousePressed(CursorTool tool, MouseEvent e)
		{
			// Only the left button starts a drag.
			if (!SwingUtilities.isLeftMouseButton(e))
				return;
			d_pressPt = d_lastPt = toScreen(e);
		}

		@Override
		public void mouseDragged(CursorTool tool, MouseEvent e)
		{
			// No press yet, or the drag was cancelled.
			if (d_lastPt == null)
				return;
			Point2d p = toScreen(e);
			double dx = p.x - d_lastPt.x, dy = p.y - d_lastPt.y;
			Camera cam = d_mainView.getCamera();
			switch (d_type) {
			case PAN:
				pan(d_lastPt, p);
				break;
			case ZOOM:
				// Factor 1.01 per pixel of vertical drag; 100 pixels give about 2.7.
				d_mainView.zoom(Math.pow(1.01, dy));
				break;
			case ORBIT:
				// An orthographic camera pans instead of orbiting.
				if (cam instanceof PerspectiveCamera)
					orbit(cam, dx, dy);
				else
					pan(d_lastPt, p);
				break;
			case ROAM:
				roam(cam, dx, dy);
				break;
			default:
				// select and zoom box act on release
				break;
			}
			// Deltas are taken from the last event, not from the press.
			d_lastPt = p;
			// Select and zoom box leave the camera alone until release.
			if (d_type != eltabex.domain.view.View.NavTool.SELECT && d_type != eltabex.domain.view.View.NavTool.ZOOM_BOX) {
				d_clipMgr.forceSceneClippingUpdate();
				repaint();
			}
		}

		@Override
		public void mouseReleased(CursorTool tool, MouseEvent e)
		{
			if (d_pressPt == null || !SwingUtilities.isLeftMouseButton(e))
				return;
			Point2d p = toScreen(e);
			// Movement within the tolerance counts as a click.
			boolean moved = CursorTool.aboveTolerance(CursorTool.TOLMODE_X_OR_Y, d_pressPt, p);
			switch (d_type) {
			case SELECT:
				if (moved)
					d_selector.selectMultiple(tool, e, d_pressPt, p, tool.getSnapper());
				else
					d_selector.selectSingle(tool, e, p, tool.getSnapper());
				break;
			case ZOOM_BOX:
				if (moved)
					zoomToBox(d_pressPt, p);
				break;
			default:
				break;
			}
			// Cleared so a later drag without a press does nothing.
			d_pressPt = d_lastPt = null;
			repaint();
		}

		@Override public void mouseMoved(CursorTool tool, MouseEvent e) {}

		@Override
		public String getStatusMessage(CursorTool tool)
		{
			switch (d_type) {
			case SELECT: return Intl.intl("Click to select, drag to select in a box");
			case PAN: return Intl.intl("Drag to move the view");
			case ZOOM: return Intl.intl("Drag up or down to zoom");
			case ZOOM_BOX: return Intl.intl("Drag a box to zoom to");
			case ORBIT: return Intl.intl("Drag to orbit the model");
			case ROAM: return Intl.intl("Drag up or down to walk, left or right to turn");
			default: return null;
			}
		}

		@Override public boolean animate(CursorTool tool, IAnimSession session) { return false; }

		/** Moves the camera so the world point under p0 comes under p1. */
		private void pan(Point2d p0, Point2d p1)
		{
			Camera cam = d_mainView.getCamera();
			// Depth of the camera's reference point, so that plane follows the cursor.
			double depth = d_mainView.worldToScreen(cam.getReference()).z;
			Point3d w0 = d_mainView.screenToWorld(p0, depth), w1 = d_mainView.screenToWorld(p1, depth);
			Vector3d offset = new Vector3d();
			// Moving by w0 - w1 brings the world point under p0 to p1.
			offset.sub(w0, w1);
			cam.translateWorld(offset, true);
		}

		/**
		 * Swings the camera about its reference point; with Smokeview-like navigation, turning
		 * keeps the world z axis up.
		 */
		private void orbit(Camera cam, double dx, double dy)
		{
			if (d_svNavAction.isSelected()) {
				// World z expressed in camera axes, so the turn goes about world z.
				Vector3d right = cam.getRightVector(), up = cam.getUpVector(), back = cam.getViewVector();
				right.normalize();
				up.normalize();
				back.normalize();
				back.negate();
				Vector3d z = new Vector3d(0, 0, 1);
				// Horizontal drag turns about world z, vertical about the camera's right axis.
				cam.orbit(-0.5 * dx, z.dot(right), z.dot(up), z.dot(back));
				cam.orbit(0.5 * dy, 1, 0, 0);
			}
			else {
				cam.orbit(-0.5 * dx, 0, 1, 0);
				cam.orbit(0.5 * dy, 1, 0, 0);
			}
		}

		/** Walks along the view direction and turns about the world z axis. */
		private void roam(Camera cam, double dx, double dy)
		{
			// 1% of the camera distance per pixel, at least 1e-3 of distance; e.g. distance 50 and
			// dy 10 give a step of 5.
			double step = Math.max(cam.getDistance(), 1e-3) * 0.01 * dy;
			cam.translateEye(0, 0, -step, true);
			cam.rotate(-0.2 * dx, new Vector3d(0, 0, 1));
		}

		/** Zooms so the box between the screen points fills the view. */
		private void zoomToBox(Point2d p0, Point2d p1)
		{
			double bw = Math.abs(p1.x - p0.x), bh = Math.abs(p1.y - p0.y);
			int w = Math.max(1, d_renderComp.getWidth()), h = Math.max(1, d_renderComp.getHeight());
			// A box under 1 pixel wide or high is ignored.
			if (bw < 1 || bh < 1)
				return;
			Point2d boxCenter = new Point2d(0.5 * (p0.x + p1.x), 0.5 * (p0.y + p1.y));
			Point2d viewCenter = new Point2d(0.5 * w, 0.5 * h);
			pan(boxCenter, viewCenter);
			// The smaller ratio, so the whole box fits; an 800x600 view and a 200x100 box give
			// min(4, 6) = 4.
			d_mainView.zoom(Math.min(w / bw, h / bh), viewCenter);
			d_clipMgr.forceSceneClippingUpdate();
		}
	}
}
