package eltabex.gui.boundcond;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.HeatTransfer3D;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Actions;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.DefaultTableClipboard;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {
	
	private final JTabbedPane d_tabs;
	private final LayersPanel d_layersPanel;

	private class LayersPanel extends guiPanel {
		private final guiTable d_table;
		private final guiCheckBox d_layerDivideCB; 
		private final ValueField<Double> d_layerDivideFld;
		private final guiLabel d_messageLabel;
		private final ValueField<UnitDouble> d_cellSize;
		
		private final PyroMod d_mod;
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public LayersPanel(PyroMod mod) {
			setLayout(new MigLayout("insets 12, fillx, gap 6"));
			
			d_layerDivideCB = new guiCheckBox(Intl.intl("Layer Divide:"));
			d_layerDivideFld = ValueFields.doubleFld(DoubleVR.above(0., true));
			d_messageLabel = new guiLabel(" ");
			d_cellSize = ValueFields.udFld(DoubleVR.above(0., true), SI.METER);
			d_mod = mod;
	
			// An empty material manager gives a table with no starting rows that is disabled,
			// since no composition could be chosen.
			if (!d_matMgr.flatten().isEmpty()) {
				d_table = new guiTable(new SurfLayersTable(), 24);
			} else {
				d_table = new guiTable(new SurfLayersTable(), 0);
				d_table.setEnabled(false);
			}
			final Unit lu = EltaBex.getApp().getUnitSystem().getLengthUnit();
			
			d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(lu));
			
			d_table.getColumnModel().getColumn(1).setCellEditor(new SurfCompCollectionEditor(d_surfMgr, d_matMgr));
			d_table.getColumnModel().getColumn(1).setCellRenderer(new SurfCompCollectionRenderer());
			d_table.getColumnModel().getColumn(2).setCellEditor(new EditCompEditor());
			d_table.getColumnModel().getColumn(2).setCellRenderer(new EditCompRenderer());
			d_table.getColumnModel().getColumn(0).setPreferredWidth(40);  // Thickness
			d_table.getColumnModel().getColumn(1).setPreferredWidth(150); // Material comp.
			d_table.getColumnModel().getColumn(2).setPreferredWidth(40);  // Edit btns
			d_table.setClipboard(1, new SurfCompCollectionClipboard());
			d_table.setRowLimit(20);
			
			final int width = d_table.autoSizeColumns(10);
			d_table.setPreferredScrollableViewportSize(new Dimension(width, 10));
			int options = 30;
			final guiTableEditor editor = new guiTableEditor(d_table, options);

			LinkStatus.link(d_layerDivideCB, new Component[] { d_layerDivideFld });
			
			// Only SELECTED events trigger an update; the matching DESELECTED event of the old
			// item is ignored so update runs once per change.
			d_heatTransferModel.addItemListener(evt -> {
				if(evt.getStateChange() == ItemEvent.SELECTED) {
					this.update();
				}
			});
			
			d_messageLabel.setForeground(Color.red);

			final String htModelTT = String.format(
					"<html>" + Intl.intl("<b>%s:</b> Transfers heat into the solid in 1-dimension, normal to the surface,<br>and cannot touch objects that use 3D heat transfer.<br><b>%s:</b> Transfers heat into the solid in 1-dimension, normal to the surface,<br>and can touch objects that use 3D heat transfer.<br><b>%s:</b> Transfers heat into the solid in 3-dimensions.") + "</html>",
					HeatTransfer3D.HeatTransferModel.DEFAULT,
					HeatTransfer3D.HeatTransferModel.HT3D_NORMAL_ONLY,
					HeatTransfer3D.HeatTransferModel.HT3D);
			final guiLabel htModelLabel = new guiLabel(Intl.intl("Model:"));
			htModelLabel.setToolTipText(htModelTT);
			d_heatTransferModel.setToolTipText(htModelTT);
			
			final String cellSizeTT = "<html>" + Intl.intl("<b>Typically the same as mesh cell size.</b><br>If this surface is applied to objects spanning meshes of different cell sizes,<br>choose the smallest mesh cell size for this value.") + "</html>";
			final guiLabel cellSizeLabel = new guiLabel(Intl.intl("Cell Size:"));
			cellSizeLabel.setToolTipText(cellSizeTT);
			d_cellSize.setToolTipText(cellSizeTT);
			
			add(new TitleSeparator(Intl.intl("Heat Transfer")), "span 2, growx, wrap");
			
			add(htModelLabel, "gapleft 18");
			add(d_heatTransferModel, "wrap");
			add(cellSizeLabel, "gapleft 18");
			add(d_cellSize, "wrap");
			
			add(new TitleSeparator(LAYERS), "span 2, growx, wrap");
			
			add(d_layerDivideCB, "gapleft 18");
			add(d_layerDivideFld, "wrap");
			add(editor, "gapleft 18, span 2, growx, wrap");
			add(d_messageLabel, "gapleft 18, span 2, growx, wrap");

			// Force the heat transfer model and cell size value fields to size the same
			d_heatTransferModel.setPreferredSize(d_cellSize.getPreferredSize());

			// Extra 12 pixels of height on top of the layout's own preferred size.
			setPreferredSize(new Dimension(getPreferredSize().width, getPreferredSize().height + 12));
			
			update();
		}
		
		private String getStateString(boolean state) {
			return state ? Intl.intl("enabled") : Intl.intl("disabled");
		}
		
		/**
		 * Smallest of the three axis cell sizes of one mesh, in Geometry.LU.
		 */
		private double getMinCellSize(Grid grid) {
			final boolean[] axesSelected = new boolean[] { true, true, true };
			final UnitPoint3D cellSize = grid.getCellSize(axesSelected);
			
			final double[] cellSizes = new double[] {
				cellSize.xu().getValue(Geometry.LU),
				cellSize.yu().getValue(Geometry.LU),
				cellSize.zu().getValue(Geometry.LU)
			};
			
			return theUtil.parallelGetMin(cellSizes, 0.0);
		}
		
		/**
		 * Enables the controls for the chosen heat transfer model; no selection is treated as
		 * DEFAULT. HT3D also clears and locks layer divide, because that model allows at most one
		 * layer.
		 */
		private void update() {
			HeatTransfer3D.HeatTransferModel htModel = (HeatTransfer3D.HeatTransferModel) d_heatTransferModel.getSelectedItem();
			if(htModel == null)
				htModel = HeatTransfer3D.HeatTransferModel.DEFAULT;
			
			if(htModel == HeatTransfer3D.HeatTransferModel.DEFAULT) {
				d_cellSize.setEnabled(false);
				d_layerDivideCB.setEnabled(true);
				return;
			}
			
			if(htModel == HeatTransfer3D.HeatTransferModel.HT3D_NORMAL_ONLY) {
				d_cellSize.setEnabled(false);
				
				d_layerDivideCB.setEnabled(true);
				
				return;
			}
			
			if(htModel == HeatTransfer3D.HeatTransferModel.HT3D) {
				d_cellSize.setEnabled(true);
				d_layerDivideCB.setSelected(false);
				d_layerDivideCB.setEnabled(false);
			}
		}
		
		private class SurfCompCollectionClipboard extends DefaultTableClipboard {
			@Override
			public boolean pasteObject(guiTable table, Object data, final int pasteRow, final int pasteCol) {
				assert pasteCol == 1;
				// Pasted components whose materials belong to another model have those materials
				// inserted into this model first, keeping any same-named existing material, and
				// the components are then rebuilt to point at the model's objects.
				if(data instanceof Collection<?> coll) {
					IFilteredCollection<SurfLayer.SurfComponent> comps = theUtil.filter(coll, SurfLayer.SurfComponent.class);
					// A collection holding anything but surface components is refused outright.
					if(!comps.isExclusive())
						return false;
					
					Set<eltabex.domain.boundcond.mat.Material> toPaste = new LinkedIdentityHashSet<>();
					for(SurfLayer.SurfComponent comp : comps) {
						if(comp.d_material.getDomain() != d_mod)
							toPaste.add(comp.d_material);
					}
					
					Actions.IPasteCallback pasteCallback = new Actions.UIPasteCallback(d_mod) {
						@Override
						public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException {
							return Actions.PasteOverwrite.KEEP_EXISTING;
						}
					};
					
					Actions.PasteInfo pinfo = Actions.taskInsertObjects(d_mod, toPaste, pasteCallback, 2);
					
					// Check for errors
					for(Actions.PasteCommand cmd : pinfo.commands.values()) {
						// Any paste command other than the expected kind carrying a model object
						// aborts the paste before the insert task runs, so nothing is changed.
						if(!(cmd.command == 1 && cmd.param instanceof IPyroObject)) {
							return false;
						}
					}
					
					// Replace objects
					pinfo.task.run();
					
					List<SurfLayer.SurfComponent> newComps = new ArrayList<>(comps.size());
					for(SurfLayer.SurfComponent comp : comps) {
						Actions.PasteCommand cmd = pinfo.commands.get(comp.d_material);
						if(cmd != null) {
							if(cmd.param instanceof eltabex.domain.boundcond.mat.Material replacement) {
								comp = new SurfLayer.SurfComponent(comp.d_massFraction, replacement);
							}
							else
								return false;
						}
						
						newComps.add(comp);
					}
					
					data = newComps;
				}
				
				return super.pasteObject(table, data, pasteRow, pasteCol);
			}
		}
		
		/**
		 * The table is emptied and the cell size reset to the smallest cell size over all meshes
		 * (0 when there are none) before the null check, so a null description still leaves a
		 * cleared panel.
		 */
		public void loadData(LayeredSurfDesc sd) {
			d_table.selectAll();
			d_table.removeSelectedRows();
			d_table.clearSelection();
			
			d_layerDivideCB.setSelected(false);
			
			final Collection<Grid> meshes = d_mod.getGridManager().flatten(Grid.class);
			Double minCellSize = meshes.stream()
					.map(this::getMinCellSize)
					.min((a, b) -> theUtil.compare(a, b, 1e-6))
					.orElse(0.0);
			
			d_cellSize.setValue(new UnitDouble(minCellSize, Geometry.LU));
			
			if (sd == null || sd.d_surfComp == null)
				return;
	
			SurfComposition sc = sd.d_surfComp;
			
			HeatTransfer3D ht3d = sd.d_ht3d;
			HeatTransfer3D.HeatTransferModel htModel = HeatTransfer3D.HeatTransferModel.DEFAULT;
			
			if(ht3d != null) {
				// A stored 3D setting overrides the mesh-derived cell size.
				d_cellSize.setValue(ht3d.d_cellSize);
				
				if(ht3d.d_normalDirectionOnly) {
					htModel = HeatTransfer3D.HeatTransferModel.HT3D_NORMAL_ONLY;
				}
				else {
					htModel = HeatTransfer3D.HeatTransferModel.HT3D;
				}
			}
			
			d_heatTransferModel.setSelectedItem(htModel);
			
			if (sc.d_layerDivide != null) {
				d_layerDivideCB.setSelected(true);
				d_layerDivideFld.setValue(sc.d_layerDivide);
			}

			final List<SurfLayer> layerList = sc.d_layers;
			final ResizableTableModel mod = (ResizableTableModel) d_table.getModel();
			for (int i = 0; i < layerList.size(); i++) {
				Object[] row = new Object[3];
				row[0] = layerList.get(i).d_thickness;
				row[1] = new ArrayList<SurfComponent>(layerList.get(i).getComponents());
				row[2] = null; // "Edit..."
				mod.insertRow(i,row);
			}

			// If there are no materials, we can't define any surface properties
			if (d_mod.getMaterialMgr().flatten().isEmpty()) {
				d_messageLabel.setText(Intl.intl("No materials currently exist in the model."));
			} else {
				d_messageLabel.setText(" ");
			}
			
			// Called last so the controls match the model selected above, including the forced
			// layer divide reset for HT3D.
			update();
		}

		/**
		 * Returns null unless the selected model uses 3D heat transfer.
		 */
		public HeatTransfer3D ht3d() {
			HeatTransfer3D.HeatTransferModel htModel = (HeatTransfer3D.HeatTransferModel) d_heatTransferModel.getSelectedItem();
			if(htModel == null || !htModel.ht3d)
				return null;
			
			return new HeatTransfer3D(htModel.normalOnly, (UnitDouble) d_cellSize.getValue());
		}
		
		@SuppressWarnings("unchecked")
		public Pair<List<SurfLayer>,Double> layerData() {
			ArrayList<SurfLayer> layerList = new ArrayList<>(d_table.getRowCount());
			
			for (int i = 0; i < d_table.getRowCount(); i++) {
				// Make sure the row has component data
				if (d_table.getValueAt(i, 1) != null) {
					layerList.add(new SurfLayer((UnitDouble) d_table.getValueAt(i, 0),
										   (Collection<SurfLayer.SurfComponent>) d_table.getValueAt(i, 1)));
				}
			}
			
			Double layerDivide = null;
			// A layer divide larger than the number of kept rows is silently dropped (null) here,
			// while validateData rejects it; both compare against row counts, not thicknesses.
			if (d_layerDivideCB.isSelected() && (Double)d_layerDivideFld.getValue()<=layerList.size()) {
				layerDivide = (Double) d_layerDivideFld.getValue();
			}
			return new Pair<List<SurfLayer>,Double>(layerList,layerDivide);
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;

			// Rows that have a thickness or a material composition
			ArrayList<Integer> nonEmptyRows = new ArrayList<>();
			
			for(int i = 0; i < d_table.getRowCount(); i++) {
				Object thicknessObj = d_table.getValueAt(i, 0);
				Object matCompObject = d_table.getValueAt(i, 1);
				if (thicknessObj != null || matCompObject != null) {
					nonEmptyRows.add(i);
				}
			}
			
			String errorMessage = null;
			
			HeatTransfer3D.HeatTransferModel htModel = (HeatTransfer3D.HeatTransferModel) d_heatTransferModel.getSelectedItem();
			if(htModel == null)
				htModel = HeatTransfer3D.HeatTransferModel.DEFAULT;
			
			// Check if using only one layer
			if(htModel == HeatTransfer3D.HeatTransferModel.HT3D && nonEmptyRows.size() > 1) {
				errorMessage = String.format(Intl.intl("Only one Material Layer is allowed for the %s Heat Transfer Model."), htModel);
				
				nonEmptyRows = new ArrayList<>();
			}
			
			for (Integer row : nonEmptyRows) {
				Object thicknessObj = d_table.getValueAt(row, 0);
				Object matCompObject = d_table.getValueAt(row, 1);
				
				if (matCompObject == null) {
					errorMessage = Intl.intl("Material Composition is required.");
					break;
				}
				
				// If using this model, thicknesses cannot be defined
				if(htModel == HeatTransfer3D.HeatTransferModel.HT3D && thicknessObj != null) {
					errorMessage = String.format(Intl.intl("Thickness should be empty for the %s Heat Transfer Model."), htModel);
					break;
				}
				
				// If using these models, thicknesses must be defined
				if((htModel == HeatTransfer3D.HeatTransferModel.DEFAULT
						|| htModel == HeatTransfer3D.HeatTransferModel.HT3D_NORMAL_ONLY) && thicknessObj == null) {
					errorMessage = String.format(Intl.intl("Thickness is required for the %s Heat Transfer Model."), htModel);
					break;
				}
			}
			
			int numLayers = nonEmptyRows.size();
			// This check runs after the row loop and overwrites any earlier row error, so a layer
			// divide error is the one reported when both apply.
			if (d_layerDivideCB.isSelected() && (Double)d_layerDivideFld.getValue() > numLayers) {
				errorMessage = String.format(Intl.intl("Layer Divide must be less than or equal to %d (the number of layers)."), numLayers);
			}
			
			boolean isValid = (errorMessage == null);
			if (!isValid) {
				if (allowModify)
					d_tabs.setSelectedComponent(d_layersPanel);
				
				error(showWarn, errorMessage);
			}
			
			return isValid;
		}

		private void error(boolean show, String msg) {
			if (show)
				JOptionPane.showMessageDialog(this, msg, Intl.intl("Layer Error"), JOptionPane.ERROR_MESSAGE);
		}

		private class SurfLayersTable extends guiDefaultTableModel {
			private static final long serialVersionUID = -8986329050233327583L;

			@Override
			public String getColumnName(int col) {
				switch (col) {
				case 0:
					return String.format(Intl.intl("Thickness (%s)"), d_currentUS.getLengthUnit().toString());
				case 1:
					return Intl.intl("Material Composition");
				case 2:
					return Intl.intl("Edit");
				default:
					return null;
				}
			}
	
			@Override
			@SuppressWarnings({ "rawtypes" })
			public Class getColumnClass(int c) {
				switch (c) {
				case 0:
					return UnitDouble.class;
				case 1:
					return Collection.class;
				case 2:
					return String.class;
				default:
					assert false;
					return null;
				}
			}
	
			@Override
			public int getColumnCount() {
				return 3;
			}
		}

		private String sanitizeNameIfNeeded(String name) {
			// Names containing a space, ';', or ',' should be enclosed in escaped quotes
			String nastyChars = " ;,";
			boolean hit = false;
			for (char c : nastyChars.toCharArray()) {
				if (name.indexOf(c) != -1) {
					hit = true;
					break;
				}
			}
			return hit ? "\""+name+"\"" : name;
		}

		private String renderSCCollection(JTable table, int row, int col, Collection<SurfComponent> list) {
			StringBuffer buffer = new StringBuffer();
			if (list != null && list.size() > 0) {
				int m = 0;
				for (SurfComponent sc : list) {
					// Separator before every entry but the first; m only marks that one entry has
					// been written.
					if (m > 0) {
						buffer.append("; ");
					}

					buffer.append(Global.format(sc.d_massFraction) + " "
									 + sanitizeNameIfNeeded(sc.d_material.getName()));
					m = 2;
				}
			}
			return buffer.toString();
		}

		private Collection<SurfComponent> parseSCCollection(String text, MaterialManager matMgr) throws ParseException {
			Collection<SurfComponent> result = new ArrayList<>();
			List<String> toks = CSVLineParser.parse(text," ;","\"");
			// A lone token that names an existing material is taken as that material with mass
			// fraction 1.0; an unknown lone token falls through to the odd-count error.
			if (toks.size()==1) { // Try assuming user just forgot to assign a mass fraction to a material
								  // which happens to exactly match a valid material name
				String matName = toks.get(0);
				eltabex.domain.boundcond.mat.Material mat = matMgr.get(matName);
				if (mat!=null) {
					result.add(new SurfComponent(1.0,mat));
					return result;
				}
			}
			// Tokens are read as (fraction, material) pairs; with an odd count the last value is
			// left over and rejected after the loop. Example: "0.5 A; 0.5 B" gives two components,
			// "0.5 A 0.3" fails on 0.3.
			for (int i=0; i < toks.size()-1; i+=2) {
				String sVal = toks.get(i);
				String sMATL = toks.get(i+1);
				double value = Global.parseDouble(sVal);
				// Zero is rejected as well as values above one, so the accepted range is (0, 1].
				if (value<=0.0 || value>1.0) {
					throw new ParseException(Intl.intl("Mass fraction must range from 0 to 1."),0);
				}
				eltabex.domain.boundcond.mat.Material mat = matMgr.get(sMATL);
				if (mat==null) {
					throw new ParseException(String.format(Intl.intl("%1$s is not a valid material."), sMATL),0);
				}
				result.add(new SurfComponent(value,mat));
			}
			if (toks.size() % 2 == 1) {
				String lastVal = toks.get(toks.size()-1);
				throw new ParseException(String.format(Intl.intl("A material is needed after the value %1$s."), lastVal),0);
			}
			return result;
		}

		// Renderer for ensuring right justification of material collection.
		@SuppressWarnings({ "rawtypes", "unchecked" })
		private class SurfCompCollectionRenderer extends DefaultTableCellRenderer {
			private static final long serialVersionUID = 4314216411336090376L;

			public SurfCompCollectionRenderer() {
				setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
			}

			@Override
			public Component getTableCellRendererComponent(
					JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {

				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				Collection<SurfComponent> list = (Collection<SurfComponent>)value;
				setText(renderSCCollection(table,row,column,list));

				return comp;
			}
		}

		/**
		 * Draws the same button for every cell, taking the table's background so selected rows
		 * keep their highlight.
		 */
		private class EditCompRenderer extends DefaultTableCellRenderer {
			private static final long serialVersionUID = 863885343655302852L;

			private final JButton d_button;

			public EditCompRenderer() {
				d_button = new JButton(Intl.intl("Edit")+"...");
			}

			@Override
			public Component getTableCellRendererComponent(
					JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {

				Component comp = super.getTableCellRendererComponent(table, value,
															 isSelected, hasFocus, row, column);
				d_button.setBackground(comp.getBackground());
				return d_button;
			}
		}
		
	} /* 'LayersPanel' */

	public final static String LAYERS = Intl.intl("Material Layers");

	private final SurfaceManager d_surfMgr;
	private final MaterialManager d_matMgr;

	// The EltaBex system units are used to format user interface text
	// that displays values and units
	private UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

}
