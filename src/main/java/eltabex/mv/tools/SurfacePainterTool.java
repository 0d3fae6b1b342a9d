/*
 * Lets the user paint surfaces, colors or both onto faces of surface-bearing objects in the 3D
 * view, either one face at a time or, while Shift is held, a whole object. Mouse events from
 * ToolFunc call updatePickFace to find the face under the cursor and show a preview in a separate
 * display object, then call paintCurrentFace to apply the paint. Painting edits a clone of each
 * touched object, whose display replaces the original's; the clone's per-face arrays and UV sets
 * are expanded first, and the FacePainter set records which faces changed. On finish the clones'
 * data is compressed into PaintRecords and run as one undoable PaintTask on the originals, and
 * reset restores the original displays and clears all shared state.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroTaskManager;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.gui.SurfaceHover;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.elem.ElementFlattened;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.colorscheme.ColorHistory;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.tools.AdvancedTool;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.scene3d.tools.IToggleListener;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class SurfacePainterTool extends APyroTool {

	/**
	 * Compared both with KeyEvent key codes and with the tool's pressed-key set.
	 */
	private static final int PAINT_WHOLE_OBJ_KEY = 16; // shift key

	private final PyroMod d_domain;
	private final DisplayManager d_mgr;
	/**
	 * Preview object holding the geometry and display props of the face or object under the
	 * cursor; it is registered with the display manager only between activate and deactivate.
	 */
	private final GenericGeomSrc d_displayObj;
	/**
	 * Caches each object's faces and face elements so picking and UV rebuilding don't recompute
	 * them on every mouse move; cleared on reset.
	 */
	private final FaceCache d_faceCache;

	/**
	 * Face currently under the cursor, or null when nothing paintable is picked; updatePickFace
	 * compares against it to skip rebuilding an unchanged preview.
	 */
	private Selection d_selection;
	/**
	 * Keyed by the original object; the stored geometry is the base that compressSurf later
	 * rebuilds from.
	 */
	private final Map<ISurfObj, IGeomNode> d_surfPaintedObjs;
	/**
	 * Maps each original object touched in this session to the clone that is actually edited, so
	 * the originals stay unchanged until PaintTask runs.
	 */
	private final Map<ISurfObj, ISurfObj> d_objClones;
	/**
	 * Faces already painted in this session; because FacePainter equality uses only object and
	 * face index, each face is painted at most once until reset.
	 */
	private final Set<FacePainter> d_facePainters;

	private SurfaceHover d_hover;

	public SurfacePainterTool(PyroMod domain, ModelView mv,
							  DisplayManager dispMgr,
							  DrawProps drawProps) {
		super(mv, drawProps, new ToolFunc());
		d_domain = domain;
		d_mgr = dispMgr;
		d_faceCache = new FaceCache(domain);

		d_displayObj = new GenericGeomSrc("",
				GeomNodeUtil.EMPTY_NODE,
				DisplayGeom.EMPTY.props);

		d_surfPaintedObjs = new IdentityHashMap<>();// original geometry of objects whose surfaces were decompressed
		d_facePainters = new LinkedHashSet<>();
		d_objClones = new LinkedIdentityHashMap<>();

		// setup when tool enabled
		addToggleListener(new IToggleListener() {
			public void toolToggled(IAdvancedTool tool) {
				// Runs each time the tool is toggled, so the tool picks its surface specs and
				// refreshes the preview at the current cursor position.
				SurfaceUtil.chooseNextSurfaceSpecs(getProps());
				updatePickFace();
			}
		});

		setMenuBuilder(PyroToolHooks.Menu.TOOL_ACTIONS.key,
				(tool, builder) -> {
					// The three actions are the surface-only, color-only and combined modes; the
					// submenus below appear only for the parts the current mode paints.
					builder.addMutuallyExclusive(
							new PickPropAction(true, false),
							new PickPropAction(false, true),
							new PickPropAction(true, true));

					builder.addSeparator();

					if (getProps().get(DrawProps.SPECIFY_SURFACE)) ToolUtil.addSurfSubmenu(d_domain, getProps(), getSurfFilter(), builder);
					if (getProps().get(DrawProps.SPECIFY_COLOR)) ToolUtil.addColorSubmenu(d_domain, getProps(), builder);
				});
	}

	@Override
	public Point3d getAngledSnapBasis() {
		return null;
	}

	public void pointAdded(MouseHistory history, MouseHistory.Point p) { /* no point selections */ }

	protected SurfaceHover getHoverWindow() {
		// Created on first use and reused across later activations.
		if (d_hover == null) d_hover = new SurfaceHover(getAttachedComponent());
		return d_hover;
	}

	// install Display for the pick object when the tool is installed
	@Override
	public void activate() {
		// Repaint is paused so that activating and adding the preview display produce a single
		// repaint at the end.
		pauseRepaint();
		super.activate();
		d_mgr.add(d_displayObj);
		resumeRepaint(true);

		getHoverWindow().attach();
	}

	@Override
	public void deactivate() {
		// The hover window is detached first, mirroring activate, which attaches it last.
		getHoverWindow().detach();

		pauseRepaint();
		d_mgr.remove(d_displayObj);
		super.deactivate();
		resumeRepaint(true);
	}

	public static Predicate<Surface> getSurfFilter() {
		// A surface passes if either the obstruction filter or the vent filter accepts it, and
		// only if it is enabled; the surface submenu is built from this filter.
		Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter().or(Vent.getSurfaceFilter());
		Predicate<Surface> enabledFilter = new Predicate<Surface>() {
			@Override
			public boolean test(Surface o) {
				return o.isEnabled();
			}
		};
		return surfFilter.and(enabledFilter);
	}


	// patch default functions from abstract class
	protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
		// Snapping is limited to faces of ISurfObj objects in one filtered pass, which is what
		// lets updatePickFace cast the first snap to ISurfObj.
		return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(ISurfObj.class, GeomType.FACE));
	}

	public ISnapConstraint getSnapConstraint() {
		return null;
	}

	// privates ////////////////////////////////////////////////////////////////////////////////////

	protected class PickPropAction extends BooleanAction {
		/**
		 * Menu toggle for one combination of surface and color painting; it starts selected when
		 * the props already hold that combination.
		 */
		private static final long serialVersionUID = 4257523322539688474L;
		private final boolean d_surface;
		private final boolean d_color;

		public PickPropAction(boolean surface, boolean color) {
			super(getPickPropDesc(surface, color), getPickPropState(surface, color));
			d_surface = surface;
			d_color = color;
		}

		protected void stateChanged() {
			// Only the newly selected action writes the props; the action being deselected in the
			// mutually exclusive group does nothing.
			if (isSelected()) {
				getProps().set(DrawProps.SPECIFY_SURFACE, d_surface);
				getProps().set(DrawProps.SPECIFY_COLOR, d_color);
				updatePickFace();
			}
		}
	}

	private boolean getPickPropState(boolean surface, boolean color) {
		return getProps().get(DrawProps.SPECIFY_SURFACE) == surface &&
				getProps().get(DrawProps.SPECIFY_COLOR) == color;
	}

	private static String getPickPropDesc(boolean surface, boolean color) {
		// Called only with the three offered combinations, so surface false always means color
		// only.
		if (surface) return color ? Intl.intl("Paint Surface + Color") : Intl.intl("Paint Surface only");
		else return Intl.intl("Paint Color only");
	}

	protected void setSurface(Surface surf) {
		getProps().set(DrawProps.SURFACE, surf);
		updatePickFace();
	}

	protected void setColor(Color color) {
		getProps().set(DrawProps.COLOR, color);
		// A null color is stored in the props but not added to the history.
		if (color != null) ColorHistory.add(color);

		updatePickFace();
	}

	protected boolean getWholeObjMode() {
		// Whole-object mode follows the live key state, so it changes as soon as Shift is pressed
		// or released.
		return getPressedKeys().contains(PAINT_WHOLE_OBJ_KEY);
	}

	protected String getStatusMessage() {
		// The message is empty while whole-object mode is on.
		return getWholeObjMode() ? "" : Intl.intl("Hold SHIFT to paint whole object");
	}

	// must be called whenever current position or whole object status changes
	protected void updatePickFace() {
		// Finds the face under the cursor and rebuilds the preview only when the selection
		// changed; the hover window is refreshed on every call.
		Selection newSel = null;

		boolean wholeObj = getWholeObjMode();

		DrawProps props = getProps();
		boolean specColor = props.get(DrawProps.SPECIFY_COLOR);
		Color color = props.get(DrawProps.COLOR);
		boolean specSurf = props.get(DrawProps.SPECIFY_SURFACE);
		Surface surf = props.get(DrawProps.SURFACE);

		Collection<IsectInfo> ii = getP1().snaps;
		// Nothing is picked when neither surface nor color is painted, or when the cursor hit
		// nothing.
		if ((specColor || specSurf) &&
				!ii.isEmpty()) {
			IsectInfo info = ii.iterator().next();
			assert info.obj instanceof ISurfObj;
			ISurfObj obst = (ISurfObj)info.obj;

			// When a surface is being painted, the object must accept it; otherwise no face is
			// selected and the preview is cleared.
			if (!specSurf ||
					obst.getSurfFilter().test(surf)) {
				FaceCache.Faces cfaces = d_faceCache.getFaces(obst);
				// The selected face is the first one, in face order, whose projection of the hit
				// point lies within 1e-6 of the point and whose classify result is positive; its
				// index goes into the selection.
				for (int f = 0; f < cfaces.faces.length; ++f) {
					IFace iface = cfaces.faces[f];
					Point3d projp = iface.project(info.isectPoint);
					if (projp.epsilonEquals(info.isectPoint, 1e-6) &&
							iface.classify(projp, 1e-6).positive) {
						newSel = new Selection(obst, f, wholeObj);
						break;
					}
				}
			}
		}

		// The rebuild is skipped when the selection is unchanged; moving onto nothing clears the
		// preview.
		if (!theUtil.equal(d_selection, newSel)) {
			d_selection = newSel;

			if (newSel != null) {
				IGeomNode wholeObjGeom = d_selection.obj.getGeom();
				// The texture mapper comes from the whole object's geometry and texture origin in
				// both modes, so a single-face preview maps its texture as it would on the object.
				IElemSource<Point2d> texMapper = FDSUtil.getUsableTexMapperPrim(wholeObjGeom, newSel.obj.getTextureOrigin());

				IGeomNode geom;
				if (newSel.wholeObj) {
					// recompute UVs based on whole geom
					geom = wholeObjGeom.initUVElements(texMapper);

				} else {
					// recompute UVs based on primitive
					FaceCache.Faces faces = d_faceCache.getFaces(d_selection.obj);
					// Single-face mode builds a node from only the cached face and its slice of
					// elements at faceIx.
					IFace face = faces.faces[d_selection.faceIx];
					IPropertySet felems = Elements.getPrimElements(faces.elems, d_selection.faceIx);
					geom = GeomNodeUtil.newNode(face, felems)
							.initUVElements(texMapper);
				}
				d_displayObj.setGeom(geom);

				// Unpainted parts keep their current look: no color override, and the face's
				// existing surface when only color is painted.
				Color fcolor = specColor? color : null;
				Surface fsurf = specSurf? surf : getSurface(newSel.obj, newSel.faceIx);
				IPrimProps.Face fprops = FDSUtil.newObstFaceProps(fcolor, fsurf, 0);
				d_displayObj.setDisplayProps(new UniformProps(fprops));

			} else {
				clearDisplay();
			}

			// Displays are updated and marked selected only if the manager currently holds any for
			// the preview object.
			Collection<IDisplayable> displays = d_mgr.getDisplayObjs(d_displayObj);
			if (!displays.isEmpty()) {
				d_mgr.updateDisplays(d_displayObj);

				// highlight objects under selected faces
				for (GeomDisplay disp : theUtil.filter(displays, GeomDisplay.class))
					disp.setSelected(true);
			}

			repaintSurface();
		}

		String title = wholeObj? Intl.intl("Paint Whole Object") : Intl.intl("Paint Face");
		getHoverWindow().update(title, specSurf, surf, specColor, color);
	}

	/**
	 * A one-element array holds one color shared by all faces; otherwise it has one entry per
	 * face, so face 3 of a six-entry array reads colors[3].
	 */
	protected Color getColor(ISurfObj obj, int face) {
		Color[] colors = obj.getColors();
		return (colors.length == 1)? colors[0] : colors[face];
	}

	protected Surface getSurface(ISurfObj obj, int face) {
		Surface[] surfs = obj.getSurfaces();
		return (surfs.length == 1)? surfs[0] : surfs[face];
	}

	// below functions apply to whatever is currently selected //////////////////////////////////

	protected void paintCurrentFace() {
		// Paints the current selection on the object's clone. The clone is created once per
		// original; surface data is decompressed once per original, which stores its
		// pre-decompression geometry; colors are decompressed on each call that paints color.
		if (d_selection == null) return;

		DrawProps props = getProps();
		boolean paintSurf = props.get(DrawProps.SPECIFY_SURFACE);
		Surface surf = props.get(DrawProps.SURFACE);
		boolean removeTexUV = props.get(DrawProps.REMOVE_TEX_UV);

		boolean paintColor = props.get(DrawProps.SPECIFY_COLOR);
		Color color = props.get(DrawProps.COLOR);

		// The face range is half-open: face 2 alone gives {2, 3}, and whole-object mode on a
		// six-face object gives {0, 6}.
		int[] range = !d_selection.wholeObj ? new int[] {d_selection.faceIx, d_selection.faceIx + 1} :
				new int[] {0, d_selection.obj.getNumFaces()};

		// The clone's display replaces the original's, so painting is visible while the original
		// object stays untouched until the task runs.
		ISurfObj clone = d_objClones.computeIfAbsent(d_selection.obj, o -> {
			try {
				ISurfObj cobj = (ISurfObj) o.clone();

				// hijack original display
				d_mgr.remove(o);
				d_mgr.add(cobj);

				return cobj;
			} catch (Throwable ex) {
				// rethrow lets any exception from clone escape the lambda, which can't declare
				// checked exceptions.
				throw rethrow(ex);
			}
		});

		// decompress surfaces and UV sets
		if (paintSurf)
			d_surfPaintedObjs.computeIfAbsent(d_selection.obj, o -> FacePainter.decompressSurf(o, clone, d_faceCache));

		// decompress colors
		if (paintColor) FacePainter.decompressColor(clone);

		boolean repaint = false;

		// Each face gets its own painter; faces that would not change, or that were already
		// painted in this session, are skipped.
		for (int f = range[0]; f < range[1]; ++f) {
			FacePainter painter = new FacePainter(d_selection.obj, clone, f,
				paintSurf, surf, removeTexUV,
				paintColor, color);
			if (!painter.isNull() &&
					!d_facePainters.contains(painter)) {
				painter.apply();
				d_facePainters.add(painter);

				repaint = true;
			}
		}

		// The display is refreshed once per call, and only when some face was painted.
		if (repaint) {
			d_mgr.updateDisplays(clone);
			repaintSurface();
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		pauseRepaint();
		super.keyPressed(e);

		// Only Shift changes the pick; other keys just pass through to the base tool.
		if (e.getKeyCode() == PAINT_WHOLE_OBJ_KEY)
			updatePickFace();

		resumeRepaint();
	}

	@Override
	public void keyReleased(KeyEvent e) {
		pauseRepaint();
		super.keyReleased(e);

		if (e.getKeyCode() == PAINT_WHOLE_OBJ_KEY)
			updatePickFace();

		resumeRepaint();
	}

	/**
	 * Groups the session's painters by original object, noting whether surface or color was
	 * painted and which face indices changed, then compresses each clone and copies its data into
	 * a PaintRecord for that original.
	 */
	private Collection<PaintRecord> compressPaintedObjs() {
		Map<ISurfObj, ObjPainted> affectedObjs = new LinkedIdentityHashMap<>();

		for (FacePainter facePaint : d_facePainters) {
			ObjPainted painted = affectedObjs.computeIfAbsent(facePaint.obst, o-> new ObjPainted());
			painted.surf |= facePaint.paintSurf;
			painted.color |= facePaint.paintColor;
			painted.mfaces.add(facePaint.ix);
		}

		List<PaintRecord> records = new ArrayList<>(affectedObjs.size());
		for (Map.Entry<ISurfObj, ObjPainted> entry : affectedObjs.entrySet()) {
			ISurfObj obst = entry.getKey();
			ObjPainted painted = entry.getValue();
			if (!painted.surf && !painted.color) continue; // nothing touched

			ISurfObj clone = d_objClones.get(obst);
			assert clone != null;

			PaintRecord record = new PaintRecord(obst);
			records.add(record);

			if (painted.surf) {
				// Rebuilds the clone's geometry from its pre-decompression geometry, taking UVs
				// from the clone only for the modified faces.
				FacePainter.compressSurf(clone, d_surfPaintedObjs.get(obst), painted.mfaces);

				// brazenly stick surface and texture geometry into record
				record.geom = clone.getGeom();
				record.surfs = clone.getSurfaces();
			}

			if (painted.color) {
				FacePainter.compressColor(clone);

				// brazenly stick colors into record
				record.colors = clone.getColors();
			}
		}

		return records;
	}

	@Override
	public void finish() {
		pauseRepaint();

		// Nothing is recorded when no face was painted, so a click that changes nothing adds no
		// undo step.
		if (!d_facePainters.isEmpty()) {
			Collection<PaintRecord> records = compressPaintedObjs();

			// create action
			PaintTask task = new PaintTask(records);
			d_domain.getTaskManager().exec(task, Intl.intl("Paint Faces"),
					PyroTaskManager.OPT_RETAIN_CURR_TOOL);
		}

		// reset runs in both branches: it clears the preview and swaps the original displays back
		// in.
		reset();
		super.finish();

		resumeRepaint();
	}


	@Override
	public boolean cancel() {
		pauseRepaint();

		// Cancel discards every clone edit; the originals were never changed, so restoring their
		// displays removes the visible painting.
		reset();
		boolean canceled = super.cancel();

		resumeRepaint();

		return canceled;
	}

	@Override
	public void reset() {
		// The preview is emptied and its displays refreshed before the clone displays are swapped
		// back.
		clearDisplay();
		d_mgr.updateDisplays(d_displayObj);

		// Clone displays are removed and the originals re-added before d_objClones is cleared,
		// because both sets come from its values and keys.
		d_mgr.removeDisplays(d_objClones.values());

		d_mgr.addDisplays(d_objClones.keySet());
		repaintSurface();

		d_objClones.clear();
		d_faceCache.clear();

		d_facePainters.clear();
		d_surfPaintedObjs.clear();
		d_selection = null;
	}

	protected void clearDisplay() {
		d_displayObj.setGeom(GeomNodeUtil.EMPTY_NODE);
		d_displayObj.setDisplayProps(DisplayGeom.EMPTY.props);
	}

	// rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast makes the compiler treat the throw as T, so any Throwable passes
		// without a throws clause; the return type exists only so callers can write throw
		// rethrow(ex).
		throw (T) thrown;
	}

	// classes /////////////////////////////////////////////////////////////////////////////

	/** Holds information used to paint face elements. */
	public static class FacePainter {
		/**
		 * The original object; together with ix it forms the painter's identity.
		 */
		public final ISurfObj obst;
			/** The TEMPORARY copy of obst that is changed.*/
		public final ISurfObj clone;
		public final int ix;

		/** If false then leave surf and UV element unchanged. */
		public final boolean paintSurf;
		public final Surface newSurf;
		public final boolean removeTexUV;

		/** If false then leave color unchanged. */
		public final boolean paintColor;
		public final Color newColor;

		public FacePainter(ISurfObj obst,
						   ISurfObj clone, int ix,
						   boolean paintSurf, Surface newSurf, boolean removeTexUV,
						   boolean paintColor, Color color) {
			this.obst = obst;
			this.clone = clone;
			this.ix = ix;

			this.paintSurf = paintSurf;
			this.newSurf = newSurf;
			this.removeTexUV = removeTexUV;
			this.paintColor = paintColor;
			this.newColor = color;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this ||
					(obj instanceof FacePainter &&
					((FacePainter)obj).obst == obst &&
					((FacePainter)obj).ix == ix);
		}

		@Override
		public int hashCode() {
			// The hash combines ix with the identity hash of obst, which matches equals: it
			// compares obst by identity and ignores the paint settings.
			return -1842044929 + ix + System.identityHashCode(obst);
		}

		/** Applies this face paint to the object. */
		public void apply() {
			// Indexes the clone's surfaces and colors by ix, so it expects them to hold one entry
			// per face, as decompressSurf and decompressColor leave them.
			if (paintSurf) {
				int numFaces = clone.getNumFaces();

				IGeomNode geom = clone.getGeom();

				Surface[] surfs = clone.getSurfaces();
				Surface oldSurf = surfs[ix];
				boolean modified = false;
				// modified tracks whether the surface or any UV mapper actually changed, so
				// setSurfaces is skipped when nothing did.
				modified |= (oldSurf != newSurf);
				surfs[ix] = newSurf;

				assert clone.getGeom().getChildren().isEmpty();

				if (removeTexUV) {
					IElemSource<Point2d> newMapper = FDSUtil.getDefaultTexMapper();

					// remove existing texture coordinates
					Map<String, IElemSource<Point2d>> uvsets = geom.getLocalElements().get(Elements.UV);
					for (Map.Entry<String, IElemSource<Point2d>> uvset : uvsets.entrySet()) {
						IElemSource<Point2d>[] uvPrims = Elements.decompress(uvset.getValue(), 0, numFaces, false).getArray();
						modified |= uvPrims[ix] != newMapper;
						uvPrims[ix] = newMapper;
					}
				}

				if (modified) {
					clone.setSurfaces(surfs);
				}
			}

			if (paintColor) {
				// The color is always written back, even when it is unchanged.
				Color[] colors = clone.getColors();
				colors[ix] = newColor;
				clone.setColors(colors);
			}
		}

		/** Returns true if this painter would not change anything. */
		public boolean isNull() {
			// When both surface and color are painted, both sides are checked, so a painter counts
			// as null only if neither its surface nor its color needs a change.
			if (paintSurf) {
				// When the array holds a single entry for all faces, that shared value is read.
				Surface[] surfs = clone.getSurfaces();

				Surface surf = (surfs.length == 1)? surfs[0] : surfs[ix];
				if (surf != newSurf) return false;

				if (removeTexUV) {
					int numFaces = clone.getNumFaces();
					IGeomNode geom = clone.getGeom();
					Map<String, IElemSource<Point2d>> uvsets = geom.getLocalElements().get(Elements.UV);
					if (uvsets.values().stream().anyMatch(uvset -> {
						IElemSource<Point2d>[] uvPrims = Elements.decompress(uvset, 0, numFaces, false).getArray();
						return uvPrims[ix] != FDSUtil.getDefaultTexMapper();
					})) return false;
				}
			}

			if (paintColor) {
				Color[] colors = clone.getColors();
				Color color = (colors.length == 1)? colors[0] : colors[ix];
				if (!theUtil.equal(color, newColor)) return false;
			}

			return true;
		}

		/**
		 * Decompress the face surfaces and uv sets of obj on the clone as they will be changed there.
		 * Returns the original geometry to be used later on to compress the selected surfaces back again.
		 */
		public static IGeomNode decompressSurf(ISurfObj obj,
											   ISurfObj clone,
											   FaceCache faceCache) {
			// Surfaces are expanded to one per face with matchPrimCount and written to the clone
			// before its geometry is replaced.
			int numFaces = clone.getNumFaces();
			Surface[] surfs = clone.getSurfaces();
			surfs = GeomUtil.matchPrimCount(surfs, Surface.class, true, numFaces);
			clone.setSurfaces(surfs);

			// uncompress texture mappings
			IGeomNode onode = clone.getGeom();
			IGeomNode node;
			// paintCurrentFace always passes its face cache; the flatten branch serves callers
			// that pass null.
			if (faceCache != null) {
				// replace new geometry entirely to use texture bindings that are face specific.
				FaceCache.Faces faces = faceCache.getFaces(obj);
				node = GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(faces.faces), faces.elems);
			} else {
				node = onode.flatten();
			}

			IPropertySet elems = Elements.copyOf(node.getLocalElements());
			Map<String, IElemSource<Point2d>> uvsets = elems.get(Elements.UV);
			Map<String, IElemSource<Point2d>> newUVSets = new ListMap<>(uvsets);
			// Each UV set is decompressed over the node's primitive count, replacing the copied
			// entry in newUVSets.
			int numPrims = node.getLocalGeom().getNumPrims(7);
			for (Map.Entry<String, IElemSource<Point2d>> entry : uvsets.entrySet())
				newUVSets.put(entry.getKey(), Elements.decompress(entry.getValue(), 0, numPrims, true));
			elems.set(Elements.UV, newUVSets);

			node = node.applyLocalElements(elems);
			clone.setGeom(node);

			// Returns the clone's geometry from before this call; paintCurrentFace stores it in
			// d_surfPaintedObjs.
			return onode;
		}

		public static void compressSurf(ISurfObj clone, IGeomNode origGeom,
										Set<Integer> modifiedFaces) {
			// Surfaces are optimized back into a compact array before the geometry is rebuilt.
			clone.setSurfaces(GeomUtil.optimize(clone.getSurfaces()));

			// use original geom as that was cached and holds actual face geometry elements
			// instead of just references.
			IGeomNode newNode = origGeom;

			assert clone.getGeom().getChildren().isEmpty();

			// compress texture UVs
			Map<String, IElemSource<Point2d>> uvsets = clone.getGeom().getLocalElements().get(Elements.UV);
			for (Map.Entry<String, IElemSource<Point2d>> uvset : uvsets.entrySet()) {
				// The cast assumes each UV set is flattened; a face index in modifiedFaces, for
				// example 1 or 4 out of {1, 4}, takes the clone's element, and every other face
				// keeps the original element oe.
				ElementFlattened<Point2d> fuv = (ElementFlattened<Point2d>)uvset.getValue();
				newNode = newNode.applyUVElements(uvset.getKey(),
						(i, oe)-> modifiedFaces.contains(i)? fuv.getArray()[i] : oe);
			}

			clone.setGeom(newNode);
		}

		public static void decompressColor(ISurfObj clone) {
			// Expands colors to one per face so that apply can write colors[ix].
			Color[] colors = GeomUtil.matchPrimCount(clone.getColors(), Color.class,
					true, clone.getNumFaces());
			clone.setColors(colors);
		}

		public static void compressColor(ISurfObj clone) {
			clone.setColors(GeomUtil.optimize(clone.getColors()));
		}
	}

	/**
	 * State to apply to one original object; after PaintTask runs, the same slot holds that
	 * object's previous state.
	 */
	private static class PaintRecord {
		public final ISurfObj obj;
		public Color[] colors; // may be null
		public Surface[] surfs; // may be null
		public IGeomNode geom; // may be null

		public PaintRecord(ISurfObj obj) {
			this(obj, null, null, null);
		}

		/**
		 * Fields that are null are left unchanged on obj when the record is applied.
		 */
		public PaintRecord(ISurfObj obj, Color[] colors, Surface[] surfs, IGeomNode geom) {
			this.obj = obj;
			this.colors = colors;
			this.surfs = surfs;
			this.geom = geom;
		}
	}

	public static class PaintTask extends AUndoableTask {

		private final PaintRecord[] records;

		public PaintTask(Collection<PaintRecord> records) {
			this.records = theUtil.toArray(records, PaintRecord.class);
		}

		protected PyroMod getDomain() {
			// With no records there is no object to ask for the domain, so run neither pauses nor
			// resumes updates.
			if (records.length == 0) return null;
			return records[0].obj.getDomain();
		}

		@Override
		public void run() {
			PyroMod domain = getDomain();
			// Updates are paused around the whole loop and resumed once after it.
			if (domain != null) domain.pauseUpdates();

			for (int i = 0; i < records.length; ++i) {
				PaintRecord rec = records[i];

				// Before applying, the object's current values for the same non-null fields are
				// captured; storing that record in place makes the next run restore them, so
				// successive runs swap between the two states.
				PaintRecord newRec = new PaintRecord(rec.obj,
						(rec.colors != null)? rec.obj.getColors() : null,
						(rec.surfs != null)? rec.obj.getSurfaces() : null,
						(rec.geom != null)? rec.obj.getGeom() : null);

				if (rec.colors != null) rec.obj.setColors(rec.colors);
				if (rec.surfs != null) rec.obj.setSurfaces(rec.surfs);
				if (rec.geom != null) rec.obj.setGeom(rec.geom);

				records[i] = newRec;
			}

			if (domain != null) domain.resumeUpdates();
		}

		@Override
		public void undo() {
			// Undo is just another run, because each run swaps the stored state with the current
			// state.
			run();
		}
	}

	/**
	 * Per-object summary built in compressPaintedObjs: surf or color is true if any painter on
	 * that object painted it.
	 */
	private static class ObjPainted {
		public boolean surf = false;
		public boolean color = false;
		public Set<Integer> mfaces = new HashSet<>(); // modified faces
	}

	/**
	 * Identifies the picked object, the face and the mode; updatePickFace compares selections to
	 * decide whether to rebuild the preview.
	 */
	private static class Selection {
		public final ISurfObj obj;
		public final int faceIx;
		public final boolean wholeObj;

		public Selection(ISurfObj obj, int faceIx, boolean wholeObj) {
			this.obj = obj;
			this.faceIx = faceIx;
			this.wholeObj = wholeObj;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this ||
					(obj instanceof Selection &&
					((Selection)obj).obj == obj &&
					((Selection)obj).faceIx == faceIx &&
					((Selection)obj).wholeObj == wholeObj);
		}
	}

	/**
	 * Routes mouse events to the tool; every event refreshes the pick first, so painting always
	 * uses the face under the current position.
	 */
	protected static class ToolFunc extends AdvancedTool.ToolFunc<SurfacePainterTool> {
		@Override
		public void mouseMoved(SurfacePainterTool tool, MouseEvent e) {
			super.mouseMoved(tool, e);

			tool.updatePickFace();
		}


		@Override
		public void mousePressed(SurfacePainterTool tool, MouseEvent e) {
			super.mousePressed(tool, e);

			tool.updatePickFace();

			// Painting happens while button 1 is held, so dragging paints each face the cursor
			// crosses.
			if (tool.isDragging(MouseEvent.BUTTON1))
				tool.paintCurrentFace();
		}


		@Override
		public void mouseDragged(SurfacePainterTool tool, MouseEvent e) {
			super.mouseDragged(tool, e);

			tool.updatePickFace();

			if (tool.isDragging(MouseEvent.BUTTON1))
				tool.paintCurrentFace();
		}

		@Override
		public void mouseReleased(SurfacePainterTool tool, MouseEvent e) {
			super.mouseReleased(tool, e);

			tool.updatePickFace();

			// Releasing button 1 paints the last face and, if anything was painted, finishes, so
			// the whole stroke becomes one undoable task.
			if (e.getButton() == MouseEvent.BUTTON1) {
				tool.paintCurrentFace();
				if (tool.d_facePainters.size() > 0)
					tool.finish();
			}
		}
	}
}
