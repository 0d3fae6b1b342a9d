/*
 * Edits the evacuation settings of a set of FDS objects with two combo boxes, one for the
 * evacuation mode and one for the mesh. load fills each box with its choices and selects the value
 * all the objects share, or a <multiple> entry when they differ. save turns the two selections
 * back into EvacProps values, changing only the part the user did not leave at <multiple>. The two
 * static property objects only read one part of an object's EvacProps, so Composite can compare it
 * across objects; writes go through setEvac or FDSObject.evacProp instead.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class EvacPanel extends guiPanel {
    private static final long serialVersionUID = 2541253062723710927L;

    /**
     * Evacuation codes in display order. The renderer labels them Default (0), Evac Only (2) and
     * Fire Only (1).
     */
    private static final List<Integer> evacuationOpts = Arrays.asList(new Integer[] { 0, 2, 1 });
    /**
     * Marks differing values. It is compared by identity, rendered as <multiple>, and save never
     * passes it to EvacProps.
     */
    private static final Object MULTIPLE = new Object();

    private guiComboBox d_cbEvacuation;
    private guiComboBox d_cbMeshId;

    public EvacPanel() {
        guiLabel lblEvacuation = new guiLabel(Intl.intl("Use In:"));
        lblEvacuation.setToolTipText("EVACUATION");
        d_cbEvacuation = new guiComboBox();
        d_cbEvacuation.setRenderer(new CbRendererEvacuation());

        guiLabel lblMeshId = new guiLabel("Mesh:");
        lblMeshId.setToolTipText("MESH_ID");
        d_cbMeshId = new guiComboBox();
        d_cbMeshId.setRenderer(new CbRendererMeshId());

        this.setLayout(new GridBagLayout());
        int r = 0;
        GridBagUtil.add(this, lblEvacuation, 0, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, d_cbEvacuation, 1, r, 1, 1, 0, 0, 6, 0, 0, 0, 0, 17);
        r++;
        GridBagUtil.add(this, lblMeshId, 0, r, 1, 1, 0, 0, 6, 12, 0, 0, 0, 17);
        GridBagUtil.add(this, d_cbMeshId, 1, r, 1, 1, 0, 0, 6, 0, 0, 0, 0, 17);
        GridBagUtil.addGlue(this);
    }

    @SuppressWarnings("unchecked")
    public void load(PyroMod domain, Collection<? extends FDSObject> objs) {
        // Copying the fixed-size list into a new Vector lets cbInit insert MULTIPLE without
        // touching the shared static list.
        Vector vEvacuation = new Vector(evacuationOpts);
        Vector vMeshId = new Vector(domain.getGridManager().flatten());
        // A null first entry stands for no mesh and is rendered as Default.
        vMeshId.add(0, null);

        Object evacuation = Composite.getProperty(evacPropEvacuation, objs);
        Object meshId = Composite.getProperty(evacPropMeshId, objs);
        cbInit(d_cbEvacuation, vEvacuation, evacuation);
        cbInit(d_cbMeshId, vMeshId, meshId);
    }

    @SuppressWarnings("unchecked")
    private void cbInit(guiComboBox cb, Vector options, Object val) {
        // NON_UNIFORM means the objects disagree, so MULTIPLE becomes the first option and is
        // selected instead of any real value.
        if (val == Composite.NON_UNIFORM) {
            options.add(0, MULTIPLE);
            val = MULTIPLE;
        }
        cb.setModel(new DefaultComboBoxModel(options));
        cb.setSelectedItem(val);
    }

    @SuppressWarnings("unchecked")
    public void save(PyroMod domain, Collection<? extends FDSObject> objs) {
        Object evacuationObj = d_cbEvacuation.getSelectedItem();
        Object meshIdObj = d_cbMeshId.getSelectedItem();
        // Both boxes left at <multiple> means nothing was chosen, so every object keeps its
        // settings.
        if (evacuationObj == MULTIPLE && meshIdObj == MULTIPLE) return;
        if (evacuationObj != MULTIPLE && meshIdObj != MULTIPLE) {
            // With a real value in both boxes, one EvacProps covers every object.
            EvacProps newProps = EvacProps.get((Integer) evacuationObj, (Grid) meshIdObj);
            Composite.setProperty(FDSObject.evacProp, newProps, objs);
        } else {
            // Only one box holds a real value, so each object keeps its own value for the other
            // part. Example: objects with codes 0 and 1 and mesh H chosen get EvacProps.get(0, H)
            // and EvacProps.get(1, H).
            for (FDSObject obj : objs) {
                Integer evacuation = (evacuationObj == MULTIPLE) ? obj.getEvac().evacuation : (Integer) evacuationObj;
                Grid meshId = (meshIdObj == MULTIPLE) ? obj.getEvac().mesh : (Grid) meshIdObj;
                EvacProps newProps = EvacProps.get(evacuation, meshId);
                obj.setEvac(newProps);
            }
        }
    }

    private class CbRendererMeshId extends DefaultListCellRenderer {
        private static final long serialVersionUID = 8666832609776817309L;

        @Override
        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) 
        {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Entries are MULTIPLE, a Grid shown by name, or null, which is shown as Default.
            if (value == MULTIPLE) {
                setText(Intl.intl("<multiple>"));
            } else if (value != null) {
                Grid g = (Grid) value;
                setText(g.getName());
            } else {
                setText(Intl.intl("Default"));
            }
            return this;
        }
    }

    private class CbRendererEvacuation extends DefaultListCellRenderer {
        private static final long serialVersionUID = 5860300054815079712L;

        @Override
        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) 
        {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value == MULTIPLE)      setText(Intl.intl("<multiple>"));
            else switch ((Integer) value) {
                case 0: setText(Intl.intl("Default"));  break;
                case 1: setText(Intl.intl("Fire Only"));    break;
                case 2: setText(Intl.intl("Evac Only"));    break;
            }
            return this;
        }
    }

    public static final Composite.IObjectProp evacPropEvacuation = new Composite.AObjectProp<FDSObject,Integer>(FDSObject.class) {
        @Override
        public void set(FDSObject obj, Integer prop) {
            // Setting through this property always throws; save uses setEvac or FDSObject.evacProp
            // instead.
            throw new UnsupportedOperationException(Intl.intl("Use the direct setter to avoid cluttering the EvacProps pool."));
        }
        @Override
        public Integer get(FDSObject obj) {
            return obj.getEvac().evacuation;
        }
    };

    public static final Composite.IObjectProp evacPropMeshId = new Composite.AObjectProp<FDSObject,Grid>(FDSObject.class) {
        @Override
        public void set(FDSObject obj, Grid prop) {
            // Like evacPropEvacuation, this property only reads; any write attempt throws.
            throw new UnsupportedOperationException(Intl.intl("Use the direct setter to avoid cluttering the EvacProps pool."));
        }
        @Override
        public Grid get(FDSObject obj) {
            return obj.getEvac().mesh;
        }
    };
}
