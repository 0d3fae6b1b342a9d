/*
 * Swing editor panel that shows one ModelCheck and writes edits back into it. A type combo box
 * switches between surface and record checks, and two consumers show or hide the matching controls
 * and mark the panel modified. init copies a check into the widgets and clears the modified flag.
 * preview validates and then writes straight into the given check, while commit passes the same
 * write to the application's task manager as a one-time task. Record checks keep their filters in
 * an inner table that links the Op and Record columns across AND rows and picks cell editors and
 * renderers from the record specs of the active major version.
 */
package eltabex.gui.auditing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import eltabex.FDSVersion;
import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.auditing.FilterFactory;
import eltabex.domain.auditing.ICheckDesc;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckFilter;
import eltabex.domain.auditing.RecordCheckDesc;
import eltabex.domain.auditing.ResultContainsCondition;
import eltabex.domain.auditing.ResultsEmptyCondition;
import eltabex.domain.auditing.SurfaceCheckDesc;
import eltabex.gui.boundcond.SurfacePanel;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Global;
import thunderheadeng.util.Task;

/**
 * Contains the base GUI panel for a single model check.
 * Order:
 * +Model Check Name
 * +Description
 * +Type (Surface/Record)
 * +Surface Model Check: Max HRR, Max vel, Max vol
 * Record Model Check: Filter Conditions
 */
public class ModelCheckEditor extends guiPanel implements IEditor<ModelCheck> {

	private static final long serialVersionUID = 1274617741602977042L;

	/**
	 * Read-only display of the check's name. init fills it, but saveCheck never writes it back.
	 */
	private final guiTextField d_checkID;
	private final guiTextField d_desc;
	
	/**
	 * Holds the two pass-condition IDs. saveCheck compares the selected string against those same
	 * constants to choose the condition object.
	 */
	private JComboBox d_resultCB;
	private final guiComboBox<String> d_checkType;
	private final guiComboBox<String> d_surfType;
	/**
	 * Shows or hides the surface or record controls for a type string. Any string other than
	 * SURFACE_CHECK gets the record layout.
	 */
	private final Consumer<String> d_updateCheckType;
	/**
	 * Shows or hides the surface option checkboxes for a surface type string.
	 */
	private final Consumer<String> d_updateSurfaceType;
	private final guiCheckBox d_hrrCheck;
	private final guiCheckBox d_flowVol;
	private final guiCheckBox d_flowVel;
	
	/**
	 * Filter rows for record checks. Field and Value editors are built per row from the spec of
	 * the row's record.
	 */
	private ModelFilterTable d_table;
	
	/**
	 * These localized strings are both the combo items and the keys that init and saveCheck
	 * compare, so the displayed text is what gets matched.
	 */
	public static final String SURFACE_CHECK = Intl.intl("Surface");
	public static final String RECORD_CHECK = Intl.intl("Record");

	public ModelCheckEditor() {
		
		// Setup general layout for editor
		setLayout(new MigLayout("hidemode 3, fillx, insets 0, gap 6"));
		
		// Setup general layout for model check properties
		guiPanel modelCheckPanel = new guiPanel(new MigLayout("hidemode 3, fillx, insets 0, gap 6", "[min!][]"));

		// Setup the ID field so its easy to see the check id number
		guiLabel labCheckID = new guiLabel(Intl.intl("Check ID:"));
		labCheckID.setToolTipText(Intl.intl("ID"));
		d_checkID = new guiTextField();
		d_checkID.setEditable(false);
		
		// Setup the description label and text field
		guiLabel labFYI = new guiLabel(Intl.intl("Description:"));
		labFYI.setToolTipText(Intl.intl("Description"));
		d_desc = new guiTextField();
		
		// Setup the result condition action
		guiLabel labResultCondition = new guiLabel(Intl.intl("Pass Condition:"));
		labResultCondition.setToolTipText(Intl.intl("Defines whether the test will pass with at least one record found or if none are found"));
		
		ArrayList<String> conditions = new ArrayList<>();
		conditions.add(ResultContainsCondition.RESULTS_CONTAIN);
		conditions.add(ResultsEmptyCondition.RESULTS_EMPTY);
		d_resultCB = new JComboBox(conditions.toArray());
		
		// Setup check type action
		guiLabel typeLabel = new guiLabel(Intl.intl("Model Check Type:"));
		typeLabel.setToolTipText(Intl.intl("Type of Model Check"));
		d_checkType = new guiComboBox(new String[] {SURFACE_CHECK,RECORD_CHECK});

		
		// Setup the filter table so items can be filtered
		guiLabel labTable = new guiLabel(Intl.intl("Filters:"));
		labTable.setToolTipText(Intl.intl("Model records will be filtered by this criteria."));
		
		guiDefaultTableModel model = new guiDefaultTableModel(0, 5, true, Integer.MAX_VALUE, false, 5);
		d_table = new ModelFilterTable(model,
				new String[] {
						Intl.intl("Op"),
						Intl.intl("Record"),
						Intl.intl("Field"), Intl.intl("Condition"),
						Intl.intl("Value") },
				new Class[] { ModelCheck.Op.class, String.class,
						String.class, ModelCheck.Condition.class, String.class });
		
		// Op Column
		JComboBox opBox = new JComboBox(ModelCheck.Op.values());
		// Every Op value is offered, but row 0's Op cell is never editable, and
		// ModelFilterTable.setValueAt always stores null there.
		d_table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(opBox));
		
		// Key Column
		ArrayList al = new ArrayList(getRecordSpecs().keySet());
		Collections.sort(al);
		JComboBox recordBox = new JComboBox(al.toArray());
		d_table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(recordBox));
		
		// Condition column
		JComboBox conBox = new JComboBox(ModelCheck.Condition.values());
		// Field (column 2) and Value (column 4) get no fixed editor here.
		// ModelFilterTable.getCellEditor builds them per row.
		d_table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(conBox));
		
		guiTableEditor editor = new guiTableEditor(d_table, 22);
		d_table.setPreferredScrollableViewportSize(new Dimension(400, editor.getPreferredSize().height));
		
		modelCheckPanel.add(labCheckID);
		modelCheckPanel.add(d_checkID, "growx, wrap");
		
		modelCheckPanel.add(labFYI);
		modelCheckPanel.add(d_desc, "growx, wrap");
		
		modelCheckPanel.add(typeLabel);
		modelCheckPanel.add(d_checkType, "wrap, width 100");
		
		modelCheckPanel.add(labResultCondition);
		modelCheckPanel.add(d_resultCB, "wrap");
		
		// saveCheck maps these items to SurfaceCheckDesc.Type, with BURNER becoming HRR.
		d_surfType = new guiComboBox();
		d_surfType.addItem(SurfacePanel.BURNER);
		d_surfType.addItem(SurfacePanel.SUPPLY);
		d_surfType.addItem(SurfacePanel.EXHAUST);
		
		guiLabel surfTypeLabel = new guiLabel(Intl.intl("Surface Type: "));
		
		modelCheckPanel.add(surfTypeLabel);
		modelCheckPanel.add(d_surfType, "wrap, width 100");

		add(modelCheckPanel, "grow, wrap");
		add(labTable, "wrap");
		add(editor, "span 2, grow, wrap");
		
		guiPanel surfPanel = new guiPanel(new MigLayout("hidemode 3"));
		d_hrrCheck = new guiCheckBox(Intl.intl("Calculate total maximum HRR per applicable surface."));
		d_flowVol = new guiCheckBox(Intl.intl("Calculate total maximum flow volume per applicable surface."));
		d_flowVel = new guiCheckBox(Intl.intl("Calculate maximum flow velocity per applicable surface."));
		
		surfPanel.add(d_hrrCheck, "wrap");
		surfPanel.add(d_flowVol, "wrap");
		surfPanel.add(d_flowVel, "wrap");
		add(surfPanel);

		// A surface check hides the filter table and pass condition and shows the surface type and
		// option checkboxes. A record check shows the reverse.
		d_updateCheckType = (check) -> {
			if (check.equals(SURFACE_CHECK)) {
				labTable.setVisible(false);
				editor.setVisible(false);
				surfPanel.setVisible(true);
				surfTypeLabel.setVisible(true);
				d_surfType.setVisible(true);
				labResultCondition.setVisible(false);
				d_resultCB.setVisible(false);
			} else {
				labTable.setVisible(true);
				editor.setVisible(true);
				surfPanel.setVisible(false);
				surfTypeLabel.setVisible(false);
				d_surfType.setVisible(false);
				labResultCondition.setVisible(true);
				d_resultCB.setVisible(true);
			}
			setModified(true);
		};
		
		// BURNER shows only the HRR option. SUPPLY and EXHAUST show the flow volume and flow
		// velocity options instead.
		d_updateSurfaceType = (String s) -> {
			if (s.equals(SurfacePanel.BURNER)) {
				d_hrrCheck.setVisible(true);
				d_flowVol.setVisible(false);
				d_flowVel.setVisible(false);
			} else {
				d_hrrCheck.setVisible(false);
				d_flowVol.setVisible(true);
				d_flowVel.setVisible(true);
			}
			setModified(true);
		};
		
		// Swing fires this listener for both the deselected and the selected item, so the consumer
		// runs twice and the last run uses the new selection. Table rows are cleared on every type
		// change, including those caused by init.
		d_checkType.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				d_updateCheckType.accept((String)e.getItem());
				d_table.clearRows();
					
			}
		});
		
		d_surfType.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				d_updateSurfaceType.accept((String)e.getItem());
				
			}
		});
		
		// Listeners fire only on changes, so the initial defaults are applied by hand to sync
		// visibility with the starting selections.
		d_updateSurfaceType.accept(d_surfType.getSelectedItem());
		d_updateCheckType.accept(d_checkType.getSelectedItem());
		
		d_resultCB.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				setModified(true);
			}
		});
		
		// The panel stays disabled until init gets a non-null check. Modified is reset because the
		// two consumer calls above set it to true.
		this.setEnabled(false);
		this.setModified(false);

	}
	
	@Override
	public void init(ModelCheck mc) {
		
		// A null check only disables the panel and leaves the widget contents as they were.
		setEnabled(mc != null);
		
		if (mc != null) {
			
			if (mc.getCheckDesc() instanceof SurfaceCheckDesc) {
				
				SurfaceCheckDesc smc = (SurfaceCheckDesc) mc.getCheckDesc();
				// Changing the selection fires the type listener, which clears table rows and sets
				// modified. That is why the flag is reset at the end of init.
				d_checkType.setSelectedItem(SURFACE_CHECK);
				
				// Any type other than EXHAUST or SUPPLY is shown as BURNER.
				if (smc.getType().equals(SurfaceCheckDesc.Type.EXHAUST)) {
					d_surfType.setSelectedItem(SurfacePanel.EXHAUST);
				} else if (smc.getType().equals(SurfaceCheckDesc.Type.SUPPLY)) {
					d_surfType.setSelectedItem(SurfacePanel.SUPPLY);
				} else {
					d_surfType.setSelectedItem(SurfacePanel.BURNER);
				}
				
				d_hrrCheck.setSelected(smc.d_maxHrr); 
				d_flowVol.setSelected(smc.d_maxVol);
				d_flowVel.setSelected(smc.d_maxVel);
				
			} else {
				d_checkType.setSelectedItem(RECORD_CHECK);
			}
						
			d_checkID.setText(mc.getName());
			d_desc.setText(mc.getDescription());
			d_desc.setEnabled(true);
			String rc = mc.getResultCondition().getID();
			// On a non-editable JComboBox, an ID that is not in the list leaves the current
			// selection unchanged.
			d_resultCB.setSelectedItem(rc);
			
			
			if (mc.getCheckDesc() instanceof RecordCheckDesc) {
				RecordCheckDesc rcd = (RecordCheckDesc) mc.getCheckDesc();
					
				// Rows are cleared so a check with fewer filters does not keep stale rows from the
				// previous one.
				d_table.clearRows();
					
				ArrayList<ModelCheckFilter> filters = rcd.getFilters();
				if (filters.size() > 0) {
					((guiDefaultTableModel) d_table.getModel()).setRowCount(filters.size());
					
					for (int i = 0; i < filters.size(); i++) {
							
						ModelCheckFilter f = filters.get(i);
						// Values go through ModelFilterTable.setValueAt in column order. Setting
						// Record clears Field and Value, and setting Field resets Value to the
						// field's default. Both are then overwritten by the stored field and value
						// written after them.
						d_table.setValueAt(f.getOp(), i, 0);
						d_table.setValueAt(f.getRecord(), i, 1);
						d_table.setValueAt(f.getField(), i, 2);
						d_table.setValueAt(f.getCondition(), i, 3);
						d_table.setValueAt(f.getValue(), i, 4);
							
					}
					
				}
				
			}
			
			setModified(false);
			
		}		
		
	}

	@Override
	public ModelCheck preview(ModelCheck mc) {
		// If validation fails, mc is left untouched and null is returned. Otherwise the widget
		// state is written into the same object, which is then returned.
		if(!validateData(false, false))return null;
		
		saveCheck(mc);
		
		return mc;
	}

	@Override
	public ModelCheck commit(final ModelCheck dataObj) {
		// Assertions run only when the JVM enables them. Otherwise a null or unmodified call
		// proceeds.
		assert dataObj != null;
		assert isModified();
		
		// Create deferred task to perform edits on model check
		Task t = new AOneTimeTask() {
			@Override
			public void run() {
				saveCheck(dataObj);
			}
		};
		// Execute task
		EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Check"));

		setModified(false);
		return dataObj;
	}

	protected void saveCheck(ModelCheck dataObj) {

		// Changing the check kind replaces the descriptor with a fresh one, and a record
		// descriptor starts with an empty filter list. Keeping the same kind reuses the existing
		// descriptor.
		ICheckDesc mcDesc = dataObj.getCheckDesc();
		
		String checkType = d_checkType.getSelectedItem();
		
		if (checkType.equals(SURFACE_CHECK)) {
			if (mcDesc instanceof RecordCheckDesc) 
				dataObj.setCheckDesc(new SurfaceCheckDesc());
		}
		
		if (checkType.equals(RECORD_CHECK)) {
			if (mcDesc instanceof SurfaceCheckDesc) 
				dataObj.setCheckDesc(new RecordCheckDesc(new ArrayList<ModelCheckFilter>()));
		}
		
		dataObj.setDescription(d_desc.getText());
		
		String condition = d_resultCB.getSelectedItem().toString();
		
		// If the selected string matches neither constant, the stored result condition is left
		// unchanged.
		if (condition.equals(ResultsEmptyCondition.RESULTS_EMPTY)) dataObj.setResultCondition(new ResultsEmptyCondition());
		else if (condition.equals(ResultContainsCondition.RESULTS_CONTAIN)) dataObj.setResultCondition(new ResultContainsCondition());
	
		
		if (dataObj.getCheckDesc() instanceof SurfaceCheckDesc) {
			
			SurfaceCheckDesc surfaceCheck = (SurfaceCheckDesc) dataObj.getCheckDesc();
			
			String type = d_surfType.getSelectedItem();
			// The three separate ifs mean an unmatched type string leaves the descriptor's type
			// unchanged.
			if (type.equals(SurfacePanel.BURNER)) surfaceCheck.setType(SurfaceCheckDesc.Type.HRR);
			if (type.equals(SurfacePanel.EXHAUST)) surfaceCheck.setType(SurfaceCheckDesc.Type.EXHAUST);
			if (type.equals(SurfacePanel.SUPPLY)) surfaceCheck.setType(SurfaceCheckDesc.Type.SUPPLY);
			
			surfaceCheck.setOptions(d_hrrCheck.isSelected(), d_flowVol.isSelected(), d_flowVel.isSelected());
			

		}
		
		if (dataObj.getCheckDesc() instanceof RecordCheckDesc) {
			
			RecordCheckDesc rcd = (RecordCheckDesc) dataObj.getCheckDesc();

			// The table keeps one trailing blank row for entry, so the last row is left out; with
			// 3 rows, rows 0 and 1 become filters. If only that blank row exists, the stored
			// filter list is cleared.
			int numRows = d_table.getRowCount() - 1;
	
			if (numRows >= 0) {
				
				ArrayList<ModelCheckFilter> checkFilters = new ArrayList<>();
					
				for (int row = 0; row < numRows; row++) {
						
					// Each filter's value is converted according to the class of its field spec.
					// See createCheckFilter.
					ModelCheckFilter mcf = d_table.createCheckFilter(row);
						
					checkFilters.add(mcf);
				}
				
				rcd.setFilters(checkFilters);
				
			}
					
		}
		
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
	
	/**
	 * Filter table in which row 0 has no operator and each AND row shares the record of the row
	 * above. The setValueAt override keeps those links up to date as cells change.
	 */
	private class ModelFilterTable extends guiTable {

		public ModelFilterTable(guiDefaultTableModel model,
				String[] columnHeaders, Class[] columnClasses) {

			super(model, 24);
			setNullValuesAllowed(true);

			// Headers and classes are paired by index, so unequal lengths are rejected before any
			// column is configured.
			if (columnHeaders.length != columnClasses.length)
				throw new IllegalArgumentException(
						"Must have same number of column headers as column classes.");

			setModel(model);
			TableColumnModel tcm = getColumnModel();

			for (int i = 0; i < columnHeaders.length; i++) {
				tcm.getColumn(i).setHeaderValue(columnHeaders[i]);
				model.setColumnClass(i, columnClasses[i]);
			}

		}

		@Override
		public boolean isCellEditable(int row, int col) {

			// Row 0 has no Op. On later rows, an AND row's Record cell is locked because
			// setValueAt copies it from the row above.
			if (row == 0 && col == 0)
				return false;

			if (row > 0) {
				if (getValueAt(row, 0) == ModelCheck.Op.AND && col == 1)
					return false;
			}

			return true;
		}
		
		@Override
		public void setValueAt(Object oldvalue, int row, int column) {
			// A worked case: row 0 has record A, and row 1's Op is set to AND. Row 1's record then
			// becomes A through the recursive call. That call copies A down the AND rows below and
			// blanks row 1's Field and Value. The outer call then continues with column 1 and runs
			// the same copy and blanking once more.
			Object value = oldvalue;
			// Top of table, null out first cell of Op column
			if (row == 0 && column == 0) {
				value = null;
			}

			super.setValueAt(value, row, column);

			// AND operation, copy record value from the row above.
			if (row > 0 && column == 0) {
				if (value == ModelCheck.Op.AND) {
					value = getValueAt(row - 1, 1);
					column = 1;
					setValueAt(value, row, column);
				}
			}
			// If record key value changed, copy it down to any adjacent AND
			// records
			if (column == 1 && value != null) {
				int i;
				// The copy stops at the first row whose Op is not AND. Each recursive call also
				// walks its own rows below, so a chain of AND rows all receive the record.
				for (i = row + 1; i < getRowCount()
						&& getValueAt(i, 0) == ModelCheck.Op.AND; i++) {
					setValueAt(value, i, 1);
				}
				// Clear out field and value to revalidate value resets for newly selected record
				super.setValueAt("", row, 2);
				super.setValueAt("", row, 4);	
			}

			// If field key value changed, reset value to the default field value
			if (column == 2 && value != null) {
				// The field spec is looked up by record name and field name. If it has an
				// initialValue, that value replaces column 4; otherwise the old value stays.
				String record = getValueAt(row, 1).toString();
				FDSRecordSpec.Field f = getRecordSpecs().get(record).fields
						.get(value.toString());
				if (f.initialValue != null) {
					super.setValueAt(f.initialValue, row, 4);
				}
			}
		}
		
		@Override
		public TableCellEditor getCellEditor(int row, int column) {

			Object recordVal = getValueAt(row, 1);
			Object fieldVal = getValueAt(row, 2);

			// The field list is rebuilt and sorted on each call, so it always follows the row's
			// current record.
			if (column == 2 && recordVal != null) {
				ArrayList al = new ArrayList(getRecordSpecs().get(recordVal).fields
						.keySet());
				Collections.sort(al);
				JComboBox fieldBox = new JComboBox(al.toArray());
				return new DefaultCellEditor(fieldBox);
			}

			else if (column == 4 && recordVal != null && fieldVal != null) {
				FDSRecordSpec.Field f = getRecordSpecs().get(recordVal).fields
						.get(fieldVal);
				if (f == null) {
					return super.getCellEditor(row, column);
				}
				// The value editor is chosen by the field's declared class. Other classes, or a
				// field name not in the spec, fall back to the default editor.
				if (f.clazz == UnitDouble.class) {
					FDSRecordSpec.UnitDoubleFld udf = (FDSRecordSpec.UnitDoubleFld) f;
					return new guiTable.UnitDoubleEditor(udf.unit);
				} else if (f.clazz == Double.class) {
					return new guiTable.guiDoubleEditor();
				} else if (f.clazz == Integer.class) {
					return new guiTable.guiIntegerEditor();
				} else if (f.clazz == Boolean.class) {
					return new guiTable.guiBooleanEditor();
				}
			}

			return super.getCellEditor(row, column);
		}

		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {

			Object recordVal = getValueAt(row, 1);
			Object fieldVal = getValueAt(row, 2);

			// Renderer choice mirrors getCellEditor. Every custom renderer here, including the
			// plain default for other classes, is left-aligned.
			if (column == 4 && recordVal != null && fieldVal != null) {

				FDSRecordSpec.Field f = getRecordSpecs().get(recordVal).fields
						.get(fieldVal);
				if (f == null) {
					return super.getCellRenderer(row, column);
				}
				DefaultTableCellRenderer r = null;

				if (f.clazz == UnitDouble.class) {
					FDSRecordSpec.UnitDoubleFld udf = (FDSRecordSpec.UnitDoubleFld) f;
					r = new guiTable.UnitDoubleRenderer(udf.unit);
				} else if (f.clazz == Double.class) {
					r = new guiTable.guiDoubleRenderer();
				} else if (f.clazz == Integer.class) {
					r = new guiTable.guiIntegerRenderer();
				} else if (f.clazz == Boolean.class) {
					r = new guiTable.guiBooleanRenderer();
				} else {
					r = new DefaultTableCellRenderer();
				}

				r.setHorizontalAlignment(SwingConstants.LEFT);

				return r;
			}

			return super.getCellRenderer(row, column);
		}

		private ModelCheckFilter createCheckFilter(int row) {

			ModelCheck.Op op = (ModelCheck.Op) d_table.getValueAt(row, 0);
			// Row 0 stores a null Op, so it is treated as AND.
			op = (op == null) ? ModelCheck.Op.AND : op;

			String record = (String) d_table.getValueAt(row, 1);
			String field = (String) d_table.getValueAt(row, 2);
			ModelCheck.Condition condition = (ModelCheck.Condition) d_table
					.getValueAt(row, 3);
			Object value = d_table.getValueAt(row, 4);

			FDSRecordSpec.Field f = getRecordSpecs().get(record).fields
					.get(field);

			if (f.clazz == UnitDouble.class) {

				// parse out the unit double
				UnitDouble ud = parseUnitDoubleVal(value, f);

				return FilterFactory.create(op, record, field, condition, ud);

			} else if (f.clazz == Double.class) {

				// Double and Integer values are parsed from the cell's string form.
				Double d = Double.parseDouble(value.toString());

				return FilterFactory.create(op, record, field, condition, d);

			} else if (f.clazz == Integer.class) {

				int i = Integer.parseInt(value.toString());

				return FilterFactory
						.create(op, record, field, condition, Integer.valueOf(i));

			} else if (f.clazz == Boolean.class) {

				// Boolean.parseBoolean gives true only for "true" in any case. For example, "TRUE"
				// gives true, but "yes" or "1" give false.
				boolean b = Boolean.parseBoolean(value.toString());

				return FilterFactory
						.create(op, record, field, condition, Boolean.valueOf(b));

			} else {

				return FilterFactory.create(op, record, field, condition, value.toString());

			}

		}

		private UnitDouble parseUnitDoubleVal(Object value,
				FDSRecordSpec.Field f) {

			// Any failure, including the cast to UnitDoubleFld, makes this return null, and
			// createCheckFilter passes that null on to FilterFactory.
			try {
				FDSRecordSpec.UnitDoubleFld udf = (FDSRecordSpec.UnitDoubleFld) f;
				return Global.parseUnitDouble(value.toString(), udf.unit);
			} catch (Throwable t) {
				return null;
			}

		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			boolean valid = false;
			
			//Validates based off existing cell validation
			// and other conditions
			valid = super.validateData(showWarn, allowModify);
			if (!valid) return false;
			
			TableModel model = getModel();
			String msg;
			
			// Scans row by row and flags only the first null cell it finds. An empty string is not
			// null, so cells blanked by setValueAt pass this check.
			for (int row = 0; row < model.getRowCount(); row++) {
				for (int col = 0; col < model.getColumnCount(); col++) {

					// Every blank cell fails validation except the fixed Op cell at row 0,
					// column 0.
					if (model.getValueAt(row, col) == null 
							&& !(row == 0 && col == 0)) {
						msg = String.format(thunderheadeng.Intl.intl("Error: Blank value in cell, [%s]."), formatCellName(row, col));
						flagInvalidCell(row, col, showWarn, allowModify, msg);
						return false;
					}
				}
			}
			
			return true;
		}

		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int row,
				int column) {
			Component c = super.prepareRenderer(renderer, row, column);
			// Cells that cannot be edited, such as row 0's Op and the Record cell of AND rows, are
			// drawn disabled.
			c.setEnabled(isCellEditable(row, column));
			return c;
		}
		
	}

	private Map<String, FDSRecordSpec> getRecordSpecs() {

		// Major version 7 uses FDS7Const. Every other major version, lower or higher, uses
		// FDS6Const. Editors, renderers and filter creation call this each time, so they follow
		// the current setting, while the Record combo keeps the list read at construction.
		FDSVersion fdsVersion = EltaBex.getApp().getFDSCompability();
		
		if (fdsVersion.major == 7) {
			return FDS7Const.getRecordSpecs();
		} else {
			return FDS6Const.getRecordSpecs();
		}
		
	}

}
