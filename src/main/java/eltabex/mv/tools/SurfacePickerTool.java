package eltabex.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ISurfObj;
import eltabex.mv.gui.SurfaceHover;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.colorscheme.ColorHistory;
import thunderheadeng.scene3d.navtools.IToolController;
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
import thunderheadeng.util.Pair;

/**
 * Tool that facilitates picking a surface (or color) for drawing
 */

public class SurfacePickerTool extends APyroTool {

	/** Props to set, once picked */

	private final DrawProps[] d_setProps;

	/** Selection */

	private Pair<ISurfObj,Integer> d_selection;

	/** Cache */

	private final FaceCache d_faceCache;

	/** Popup window */

	private SurfaceHover d_popup;

	/**
	 * Constructor
	 *
	 * @param domain		Domain for the face cache
	 * @param mv	        Tool controller (model view)
	 * @param pickerProps	Picker props
	 * @param setProps		Props to set once picked
	 */

	public SurfacePickerTool(
		PyroMod domain,
		IToolController mv,
		DrawProps pickerProps,
		DrawProps... setProps)
	{
		// Per-surface face geometry is cached against the domain and cleared on every reset.
		super(mv, pickerProps, new ToolFunc());

		d_setProps = setProps;
		d_faceCache = new FaceCache(domain);

		addToggleListener(new IToggleListener() {

			public void toolToggled(IAdvancedTool tool) {
				// Toggling moves the props on to the next surface specs and refreshes the popup to
				// match.
				SurfaceUtil.chooseNextSurfaceSpecs(getProps());
				updatePopup();
			}
		});

        // context menu

        setMenuBuilder(PyroToolHooks.Menu.TOOL_ACTIONS.key, (tool,builder) -> {
            // Exactly one of the three pick modes is selected at a time; "neither" is not offered.
            builder.addMutuallyExclusive(
                new PickPropAction(true, false),
                new PickPropAction(false, true),
                new PickPropAction(true, true));
        });
	}

	/**
	 * Gets point to which angular snapping should be applied (null => no angular snapping)
	 *
	 * @return	Snap basis
	 */

	public Point3d getAngledSnapBasis() {
		// Picking a face needs no angular snapping.
		return null;
	}

	/**
	 * Called when a point is added to the history
	 *
	 * @param p			Point added
	 */

	public void pointAdded(MouseHistory history, MouseHistory.Point p) {
	}

	/**
	 * Action for toggling between various pick types
	 */

	protected class PickPropAction extends BooleanAction {

		private static final long serialVersionUID = 3002203575155581285L;
		private final boolean d_surface, d_color;

		public PickPropAction(boolean surface, boolean color) {

			super(getPickPropDesc(surface,color),
				getPickPropState(surface,color));

			d_surface = surface;
			d_color = color;
		}

		protected void stateChanged() {
			// Deselection also fires; only the newly selected mode writes props, so the two flags
			// always come from one action.
			if (isSelected()) {
				getProps().set(DrawProps.SPECIFY_SURFACE, d_surface);
				getProps().set(DrawProps.SPECIFY_COLOR, d_color);
				updatePopup();
			}
		}
	}

	/**
	 * Get the state for the specified prop action
	 *
	 * @param surface		Enable surface?
	 * @param color			Enable color?
	 * @return				true if the current props match
	 */

	private boolean getPickPropState(boolean surface, boolean color) {
		return (getProps().get(DrawProps.SPECIFY_SURFACE) == surface) &&
			(getProps().get(DrawProps.SPECIFY_COLOR) == color);
	}

	/**
	 * Compute description for the pick prop action
	 *
	 * @param surface		Enable surface?
	 * @param color			Enable color?
	 * @return				Description
	 */

	private static String getPickPropDesc(boolean surface, boolean color) {
		if (surface && color) {
			return Intl.intl("Pick Surface + Color");
		} else if (surface) {
			return Intl.intl("Pick Surface only");
		} else {
			return Intl.intl("Pick Color only");
		}
	}


	/**
	 * Gets the popup to use
	 *
	 * @return		Popup
	 */

	protected SurfaceHover getPopup() {
		if (d_popup == null) {
			d_popup = new SurfaceHover(getModelView().getRenderComp());
		}
		return d_popup;
	}

	/**
	 * Get the status message
	 * @return		Msg
	 */

	protected String getStatusMessage() {
		Surface surf = getSelectedSurf();
		return (surf == null) ? "" : String.format(
			Intl.intl("Surface: %s"),
			surf.getName()
		);
	}

	/**
	 * Gets snap info for picking faces (and nothing else)
	 *
	 * @return	Info
	 */

	protected Pair<SnapMode,IIsectFilter> getSnapInfo() {
		// Snaps only onto faces of surface objects, in one filtered pass, so at most one snap is
		// expected.
		return new Pair<SnapMode,IIsectFilter>(
			SnapMode.FILTERED_ONE_PASS,
			new DefaultFilter(ISurfObj.class, GeomType.FACE));
	}

	public ISnapConstraint getSnapConstraint() {
		return null;
	}

	/**
	 * Updates the currently selected face
	 */

	protected void updatePickFace() {

		// check snaps (only one allowed)

		Pair<ISurfObj,Integer> newSel = null;
		Collection<IsectInfo> ii = getP1().snaps;

		if (!ii.isEmpty()) {

			// will have only one point

			IsectInfo info = ii.iterator().next();

			// The snap filter admits only ISurfObj, so the cast relies on that filter.
			assert(info.obj instanceof ISurfObj);
			ISurfObj obst = (ISurfObj) info.obj;

			// check whether the point is on any of the faces. If it is,
			// store the first such face and discontinue searching.

			IFace[] faces = d_faceCache.getFaces(obst).faces;

			for (int m = 0; m < faces.length; m++) {
				IFace iface = faces[m];
				Point3d projp = iface.project(info.isectPoint);
				// The hit counts for a face only if it lies on the face's plane within 1e-6 and
				// classifies positive, i.e. inside the face; the first such face index wins.
				if (projp.epsilonEquals(info.isectPoint, 1.0e-6) &&
					iface.classify(projp, 1.0e-6).positive)
				{
					newSel = new Pair<ISurfObj,Integer>(obst, m);
					break;
				}
			}
		}

		// update selection

		d_selection = newSel;
		repaintSurface();
	}

	/**
	 * Updates the popup
	 */

	protected void updatePopup() {

		// The popup is hidden with no selection, so it never shows stale data.
		if (d_selection == null) {
			getPopup().setVisible(false);
		} else {

			boolean pickSurf = getProps().get(DrawProps.SPECIFY_SURFACE);
			boolean pickColor = getProps().get(DrawProps.SPECIFY_COLOR);

			Surface surf = getSelectedSurf();
			Color color = getSelectedColor();

			getPopup().update(Intl.intl("Pick"),
				pickSurf, surf, pickColor, color);
		}
	}

	/**
	 * Finishes the tool selection
	 */

	public void finish() {
		// Reset must run before the base finish and cancel so the popup is hidden and the cache
		// and selection are dropped on every exit path.
		reset();
		super.finish();
	}

	/**
	 * Cancels the tool selection
	 */

	public boolean cancel() {
		reset();
		return super.cancel();
	}

	/**
	 * Resets the tool. Must be called during any completion conditions
	 */

	public void reset() {
		getPopup().setVisible(false);
		d_selection = null;
		d_faceCache.clear();
	}

	/**
	 * Activates the tool
	 */

	public void activate() {
		super.activate();
		getPopup().attach();
	}

	/**
	 * Deactivates the tool
	 */

	public void deactivate() {
		getPopup().detach();
		super.deactivate();
	}

	/**
	 * Get the selected surface
	 *
	 * @return	Surface
	 */

	protected Surface getSelectedSurf() {
		if (d_selection == null) {
			return null;
		}
		Surface[] surfs = d_selection.v1.getSurfaces();
		// An object with a single surface applies it to all faces; otherwise the face index
		// selects the surface. Colors follow the same rule.
		return (surfs.length == 1) ? surfs[0] : surfs[d_selection.v2];
	}

	/**
	 * Get the selected color
	 *
	 * @return	Color
	 */

	protected Color getSelectedColor() {
		if (d_selection == null) {
			return null;
		}
		Color[] colors = d_selection.v1.getColors();
		return (colors.length == 1) ? colors[0] : colors[d_selection.v2];
	}

	/**
	 * General tool functionality
	 */

	protected static class ToolFunc extends AdvancedTool.ToolFunc<SurfacePickerTool> {

		public void mouseMoved(SurfacePickerTool tool, MouseEvent e) {
			super.mouseMoved(tool,e);
			tool.updatePickFace();
			tool.updatePopup();
		}

		public void mouseDragged(SurfacePickerTool tool, MouseEvent e) {
			super.mouseDragged(tool,e);
			tool.updatePickFace();
			tool.updatePopup();
		}

		public void mouseReleased(SurfacePickerTool tool, MouseEvent e) {

			super.mouseReleased(tool,e);
			// The face is picked again at release so the committed pick matches the final cursor
			// position.
			tool.updatePickFace();

			// left button completes tool if a face is selected

			if (e.getButton() == MouseEvent.BUTTON1) {
				if (tool.d_selection != null) {
					// Surface and color are written independently per pick mode to every target
					// props; a null color is applied but not added to the color history.
					if (tool.getProps().get(DrawProps.SPECIFY_SURFACE)) {
						Surface surf = tool.getSelectedSurf();
						for (DrawProps props : tool.d_setProps) {
							props.set(DrawProps.SURFACE, surf);
						}
					}
					if (tool.getProps().get(DrawProps.SPECIFY_COLOR)) {
						Color color = tool.getSelectedColor();
						for (DrawProps props : tool.d_setProps) {
							props.set(DrawProps.COLOR, color);
						}
						if (color != null) {
							ColorHistory.add(color);
						}
					}
					// Clicking off any face leaves the tool active, so the user can try again.
					tool.finish();
				}
			}
		}
	}
}
