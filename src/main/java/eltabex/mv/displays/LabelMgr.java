package eltabex.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBexColors;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.mv.ModelView;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.nativebuffered.StringRenderer;
import thunderheadeng.scene3d.nativebuffered.TextRenderer;

/**
 * A LabelMgr is a display manager which creates NameDisplays based on IPyroGeomSrcs. The actual label is
 * presently rendered by creating a string from the results of {@link INamed#getName()}.
 * 
 * The manager also gets passed a series of base geometry display managers. These are responsible for displaying
 * the objects normally, but they are also used by this mgr to get a display object for each given object and
 * place its label relative to the normal geometry.
 */
public class LabelMgr extends APyroDisplayMgr<IPyroGeomSrc, NameDisplay> {
	/**
	 * Filter type which, when filtered, suppresses the rendering of all labels.
	 */
	public static class Filter {}
	
	/** The base display managers used to place labels */
	private final GeomDisplayMgr[] d_baseMgrs;
	
	/** The renderer all labels use */
	private final TextRenderer d_tr;
	
	/**
	 * Creates a new LabelMgr as described in class description.
	 *  
	 * @param mod The Eltabex model that works with this display manager.
	 * @param mv The model view.
	 * @param scene Where the display should all go.
	 * @param df The filter used to filter out any geometry types you don't care to see rendered.
	 * @param filter An additional custom optional obj filter for you
	 * @param baseMgrs Base display managers which are used to suggest where the labels should go for each object.
	 */
	public LabelMgr(
			PyroMod mod,
			ModelView mv,
			ModelScene scene, 
			DisplayFilter df, 
			IPyroDisplayMgr.ObjFilter<IPyroGeomSrc> filter, 
			GeomDisplayMgr... baseMgrs) 
	{
		super(mod, mv, newSceneMap(scene), df, filter);
		d_baseMgrs = baseMgrs;
		d_tr = new TextRenderer();
		// These are default settings; updateColors later replaces the font colour from the colour
		// scheme.
		d_tr.setFontSize(12);
		d_tr.setFontColor(Color.GREEN);
		// All labels share this renderer, so changing it restyles every label together.
		d_tr.setPadding(new int[] {10, 10, 10, 10});
	}
	
	/**
	 * Updates the color used for the label renderers to be the given text color in the given colors.
	 * 
	 * @param colors Where we load the text color from.
	 */
	public void updateColors(EltaBexColors colors) {
		Color c = colors.getColor(EltaBexColors.TEXT_COLOR);
		d_tr.setFontColor(c);
	}
	
	@Override
	protected Collection<? extends Class<?>> getFilterTypes() {
		List<Class<?>> types = new ArrayList<Class<?>>();
		types.add(Filter.class);
		// The label-wide filter type is listed first, followed by the inherited types.
		types.addAll(super.getFilterTypes());
		return types;
	}
	
	@Override
	protected void filterChanged(DisplayFilter filter, Class type) {
		updateAll();
	}

	@Override
	public void addAll() {
		Predicate filter = getObjFilter().toArbitraryPredicate();
		addDisplays(getMediator().getDevices().flatten(filter));
		// Only HVAC geometry components among the obstructions get labels, and they are passed
		// through the same object filter as devices.
		addDisplays(getMediator().getObstructions().flatten(IHvacGeomComp.class, filter));
		addDisplays(getMediator().getZoneMgr().getSpecifiedZones());
	}

	@Override
	protected NameDisplay createDisplay(IPyroGeomSrc obj, boolean visible, 
			boolean selected) {
		assert obj instanceof INamed;
		GeomDisplayMgr.CapDisplay baseDisp = null;
		// The first base manager that has a display for the object wins; the order of baseMgrs
		// sets priority.
		for (GeomDisplayMgr mgr : d_baseMgrs)
			if ((baseDisp = mgr.getDisplay(obj)) != null)
				break;
		if (baseDisp == null)
			return null;
		
		List<IDisplayable> baseDisplays = new ArrayList<>(1);
		baseDisp.getDisplayObjs(RenderTarget.NORMAL, baseDisplays);
		
		NameDisplay rend = obj instanceof HvacDuct ? 
				new DuctDisplay((HvacDuct)obj) : new NameDisplay((INamed)obj);
		for (IDisplayable d : baseDisplays)
			if (d instanceof Object3D) {
				rend.setLocation(GeomConstants.PNT3D_ORIGIN, (Object3D)d);
				break;
			}
			
		rend.setRenderer(d_tr);
		rend.setVisible(visible);
		rend.setSelected(selected);
		return rend;
	}

	@Override
	protected boolean isFiltered(Object obj) {
		// The label-wide filter hides every label, whatever the object's own class.
		return getFilter().isFilteringAllOf(Filter.class) ||
				getFilter().isFilteringAllOf(obj.getClass());
	}

	@Override
	protected boolean isVisible(IPyroGeomSrc obj) {
		return obj.isEnabled() && obj.isVisible() && !isFiltered(obj);
	}

	/**
	 * Special renderer you can use to render labels for HvacDucts.
	 */
	protected static class DuctDisplay extends NameDisplay {

		/** Silence warnings */
		private static final long serialVersionUID = -5491893122417485607L;

		/**
		 * Creates a new DuctDisplay representing the given duct
		 * 
		 * @param duct The duct whose label is shown.
		 */
		public DuctDisplay(HvacDuct duct) {
			super(duct);
			
			// Text is centered on its anchor point.
			setOffset(StringRenderer.Offset.CENTER);
			// Anchor values of 0.5 on the first and third axes centre the label across them and
			// leave the second axis at 0.
			setAnchor(0.5f, 0, 0.5f);
		}
		

		@Override
		public void update() {
			HvacDuct duct = (HvacDuct)getObject();
			String txt = duct.getName();
			HvacDuct.AirflowObj airflow = (HvacDuct.AirflowObj)duct.getProp("opt_none_damper_fan");
			
			// A duct with an airflow component shows its name, a slash, and that component's name
			// or a translated kind.
			if (airflow != HvacDuct.AirflowObj.NONE) {
				txt += "/";
				switch (airflow) {
				case AIRCOIL:
					txt += ((HvacAircoil)duct.getProp("AIRCOIL_ID")).getName();
					break;
				case FAN:
					txt += ((HvacFan)duct.getProp("FAN_ID")).getName();
					break;
				case DAMPER:
					txt += Intl.intl("Damper");
					break;
				case VOLFLOW:
					txt += Intl.intl("Volume Flow");
					break;
				}
			}
			
			setString(txt);
		}
	}
}
