package eltabex.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import eltabex.Intl;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.BitOptions;

/**
 * Multi-record capable custom FDS panel.
 * 
 */
public class CustomFDSPanel extends guiPanel implements Modifiable {

    /**
     * Serialization
     */
    private static final long serialVersionUID = 967771464268406086L;
    /**
     * Flag for GUI to include option to always write record
     */
    public static final int FORCE_WRITE = 0x1;
    /**
     * Flag for GUI to have title displayed
     */
    public static final int DISPLAY_TITLE = 0x2;
    /**
     * Flag for GUI to have a inset border around panel
     */
    public static final int INSET_BORDER = 0x4;

    /**
     * <multiple> placeholder for rows that have different values
     */
    private final String MULTIPLE = Intl.intl("<multiple>");

    // Options
    private final BitOptions d_options;
   
    //widgets
    private guiTable d_table;
    /**
     * Checkbox widget for the force-write option; the option's panel is built in
     * populateAdvancedObjPanels and kept in d_advancedProps.
     */
    private guiCheckBox d_forceWrite;

    //implicit type when GUI only contains one record type
    private String d_implicitRecordType;

    /**
     * Advanced option panels keyed by option flag (for example FORCE_WRITE). The map is cleared
     * and rebuilt every time initGui runs, so any panel reference held elsewhere goes stale after
     * a reload.
     */
    private Map<Integer, AAdvancedObjPanel> d_advancedProps;
    
    //current state
    private Set<String> d_loadedTypes = Collections.emptySet();

    /**
     * Create a new CustomFDS panel
     * @param options bitmask of BitOptions
     */
    public CustomFDSPanel(int options) {
        d_advancedProps = new LinkedHashMap<>();
        d_options = new BitOptions(options);
        // Starts with no record types, which gives the two-column Name/Value table with no
        // implicit type. Until load or setTypes runs, save() drops every row because the type is
        // null.
        initGui(Collections.EMPTY_SET, d_options);
    }
    
    /**
     * Clear records from GUI and reset modified flag
     */
    public void clear() {
        // The table is checked for null because clear() can run before initGui has built it.
        if (d_table != null)
            ((guiDefaultTableModel) d_table.getModel()).setRowCount(0);
        setModified(false);
    }

    /**
     * Initialize the GUI for the specified record types/options
     * @param recordTypes
     * @param options 
     */
    protected void initGui(Set<String> recordTypes, BitOptions options) {
        //reset GUI
        removeAll();
        
        // A Record column appears only when more than one type is loaded. With zero or one type
        // the table keeps two columns, and the single type (or null) becomes implicit. Both load()
        // and save() decide which layout is in use from the column count.
        if (recordTypes.size() > 1) {
            //custom record selector
            d_table = guiTableUtil.fixedColumnTable(new String[]{
                        Intl.intl("Record"),
                        Intl.intl("Name"),
                        Intl.intl("Value")
                    },
                    new Class[]{
                        String.class,
                        String.class,
                        String.class});
            // Limits the Record column's cells to the loaded types.
            d_table.setColumnOptions(0, recordTypes);
            // Null here tells save() to read each row's type from the Record column.
            d_implicitRecordType = null;
            
        } else {
            // With an empty set there is no implicit type, so save() ignores every row.
            d_implicitRecordType = !recordTypes.isEmpty()
                                    ? recordTypes.iterator().next()
                                    : null;
            d_table = guiTableUtil.fixedColumnTable(new String[]{
                        Intl.intl("Name"),
                        Intl.intl("Value")
                    },
                    new Class[]{
                        String.class,
                        String.class});
        }

        guiTableEditor editor = new guiTableEditor(d_table, 22);
        // if table is wedged into scroll pane the preferred size will not show all rows/buttons
        d_table.getParent().setPreferredSize(new Dimension(150, 1)); // hack - force bigger
        d_table.setPreferredScrollableViewportSize(new Dimension(150, editor.getPreferredSize().height)); // hack - force bigger
        
        // Layout GUI
        GridBagHelper gb = new GridBagHelper(this, options.get(INSET_BORDER));
        if(options.get(DISPLAY_TITLE)) {
            // Builds a comma list for the title, for example {OBST, VENT} gives "OBST,VENT". The
            // order follows the set's iteration order.
            String recordTypesDesc = "";
            for(String rt : recordTypes) {
                if (!recordTypesDesc.isEmpty()) {
                    recordTypesDesc += ",";
                }
                recordTypesDesc += rt;
            }
            String title = String.format(Intl.intl("Additional Fields (%s)"), recordTypesDesc);
            
            gb.addFilledRow(new TitleSeparator(title));
            gb.indent();
        }

        // Clears the option panels and builds new ones for these options, so panels from an
        // earlier initGui never remain in the map.
        d_advancedProps.clear();
        populateAdvancedObjPanels(options);
        
        if (options.get(FORCE_WRITE)) {
            // Only present when FORCE_WRITE is set, because populateAdvancedObjPanels has just
            // created that panel.
            gb.addRow(d_advancedProps.get(FORCE_WRITE));
        }
        gb.addRow(
                editor,
                new double[]{1, 1},
                new int[]{0, 0}
        );
        gb.finalizeRows();
    }
    
    /**
     * Get the record types currently loaded in GUI
     * @return 
     */
    public Set<String> getLoadedTypes() {
        return d_loadedTypes;
    }
    
    /**
     * Load custom fds props of the specified objects
     * @param objs 
     */
    public void load(ICustomFDSPropsContainer... objs) {
        // Delegates to the collection overload with no advanced options.
        load(Arrays.asList(objs));
    }

    /**
     * Load custom fds props of the specified objects
     * @param objs
     */
    public void load(Collection<? extends ICustomFDSPropsContainer> objs) {
        load(objs, new AdvPropWrapper[0]);
    }
    
    /**
     * Load custom fds props of the specified objects
     * @param objs
     * @param advanced advanced objects to load as well
     */
    public void load(Collection<? extends ICustomFDSPropsContainer> objs, AdvPropWrapper... advanced) {
        // Merges the objects' props per type; a key whose values differ between objects holds
        // MULTIPLE.
        Map<String, Map<String, String>> allProps = mergeProps(objs);
        d_loadedTypes = new HashSet<>(allProps.keySet());

        //initialize the GUI to show all our types (or implicit type)
        initGui(d_loadedTypes, new BitOptions(d_options.getRaw() | getAdvOptions(advanced))); 
        
        //load props into GUI
        allProps.entrySet().stream()
                .forEachOrdered(e -> load(e.getKey(), e.getValue()));
        
        //load advanced objects
        loadAdvancedObjPanels(advanced);
    }
    
    /**
     * Set the object types that should be displayed. This is the first filter
     * applied when displaying the data in the GUI. If a type isnt in this
     * then it will be hidden immediately and its modified contents lost.
     * 
     * Types CAN be added but will be immediately hidden until the GUI contents
     * are committed to some ICustomFDSPropsContainer objects. However, you
     * have to ensure that all types needed for the selected objects are in
     * this list.
     * 
     * @param types
     * @return true if modified table data has been hidden by changing the
     * object types
     */
    public boolean setTypes(Collection<String> types) {
        //types belonging to objects
        //CustomFDSProps are hidden by GUI when io filter objects change
        Set<String> newTypes = new HashSet<>(types);
        
        // Set equality ignores order, so passing the same types again leaves the table untouched.
        if (newTypes.equals(d_loadedTypes)) {
            //nothing to do
            return false;
        }
        
        // Reads the current table before initGui throws it away. MULTIPLE entries are kept, so
        // cells the user never edited stay undetermined.
        Map<String, Map<String, String>> allProps = save();
        //if we are only showing a single type then the table's model type
        //will be null, however that doesn't mean we don't have contents
        boolean modified = allProps.values().stream()
                .anyMatch(m -> !m.isEmpty());
        
        //remove unused properties if cancel, then execute would lose existing
        allProps.keySet().retainAll(newTypes);
        // Captured before initGui and load(type, props), because both reset the modified flag
        // through setModified(false).
        boolean pmodified = isModified();
        
        //keep the advanced options and their current values across the rebuild
        int advOptions = 0;
        Map<Integer, Object> advValues = new LinkedHashMap<>();
        for (Integer opt : d_advancedProps.keySet()) {
            advOptions |= opt;
            advValues.put(opt, getAdvancedObjValue(opt));
        }
        
        initGui(newTypes, new BitOptions(d_options.getRaw() | advOptions));
        
        allProps.entrySet().stream()
                .forEachOrdered(e -> load(e.getKey(), e.getValue()));
        
        advValues.forEach((opt, val) -> d_advancedProps.get(opt).load(val));
        
        d_loadedTypes = newTypes;
        
        if (pmodified) {
            //ensure modified state is restored
            setModified(true);
        }
        
        return modified;
    }
    
    /**
     * Builds type -> (key -> value) over all objects. A value stays concrete only when every
     * object that has the type holds the same value for that key. A key that is missing from some
     * object, or differs between objects, becomes MULTIPLE.
     */
    private Map<String, Map<String, String>> mergeProps(
                                Collection<? extends ICustomFDSPropsContainer> objs) {
        Map<String, Map<String, String>> allProps = new LinkedHashMap<>();
        // A fresh "" literal would be the same interned instance, which is why comparing by
        // identity against it works below. A real value that equals the literal "" would also
        // count as undetermined.
        final String UNDETERMINED = "";

        //populate initial props with all keys possible, set values to UNDETERMINED
        Function<String, Map<String, String>> absentMapper = 
                key -> new LinkedHashMap<>(1);
        for (ICustomFDSPropsContainer obj : objs) {
            Collection<String> otypes = obj.getCustomFDSTypes();
            for (String otype : otypes) {
                //build set of all possible keys for the types across all objs
                Map<String, String> tprops =
                        allProps.computeIfAbsent(otype, absentMapper);

                CustomFDSProps cprops = obj.getCustomFDSProps(otype);
                for (Map.Entry<String, String> entry
                        : cprops.getProps().entrySet()) {
                    // The first pass only collects the union of keys per type. Values are filled
                    // in during the second pass.
                    tprops.put(entry.getKey(), UNDETERMINED);
                }
            }
        }

        //initially all types are open
        Set<String> openTypes = new HashSet<>(allProps.keySet());
        for (ICustomFDSPropsContainer obj : objs) {
            Collection<String> otypes = obj.getCustomFDSTypes();

            // A type closes once every key is MULTIPLE, because further objects cannot change it.
            // The loop stops early when all types are closed.
            for (Iterator<String> it = openTypes.iterator(); 
                            it.hasNext();) {
                String rtype = it.next();
                if (!otypes.contains(rtype)) {
                    //we aren't interested because obj doesnt have our type
                    continue;
                }

                int multipleCount = 0;
                Map<String, String> mprops = allProps.get(rtype);
                Map<String, String> oprops
                        = obj.getCustomFDSProps(rtype).getProps();

                for (Map.Entry<String, String> entry : mprops.entrySet()) {
                    //get the current value
                    String mval = entry.getValue();
                 
                    // Identity comparison against the localized MULTIPLE instance, which keeps it
                    // distinct from user text that happens to read the same.
                    if (mval == MULTIPLE) {
                        //save value has been determined, multiple values are ok
                        multipleCount++;
                        continue;
                    }

                    //get value from object
                    String oval = oprops.get(entry.getKey());
                    
                    // The first object that holds a key sets its value. Later objects must match
                    // it, otherwise the key becomes MULTIPLE. A key absent from an object also
                    // becomes MULTIPLE.
                    if ((oval != null) && (mval == UNDETERMINED)) {
                        //sync value with obj, nothing to check thereafter
                        entry.setValue(oval);
                    } else if ((oval != null) && oval.equals(mval)) {
                        //nothing to do, value matches save value
                    } else {
                        //value differs from saved value, mark as multiple
                        entry.setValue(MULTIPLE);
                        multipleCount++;
                    }
                }

                // Counts keys that were already MULTIPLE as well as keys just marked, so the type
                // closes only when all keys are MULTIPLE. An empty type closes immediately because
                // 0 == 0.
                if (multipleCount == mprops.size()) {
                    //we know all values have been checked for all keys, closed
                    it.remove();
                }
            }

            if (openTypes.isEmpty()) {
                //we've checked all possible types, sufficient solution found
                break;
            }
        }
        
        return allProps;
    }

    /**
     * Load a record of particular type into the GUI, internal use
     *
     * @param recordType
     * @param props
     */
    protected void load(String recordType, Map<String, String> props) {
        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        // Appends after the existing rows, so several calls stack each type's rows in one table.
        // setValueAt beyond the last row assumes the model grows as needed.
        int row = model.getRowCount(); //assume we'll never add again by deletion

        for (Map.Entry<String, String> entry : props.entrySet()) {
            int col = 0;

            // Three columns means the Record selector layout, so the type goes into column 0.
            if (d_table.getColumnCount() == 3) {
                // custom record selector
                model.setValueAt(recordType, row, col++);
            } 
            
            model.setValueAt(entry.getKey(), row, col++);
            model.setValueAt(entry.getValue(), row, col++);

            ++row;
        }
        
        // Filling the table is not a user edit, so the modified flag is cleared.
        setModified(false);
    }

    /**
     * Save the loaded records into the specified list/set/array of objects
     * @param objs 
     */
    public void save(ICustomFDSPropsContainer... objs) {
        save(Arrays.asList(objs));
    }

    /**
     * Save the loaded records into the specified list/set/array of objects
     * @param objs 
     */
    public void save(Collection<? extends ICustomFDSPropsContainer> objs) {
        // Without edits nothing is written, which also leaves force-write untouched.
        if(!isModified()) {
            //no changes present
            return;
        }
        
        //save GUI (i.e. merged) contents into complete maps of CustomFDSProp
        Map<String, Map<String, String>> allProps = save();
        
        //copy out our complete types from the loaded (multi-) types
        Set<String> completeTypes = new HashSet<>();
        allProps.forEach((rtype, props) -> {
            // A type is complete when no key is MULTIPLE. Its map can then replace each object's
            // props whole.
            if (props.values().stream().allMatch(v -> v != MULTIPLE)) {
                completeTypes.add(rtype);
            }
        });
        
        for (ICustomFDSPropsContainer obj : objs) {
            //lazy approximation to ensure data is commited, no smoothing of prop file
            Collection<String> otypes = obj.getCustomFDSTypes();
            for(String otype : otypes) {
                //get the full map of MULTIPLE/newValue props
                Map<String, String> mprops = allProps.get(otype);
                
                //get the props as we'll save them to disk
                Map<String, String> rprops; 
                // Incomplete types merge: an object keeps its own value wherever a key is MULTIPLE
                // and takes the edited values everywhere else. Keys deleted from the table are
                // removed.
                if (completeTypes.contains(otype)) {
                    //this type is complete so we can just use the complete mprops
                    rprops = mprops;
                }
                else if (mprops == null) {
                    //nothing to merge so just use a new props
                    rprops = Collections.EMPTY_MAP;
                }
                else {
                    //first add in properties not displayed
                    rprops = new LinkedHashMap<>(
                                obj.getCustomFDSProps(otype).getProps());

                    //next override rprops with MULTIPLE props
                    for(Map.Entry<String, String> entry : mprops.entrySet()) {
                        if (entry.getValue() == MULTIPLE) {
                            //keep existing value
                        } else {
                            rprops.put(entry.getKey(), entry.getValue());
                        }
                    }

                    //clear any props not in mprops, likely none
                    rprops.keySet().retainAll(mprops.keySet());
                }
                
                // Every type of every object is written back, even when unchanged.
                obj.setCustomFDSProps(otype, CustomFDSProps.get(rprops));
            }
        }
        
        saveAdvanced(objs);
    }
    
    /**
     * Writes the force-write choice only to AWriteablePyroObject instances, and only when that
     * option panel exists.
     */
    protected void saveAdvanced(Collection<? extends ICustomFDSPropsContainer> objs) {
        if (d_advancedProps.containsKey(FORCE_WRITE)) {
            for (ICustomFDSPropsContainer obj : objs) {
                if (obj instanceof AWriteablePyroObject) {
                    ((AWriteablePyroObject) obj).setForceWrite((Boolean) getAdvancedObjValue(FORCE_WRITE));
                }
            }
        }
    }

    /**
     * Save records in the table to a map
     *
     * @return record type -> properties map
     */
    protected Map<String, Map<String, String>> save() {
        Map<String, Map<String, String>> allProps = new LinkedHashMap<>();
        Function<String, Map<String, String>> absentFunc = k -> new LinkedHashMap<>();
        
        // Reads through the view; each row becomes one key in its type's map.
        int numRows = d_table.getRowCount();

        for (int row = 0; row < numRows; ++row) {
            int col = 0;

            //get the record type
            String type = d_implicitRecordType; //should be null if from table
            // In the two-column layout the type is implicit and may be null, in which case the row
            // is skipped.
            if (d_table.getColumnCount() == 3) {
                // custom record selector
                type = (String) d_table.getValueAt(row, col++);
            }
            
            if (type != null) {
                //only in this case might we have some new properties
                Map<String, String> mprops = // importantly retrieve existing value here
                        allProps.computeIfAbsent(type, absentFunc);
                
                //get the name
                String key = (String) d_table.getValueAt(row, col++);
                // Rows with a blank name are dropped.
                if (key != null && !key.trim().isEmpty()) {
                    //get the value
                    String value = (String) d_table.getValueAt(row, col++);
                    // A blank value means "keep each object's existing value", so it is stored as
                    // the MULTIPLE instance. This also covers cells that loaded as the MULTIPLE
                    // text.
                    if (value == null || value.trim().isEmpty()) {
                        // value is multiple (empty) or contains old value
                        value = MULTIPLE;
                    }

                    // Duplicate names for the same type overwrite each other, and the last row
                    // wins.
                    mprops.put(key, value);
                }
            }
        }
        
        return allProps;
    }
    
    /**
     * Returns null when the option has no panel in the current layout.
     */
    public Object getAdvancedObjValue(int option) {
        if (d_advancedProps.get(option) != null) {
            AAdvancedObjPanel pnl = d_advancedProps.get(option);
            return pnl.getValue();
        }
        return null;
    }
    
    private void populateAdvancedObjPanels(BitOptions options) {
        /* For now we'll have dedicated Boolean checkbox panels with custom
        messages */
        if (options.get(FORCE_WRITE)) {
            AAdvancedObjPanel op = new AdvancedCheckBoxPanel(Intl.intl("Always Write FDS Record"));
            d_advancedProps.put(FORCE_WRITE, op);
        }
    }
    
    private void loadAdvancedObjPanels(AdvPropWrapper... wrappers) {
        for (AdvPropWrapper wrapper : wrappers) {
            // Assumes initGui has already created a panel for each wrapper's option; otherwise get
            // returns null. The wrapper's object is passed unchecked to the panel's typed load.
            d_advancedProps.get(wrapper.getOption()).load(wrapper.getObj());
        }
    }
    
    private int getAdvOptions(AdvPropWrapper... wrappers) {
        int opt = 0;
        for (AdvPropWrapper prop : wrappers) {
            // ORs together all wrapper flags, for example FORCE_WRITE from two wrappers still
            // gives 0x1.
            opt = opt | prop.getOption();
        }
        return opt;
    }
    
    private abstract class AAdvancedObjPanel<T> extends guiPanel {
        /**
         * Serialization
         */
        private static final long serialVersionUID = -6764100768120926352L;
        
        /**
         * Get the current value of the panel
         * @return T
         */
        public abstract T getValue();
        /**
         * Load a value into the panel
         * @param value
         */
        public abstract void load(T value);
    }
    
    private class AdvancedCheckBoxPanel extends AAdvancedObjPanel<Boolean> {
        private static final long serialVersionUID = -201726824989459104L;
        
        private guiCheckBox d_optCB;
        
        public AdvancedCheckBoxPanel(String lbl) {
            super();
            setLayout(new GridBagLayout());
            GridBagHelper gbh = new GridBagHelper(this);
            
            d_optCB = new guiCheckBox(lbl);
            gbh.addRow(d_optCB);
            gbh.finalizeRows();
        }

        @Override
        public void load(Boolean selected) {
            // Auto-unboxing throws if the value loaded is null. setModified here is the outer
            // panel's method, so loading also clears its modified flag.
            d_optCB.setSelected(selected);
            setModified(false);
        }
        
        @Override
        public Boolean getValue() {
            return d_optCB.isSelected();
        }
        
    }
    
    public static class AdvPropWrapper<T> {
        private int option;
        private T obj;

        public AdvPropWrapper(T obj, int opt) {
            this.obj = obj;
            this.option = opt;
        }

        public int getOption() {
            return option;
        }

        public T getObj() {
            return obj;
        }
    }

}
