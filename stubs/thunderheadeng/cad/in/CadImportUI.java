// Stand-in for the maker's CAD import/export library (thunderheadeng.cad, not available): reads only
// Wavefront OBJ files; CadImportUI is the import wizard (file units and elevation) and turns its
// options into the imported geometry.
package thunderheadeng.cad.in;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * The CAD import wizard. The caller puts the import options in a property set, shows the wizard
 * from getFirstWizardCard on that set and then gets the geometry from finalizeResult.
 */
public class CadImportUI
{
	/** The file to import. */
	public static final IPropertySet.Prop<File> FILE = new IPropertySet.Prop<File>("CadImportUI.FILE", null);
	/** The unit the wizard shows lengths in. */
	public static final IPropertySet.Prop<IUnitSrc> LENGTH_UNIT_SRC = new IPropertySet.Prop<IUnitSrc>("CadImportUI.LENGTH_UNIT_SRC", () -> SI.METER);
	/** The elevation the imported geometry is raised to unless the user enters another. */
	public static final IPropertySet.Prop<UnitDouble> DEF_OFFSET = new IPropertySet.Prop<UnitDouble>("CadImportUI.DEF_OFFSET", new UnitDouble(0, SI.METER));
	/** Makes the material of the faces for a material name of the file and its attributes. */
	public static final IPropertySet.Prop<BiFunction<String, IMatAttrs, IMaterial>> MAT_FACTORY =
		new IPropertySet.Prop<BiFunction<String, IMatAttrs, IMaterial>>("CadImportUI.MAT_FACTORY", null);
	/** Receives the problems that did not stop the import. */
	public static final IPropertySet.Prop<WarningReport<Warning>> WARNINGS = new IPropertySet.Prop<WarningReport<Warning>>("CadImportUI.WARNINGS", null);

	/** The length unit of the file, chosen in the wizard. */
	private static final IPropertySet.Prop<Unit> FILE_UNIT = new IPropertySet.Prop<Unit>("CadImportUI.FILE_UNIT", SI.METER);
	/** The elevation entered in the wizard. */
	private static final IPropertySet.Prop<UnitDouble> OFFSET = new IPropertySet.Prop<UnitDouble>("CadImportUI.OFFSET", null);

	/** The wizard's first page. */
	public static AWizardCard<IPropertySet> getFirstWizardCard(IPropertySet options)
	{
		return new OptionsCard(options);
	}

	/**
	 * Reads the file with the options of the wizard: the top nodes of its geometry, scaled from the
	 * file's unit to IGeomImportSession.DST_LENGTH_UNIT and raised by the elevation.
	 *
	 * @throws IOException if the file can not be read or its format is not supported
	 */
	public static Collection<IGeomImportSession.Node> finalizeResult(IPropertySet options) throws IOException
	{
		IGeomImportSession session = CadImporter.open(options.get(FILE));
		List<IGeomImportSession.Node> nodes = session.read(options.get(MAT_FACTORY), options.get(WARNINGS));

		Unit dstUnit = options.get(IGeomImportSession.DST_LENGTH_UNIT);
		double scale = options.get(FILE_UNIT).getConverterTo(dstUnit).convert(1);
		UnitDouble offset = options.isDefined(OFFSET) ? options.get(OFFSET) : options.get(DEF_OFFSET);
		ITransform xform = TransformUtil.concatenate(TransformUtil.translate(0, 0, offset.getValue(dstUnit)),
			TransformUtil.scale(scale, scale, scale));

		List<IGeomImportSession.Node> result = new ArrayList<IGeomImportSession.Node>(nodes.size());
		for (IGeomImportSession.Node node : nodes) {
			result.add(new IGeomImportSession.Node(node.name, TransformUtil.concatenate(xform, node.transform),
				node.dg, node.props, node.children));
		}
		return result;
	}

	/**
	 * The background (underlay) of the imported drawing, sized to the bounds of the imported
	 * geometry; null when the file has none, as no format read here carries one.
	 */
	public static DisplayGeom createBackgroundQuad(IPropertySet options, Supplier<AABox> importBounds)
	{
		return null;
	}

	/** Removes the options the wizard put in. */
	public static void cleanup(IPropertySet options)
	{
		options.remove(FILE_UNIT);
		options.remove(OFFSET);
	}

	/**
	 * The import options: the unit the file's lengths are in and the elevation of the file's
	 * origin.
	 */
	private static class OptionsCard extends AWizardCard<IPropertySet>
	{
		private static final long serialVersionUID = 1L;

		private final guiComboBox<Unit> d_unitCB = new guiComboBox<Unit>(SI.MILLI(SI.METER), SI.CENTI(SI.METER),
			SI.METER, SI.KILO(SI.METER), NonSI.INCH, NonSI.FOOT, NonSI.YARD);
		private final ValueField<UnitDouble> d_offsetFld;

		OptionsCard(IPropertySet options)
		{
			super("Import Options");
			d_offsetFld = ValueFields.udFld(options.get(DEF_OFFSET), options.get(LENGTH_UNIT_SRC));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { "File Units:", d_unitCB });
			gb.addRow(new Object[] { "Z Offset:", d_offsetFld });
			gb.finalizeRows();
		}

		@Override
		public void load(IPropertySet options)
		{
			d_unitCB.setSelectedItem(options.get(FILE_UNIT));
			d_offsetFld.setValue(options.isDefined(OFFSET) ? options.get(OFFSET) : options.get(DEF_OFFSET));
		}

		@Override
		public boolean save(IPropertySet options)
		{
			if (!d_offsetFld.validateData(true, true))
				return false;
			options.set(FILE_UNIT, d_unitCB.getSelectedItem());
			options.set(OFFSET, d_offsetFld.getValue());
			return true;
		}

		@Override
		public AWizardCard<IPropertySet> getNextCard(IPropertySet options)
		{
			return null;
		}

		@Override
		public boolean isLastCard()
		{
			return true;
		}
	}
}
