/*
 * Edits the properties of one or more obstructions at once: option check boxes, texture origin, an
 * optional bulk-density override, per-face surfaces and, when the domain enables it, an evacuation
 * tab. load fills every control from the selected objects, and save writes the controls back in
 * the same order. When a geometry editor is supplied, this editor observes the editor's panel and
 * resizes the surface table whenever the face count changes. Before surfaces are saved, each
 * obstruction's surface array and geometry element data are padded or trimmed to match its current
 * primitive count.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.vecmath.Point2d;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.elem.ElementBuilder;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertyUtil;
import thunderheadeng.util.theUtil;

public class ObstructionEditor implements ModelObjectDialog.IEditor<IObstruction>, Observer
{
	/**
	 * One check box per obstruction option flag. getOption and getOptionProp look these up by flag
	 * and take the first match, so each flag should appear only once.
	 */
	private final OptionProp d_optionProps[];
	private final TexMapperPnl d_texOriginPanel;
	private final guiMultiStateCheckBox d_densityCB;
	private final ValueField<UnitDouble> d_densityFld;
	private final SurfPnl d_surfPnl;
	private final IGeomEditor d_geomEditor;
	private final EvacPanel d_evacPanel;
	private final ControlSelPnl d_controlPanel;

	public ObstructionEditor(
		PyroMod domain,
		IGeomEditor geomEditor,
		ControlSelPnl controlPanel
		)
	{
		d_geomEditor = geomEditor;
		d_controlPanel = controlPanel;
		// This editor observes the panel only when a geometry editor exists, and update relies on
		// that.
		if (d_geomEditor != null)
			d_geomEditor.getPanel().addObserver(this);

		// The order of this list is the order of the check boxes in the three-column options grid.
		List<OptionProp> options = new ArrayList<>();
		options.addAll(Arrays.asList(
			new OptionProp(Intl.intl("Thicken"), IObstruction.OPTION_THICKEN),
			new OptionProp(Intl.intl("Record BNDF"), IObstruction.OPTION_BNDF_OBST),
			new OptionProp(Intl.intl("Permit Holes"), IObstruction.OPTION_PERMIT_HOLE),
			new OptionProp(Intl.intl("Allow Vents"), IObstruction.OPTION_ALLOW_VENT),
			new OptionProp(Intl.intl("Removable"), IObstruction.OPTION_REMOVABLE),
			new OptionProp(Intl.intl("Display as Outline"), IObstruction.OPTION_OUTLINE)
		));
		
		// Write as Geom is added only when FDS GEOM support is on. It is built with saveEnabled
		// false, so OptionProp.save skips it and getAdditionalSaveActions applies its change
		// instead.
		if (EltaBex.isFDSGeomEnabled()) {
			OptionProp writeAsGeom = new OptionProp(Intl.intl("Write as Geom"), IObstruction.OPTION_WRITEGEOM, false);
			options.add(writeAsGeom);
			// Selecting Write as Geom disables the control panel, and clearing it enables the
			// panel again.
			writeAsGeom.cb.addItemListener(evt -> {
				if (d_controlPanel != null)
					d_controlPanel.setEnabled(!writeAsGeom.cb.isSelected());
			});
		}
		d_optionProps = theUtil.toArray(options);
		
		// The density field's valid range is set to values above zero.
		d_densityCB = new guiMultiStateCheckBox(Intl.intl("Bulk Density")+":");
		d_densityFld = ValueFields.udFld(DoubleVR.above(0, false),
			SIUS.unit(UnitSystem.DENSITY),
			UnitSystem.getSource(UnitSystem.DENSITY));
		d_densityCB.setToolTipText(Intl.intl("Override density properties from surface."));
		LinkStatus.link(d_densityCB, d_densityFld);
		
		d_texOriginPanel = new TexMapperPnl();
		d_surfPnl = new SurfPnl(domain);
		// The Evac tab exists only when FDS evacuation is enabled in the domain, so every later
		// use checks for null.
		d_evacPanel = domain.getFdsEvacEnabled() ? new EvacPanel() : null;
	}

	@Override
	public void getAdditionalSaveActions(Component parent, int mode, PyroMod mod, Collection<? extends IObstruction> obsts, Consumer<Runnable> actions)
	{
		// Write-as-GEOM option: 2 is the mixed state, 1 the selected state
		int writeGeom = getOption(IObstruction.OPTION_WRITEGEOM);
		// Nothing is queued when the option is mixed, or when the Write as Geom box was never
		// created.
		if (writeGeom == guiMultiStateCheckBox.INDETERMINATE || getOptionProp(IObstruction.OPTION_WRITEGEOM) == null)
			return;
		
		// An action is queued only if at least one object differs from the chosen state, and its
		// last argument is true when mode is 0. For example, with three objects, one already
		// writing as GEOM and the box selected, two differ, so the action is queued.
		final boolean state = writeGeom == guiMultiStateCheckBox.SELECTED;
		if (obsts.stream().anyMatch(o -> o.getOptions(IObstruction.OPTION_WRITEGEOM) != state))
			actions.accept(() -> Actions.setObstructionOption(SwingUtilities.getWindowAncestor(parent), mod, 
					state ? Intl.intl("Write as GEOM") : Intl.intl("Write as OBST"), 
					obsts, IObstruction.OPTION_WRITEGEOM, state, mode == 0));
	}

	/**
	 * Returns the check box state for the given flag, or 0 when no check box carries that flag.
	 */
	private int getOption(int option)
	{
		return Stream.of(d_optionProps)
				.filter(o -> o.optionFlag == option)
				.findFirst()
				.map(o -> o.cb.getState())
				.orElse(0);
	}

	/**
	 * Returns null when no check box carries the flag, as with Write as Geom when FDS GEOM support
	 * is off.
	 */
	private OptionProp getOptionProp(int option)
	{
		return Stream.of(d_optionProps)
				.filter(o -> o.optionFlag == option)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Adds, in order, control input, colour, texture origin, the option grid and the density row
	 * to the dialog's base panel.
	 */
	@Override
	public void add(ModelObjectDialog dlg, guiPanel basePanel)
	{
		dlg.addControlInput(basePanel);
		dlg.addColor(basePanel);

		basePanel.add(d_texOriginPanel, "span, grow, wrap");

		
		TitleSeparator optionsLbl = new TitleSeparator(Intl.intl("Obstruction Properties"));
		basePanel.add(optionsLbl, "span, grow, wrap");
		// With wrap 3 the options sit three to a row, so seven options give rows of 3, 3 and 1.
		guiPanel propsPanel = new guiPanel(new MigLayout("insets 0, gap 6, wrap 3"));
		for (int i = 0; i < d_optionProps.length; ++i)
			propsPanel.add(d_optionProps[i].cb);
		basePanel.add(propsPanel, "gapleft 18, span, grow, wrap");
		
		guiPanel densityPnl = new guiPanel(new MigLayout("insets 0, gap 6",
			"[][grow, fill]"));
			densityPnl.add(d_densityCB);
			densityPnl.add(d_densityFld, "width 100:100:100");
			basePanel.add(densityPnl, "span, wrap");	}

	/**
	 * The Surfaces tab is always present; the Evac tab appears only when its panel was created.
	 */
	@Override
	public List<Pair<String, guiPanel>> getExtraTabs() {
		List<Pair<String, guiPanel>> tabs = new ArrayList<>();
		tabs.add(new Pair<>(Intl.intl("Surfaces"), d_surfPnl));
		if (d_evacPanel != null)
			tabs.add(new Pair<>(Intl.intl("Evac"), d_evacPanel));
		return tabs;
	}

	/**
	 * Pairs a tri-state check box with one obstruction option flag and loads or saves that flag
	 * for all selected objects through ModelDialogsUtil.
	 */
	private class OptionProp
	{
		public final int optionFlag;
		public final guiMultiStateCheckBox cb;
		public final boolean saveEnabled;

		public OptionProp(String name, int optionFlag)
		{
			this(name, optionFlag, true);
		}

		public OptionProp(String name, int optionFlag, boolean saveEnabled)
		{
			cb = new guiMultiStateCheckBox(name);
			this.optionFlag = optionFlag;
			this.saveEnabled = saveEnabled;
		}

		/**
		 * Skipped when saveEnabled is false, which leaves the flag to a separate save action.
		 */
		public void save(PyroMod domain, Collection<? extends IObstruction> obsts)
		{
			if (saveEnabled)
				ModelDialogsUtil.saveBoolean(
						domain, obsts, cb, new IObstruction.OptionProp(optionFlag));
		}

		public void load(Collection<? extends IObstruction> obsts) {
			ModelDialogsUtil.loadBoolean(obsts, cb, new IObstruction.OptionProp(optionFlag));
		}
	}

	@Override
	public String getDialogTitle()
	{
		return Intl.intl("Obstruction Properties");
	}

	@Override
	public Class<IObstruction> getType()
	{
		return IObstruction.class;
	}
	
	/**
	 * Runs when the geometry editor's panel notifies its observers, and re-syncs the surface table
	 * to the edited face count.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		assert d_geomEditor != null;
		syncFaceCount();
	}
	
	/**
	 * A face count of -1 restores the surfaces and names captured by the last SurfPnl.load, and an
	 * unchanged count leaves the table alone. Otherwise existing rows are kept in order and new
	 * rows get the inert surface. For example, if the table has 6 rows and the editor reports 8,
	 * rows 7 and 8 become inert; if it reports 4, only the first 4 remain.
	 */
	private void syncFaceCount()
	{
		if (d_geomEditor == null)
			return;
		
		int newNumFaces = d_geomEditor.getNumFaces();
		if (newNumFaces == -1) {
			d_surfPnl.resetSurfs();
			return;
		}
		
		if (newNumFaces == d_surfPnl.d_model.d_surfaces.length)
			return;
		
		Surface[] newSurfs = matchPrimCount(
				EltaBex.getApp().getMediator(), d_surfPnl.d_model.d_surfaces, newNumFaces);
		
		d_surfPnl.d_model.load(newSurfs, d_geomEditor.getFaceNames());
	}
	
	/**
	 * Returns the same array when the size already matches. Otherwise it returns a new array
	 * holding the first min(old, new) entries, followed by the inert surface in every added slot.
	 */
	private static Surface[] matchPrimCount(
			PyroMod domain,
			Surface[] oldSurfs,
			int newSize)
	{
		if (newSize == oldSurfs.length)
			return oldSurfs;
		
		Surface[] newSurfs = new Surface[newSize];
		int i;
		for (i=0; i < Math.min(newSize, oldSurfs.length); ++i)
			newSurfs[i] = oldSurfs[i];
		
		Surface inert = domain.getSurfaceMgr().get(PredefSurf.INERT); 
		for (; i < newSize; ++i)
			newSurfs[i] = inert;
		
		return newSurfs;
	}

	/**
	 * Recursively rebuilds a geometry node so that each element property and each UV map has as
	 * many entries as getNumPrims(7) reports for the node. Copies are made lazily: when neither
	 * the elements nor any child changed, the same node is returned, so unchanged subtrees are
	 * shared.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static IGeomNode matchElementPrimCount(IGeomNode node)
	{
		int numPrims = node.getLocalGeom().getNumPrims(7);
		IPropertySet elements = node.getLocalElements();
		IPropertySet newElements = null;

		for (Elements.ElemProp<?> prop : Elements.getAllElemProps()) {
			IElemSource<?> elems = (IElemSource<?>) elements.get(prop);
			IElemSource<?> defVal = (IElemSource<?>) prop.defVal;
			
			// Here both the builder default and the padding value are the property's default. UV
			// maps below use NO_UV for the builder and the default texture mapper for padding.
			IElemSource newElems = matchElementPrimCount((IElemSource) prop.defVal, 
					(IElemSource) elems, numPrims, (IElemSource) defVal);
			
			if (newElems != elems) {
				// The element set is copied at most once, on the first property that needs
				// changing.
				if (newElements == null)
					newElements = Elements.copyOf(elements);
				newElements.setIfNotDefault(prop, newElems);
			}
		}
		
		Map<String,IElemSource<Point2d>> newuv = null;
		for (Map.Entry<String,IElemSource<Point2d>> entry : elements.get(Elements.UV).entrySet()) {
			IElemSource<Point2d> elems = entry.getValue();
			IElemSource<Point2d> newElems = matchElementPrimCount(Elements.NO_UV, elems, numPrims,
					FDSUtil.getDefaultTexMapper());
			
			if (newElems != elems) {
				if (newuv == null)
					newuv = new ListMap((Map) elements.get(Elements.UV));
				newuv.put(entry.getKey(), newElems);
			}
		}
		if (newuv != null) {
			if (newElements == null)
				newElements = Elements.copyOf(elements);			
			newElements.setIfNotDefault(Elements.UV, newuv);
		}

		List<IGeomNode> newChildren = null;
		int ix = 0;
		Collection<? extends IGeomNode> children = node.getChildren();
		// Changed children replace their originals by position, with ix tracking the index in the
		// copied list.
		for (IGeomNode child : children) {
			IGeomNode newChild = matchElementPrimCount(child); 
			if (newChild != child) {
				if (newChildren == null)
					newChildren = new ArrayList<>(children);
				newChildren.set(ix, newChild);
			}
			++ix;
		}
		
		if (newChildren == null && newElements == null)
			return node;

		// Only a rebuilt element set is finalized; an untouched one is reused as it is.
		if (newElements != null)
			elements = Elements.finalizeElements(newElements);

		if (newChildren != null)
			children = newChildren;
			
		return GeomNodeUtil.newNode(node.getLocalTransform(), node.getLocalGeom(), elements, children);		
	}

	/**
	 * Returns src when it is unbounded or its count matches. Otherwise it builds a new source from
	 * the first numPrims entries and pads with defVal. For example, numPrims 5 with 3 entries
	 * gives those 3 plus two defVal; with 7 entries it gives the first 5.
	 */
	private static <T> IElemSource<T> matchElementPrimCount(
			IElemSource<T> propDefVal,
			IElemSource<T> src, 
			int numPrims,
			IElemSource<T> defVal)
	{
		if (src.isUnbounded() || src.getNumPrims() == numPrims)
			return src;
		
		ElementBuilder<T> builder = new ElementBuilder<>(propDefVal);
		
		Iterator<IElemSource<T>> elemit = src.getPrimIterator();
		
		int i;
		for (i=0; i < numPrims && elemit.hasNext(); ++i)
			builder.add(elemit.next(), 1);
		
		// If the iterator yields exactly numPrims entries despite the differing count, the
		// original source is kept.
		if (i >= numPrims && !elemit.hasNext())
			return src;
		
		for (; i < numPrims; ++i)
			builder.add(defVal, 1);
		
		return builder.finish();
	}
	
	/**
	 * Asks for confirmation only when warnings are shown, Write as Geom is fully selected, and
	 * some objects do not yet write as GEOM. Returning false cancels the save.
	 */
	@Override
	public boolean validateData(Component parent, Collection<? extends IObstruction> objs, boolean showWarn, boolean allowModify)
	{
		if (!showWarn || getOption(IObstruction.OPTION_WRITEGEOM) != guiMultiStateCheckBox.SELECTED)
			return true;

		long numAdjust = objs.stream()
				.filter(o -> !o.getOptions(IObstruction.OPTION_WRITEGEOM))
				.count();

		if (numAdjust <= 0)
			return true;
		
		String msg;
		// The wording depends on the counts: the single selected object, one of several, or a
		// number. For example, 3 of 5 objects gives the third form with 3.
		if (numAdjust == 1 && objs.size() == 1) {
			msg = Intl.intl("The selected object must be validated and possibly adjusted before it\ncan be written as GEOM.");
		} else if (numAdjust == 1) {
			msg = Intl.intl("One of the objects must be validated and possibly adjusted before it\ncan be written as GEOM.");
		} else {
			msg = String.format(Intl.intl("%d of the objects must be validated and possibly adjusted before they\ncan be written as GEOM."), numAdjust);
		}

		int opt = JOptionPane.showConfirmDialog(
				SwingUtilities.getWindowAncestor(parent),
				msg + " " + Intl.intl("Do you want to continue?"),
				Intl.intl("Validate GEOM Objects?"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);

		if (opt == JOptionPane.YES_OPTION)
			return true;

		// Focus moves to the Write as Geom box so the user can change it before retrying.
		if (allowModify)
			getOptionProp(IObstruction.OPTION_WRITEGEOM).cb.requestFocusInWindow();
		return false;
	}
	
	/**
	 * Mixed or unsupported density across the objects shows an indeterminate box. Null means no
	 * override, so the box is cleared. Otherwise the box is checked and the shared value is shown.
	 */
	private void loadBulkDensity(Collection<? extends IObstruction> objs)
	{
		Object density = Composite.getProperty(IObstruction.bulkDensityProp, objs);
		if (density == Composite.NON_UNIFORM || density == Composite.NOT_SUPPORTED) {
			d_densityCB.setState(guiMultiStateCheckBox.INDETERMINATE);
			return;
		}
		
		if (density == null) {
			d_densityCB.setSelected(false);
			return;
		}
		
		d_densityCB.setSelected(true);
		d_densityFld.setValue((UnitDouble) density);
	}
	
	/**
	 * An indeterminate box leaves every object's density as it is, while an unchecked box writes
	 * null and so removes the override.
	 */
	private void saveBulkDensity(Collection<? extends IObstruction> objs)
	{
		if (d_densityCB.getState() == guiMultiStateCheckBox.INDETERMINATE)
			return;
		
		UnitDouble val = d_densityCB.isSelected() ? d_densityFld.getValue() : null;
		Composite.setProperty(IObstruction.bulkDensityProp, val, objs);
	}
	
	@Override
	public boolean isControllable(IObstruction obj) {
		return obj.isControllable();
	}

	/**
	 * The surface panel also reads face names and face order from the geometry editor, when one
	 * exists.
	 */
	@Override
	public void load(PyroMod domain, Collection<? extends IObstruction> deepObjs)
	{
		for (OptionProp prop : d_optionProps)
			prop.load(deepObjs);

		loadObstTextureOrigin(deepObjs, d_texOriginPanel);
		loadBulkDensity(deepObjs);
		
		d_surfPnl.load(domain, deepObjs, d_geomEditor);
		
		if (d_evacPanel != null)
			d_evacPanel.load(domain, deepObjs);
	}

	/**
	 * The surface panel's save first corrects each object's surface and element counts, then
	 * writes the surfaces.
	 */
	@Override
	public void save(PyroMod domain, Collection<? extends IObstruction> deepObjs)
	{
		for (OptionProp prop : d_optionProps)
			prop.save(domain, deepObjs);

		saveObstTexOrigin(domain, deepObjs, d_texOriginPanel);
		saveBulkDensity(deepObjs);
		
		d_surfPnl.save(domain, deepObjs, d_geomEditor);

		if (d_evacPanel != null)
			d_evacPanel.save(domain, deepObjs);
	}

	private static void loadObstTextureOrigin(Collection<? extends IObstruction> objs,
								  TexMapperPnl panel)
	{
		panel.load(objs);
	}

	private static void saveObstTexOrigin(PyroMod mediator,
										  Collection<? extends IObstruction> objs,
										  TexMapperPnl panel)
	{
		panel.save(mediator, objs);
	}
	
	/**
	 * Returns the surfaces allowed for obstructions, sorted, plus the default surface.
	 */
	private static Collection<Surface> getAllowableSurfs(PyroMod domain)
	{
		Collection<Surface> allowableSurfs = Util.sort(domain.getSurfaceMgr().flatten(Obstruction.getSurfaceFilter()));
		allowableSurfs.add(domain.getSurfaceMgr().getDefaultSurfaceObj());
		return allowableSurfs;
	}

	/**
	 * The combo box filter tests membership in the allowable set, which is computed once when the
	 * box is created.
	 */
	private static SurfaceComboBox createSurfCombo(PyroMod domain)
	{
		final Collection<Surface> allowableSurfs = getAllowableSurfs(domain);
		
		SurfaceComboBox cb = new SurfaceComboBox(domain.getSurfaceMgr(),
				domain.getSurfaceMgr().getDefaultSurfaceObj());
		cb.setFilter(new Predicate<Surface>() {
		    @Override
			public boolean test(Surface o) {
		        return allowableSurfs.contains(o);
		    }
		});

		return cb;
	}

	private static String[] getNames(Collection<Surface> surfs)
	{
		String[] names = new String[surfs.size()];
		int ix=0;
		for (Surface surf : surfs)
			names[ix++] = surf.getName();
		return names;
	}
	
	/**
	 * Chooses between one surface for all faces (Single) and one surface per face from a table
	 * (Multiple). The radio buttons are grouped, and each is tied to its own control.
	 */
	private static class SurfPnl extends guiPanel
	{
		private static final long serialVersionUID = -8087558908276601923L;

		private final SurfaceComboBox d_allFaces;
		private final guiRadioButton d_allSame;
		private final guiRadioButton d_eachFace;
		private final TableModel d_model;
		private final guiTable d_table;

		/**
		 * Snapshot taken by the last load, restored by resetSurfs when the geometry editor reports
		 * no face count.
		 */
		private Surface[] d_origSurfs = new Surface[0];
		private String[] d_origNames = new String[0];
		
		public SurfPnl(PyroMod domain)
		{
			super(new GridBagLayout());

			d_allSame = new guiRadioButton(Intl.intl("Single"));
			d_eachFace = new guiRadioButton(Intl.intl("Multiple"));

			d_allFaces = createSurfCombo(domain);

			d_model = new TableModel();
			d_table = new guiTable(d_model, 0);
			d_table.setPreferredScrollableViewportSize(new Dimension(150, 100));
			JScrollPane tablesp = new JScrollPane(d_table);
			
			// The Surface column offers the names of the allowable surfaces, and
			// TableModel.setValueAt maps a chosen name back to a surface.
			d_table.setColumnOptions(1, getNames(getAllowableSurfs(domain)));
			
			new guiButtonGroup(d_allSame, d_eachFace);
			
			LinkStatus.link(d_allSame, d_allFaces);
			LinkStatus.link(d_eachFace, tablesp);

			// Row 1 holds Single and the combo box, row 2 holds Multiple and the table; only the
			// table has weights of 1.0, so it takes the extra space.
			GridBagUtil.add(this,
					d_allSame, 0, 1,
					1, 1,
					0, 0,
					0, 0,
					0,
					0.0, 0.0,
					17);
			GridBagUtil.add(this,
					d_allFaces, 1, 1,
					1, 1,
					0, 6,
					0, 0,
					0,
					0.0, 0.0,
					17);
			GridBagUtil.add(this,
					d_eachFace, 0, 2,
					1, 1,
					6, 0,
					0, 0,
					0,
					0.0, 0.0,
					18);
			GridBagUtil.add(this,
					tablesp, 1, 2,
					1, 1,
					6, 6,
					0, 0,
					1,
					1.0, 1.0,
					17);
			GridBagUtil.addGlue(this);
		}
		
		/**
		 * Any change in the radio buttons, the combo box or the table reaches the listener, and
		 * table changes pass a null event.
		 */
		protected void addListener(ItemListener listener)
		{
			d_allSame.addItemListener(listener);
			d_eachFace.addItemListener(listener);
			d_allFaces.addItemListener(listener);

			d_model.addTableModelListener(new TableModelListener()
			{
				public void tableChanged(TableModelEvent e)
				{
					listener.itemStateChanged(null);
				}
			});
		}

		/**
		 * With Single selected, this answers for the combo box selection; otherwise it is true if
		 * any table surface is burn-away. A null surface, or one whose description is not a
		 * LayeredSurfDesc, counts as not burn-away.
		 */
		protected boolean isBurnAway()
		{
			if (d_allSame.isSelected())
				return isBurnAway(d_allFaces);
			
			for (Surface surf : d_model.d_surfaces) {
				if (isBurnAway(surf))
					return true;
			}

			return false;
		}

		private boolean isBurnAway(SurfaceComboBox box)
		{
			Surface surf = box.getSelectedItem();
			return isBurnAway(surf);
		}

		private boolean isBurnAway(Surface surf)
		{
			if (surf == null)
				return false;

			if (!(surf.getSurfDesc() instanceof LayeredSurfDesc))
				return false;
			
			LayeredSurfDesc desc = (LayeredSurfDesc) surf.getSurfDesc();
			return desc.d_burnAway;
		}

		/**
		 * Read-only face count used by load, the number of kind-1 primitives. load treats any
		 * non-Integer combined result as having no common face count.
		 */
		private final PropertyUtil.IProp<IPyroGeomSrc, Integer> numFacesProp =
			new PropertyUtil.AProp<IPyroGeomSrc, Integer>(IPyroGeomSrc.class)
		{
			public Object get(IPyroGeomSrc obj)
			{
				return obj.getGeom().getNumPrims(1);
			}

			public void set(IPyroGeomSrc obj, Integer prop)
			{
			}
		};

		/**
		 * Per-face surface property for PropertyUtil; the caller sets ix to the table row before
		 * each get or set. A row maps to the object's own face index through its face order when
		 * one exists, and directly otherwise. set only records differences, and apply writes them.
		 */
		private static class SurfProp extends PropertyUtil.AProp<IObstruction, Surface>
		{
			private final Map<IObstruction,int[]> d_faceOrder;
			private int ix;			
			private Map<IObstruction,Map<Integer,Surface>> d_newSurfaces = 
				new LinkedIdentityHashMap<>();

			public SurfProp(Map<IObstruction,int[]> faceOrder)
			{
				super(IObstruction.class);
				d_faceOrder = faceOrder;
				ix = 0;
			}

			/**
			 * A one-entry array means every face shares that surface, so it is returned for any
			 * row. For example, with face order {2,0,1} and ix 0, this reads surfs[2].
			 */
			public Object get(IObstruction obj)
			{
				Surface[] surfs = obj.getSurfaces();
				if (surfs.length == 1)
					return surfs[0];

				int[] forder = d_faceOrder.get(obj);
				assert forder == null || forder.length == surfs.length;
				int lix = forder == null ? ix : forder[ix];
				return surfs[lix];
			}

			/**
			 * Records the new surface under the object's face index only when it differs from the
			 * current one. Objects and indices are kept in insertion order.
			 */
			public void set(IObstruction obj, Surface prop)
			{
				Surface[] surfs = obj.getSurfaces();
				
				int[] faceOrder = d_faceOrder.get(obj);
				assert faceOrder == null || faceOrder.length == surfs.length;
				int lix = faceOrder == null ? ix : faceOrder[ix];

				assert surfs.length == 1 || (lix >= 0 && lix < surfs.length);
				Surface oldSurf = surfs.length == 1 ? surfs[0] : surfs[lix];
				
				if (oldSurf != prop) {
					Map<Integer,Surface> newObjSurfs = 
						d_newSurfaces.computeIfAbsent(obj, key -> new LinkedIdentityHashMap<>());
					newObjSurfs.put(lix, prop);
				}
			}
			
			/**
			 * Writes the collected surface changes to the object; returns whether any were applied.
			 */
			public boolean apply(IObstruction obj)
			{
				// When changes exist, the array is first expanded to one entry per kind-1
				// primitive so each recorded index can be written, and then optimized.
				Map<Integer,Surface> newSurfs = d_newSurfaces.get(obj);
				
				if (newSurfs == null) {
					Surface[] surfs = obj.getSurfaces();
					surfs = GeomUtil.optimize(surfs);
					obj.setSurfaces(surfs);
					return false;
				}
					
				Surface[] surfs = GeomUtil.matchPrimCount(
						obj.getGeom(), 1, obj.getSurfaces(), Surface.class, true);
				for (Map.Entry<Integer,Surface> entry : newSurfs.entrySet())
					surfs[entry.getKey()] = entry.getValue();
				obj.setSurfaces(GeomUtil.optimize(surfs));
				return true;
			}
		}

		public void resetSurfs()
		{
			d_model.load(d_origSurfs, d_origNames);
		}
		
		/**
		 * Without a geometry editor no face orders apply, so rows map straight to face indices.
		 * Objects whose geometry has no order are left out of the map.
		 */
		private static Map<IObstruction,int[]> getFaceOrders(
				Collection<? extends IObstruction> deepObjs,
				IGeomEditor geomEditor)
		{
			if (geomEditor == null)
				return Collections.emptyMap();
			
			Map<IObstruction,int[]> result = new IdentityHashMap<>();
			for (IObstruction obst : deepObjs) {
				int[] order = geomEditor.getFaceOrder(obst.getGeom());
				if (order != null)
					result.put(obst, order);
			}
			return result;
		}
		
		/**
		 * The table is cleared first, so an empty selection or an unknown face count leaves it
		 * empty. Names come from the geometry editor when it reports faces; otherwise rows are
		 * named Face 1, Face 2, and so on from the combined face count. A row that does not yield
		 * a Surface is stored as null.
		 */
		public void load(PyroMod domain,
						 Collection<? extends IObstruction> deepObjs,
						 IGeomEditor geomEditor)
		{
			d_model.load(new Surface[0], new String[0]);
			
			if (deepObjs.isEmpty())
				return;
			
			String[] names;
			if (geomEditor != null && geomEditor.getNumFaces() > 0) {
				names = geomEditor.getFaceNames();
			} else {
				Object numFaces = PropertyUtil.getProperty(numFacesProp, deepObjs);
				if (!(numFaces instanceof Integer)) {
					// Without a common face count, neither radio button stays selected.
					d_allSame.setSelected(false);
					d_eachFace.setSelected(false);
					return;
				}
				
				names = new String[((Integer) numFaces).intValue()];
				for (int i=0; i < names.length; ++i)
					names[i] = String.format(Intl.intl("Face %d"), i+1);
			}
			
			Map<IObstruction,int[]> faceOrders = getFaceOrders(deepObjs, geomEditor);	
			SurfProp surfProp = new SurfProp(faceOrders);
			Surface[] surfs = new Surface[names.length];
			for (int i=0; i < surfs.length; ++i) {
				surfProp.ix = i;
				Object surf = PropertyUtil.getProperty(surfProp, deepObjs);
				if (!(surf instanceof Surface))
					surf = null;
				surfs[i] = (Surface) surf;
			}

			d_origSurfs = surfs;
			d_origNames = names;
			d_model.load(surfs, names);
			
			// Uniform surfaces select Single with that surface; otherwise Multiple is selected and
			// the combo box is cleared.
			if (GeomUtil.isUniform(surfs)) {
				d_allSame.setSelected(true);
				d_allFaces.setSelectedItem(surfs[0]);
			} else {
				d_eachFace.setSelected(true);
				d_allFaces.setSelectedItem(null);
			}
		}

		public void save(PyroMod domain,
						 Collection<? extends IObstruction> deepObjs,
						 IGeomEditor geomEditor)
		{
			// Consistency pre-pass
			for (IObstruction obst : deepObjs) {
				// A surface array with one entry per face but the wrong count is resized, while a
				// one-entry array is kept. Element data is matched to the primitive count before
				// any surface is written.
				int numFaces = obst.getGeom().getNumPrims(1);
				Surface[] surfs = obst.getSurfaces();
				if (surfs.length != 1 && numFaces != surfs.length) {
					surfs = matchPrimCount(domain, surfs, numFaces);
					obst.setSurfaces(surfs);
				}
				
				IGeomNode newNode = matchElementPrimCount(obst.getGeom());
				obst.setGeom(newNode);
			}
			
			// Single writes a one-entry array, but only to objects where some face currently has a
			// different surface. A null selection saves nothing.
			if (d_allSame.isSelected()) {
				Surface surf = d_allFaces.getSelectedItem();
				if (surf == null)
					return;

				Surface[] surfs = { surf };
				for (IObstruction obst : deepObjs) {
					Surface[] oldSurfs = obst.getSurfaces();
					
					int numFaces = obst.getNumFaces();
					
					boolean modified = false;
					for (int i=0; i < numFaces; ++i) {
						Surface oldSurf = oldSurfs.length == 1 ? oldSurfs[0] : oldSurfs[i]; 
						if (oldSurf != surf) {
							modified = true;
							break;
						}
					}
					
					if (modified)
						obst.setSurfaces(surfs);
				}
			} else if (d_eachFace.isSelected()) {
				// Multiple sets each non-null row on every object through SurfProp, then applies
				// the recorded changes object by object. Null rows leave those faces untouched.
				if (d_model.d_surfaces.length == 0)
					return;
				
				Map<IObstruction,int[]> faceOrders = getFaceOrders(
						deepObjs,
						geomEditor);
				SurfProp surfProp = new SurfProp(faceOrders);
				for (int i=0; i < d_model.d_surfaces.length; ++i) {
					Surface surf = d_model.d_surfaces[i];
					if (surf == null)
						continue;
					
					surfProp.ix = i;
					PropertyUtil.setProperty(surfProp, surf, deepObjs);
				}
				
				for (IObstruction obj : deepObjs)
					surfProp.apply(obj);
			}
		}

		/**
		 * A face-name column and an editable surface-name column over arrays that load replaces.
		 * The row count is the surface count, so the names array must be at least that long.
		 */
		private static class TableModel extends AbstractTableModel
		{
			private static final long serialVersionUID = 4777606949118088408L;
			
			private String[] d_faceNames = new String[0];
			private Surface[] d_surfaces = new Surface[0];
			
			public TableModel()
			{
			}

			public void load(Surface[] surfs, String[] faceNames)
			{
				d_faceNames = faceNames;
				d_surfaces = surfs;
				
				fireTableDataChanged();
			}
			
			public int getColumnCount()
			{
				return 2;
			}
			
			public Class<?> getColumnClass(int columnIndex)
			{
				if (columnIndex == 0)
					return String.class;
				else
					return String.class;
			}
			
			public String getColumnName(int columnIndex)
			{
				if (columnIndex == 0)
					return Intl.intl("Face");
				else
					return Intl.intl("Surface");
			}
			
			public int getRowCount()
			{
				return d_surfaces.length;
			}
			
			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				return columnIndex == 1;
			}
			
			public Object getValueAt(int rowIndex, int columnIndex)
			{
				switch (columnIndex) {
					case 0:
						return d_faceNames[rowIndex];
					case 1:
						return d_surfaces[rowIndex] == null ? null : d_surfaces[rowIndex].getName();
					default:
						return null;
				}
			}
			
			/**
			 * Only column 1 is written. A null value clears the row, the default surface's name
			 * maps to the default surface object, and any other name is looked up in the surface
			 * manager.
			 */
			public void setValueAt(Object value, int rowIndex, int columnIndex)
			{
				Surface defSurf = EltaBex.getApp().getMediator().getSurfaceMgr().getDefaultSurfaceObj();
				switch (columnIndex) {
					case 1:
						if (value == null)
							d_surfaces[rowIndex] = null;
						else if (value.equals(defSurf.getName()))
							d_surfaces[rowIndex] = defSurf;
						else {
							Surface surf = EltaBex.getApp().getMediator().getSurfaceMgr().get((String) value);
							d_surfaces[rowIndex] = surf;
						}
						
						fireTableCellUpdated(rowIndex, columnIndex);
						break;
				}
			}
		}
	}
}
