package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.rasterization.RasterizationOptions;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;

/**
 * Options for rasterazation conversions
 * 
 */
public class RastOptionsPnl extends guiPanel
{
	private static final long serialVersionUID = 3650442097395719689L;

	/**
	 * Bit flags that are OR-ed together to choose which sections the panel shows. Each one needs
	 * its own bit so that testOption can isolate it.
	 */
	public static final int OPTION_BLOCK_SIZE = 0x01;
	public static final int OPTION_GROUPING = 0x02;
	public static final int OPTION_THICKENING = 0x04;
	public static final int OPTION_MERGING = 0x08;
	public static final int OPTION_FILTERING = 0x10;
	/**
	 * Union of every flag, 0x1F. The no-argument constructor passes this to show every section.
	 */
	public static final int ALL_OPTIONS = OPTION_BLOCK_SIZE | OPTION_GROUPING | OPTION_THICKENING | OPTION_MERGING | OPTION_FILTERING;

	/**
	 * Controls which options are displayed
	 */
	private final int d_options;
	private final guiRadioButton d_useGroups;
	private final guiRadioButton d_useComposites;
	private final guiRadioButton d_smallBlocks;
	private final guiRadioButton d_largeBlocks;
	private final guiRadioButton d_perObjThicken;
	private final guiRadioButton d_forceThicken;
	private final guiCheckBox d_rasterizeAxisAligned;
	private final guiCheckBox d_rasterizeGeom;

	private final guiCheckBox d_mergeIdentical;
	private final guiCheckBox d_sepDisconnected;
	private final guiCheckBox d_ignoreNames;

	/**
	 * Create a main, import interactive rasterization options panel
	 */
	public RastOptionsPnl()
	{
		// Shows every section.
		this(ALL_OPTIONS);
	}

	/**
	 * Create a rasterization options panel with the given options displayed
	 * @see #ALL_OPTIONS
	 * @see #OPTION_BLOCK_SIZE
	 * @see #OPTION_FILTERING
	 * @see #OPTION_GROUPING
	 * @see #OPTION_THICKENING
	 * @see #OPTION_MERGING
	 */
	public RastOptionsPnl(int options)
	{
		super(new GridBagLayout());
		// Only the layout reads this value, and only during construction. load and save always
		// touch every control, whether it is shown or not.
		d_options = options;

		d_rasterizeAxisAligned = new guiCheckBox(Intl.intl("Rasterize axis-aligned"));
		d_rasterizeAxisAligned.setToolTipText(Intl.intl("This option forces non-GEOM objects that are axis-aligned to be rasterized."));
		d_rasterizeGeom = new guiCheckBox(Intl.intl("Rasterize GEOM"));
		d_rasterizeGeom.setToolTipText(Intl.intl("This option forces obstructions marked with the option, Write as GEOM, to be rasterized instead."));

		d_largeBlocks = new guiRadioButton(Intl.intl("Allow resulting blocks to span multiple mesh cells."));
		d_largeBlocks.setToolTipText(Intl.intl("This option reduces the number of resulting blocks."));
		d_smallBlocks = new guiRadioButton(Intl.intl("Force blocks to be no larger than one grid cell thick."));
		d_smallBlocks.setToolTipText(Intl.intl("This option results in many blocks being created."));

		d_perObjThicken = new guiRadioButton(Intl.intl("Allow thin obstructions."));
		d_perObjThicken.setToolTipText(Intl.intl("This option allows resulting blocks to be thin (if appropriate) unless the THICKEN flag is set on the originating obstruction."));
		d_forceThicken = new guiRadioButton(Intl.intl("Force all obstructions to be thickened."));
		d_forceThicken.setToolTipText(Intl.intl("This option forces all resulting blocks to be at least one grid cell thick."));

		d_useComposites = new guiRadioButton(Intl.intl("Group blocks into composite objects."));
		d_useComposites.setToolTipText(Intl.intl("This option reduces the number of resulting objects, but each object must be \"exploded\" to edit the blocks."));
		d_useGroups = new guiRadioButton(Intl.intl("Create an object for each block and add to a group."));
		d_useGroups.setToolTipText(Intl.intl("This option creates many objects, but requires no additional steps to edit the individual blocks."));

		d_mergeIdentical = new guiCheckBox(Intl.intl("Merge objects with identical properties."));
		d_mergeIdentical.setToolTipText(Intl.intl("This option eliminates overlapping blocks when objects with identical properties overlap."));
		d_sepDisconnected = new guiCheckBox(Intl.intl("Separate disjoint objects."));
		d_ignoreNames = new guiCheckBox(Intl.intl("Ignore names while merging."));

		// Ties the two sub-options to the merge checkbox, so that their status follows its
		// selection.
		LinkStatus.link(d_mergeIdentical, new Component[] { d_sepDisconnected, d_ignoreNames });

		// options
		int row = 0;
		// header
		TitleSeparator label = new TitleSeparator(Intl.intl("Conversion Filtering"));
		// Rows start at 1 because the counter is incremented before each add. The header takes row
		// 1.
		row++;
		GridBagUtil.add(this, label, 0, row, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);

		// axis aligned rasterize
		row++;
		GridBagUtil.add(this, d_rasterizeAxisAligned, 0, row, 1, 1, 0, 12, 6, 0, 2, 1.0, 0.0,
				17);

		// The GEOM checkbox is added only when FDS GEOM is enabled. load clears it otherwise, so
		// save then reports GEOM as enabled.
		if (EltaBex.isFDSGeomEnabled())
		{
			row++;
			GridBagUtil.add(this, d_rasterizeGeom, 0, row, 1, 1, 0, 12, 6, 0, 2, 1.0, 0.0,
					17);
		}

		// Each call returns the last row it used, so the next section starts below it. When the
		// flag is not set, the row comes back unchanged and no space is used.
		row = addOption(OPTION_GROUPING, row, Intl.intl("Grouping"), d_useComposites, d_useGroups);
		row = addOption(OPTION_BLOCK_SIZE, row, Intl.intl("Block Size"), d_largeBlocks, d_smallBlocks);
		row = addOption(OPTION_THICKENING, row, Intl.intl("Thickening"), d_perObjThicken, d_forceThicken);

		// Merging --------------------------------------
		if (testOption(OPTION_MERGING))
		{
			// The two following checkboxes use a left inset of 18 rather than 0, so they appear
			// nested under the merge option.
			row++;
			GridBagUtil.add(this, d_mergeIdentical, 0, row, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0,
					17);

			row++;
			GridBagUtil.add(this, d_sepDisconnected, 0, row, 1, 1, 0, 18, 6, 0, 2, 1.0, 0.0,
					17);

			row++;
			GridBagUtil.add(this, d_ignoreNames, 0, row, 1, 1, 0, 18, 6, 0, 2, 1.0, 0.0,
					17);
		}
		// Glue soaks up the extra space so the rows stay packed at the top.
		GridBagUtil.addGlue(this);
	}

	/**
	 * Adds an option section to the panel
	 * @param testFlag Flag required for it to be shown
	 * @param row Row in which the option starts
	 * @param label Section label
	 * @param btn1 First option radio button
	 * @param btn2 Second option radio button
	 * @return the last row used in the panel
	 */
	private int addOption(int testFlag, int row, String label, guiRadioButton btn1, guiRadioButton btn2)
	{
		if (!testOption(testFlag))
		{
			return row;
		}
		// The group makes the two radio buttons mutually exclusive. It is created only when the
		// section is shown. Hidden pairs stay ungrouped, but loadPref still selects one of them.
		new guiButtonGroup(new AbstractButton[] { btn1, btn2 });
		TitleSeparator lbl = new TitleSeparator(label);

		// label
		row++;
		GridBagUtil.add(this, lbl, 0, row, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0,
				17);

		// first option
		row++;
		GridBagUtil.add(this, btn1, 0, row, 1, 1, 0, 12, 6, 0, 2, 1.0, 0.0,
				17);

		// second option
		row++;
		GridBagUtil.add(this, btn2, 0, row, 1, 1, 0, 12, 6, 0, 2, 1.0, 0.0,
				17);
		return row;
	}

	/**
	 * Test the options field to see if the given flag is set
	 * @param option Flag of interest
	 * @return True if the flag is set
	 */
	private boolean testOption(int option)
	{
		// All bits of option must be set. A multi-bit mask such as ALL_OPTIONS passes only when
		// every one of its bits is present.
		return (d_options & option) == option;
	}

	/**
	 * Loads the info from the specified options
	 * @param props Set of properties to initialize the panel with
	 */
	public void load(RasterizationOptions props)
	{
		// Each boolean selects one button of its pair. The argument order matters: largeBlocks
		// true selects large blocks, and false selects small blocks.
		loadPref(props.largeBlocks, d_largeBlocks, d_smallBlocks);
		loadPref(props.geomGroups, d_useComposites, d_useGroups);
		loadPref(props.forceThicken, d_forceThicken, d_perObjThicken);

		d_rasterizeAxisAligned.setSelected(props.rasterizeAligned);
		if (EltaBex.isFDSGeomEnabled())
		{
			// select when disabled
			d_rasterizeGeom.setSelected(!props.isFdsGeomEnabled());
		}
		else
		{
			// Without GEOM support the box is always cleared. save then passes true for FDS GEOM.
			d_rasterizeGeom.setSelected(false);
		}

		d_mergeIdentical.setSelected(props.mergeIdentical);
		d_sepDisconnected.setSelected(props.separateDisconnected);
		d_ignoreNames.setSelected(props.ignoreMergeNames);
	}

	/**
	 * Only the button for the given value is set. Deselecting the other one relies on both buttons
	 * sharing a button group.
	 */
	private static void loadPref(boolean val, guiRadioButton trueBtn, guiRadioButton falseBtn)
	{
		if (val)
		{
			trueBtn.setSelected(true);
		}
		else
		{
			falseBtn.setSelected(true);
		}
	}

	/**
	 * Creates a set of options from the current state
	 * @return Current options
	 */
	public RasterizationOptions save()
	{
		// The constructor arguments are positional and the first one is inverted. Keep this order
		// and the negation in step with load.
		return new RasterizationOptions(!d_rasterizeGeom.isSelected(), d_largeBlocks.isSelected(), d_mergeIdentical.isSelected(), d_sepDisconnected.isSelected(),
				d_ignoreNames.isSelected(), d_forceThicken.isSelected(), d_useComposites.isSelected(), d_rasterizeAxisAligned.isSelected());
	}
}
