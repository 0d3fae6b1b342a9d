/*
 * Edits a layer measuring device through a line-segment geometry editor and a data panel of three
 * rows, for layer height, upper temperature and lower temperature. Each row pairs a check box with
 * an alarm panel that is visible only while the box is ticked. load copies the measurer's three
 * output infos into the rows. save writes the three check states back in one setMeasures call,
 * then stores each row's alarm settings. The editor supplies no alarm panel of its own and no
 * validation.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import eltabex.Intl;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.LineSegEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;

public class LayerMsrEditor extends ADevcEditor<LayerMeasurer> {

    /** Data panel. */
    private final LayerInfoDataPanel d_dataPanel = new LayerInfoDataPanel();

    /** Construct layer measurement editor. */
    public LayerMsrEditor() {
        // Field initializers have run by this point, so d_dataPanel exists. Loading a new measurer
        // fills the three rows with that measurer's enabled flags and alarm settings.
        load(new LayerMeasurer(Intl.intl("LAYER")));
    }

    @Override
    public String getDesc() {
        return Intl.intl("Layer Zoning Device");
    }

    @Override
    public String getDefName() {
        return Intl.intl("LAYER");
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new LineSegEditor();
    }

    @Override
    public AlarmInfoPanel createAlarmPanel() {
        // Not required.
        return null;
    }

    @Override
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    @Override
    public boolean validateData(Component parent, LayerMeasurer loadedObj, boolean showWarn, boolean allowModify) {
        return true;    // Nothing to validate
    }

    @Override
    public LayerMeasurer create() {
        return new LayerMeasurer("");
    }

    @Override
    public void load(LayerMeasurer lm) {
        // A row's alarm panel is reloaded only when that output is enabled. A disabled output
        // keeps whatever alarm values its panel held before.
        d_dataPanel.d_heightInfo.load(lm.getHeightInfo());
        d_dataPanel.d_lowerTempInfo.load(lm.getLowerTempInfo());
        d_dataPanel.d_upperTempInfo.load(lm.getUpperTempInfo());
    }

    @Override
    public void save(LayerMeasurer msr) {
        // The flags go in height, lower, upper order. The panel shows its rows as height, upper,
        // lower, so keep this argument order in step with setMeasures, not with the layout.
        msr.setMeasures(
                d_dataPanel.d_heightInfo.d_enabled.isSelected(),
                d_dataPanel.d_lowerTempInfo.d_enabled.isSelected(),
                d_dataPanel.d_upperTempInfo.d_enabled.isSelected()
                );
        // Alarm settings are saved for every output, including disabled ones, whose panels are
        // hidden but still hold values.
        msr.getHeightInfo().setAlarmInfo(d_dataPanel.d_heightInfo.d_alarmPanel.save());
        msr.getLowerTempInfo().setAlarmInfo(d_dataPanel.d_lowerTempInfo.d_alarmPanel.save());
        msr.getUpperTempInfo().setAlarmInfo(d_dataPanel.d_upperTempInfo.d_alarmPanel.save());
    }

    ////////////////////////////////////////////////////////////////////////////
    // Inner classes
    ////////////////////////////////////////////////////////////////////////////

    public class LayerInfoDataPanel extends guiPanel {
        /** */
        private static final long serialVersionUID = -7337015475435543635L;

        /**
         * These rows are private but reached directly by the enclosing editor's load and save,
         * which is allowed for inner classes.
         */
        private final OutputInfo d_heightInfo, d_lowerTempInfo, d_upperTempInfo;

        /** Constructs data panel. */
        public LayerInfoDataPanel() {
            setLayout(new GridBagLayout());
            d_heightInfo = new OutputInfo(Intl.intl("Measure Layer Height"),
                    Quantity.LAYER_HEIGHT.create());
            d_upperTempInfo = new OutputInfo(Intl.intl("Measure Upper Temperature"),
                    Quantity.UPPER_TEMPERATURE.create());
            d_lowerTempInfo = new OutputInfo(Intl.intl("Measure Lower Temperature"),
                    Quantity.LOWER_TEMPERATURE.create());
            GridBagUtil.add(this, d_heightInfo, 0,1, 2,1, 0,0,
                    6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_upperTempInfo, 0,2, 2,1, 0,0,
                    6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_lowerTempInfo, 0,3, 2,1, 0,0,
                    0, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.addGlue(this);
        }

        /**
         * Output info panel.
         */
        private class OutputInfo extends guiPanel {
            /** */
            private static final long serialVersionUID = 3381193455926002286L;

            /** UI components. */
            private final guiCheckBox d_enabled;
            private final AlarmInfoPanel d_alarmPanel;

            /**
             * Kept so load can pass the same quantity back to the alarm panel along with the
             * stored alarm info.
             */
            private final IQuantity d_msr;

            /** Constructs output info panel. */
            public OutputInfo(String name, IQuantity msr) {
                super(new GridBagLayout());
                d_msr = msr;

                d_enabled = new guiCheckBox(name);
                d_alarmPanel = new AlarmInfoPanel(msr, AlarmInfoPanel.LAYOUT_HORIZONTAL);
                // Hidden at first; the item listener below keeps visibility in step with the check
                // box from then on.
                d_alarmPanel.setVisible(false);

                d_enabled.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // The alarm panel's visibility follows the box's new state.
                        // PyroGuiUtil.pack is then called on this row so the layout takes up the
                        // shown or hidden panel.
                        d_alarmPanel.setVisible(d_enabled.isSelected());
                        PyroGuiUtil.pack(OutputInfo.this);
                    }
                });
                LinkStatus.link(d_enabled, d_alarmPanel);

                GridBagUtil.add(this, d_enabled, 0,1, 1,1,
                        0,0, 6,0, 0, 0.0, 0.0, 17);
                GridBagUtil.add(this, d_alarmPanel, 0,2, 1,1,
                        0,18, 0,0, 0, 0.0, 0.0, 17);
                GridBagUtil.addGlue(this);
            }

            /**
             * Loads output information into the panel.
             */
            private void load(MeasureOutInfo info) {
                // A change of state made here goes through the item listener added in the
                // constructor, which shows or hides the alarm panel to match.
                d_enabled.setSelected(info.isEnabled());
                if (info.isEnabled()) {
                    d_alarmPanel.load(d_msr, info.getAlarmInfo());
                }
            }

        }
    }

}
