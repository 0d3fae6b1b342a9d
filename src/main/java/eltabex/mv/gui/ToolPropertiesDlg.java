package eltabex.mv.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Property;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityType;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DevicePnl;
import eltabex.gui.devices.IDevcEditor;
import eltabex.gui.geom.InitEditor;
import eltabex.gui.geom.PartCloudEditor;
import eltabex.mv.tools.DrawProps;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.Util;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.theUtil;

/**
 * A dialog for editing the properties of a drawing tool. Only the fields for
 * the given property types are shown.
 */
public class ToolPropertiesDlg extends guiDialog {
	private static final long serialVersionUID = 5542101197693312041L;
	private static final String COLOR_FROM_SURF = Intl.intl("From Surface");
	private static final String COLOR_SPECIFY = Intl.intl("Specify");

	// These are all of the fields that are not always simultaneously used
	// and must be explicitly created
	private guiTextField d_nameFld;
	private ValueField<UnitDouble> d_location;
	private guiLabel orientationLab;
	private guiLabel xOrienLab;
	private guiLabel yOrienLab;
	private guiLabel zOrienLab;
	private ValueField<Double> d_xOrien;
	private ValueField<Double> d_yOrien;
	private ValueField<Double> d_zOrien;
	private JComponent[] d_orientComponents;
	private guiLabel normalSolidLab;
	private guiLabel xNormalSolidLab;
	private guiLabel yNormalSolidLab;
	private guiLabel zNormalSolidLab;
	private ValueField<Double> d_xNormalSolid;
	private ValueField<Double> d_yNormalSolid;
	private ValueField<Double> d_zNormalSolid;
	private JComponent[] d_normalSolidComponents;
	private ValueField<UnitDouble> d_thick;
	private ValueField<UnitDouble> d_height;
	private guiCheckBox d_cbSpecifySurf;
	private guiCheckBox d_cbRemoveTexUV;
	private SurfaceComboBox d_surfCombo;
	private ParticleComboBox d_partCombo;
	private JButton d_editPartButton;
	private guiCheckBox d_cbSpecifyColor;
	private guiComboBox<String> d_cbColorSpec;
	private ColorButton d_cbColor;
	private guiCheckBox d_cbThicken = new guiCheckBox(Intl.intl("Thicken"), false); // / The label "Thicken" in the shape tool properties dlg.
	private guiCheckBox d_cbPermitHoles = new guiCheckBox(Intl.intl("Permit Holes"), true); // / The label "Permit Holes" in the shape tool properties dlg.
	private guiComboBox<DevicePnl<? extends IDevice>> d_devcTypeCB;
	private guiComboBox<Geometry.Axis> d_axisCB;
	private QuantityComboBox d_sliceQuantityCB;
	private guiCheckBox d_sliceVectorCB;
	private guiCheckBox d_sliceCenteredCB;

	// Cell
	private guiRadioButton d_fixedCellSizeRB;
	private guiRadioButton d_fixedCellCountRB;
	private ValueField<UnitDouble> d_cellSizeX;
	private ValueField<UnitDouble> d_cellSizeY;
	private ValueField<UnitDouble> d_cellSizeZ;
	private ValueField<Integer> d_cellCountX;
	private ValueField<Integer> d_cellCountY;
	private ValueField<Integer> d_cellCountZ;

	// PartCloud
	private PartCloudEditor.InsertionPanel d_massDensPanel;
	private TitleSeparator d_movementTitle;
	private PartCloudEditor.DropletCountPanel d_dropCountPanel;

	// Init
	private InitEditor d_initEditor;

	private final Set<DrawProps.Prop<?>> d_propTypes;
	private final DrawProps d_props;
	private final String d_nameKey;
	private final int d_axis;

	/**
	 * Constructs the dialog.
	 * 
	 * @param parent
	 *            the parent frame to place this dialog over
	 * @param mediator
	 *            the application mediator, required for certain panels
	 * @param cam
	 *            the camera; an orthographic camera sets the axis used for the
	 *            location label, any other camera (or null) uses the Z axis
	 * @param nameKey
	 *            the name key to store the tool name
	 * @param thicknessDesc
	 *            the description to use for the thickness field
	 * @param surfFilter
	 *            filters the list of surfaces allowed to be selected
	 * @param props
	 *            stores the tool properties to modify
	 * @param propTypes
	 *            the tool properties that are shown and edited
	 * @see #propsAffected(DrawProps.Prop...)
	 */
	public ToolPropertiesDlg(JFrame parent, PyroMod mediator, Camera cam, String nameKey, String thicknessDesc, Predicate<Surface> surfFilter,
			DrawProps props, Collection<DrawProps.Prop<?>> propTypes) {
		super(parent, Intl.intl("Tool Properties"), 9); // / The name of the tool property dialog.

		d_props = props;
		d_nameKey = nameKey;
		// A Set passed in is used as is, not copied, so later changes by the caller alter which
		// fields propsAffected reports; any other collection is copied and duplicates collapse.
		d_propTypes = propTypes instanceof Set ? (Set<DrawProps.Prop<?>>) propTypes : new HashSet<>(propTypes);
		// Only an orthographic camera picks the axis from its view direction; every other camera,
		// including null, defaults to index 2 (Z). Index 0 is X, 1 is Y, 2 is Z for the location
		// label.
		d_axis = cam instanceof OrthoCamera ? Util.getClosestAxis(cam.getViewVector()) : 2;
		String locStr;
		switch (d_axis) {
		case 0:
			locStr = Intl.intl("X Location:");
			break;
		case 1:
			locStr = Intl.intl("Y Location:");
			break;
		case 2:
			locStr = Intl.intl("Z Location:");
			break;
		default:
			assert false;
			locStr = null;
		}

		guiPanel dlgPane = getDialogPane();
		dlgPane.setLayout(new GridBagLayout());
		GridBagHelper gb = new GridBagHelper(dlgPane);

		// Name
		if (propsAffected(DrawProps.NAME)) {
			d_nameFld = new guiTextField(props.get(new DrawProps.Prop<String>(nameKey)));
			gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0, 0); // / The label "Name:" in the shape tool properties dlg.
		}

		// Location
		if (propsAffected(DrawProps.LOCATION)) {
			d_location = ValueFields.udFld(props.get(DrawProps.LOCATION), UnitSystem.getSource(UnitSystem.LENGTH));
			gb.addRow(locStr, d_location, 0);
		}

		// Orientation for devices
		if (propsAffected(DrawProps.ORIENTATION)) {
			Vector3d ori = props.get(DrawProps.ORIENTATION);
			d_xOrien = ValueFields.doubleFld(ori.x);
			d_yOrien = ValueFields.doubleFld(ori.y);
			d_zOrien = ValueFields.doubleFld(ori.z);
			if (propsAffected(DrawProps.DEVC)) {
				orientationLab = new guiLabel(Intl.intl("Orientation")); // / The label "Orientation" in the tool proporties dialog box for measuring devices.
				xOrienLab = new guiLabel(Intl.intl("X:"));
				yOrienLab = new guiLabel(Intl.intl("Y:"));
				zOrienLab = new guiLabel(Intl.intl("Z:"));
				d_orientComponents = new JComponent[] { orientationLab, xOrienLab, d_xOrien, yOrienLab, d_yOrien, zOrienLab, d_zOrien };
				gb.addRow((Object[]) d_orientComponents);
			}
		}

		// Normal of Solid (shown instead of the orientation for SolidPointMeasurer)
		if (propsAffected(DrawProps.NORMAL_SOLID)) {
			Vector3d normal = props.get(DrawProps.NORMAL_SOLID);
			d_xNormalSolid = ValueFields.doubleFld(normal.x);
			d_yNormalSolid = ValueFields.doubleFld(normal.y);
			d_zNormalSolid = ValueFields.doubleFld(normal.z);
			if (propsAffected(DrawProps.DEVC)) {
				normalSolidLab = new guiLabel(Intl.intl("Normal of Solid"));
				xNormalSolidLab = new guiLabel(Intl.intl("X:"));
				yNormalSolidLab = new guiLabel(Intl.intl("Y:"));
				zNormalSolidLab = new guiLabel(Intl.intl("Z:"));
				d_normalSolidComponents =
					new JComponent[] { normalSolidLab, xNormalSolidLab, d_xNormalSolid, yNormalSolidLab, d_yNormalSolid, zNormalSolidLab, d_zNormalSolid };
				gb.addRow((Object[]) d_normalSolidComponents);
			}
		}

		// Height
		if (propsAffected(DrawProps.HEIGHT)) {
			UnitDouble height = props.get(DrawProps.HEIGHT);
			// Height must be above zero; the unit of the stored height is kept for the field.
			d_height =
				ValueFields.udFld(height.getValueNoUnit(), DoubleVR.above(0.0, true), height.getUnit(), UnitSystem.getSource(UnitSystem.LENGTH));
			gb.addRow(Intl.intl("Height:"), d_height, 0);
		}

		// Thickness
		if (propsAffected(DrawProps.THICKNESS)) {
			d_thick = ValueFields.udFld(props.get(DrawProps.THICKNESS), UnitSystem.getSource(UnitSystem.LENGTH));
			gb.addRow(thicknessDesc + ":", d_thick, 0);
		}

		// Surface
		if (propsAffected(DrawProps.SURFACE)) {
			d_surfCombo = new SurfaceComboBox(mediator.getSurfaceMgr(), props.get(DrawProps.SURFACE));
			d_surfCombo.setFilter(surfFilter);
			if (propsAffected(DrawProps.SPECIFY_SURFACE)) {
				d_cbSpecifySurf = new guiCheckBox(Intl.intl("Apply Surface"), props.get(DrawProps.SPECIFY_SURFACE)); // / The label "Apply Surface"
				LinkStatus.link(d_cbSpecifySurf, d_surfCombo);
			}
			// With SPECIFY_SURFACE the checkbox serves as the row label and enables the combo;
			// otherwise a plain label is used.
			Component lblComp = d_cbSpecifySurf != null ? d_cbSpecifySurf : new guiLabel(Intl.intl("Surface:")); // / The surface to use for this object.
			gb.addRow(lblComp, d_surfCombo, 0);
		} else if (propsAffected(DrawProps.SPECIFY_SURFACE)) {
			d_cbSpecifySurf = new guiCheckBox(Intl.intl("Pick Surface"), props.get(DrawProps.SPECIFY_SURFACE)); // / The prompt to let the user pick a surface.
			gb.addRow(d_cbSpecifySurf, 0);
		}

		// Remove texture uv
		if (propsAffected(DrawProps.REMOVE_TEX_UV)) {
			d_cbRemoveTexUV = new guiCheckBox(Intl.intl("Remove Imported Texture Coordinates")); // / The name of the paint texture option to remove tex coords.
			// / The tooltip explaining the remove tex UV paint option.
			d_cbRemoveTexUV.setToolTipText(Intl.intl(
				"Removes imported texture coordinates from painted faces and uses default texture " + "coordinates instead."));
			d_cbRemoveTexUV.setSelected(props.get(DrawProps.REMOVE_TEX_UV));
			if (propsAffected(DrawProps.SPECIFY_SURFACE)) {
				// Ties the texture option to the surface checkbox when one exists; without
				// SPECIFY_SURFACE this passes a null checkbox.
				LinkStatus.link2(d_cbSpecifySurf, d_cbRemoveTexUV);
			}
			gb.addRow(d_cbRemoveTexUV, 0);
		}

		// Color Specification
		if (propsAffected(DrawProps.COLOR)) {
			// / The name of the drop-down options to obtain color from a specified or from a certain surface.
			d_cbColorSpec = new guiComboBox<String>(COLOR_FROM_SURF, COLOR_SPECIFY);
			d_cbColorSpec.setSelectedItem(props.get(DrawProps.COLOR) == null ? COLOR_FROM_SURF : COLOR_SPECIFY);
			d_cbColor = new ColorButton();
			d_cbColor.setVisible(props.get(DrawProps.COLOR) != null);
			if (props.get(DrawProps.COLOR) != null) {
				d_cbColor.setColor(props.get(DrawProps.COLOR));
			}
			d_cbColorSpec.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// Choosing "Specify" opens the color editor straight away and repacks the
						// dialog to fit the revealed button.
						d_cbColor.setVisible(d_cbColorSpec.getSelectedItem().equals(COLOR_SPECIFY));
						if (d_cbColor.isVisible()) {
							d_cbColor.editColor();
							pack();
						}
					}
				}
			});
			if (propsAffected(DrawProps.SPECIFY_COLOR)) {
				d_cbSpecifyColor = new guiCheckBox(Intl.intl("Apply Color"), props.get(DrawProps.SPECIFY_COLOR)); // / The label "Apply Color"
				LinkStatus.link(d_cbSpecifyColor, d_cbColorSpec, d_cbColor);
			}
			Component lblComp = d_cbSpecifyColor != null ? d_cbSpecifyColor : new guiLabel(Intl.intl("Color:")); // / The color to use for this object.
			gb.addRow(lblComp, d_cbColorSpec, d_cbColor);
		} else if (propsAffected(DrawProps.SPECIFY_COLOR)) {
			d_cbSpecifyColor = new guiCheckBox(Intl.intl("Pick Color"), props.get(DrawProps.SPECIFY_COLOR)); // / The prompt to let the user pick a color.
			d_cbColor = new ColorButton();
			LinkStatus.link(d_cbSpecifyColor, d_cbColor);
			gb.addRow(d_cbSpecifyColor, d_cbColor, 0);
		}

		// Thicken
		if (propsAffected(DrawProps.THICKEN)) {
			d_cbThicken.setSelected(props.get(DrawProps.THICKEN));
			gb.addRow(d_cbThicken);
		}

		// Permit Holes
		if (propsAffected(DrawProps.PERMIT_HOLES)) {
			d_cbPermitHoles.setSelected(props.get(DrawProps.PERMIT_HOLES));
			gb.addRow(d_cbPermitHoles);
		}

		// Particle choice
		if (propsAffected(DrawProps.PARTICLES)) {
			d_editPartButton = new JButton(Intl.intl("Edit Particles") + "...");
			d_editPartButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					Actions.editParticles(d_partCombo.getSelectedItem());
					// After editing, the previous particle may have been removed; reselect the
					// first entry so validation is not blocked by a null choice when particles
					// remain.
					if (d_partCombo.getSelectedItem() == null && d_partCombo.getItemCount() > 0) {
						d_partCombo.setSelectedIndex(0);
					}
					updatePartCloudFields();
				}
			});
			d_partCombo = new ParticleComboBox(mediator.getPartList(), props.get(DrawProps.PARTICLES), null);
			d_partCombo.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent arg0) {
					updatePartCloudFields();
				}
			});
			// Default to the first particle when the stored one is null or absent; an empty list
			// leaves no selection and validateData then rejects the dialog.
			if (d_partCombo.getSelectedItem() == null && d_partCombo.getItemCount() > 0) {
				d_partCombo.setSelectedIndex(0);
			}
			gb.addRow(Intl.intl("Particle:"), d_partCombo, 1.0, d_editPartButton, 0); // / The particle for these droplets.
		}

		// These only appear for a PartCloud

		// Initial thing count panel
		if (propsAffected(DrawProps.DROP_COUNT)) {
			d_dropCountPanel = new PartCloudEditor.DropletCountPanel(false);
			d_dropCountPanel.loadData(Property.of(props.get(DrawProps.DROP_COUNT)));
			gb.addFilledRow(new TitleSeparator(Intl.intl("Particle Count"))); // / The count of particles initially released in the geometrical region.
			gb.addIdentRow(d_dropCountPanel, 0, 1.0);
		}

		// Insertion and movement panel
		if (propsAffected(DrawProps.INSERTION)) {
			// The insertion panel reads the name field lazily, so it needs d_nameFld; when NAME is
			// not among the edited types this lambda would hit a null field when invoked.
			d_massDensPanel = new PartCloudEditor.InsertionPanel(mediator, objStream -> Stream.of(d_nameFld.getText()), false);
			d_massDensPanel.loadData(props.get(DrawProps.INSERTION).v1, props.get(DrawProps.INSERTION).v2);
			gb.addFilledRow(new TitleSeparator(Intl.intl("Insertion"))); // / The title to set the insertion of particles.
			gb.addIdentRow(d_massDensPanel, 0, 1.0);
		}

		// Init stuff
		if (propsAffected(DrawProps.INIT)) {
			d_initEditor = new InitEditor(mediator);
			d_initEditor.load(EltaBex.getApp().getMediator(), Arrays.asList(d_props.<InitRegion>get(DrawProps.INIT)));
			d_initEditor.add(dlgPane);
		}

		// Devices
		if (propsAffected(DrawProps.DEVC)) {
			List<DevicePnl<? extends IDevice>> panels = getDevicePanels(mediator, props);
			CardLayout devcPnlCards = new CardLayout();
			guiPanel devcPnl = new guiPanel(devcPnlCards);
			for (DevicePnl<? extends IDevice> pnl : panels) {
				devcPnl.add(pnl, pnl.getDevcType().getName());
				pnl.setEnabled(false);
			}
			d_devcTypeCB = new guiComboBox<>(panels);
			d_devcTypeCB.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = -1242870236787131484L;

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					@SuppressWarnings("rawtypes")
					DevicePnl pnl = (DevicePnl) value;
					setText(pnl.getDevcEditor().getDesc());
					return this;
				}
			});
			d_devcTypeCB.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// The combo fires DESELECTED for the old item and SELECTED for the new one, so
					// only the chosen device panel ends up enabled; all panels start disabled.
					boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
					if (e.getItem() != null) {
						@SuppressWarnings("rawtypes")
						DevicePnl pnl = (DevicePnl) e.getItem();
						pnl.setEnabled(enabled);
					}
					if (e.getStateChange() == ItemEvent.SELECTED) {
						@SuppressWarnings("rawtypes")
						DevicePnl pnl = (DevicePnl) d_devcTypeCB.getSelectedItem();
						devcPnlCards.show(devcPnl, pnl.getDevcType().getName());
						// A SolidPointMeasurer is positioned by the normal of the solid it sits
						// on, so its row replaces the orientation row; every other device type
						// shows orientation instead. Both component arrays are built only when
						// DEVC is edited together with ORIENTATION and NORMAL_SOLID.
						if (d_orientComponents == null || d_normalSolidComponents == null)
							return;
						if (pnl.getDevcType() == SolidPointMeasurer.class) {
							for (JComponent orientComp : d_orientComponents) {
								orientComp.setVisible(false);
							}
							for (JComponent normalSolidComp : d_normalSolidComponents) {
								normalSolidComp.setVisible(true);
							}
						} else {
							for (JComponent orientComp : d_orientComponents) {
								orientComp.setVisible(true);
							}
							for (JComponent normalSolidComp : d_normalSolidComponents) {
								normalSolidComp.setVisible(false);
							}
						}
					}
				}
			});
			// The template selects and preloads the first panel whose device class matches it.
			// With no template or no match the first panel is selected. The selection is cleared
			// first so that the listener always fires for the chosen panel.
			d_devcTypeCB.setSelectedIndex(-1);
			IDevice template = props.get(DrawProps.DEVC);
			if (template != null) {
				for (DevicePnl<? extends IDevice> pnl : panels) {
					if (pnl.getDevcType().isInstance(template)) {
						@SuppressWarnings({ "rawtypes", "unchecked" })
						DevicePnl devicePnl = (DevicePnl) pnl;
						devicePnl.load(template);
						d_devcTypeCB.setSelectedItem(devicePnl);
						break;
					}
				}
			}
			if (d_devcTypeCB.getSelectedItem() == null && d_devcTypeCB.getItemCount() > 0) {
				d_devcTypeCB.setSelectedIndex(0);
			}
			gb.addRow(Intl.intl("Device Type:"), d_devcTypeCB, 0); // / The label Device Type: in
														// the tool properties
														// dialog box for
														// measuring devices.
			gb.addFilledRow(new JSeparator());
			gb.addFilledRow(devcPnl);
		}

		// Cell
		if (propsAffected(DrawProps.CELL_TYPE, DrawProps.CELL_SIZE, DrawProps.CELL_COUNT)) {
			d_fixedCellCountRB = new guiRadioButton(Intl.intl("Fixed Count:"));
			d_fixedCellSizeRB = new guiRadioButton(Intl.intl("Fixed Size:"));

			// Counts must be strictly greater than zero; sizes below must be strictly positive in
			// meters.
			d_cellCountX = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[0], IntVR.above(0, false));
			d_cellCountY = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[1], IntVR.above(0, false));
			d_cellCountZ = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[2], IntVR.above(0, false));

			d_cellSizeX = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[0], UnitDoubleVR.above(0.0, SI.METER, false), UnitSystem.getSource(UnitSystem.LENGTH));
			d_cellSizeY = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[1], UnitDoubleVR.above(0.0, SI.METER, false), UnitSystem.getSource(UnitSystem.LENGTH));
			d_cellSizeZ = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[2], UnitDoubleVR.above(0.0, SI.METER, false), UnitSystem.getSource(UnitSystem.LENGTH));
			guiLabel cx = new guiLabel(Intl.intl("X:"));
			guiLabel cy = new guiLabel(Intl.intl("Y:"));
			guiLabel cz = new guiLabel(Intl.intl("Z:"));
			guiLabel sx = new guiLabel(Intl.intl("X:"));
			guiLabel sy = new guiLabel(Intl.intl("Y:"));
			guiLabel sz = new guiLabel(Intl.intl("Z:"));

			new guiButtonGroup(d_fixedCellCountRB, d_fixedCellSizeRB);
			LinkStatus.link(d_fixedCellCountRB, cx, d_cellCountX, cy, d_cellCountY, cz, d_cellCountZ);
			LinkStatus.link(d_fixedCellSizeRB, sx, d_cellSizeX, sy, d_cellSizeY, sz, d_cellSizeZ);

			guiPanel gridPanel = new guiPanel();
			GridBagHelper gb2 = new GridBagHelper(gridPanel);
			gb2.addFilledRow(new TitleSeparator(Intl.intl("Cells"))); // / The title to set the size of cells in a mesh.
			gb2.addIdentRow(d_fixedCellSizeRB, sx, d_cellSizeX, sy, d_cellSizeY, sz, d_cellSizeZ, 0);
			gb2.addIdentRow(d_fixedCellCountRB, cx, d_cellCountX, cy, d_cellCountY, cz, d_cellCountZ, 0);
			gb2.finalizeRows();

			gb.addFilledRow(gridPanel);

			// Any cell type other than FIXED_COUNT, including null, selects fixed size.
			if (props.get(DrawProps.CELL_TYPE) == DrawProps.MeshCellType.FIXED_COUNT) {
				d_fixedCellCountRB.setSelected(true);
			} else {
				d_fixedCellSizeRB.setSelected(true);
			}
		}

		// Axis
		if (propsAffected(DrawProps.AXIS)) {
			List<Geometry.Axis> axes = new ArrayList<>();
			// A null first entry stands for automatic axis choice and is rendered as "Automatic"
			// below; saving it stores null for AXIS.
			axes.add(null);
			axes.addAll(Arrays.asList(Geometry.Axis.values()));
			d_axisCB = new guiComboBox<>(axes);
			d_axisCB.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = -5308765187220589086L;

				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value == null) {
						setText(Intl.intl("Automatic")); // / The label Automatic in the shape tool
											// properties dialog box for planes and slices.
					}
					return this;
				}
			});
			gb.addRow(Intl.intl("Axis:"), d_axisCB, 0); // / The axis for a slice.
			d_axisCB.setSelectedItem(props.get(DrawProps.AXIS));
		}

		// Slice Quantity
		if (propsAffected(DrawProps.SLICE_QUANTITY)) {
			d_sliceQuantityCB = new QuantityComboBox(QuantityOutput.SLICE, new QuantityType[0]);
			d_sliceQuantityCB.setSelectedItem(props.get(DrawProps.SLICE_QUANTITY));
			gb.addRow(Intl.intl("Quantity:"), d_sliceQuantityCB, 0); // / The title indicating a drop down list of quantities to choose for slices.
		}

		// Slice Vector
		if (propsAffected(DrawProps.SLICE_VECTOR)) {
			d_sliceVectorCB = new guiCheckBox(Intl.intl("Include Vectors"), props.get(DrawProps.SLICE_VECTOR));
			gb.addRow(d_sliceVectorCB, 0); // / The option name to include vector quantities in a slice.
		}

		// Slice Centered
		if (propsAffected(DrawProps.SLICE_CENTERED)) {
			d_sliceCenteredCB = new guiCheckBox(Intl.intl("Cell Centered"), props.get(DrawProps.SLICE_CENTERED));
			gb.addRow(d_sliceCenteredCB, 0); // / The option name to set a slice centered on a cell.
		}

		gb.finalizeRows();

		// Runs once after every panel exists so the initial enablement reflects the preselected
		// particle.
		if (d_partCombo != null) {
			updatePartCloudFields();
		}
	}

	/**
	 * Only layered surfaces can burn away; a missing surface or any other description counts as
	 * not burning away.
	 */
	private boolean isBurnAway(SurfaceComboBox box) {
		Surface surf = box.getSelectedItem();
		if (surf == null || !(surf.getSurfDesc() instanceof LayeredSurfDesc)) {
			return false;
		}
		LayeredSurfDesc desc = (LayeredSurfDesc) surf.getSurfDesc();
		return desc.d_burnAway;
	}

	/**
	 * Builds one panel per point device type that has a creation editor, skipping types with none,
	 * sorted case-insensitively by editor description for the combo order.
	 */
	private static List<DevicePnl<? extends IDevice>> getDevicePanels(PyroMod pyMod, DrawProps props) {
		List<DevicePnl<? extends IDevice>> panels = new ArrayList<>();
		for (Class<? extends IDevice> devcType : getPointDevcTypes(pyMod)) {
			IDevcEditor<? extends IDevice> editor = DevcEditorFactory.create(pyMod, devcType, IDevcEditor.Mode.CREATE, 0);
			if (editor == null) {
				continue;
			}
			DevicePnl<? extends IDevice> pnl = new DevicePnl(pyMod, devcType, editor, 0);
			panels.add(pnl);
		}
		Collections.sort(panels, new Comparator<DevicePnl<? extends IDevice>>() {
			@Override
			public int compare(DevicePnl<? extends IDevice> o1, DevicePnl<? extends IDevice> o2) {
				return o1.getDevcEditor().getDesc().compareToIgnoreCase(o2.getDevcEditor().getDesc());
			}
		});
		return panels;
	}

	/**
	 * Keeps only device classes that are free or attached point devices.
	 */
	protected static Collection<Class<? extends IDevice>> getPointDevcTypes(PyroMod domain) {
		return theUtil.filter(DevcEditorFactory.getAllDevcTypes(), Class.class, new Predicate<Class>() {
			@Override
			public boolean test(Class o) {
				return IFreePointDevice.class.isAssignableFrom(o) || IAttachedPointDevice.class.isAssignableFrom(o);
			}
		});
	}

	/**
	 * Returns true if all of the given property types are edited by this dialog.
	 */
	private boolean propsAffected(DrawProps.Prop... props) {
		return d_propTypes.containsAll(Arrays.asList(props));
	}

	/**
	 * Recomputes enablement of the particle-cloud panels from the selected particle and the
	 * geometry space. A null selection counts as not massless. Each panel may be absent, so every
	 * use is null-checked; d_partCombo must exist, which callers ensure.
	 */
	protected void updatePartCloudFields() {
		boolean massless = d_partCombo.getSelectedItem() != null && d_partCombo.getSelectedItem().isType(Particle.Type.TRACER);
		boolean geom3d = d_props.get(DrawProps.GEOM_SPACE) == DrawProps.GeomSpace.S3D;
		if (d_massDensPanel != null) {
			d_massDensPanel.updateEnabled(Property.of(massless), Property.of(geom3d));
		}
		if (d_dropCountPanel != null) {
			d_dropCountPanel.updateEnabled(Property.of(massless), Property.of(geom3d));
		}
		if (d_movementTitle != null) {
			d_movementTitle.setEnabled(!massless);
		}
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}

		if (propsAffected(DrawProps.NAME)) {
			if (d_nameFld.getText().trim().isEmpty()) {
				if (showWarn) {
					showMessageBox(Intl.intl("The name must not be empty.")); // / Warning for the name field in
								// new tool properties dlg, when the
								// name is empty.
				}
				if (allowModify) {
					d_nameFld.selectAll();
					d_nameFld.requestFocus();
				}
				return false;
			}
		}

		if (propsAffected(DrawProps.PARTICLES)) {
			if (d_partCombo.getSelectedItem() == null) {
				if (showWarn) {
					showMessageBox(Intl.intl("A particle must be chosen.")); // / The warning shown when a particle has not been selected from the droplets panel.
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Copies each edited field back into d_props; call after validateData succeeds, since fields
	 * of unedited property types are null.
	 */
	public void saveProps() {
		if (propsAffected(DrawProps.NAME)) {
			d_props.set(new DrawProps.Prop<String>(d_nameKey), d_nameFld.getText());
		}
		if (propsAffected(DrawProps.LOCATION)) {
			d_props.set(DrawProps.LOCATION, d_location.getValue());
		}
		if (propsAffected(DrawProps.ORIENTATION)) {
			d_props.set(DrawProps.ORIENTATION, new Vector3d(d_xOrien.getValue(), d_yOrien.getValue(), d_zOrien.getValue()));
		}
		if (propsAffected(DrawProps.NORMAL_SOLID)) {
			d_props.set(DrawProps.NORMAL_SOLID, new Vector3d(d_xNormalSolid.getValue(), d_yNormalSolid.getValue(), d_zNormalSolid.getValue()));
		}
		if (propsAffected(DrawProps.HEIGHT)) {
			d_props.set(DrawProps.HEIGHT, d_height.getValue());
		}
		if (propsAffected(DrawProps.THICKNESS)) {
			d_props.set(DrawProps.THICKNESS, d_thick.getValue());
		}
		if (propsAffected(DrawProps.SPECIFY_SURFACE)) {
			d_props.set(DrawProps.SPECIFY_SURFACE, d_cbSpecifySurf.isSelected());
		}
		if (propsAffected(DrawProps.REMOVE_TEX_UV)) {
			d_props.set(DrawProps.REMOVE_TEX_UV, d_cbRemoveTexUV.isSelected());
		}
		if (propsAffected(DrawProps.SURFACE)) {
			d_props.set(DrawProps.SURFACE, d_surfCombo.getSelectedItem());
		}
		// SPECIFY_COLOR is written before COLOR on purpose: when both property types are edited,
		// the COLOR branch below runs last and its result wins, overriding the null or color set
		// here.
		if (propsAffected(DrawProps.SPECIFY_COLOR)) {
			d_props.set(DrawProps.SPECIFY_COLOR, d_cbSpecifyColor.isSelected());
			if (d_cbSpecifyColor.isSelected()) {
				d_props.set(DrawProps.COLOR, d_cbColor.getColor());
			} else {
				d_props.set(DrawProps.COLOR, null);
			}
		}
		if (propsAffected(DrawProps.COLOR)) {
			// Identity comparison works because the combo holds these exact constant instances; a
			// string equal to COLOR_FROM_SURF but not the same object would fall through to the
			// specified color.
			if (d_cbColorSpec.getSelectedItem() == COLOR_FROM_SURF) {
				d_props.set(DrawProps.COLOR, null);
			} else {
				d_props.set(DrawProps.COLOR, d_cbColor.getColor());
			}
		}
		if (propsAffected(DrawProps.THICKEN)) {
			d_props.set(DrawProps.THICKEN, d_cbThicken.isSelected());
		}
		if (propsAffected(DrawProps.PERMIT_HOLES)) {
			d_props.set(DrawProps.PERMIT_HOLES, d_cbPermitHoles.isSelected());
		}

		if (propsAffected(DrawProps.PARTICLES)) {
			d_props.set(DrawProps.PARTICLES, d_partCombo.getSelectedItem());
		}
		if (propsAffected(DrawProps.INSERTION)) {
			d_props.set(DrawProps.INSERTION, d_massDensPanel.saveData());
		}
		if (propsAffected(DrawProps.DROP_COUNT)) {
			d_props.set(DrawProps.DROP_COUNT, d_dropCountPanel.saveData().get());
		}

		// Init stuff
		if (propsAffected(DrawProps.INIT)) {
			// The init editor writes into the InitRegion held in d_props instead of returning a
			// new value.
			d_initEditor.save(EltaBex.getApp().getMediator(), Arrays.asList(d_props.<InitRegion>get(DrawProps.INIT)));
		}

		// Devices
		if (propsAffected(DrawProps.DEVC)) {
			@SuppressWarnings("rawtypes")
			DevicePnl pnl = (DevicePnl) d_devcTypeCB.getSelectedItem();
			// The chosen panel builds a new prototype device, named with the editor's default name
			// rather than anything typed in the dialog.
			IDevice protoDevc = pnl.save(null);
			protoDevc.setName(pnl.getDevcEditor().getDefName());
			d_props.set(DrawProps.DEVC, protoDevc);
		}

		// Cell
		if (propsAffected(DrawProps.CELL_TYPE, DrawProps.CELL_SIZE, DrawProps.CELL_COUNT)) {
			DrawProps.MeshCellType cellType = d_fixedCellCountRB.isSelected() ? DrawProps.MeshCellType.FIXED_COUNT : DrawProps.MeshCellType.FIXED_SIZE;
			d_props.set(DrawProps.CELL_TYPE, cellType);
			// Only the active mode's values are stored; the inactive counts or sizes in DrawProps
			// are left as they were.
			if (cellType == DrawProps.MeshCellType.FIXED_COUNT) {
				int[] counts = { d_cellCountX.getValue(), d_cellCountY.getValue(), d_cellCountZ.getValue() };
				d_props.set(DrawProps.CELL_COUNT, counts);
			} else {
				UnitDouble[] sizes = { d_cellSizeX.getValue(), d_cellSizeY.getValue(), d_cellSizeZ.getValue() };
				d_props.set(DrawProps.CELL_SIZE, sizes);
			}
		}

		// Axis
		if (propsAffected(DrawProps.AXIS)) {
			d_props.set(DrawProps.AXIS, d_axisCB.getSelectedItem());
		}

		// Slice Quantity
		if (propsAffected(DrawProps.SLICE_QUANTITY)) {
			d_props.set(DrawProps.SLICE_QUANTITY, d_sliceQuantityCB.getSelectedItem());
		}

		// Slice Vector
		if (propsAffected(DrawProps.SLICE_VECTOR)) {
			d_props.set(DrawProps.SLICE_VECTOR, d_sliceVectorCB.isSelected());
		}

		// Slice Centered
		if (propsAffected(DrawProps.SLICE_CENTERED)) {
			d_props.set(DrawProps.SLICE_CENTERED, d_sliceCenteredCB.isSelected());
		}
	}
}
