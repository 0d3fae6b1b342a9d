package eltabex.gui.boundcond;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.HeatTransfer3D;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.VariantEditor;
import eltabex.gui.comboboxes.ZoneComboBox;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {

    private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

    private class GeomPanel extends guiPanel {

        private static final long serialVersionUID = -4216547888912977493L;

        protected final guiComboBox d_geomCombo;
        protected final CardLayout d_cards;
        protected final guiPanel d_cardPanel;
        protected final guiPanel d_defaultCard;
        protected final guiPanel d_cartesianCard;
        protected final guiPanel d_sphereCard;
        protected final guiPanel d_cylinderCard;

        public GeomPanel() {
            setLayout(new GridBagLayout());

            d_geomCombo = new guiComboBox(new Object[]{IGeometry.DEFAULT.getName(),
                                                       IGeometry.CARTESIAN.getName(),
                                                       IGeometry.SPHERICAL.getName(),
                                                       IGeometry.CYLINDRICAL.getName()});

            d_defaultCard = new guiPanel();
            d_cartesianCard = new CartesianOptionPanel();
            d_sphereCard = new SphereOptionPanel();
            d_cylinderCard = new CylinderOptionPanel();

            d_cards = new CardLayout();
            d_cardPanel = new guiPanel(d_cards);

            d_geomCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // The card names match the combo item strings, so showing the selected item
                    // switches to the card for that geometry.
                    d_cards.show(d_cardPanel, (String) d_geomCombo.getSelectedItem());
                }
            });

            d_cardPanel.add(d_defaultCard, IGeometry.DEFAULT.getName());
            d_cardPanel.add(d_cartesianCard, IGeometry.CARTESIAN.getName());
            d_cardPanel.add(d_sphereCard, IGeometry.SPHERICAL.getName());
            d_cardPanel.add(d_cylinderCard, IGeometry.CYLINDRICAL.getName());

            GridBagHelper gbh = new GridBagHelper(this, true);
            gbh.addRow(new Object[]{new guiLabel(Intl.intl("Geometry:")), d_geomCombo});
            gbh.addFilledRow(new guiSeparator());

            GridBagUtil.add(this, d_cardPanel, 0, 2, 2, 3, 12, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        public void loadData(IGeometry geom) {
            // reset to the default geometry before loading the given one
            IGeometry defGeom = IGeometry.DEFAULT;
            // Loading the default first resets the combo even when geom is null, so a null
            // geometry leaves the default card showing.
            forceLoad(defGeom);

            if (geom == null)
                return;

            forceLoad(geom);
        }

        /**
         * Selects the combo entry matching the runtime type of geom and fills that card.
         * Cylindrical is tested before Spherical, so an object matching both loads as cylindrical.
         * Any other type, including null, selects the default entry.
         */
        private void forceLoad(IGeometry geom) {
            if (geom instanceof IGeometry.Cartesian) {
                d_geomCombo.setSelectedItem(IGeometry.CARTESIAN.getName());
                ((CartesianOptionPanel) d_cartesianCard).loadGeometry((IGeometry.Cartesian) geom);
            } else if (geom instanceof IGeometry.Cylindrical) {
                d_geomCombo.setSelectedItem(IGeometry.CYLINDRICAL.getName());
                ((CylinderOptionPanel) d_cylinderCard).loadGeometry((IGeometry.Cylindrical) geom);
            } else if (geom instanceof IGeometry.Spherical) {
                d_geomCombo.setSelectedItem(IGeometry.SPHERICAL.getName());
                ((SphereOptionPanel) d_sphereCard).loadGeometry((IGeometry.Spherical) geom);
            } else {
                d_geomCombo.setSelectedItem(IGeometry.DEFAULT.getName());
            }
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            return super.validateData(showWarn, allowModify);
        }

        /**
         * Maps the combo selection back to a geometry built from the matching card. Any selection
         * other than the three named ones yields IGeometry.DEFAULT.
         */
        public IGeometry saveData() {
            if (d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName()))
                return ((CartesianOptionPanel) d_cartesianCard).getGeometry();

            if (d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName()))
                return ((CylinderOptionPanel) d_cylinderCard).getGeometry();

            if (d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName()))
                return ((SphereOptionPanel) d_sphereCard).getGeometry();

            return IGeometry.DEFAULT;
        }

        private class CartesianOptionPanel extends guiPanel {

            private static final long serialVersionUID = -2887564389888201359L;

            private ValueField<UnitDouble> d_length = ValueFields.udFld(UnitSystem.getSource(0));
            private ValueField<UnitDouble> d_width = ValueFields.udFld(UnitSystem.getSource(0));
            private ValueField<UnitDouble> d_thickness = ValueFields.udFld(UnitSystem.getSource(0));

            public CartesianOptionPanel() {
                super(new GridBagLayout());

                GridBagHelper gbh = new GridBagHelper(this, false);
                gbh.addRow(new Object[]{new guiLabel(Intl.intl("Length:")), d_length});
                gbh.addRow(new Object[]{new guiLabel(Intl.intl("Width:")), d_width});
                gbh.addRow(new Object[]{new guiLabel(Intl.intl("Half-Thickness:")), d_thickness});
                gbh.finalizeRows();
            }

            public IGeometry getGeometry() {
                return new IGeometry.Cartesian((UnitDouble) d_length.getValue(),
                                               (UnitDouble) d_width.getValue(),
                                               (UnitDouble) d_thickness.getValue());
            }

            public void loadGeometry(IGeometry.Cartesian geom) {
                d_length.setValue(geom.length);
                d_width.setValue(geom.width);
                d_thickness.setValue(geom.thickness);
            }
        }

        private class SphereOptionPanel extends guiPanel {

            private static final long serialVersionUID = 6001552169751128600L;

            private ValueField<UnitDouble> d_radius = ValueFields.udFld(UnitSystem.getSource(0));

            public SphereOptionPanel() {
                super(new GridBagLayout());

                GridBagHelper gbh = new GridBagHelper(this, false);
                gbh.addRow(new Object[]{new guiLabel(Intl.intl("Radius:")), d_radius});
                gbh.finalizeRows();
            }

            public IGeometry getGeometry() {
                // The first argument is passed as null; only the radius comes from this card.
                return new IGeometry.Spherical(null, (UnitDouble) d_radius.getValue());
            }

            public void loadGeometry(IGeometry.Spherical geom) {
                d_radius.setValue(geom.radius);
            }
        }

        private class CylinderOptionPanel extends guiPanel {

            private static final long serialVersionUID = 80517855847721380L;

            private ValueField<UnitDouble> d_radius = ValueFields.udFld(UnitSystem.getSource(0));
            private ValueField<UnitDouble> d_length = ValueFields.udFld(UnitSystem.getSource(0));
            private guiCheckBox d_lengthCB = new guiCheckBox(Intl.intl("Length:"));

            public CylinderOptionPanel() {
                super(new GridBagLayout());

                LinkStatus.link(d_lengthCB, new Component[]{d_length});

                GridBagHelper gbh = new GridBagHelper(this, false);
                gbh.addRow(new Object[]{new guiLabel(Intl.intl("Radius:")), d_radius});
                gbh.addRow(new Object[]{d_lengthCB, d_length});
                gbh.finalizeRows();
            }

            public IGeometry getGeometry() {
                // The first argument is passed as null here too; the length comes from the check
                // box state through getLength.
                return new IGeometry.Cylindrical(null, (UnitDouble) d_radius.getValue(), getLength());
            }

            private Variant getLength() {
                // An unchecked length box stores Variant.DEFAULT, so the entered length is ignored
                // rather than saved.
                return d_lengthCB.isSelected() ? Variant.constant((UnitDouble) d_length.getValue()) : Variant.DEFAULT;
            }

            public void loadGeometry(IGeometry.Cylindrical geom) {
                d_radius.setValue(geom.radius);

                // A default length variant clears the check box and keeps whatever the length
                // field already held. Only a non-default variant writes its value into the field.
                if (geom.lengthVar.isDefault()) {
                    d_lengthCB.setSelected(false);
                } else {
                    d_lengthCB.setSelected(true);
                    ((ValueField) d_length).setValue(geom.lengthVar.val);
                }
            }
        }
    }
    
    /**
     * Edits a leak surface, which holds only a zone path. The path label is fixed, so the path is
     * always saved.
     */
    private static class LeakPanel extends guiPanel {

        private static final long serialVersionUID = -4136467863673605251L;
        
        private final ZonePathPanel d_leakPath;
        
        public LeakPanel() {
            super(new GridBagLayout());
            
            d_leakPath = new ZonePathPanel(Intl.intl("Leak Path:"), false);
            
            GridBagUtil.add(this, d_leakPath, 0, 0, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }
        
        /**
         * A null descriptor clears both zone selections instead of keeping the previous surface's
         * zones.
         */
        public void loadData(LeakSurfDesc desc) {
            if (desc == null) {
                d_leakPath.loadData(null);
                return;
            }
            d_leakPath.loadData(desc.d_leak);
        }
         
        public LeakSurfDesc save(){
        	return new LeakSurfDesc(d_leakPath.saveData());
        }
        
        /**
         * Runs the generic checks first. The leakage check can open a confirmation dialog, so it
         * is reached only when the generic checks pass.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;

            if (!d_leakPath.validateLeakage(showWarn, allowModify))
                return false;

            return true;
        }
        
    }
    
    /**
     * Shows two zone combos joined by "<->". When disableable is true, the label is a check box
     * that enables the combos and the connector together, and an unchecked box means no path.
     */
    private static class ZonePathPanel extends guiPanel {

        private static final long serialVersionUID = 8086116205197119986L;

        private final ZoneComboBox d_zone1;
        private final ZoneComboBox d_zone2;
        private final Component d_label;

        public ZonePathPanel(String label, boolean disableable) {
            super(new GridBagLayout());

            ZoneMgr zones = EltaBex.getApp().getMediator().getZoneMgr();
            d_zone1 = new ZoneComboBox(zones);
            d_zone2 = new ZoneComboBox(zones);

            d_label = (disableable ? new guiCheckBox(label) : new guiLabel(label));
            guiLabel connectorLbl = new guiLabel("<->");
            if (disableable) 
            	LinkStatus.link((guiCheckBox) d_label, new Component[] {d_zone1, d_zone2, connectorLbl});

            GridBagUtil.add(this, d_label, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_zone1, 1, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, connectorLbl, 2, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_zone2, 3, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        }

        /**
         * The check box follows whether a path exists. A null path sets both combos to index -1,
         * leaving nothing selected. A non-null path is read as two zones at indices 0 and 1.
         */
        public void loadData(ZonePath path) {
            if (d_label instanceof guiCheckBox) 
            	((guiCheckBox) d_label).setSelected(path != null);

            if (path == null) {
                d_zone1.setSelectedIndex(-1);
                d_zone2.setSelectedIndex(-1);
                return;
            }

            Zone[] zones = path.getZones();
            d_zone1.setSelectedItem(zones[0]);
            d_zone2.setSelectedItem(zones[1]);
        }

        /**
         * Returns null only when the check box is present and unchecked. Otherwise it builds a
         * path even if one or both combos have no selection.
         */
        public ZonePath saveData() {
            if (d_label instanceof guiCheckBox && ((guiCheckBox) d_label).isSelected() == false)
                return null;

            return new ZonePath((Zone) d_zone1.getSelectedItem(), (Zone) d_zone2.getSelectedItem());
        }

        /**
         * Only a path with the same zone on both sides fails. A disabled panel, an unchecked box,
         * or a missing zone all pass and are left to other checks.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;

            if (isEnabled() == false || (d_label instanceof guiCheckBox && ((guiCheckBox) d_label).isSelected() == false))
                return true; // we aren't enabled so we don't matter

            Zone zone1 = (Zone) d_zone1.getSelectedItem();
            Zone zone2 = (Zone) d_zone2.getSelectedItem();

            if (zone1 == null || zone2 == null)
                return true;

            if (zone1 != zone2)
                return true;

            if (showWarn)
                JOptionPane.showMessageDialog(EltaBex.getApp().getActiveFrame(),
                                              Intl.intl("The selected zones must be different."),
                                              Intl.intl("Invalid Zones"),
                                              JOptionPane.ERROR_MESSAGE);
            return false;
        }

        /**
         * A null path or a missing zone passes. When showWarn is false, the missing-leak check is
         * skipped and the path is accepted without asking the user.
         */
        public boolean validateLeakage(boolean showWarn, boolean allowModify) {
            ZonePath path = saveData();
            if (path == null)
                return true; // we aren't enabled so we don't matter

            Zone[] zones = path.getZones();
            Zone zone1 = zones[0];
            Zone zone2 = zones[1];

            if (zone1 == null || zone2 == null)
                return true;

            if (showWarn == false)
                return true;

            Leak leak = LeakUtil.getLeak(EltaBex.getApp().getMediator(), zone1, zone2);
            // With no leak defined between the two zones, the user decides. Any answer other than
            // Yes, including closing the dialog, rejects the path.
            if (leak == null) {
                int sel = JOptionPane.showConfirmDialog(EltaBex.getApp().getActiveFrame(),
                                                        String.format(Intl.intl("No leakage area has been specified between zones %1$s and %2$s.\n"
                                                                                + "Would you still like to save this leakage path?"),
                                                                      zone1.getName(),
                                                                      zone2.getName()),
                                                        Intl.intl("Warning"),
                                                        JOptionPane.YES_NO_OPTION,
                                                        JOptionPane.WARNING_MESSAGE);

                if (sel != JOptionPane.YES_OPTION)
                    return false;
            }

            return true;
        }

    }

    /**
     * Holds the layered-surface settings: the leakage path, the initial internal temperature and
     * the backing, whose extra fields sit indented below it.
     */
    private class LayersPropPanel extends guiPanel {

        private static final long serialVersionUID = 1720376837829116774L;

        private final ZonePathPanel d_leakPath;
        private final VariantEditor d_innerTempVariantEditor;
        private final BackingEditor d_backingCombo;

        public LayersPropPanel() {

            d_leakPath = new ZonePathPanel(Intl.intl("Enable Leakage"), true);

            d_innerTempVariantEditor = new VariantEditor(Intl.intl("Initial Internal Temperature"),
                                                         Intl.intl("Initial Internal Temperature"),
                                                         SurfComposition.TEMP_RAMP_INTERNAL,
                                                         false);

            d_backingCombo = new BackingEditor(d_currentUS);

            GridBagHelper gb = new GridBagHelper(this, true);

            gb.addRow(new Object[]{d_leakPath, GridBagHelper.REMAINING});
            gb.addFilledRow(new TitleSeparator(Intl.intl("Temperature")));
            gb.addIdentRow(new Object[]{d_innerTempVariantEditor.getLabel(), d_innerTempVariantEditor.getCombo(), 1.0, d_innerTempVariantEditor.getEditor(), 1.0});
            gb.addIdentRow(new Object[]{Intl.intl("Backing") + ":", d_backingCombo, 1.0});

            gb.indent();
            gb.addIdentRow(new Object[]{d_backingCombo.d_airTempLab, d_backingCombo.d_airTempFld, 1.0});
            gb.addIdentRow(new Object[]{d_backingCombo.d_backTempRampEditor.getLabel(), d_backingCombo.d_backTempRampEditor.getCombo(), 1.0, d_backingCombo.d_backTempRampEditor.getEditor(), 1.0});
            gb.unindent();

            gb.finalizeRows();
        }

        /**
         * Fills every editor from a freshly built default descriptor first, so a null argument
         * still leaves the panel in a defined default state. Values from sd then overwrite those
         * defaults.
         */
        public void loadData(LayeredSurfDesc sd) {
            LayeredSurfDesc defDesc = new LayeredSurfDesc();
            SurfComposition defComp = defDesc.d_surfComp;

            d_backingCombo.setBacking(defComp.d_backing);
            d_leakPath.loadData(defDesc.d_leakPath);
            d_innerTempVariantEditor.init(defComp.d_innerTempVariant);

            if (sd == null)
                return;

            d_backingCombo.setBacking(sd.d_surfComp.d_backing);
            d_leakPath.loadData(sd.d_leakPath);
            d_innerTempVariantEditor.init(sd.d_surfComp.d_innerTempVariant);
        }

        public ZonePath leakPath() {
            return d_leakPath.saveData();
        }

        public Variant tempRampInternal() {
            return d_innerTempVariantEditor.getValue();
        }

        public Backing backing() {
            return d_backingCombo.getBacking();
        }

        /**
         * The order runs generic checks, then the temperature editor, then leakage. This keeps the
         * leakage confirmation dialog from appearing while another field is still invalid.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;

            if (!d_innerTempVariantEditor.validateData(showWarn, allowModify))
                return false;

            if (!d_leakPath.validateLeakage(showWarn, allowModify))
                return false;

            return true;
        }

    }

    private class LayersPanel extends guiPanel {

        private static final long serialVersionUID = -888896091136552195L;

        private final guiTable d_table;

        private final guiCheckBox d_layerDivideCB = new guiCheckBox(Intl.intl("Layer Divide:"));
        /**
         * The layer divide must be above zero.
         */
        private final ValueField<Double> d_layerDivideFld = ValueFields.doubleFld(DoubleVR.above(0.0, true));
        /**
         * Each model is shown by name, with an HTML tooltip stating its 3D heat transfer and
         * normal-direction-only states.
         */
        private final guiComboBox<HeatTransfer3D.HeatTransferModel> d_heatTransferModel = guiUtil.newCombo(htm -> new Pair(htm.name,
                String.format("<html>"
                              + Intl.intl("<b>Heat Transfer 3D</b> is %s<br><b>Normal Direction Only</b> is %s<br>") + "</html>",
                              getStateString(htm.ht3d), getStateString(htm.normalOnly))), HeatTransfer3D.HeatTransferModel.values());
        /**
         * The single space gives the message label its text height even before any message is set.
         */
        private final guiLabel d_messageLabel = new guiLabel(" ");
        /**
         * The cell size is in metres and must be above zero.
         */
        private final ValueField<UnitDouble> d_cellSize = ValueFields.udFld(DoubleVR.above(0.0, true), SI.METER);

        private final int d_rowLimit = 20;
        private final PyroMod d_mod;
         
    }

}
