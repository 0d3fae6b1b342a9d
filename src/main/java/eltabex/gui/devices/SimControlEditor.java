/*
 * Edits simulation control devices whose two types are labelled "Kill Simulation" and "Create
 * Restart File". A combo box of the two Type values decides which class create instantiates. load
 * selects the type matching an existing device and disables the box, so an existing device's type
 * cannot be changed here. There is no geometry editor and nothing to save.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Sets;

/** Editor for {@link ASimCtrlDevice} devices. */
public class SimControlEditor extends ADevcEditor<ASimCtrlDevice> {

    /** Type of device to create. */
    private static enum Type {
        KILL(Intl.intl("Kill Simulation")),
        RESTART(Intl.intl("Create Restart File"));

        /**
         * Localized display label, fixed when the enum is initialized. The renderer in the
         * constructor shows it instead of the constant's name.
         */
        public final String name;

        Type(String name) {
            this.name = name;
        }
    }

    /** Type of device to create/edit. */
    private final guiComboBox<Type> d_typeCB = new guiComboBox<Type>(Type.values());

    @Override
    public Set<String> getFDSPreviewTypes() {
        return Sets.fromArrayHS("CTRL");
    }

    @Override
    public String getDesc() {
        return Intl.intl("Simulation Control");
    }

    @Override
    public String getDefName() {
        return Intl.intl("SIMCTRL");
    }

    @Override
    public guiPanel getDataPanel() {
        // A new panel is built on every call around the one shared combo box. A Swing component
        // has only one parent, so each call moves d_typeCB into the newest panel.
        final guiPanel pnl = new guiPanel();
        final GridBagHelper gb = new GridBagHelper(pnl);
        gb.addRow(Intl.intl("Action to perform:"), d_typeCB, 0);
        gb.finalizeRows();
        return pnl;
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return null;
    }

    @Override
    public boolean validateData(Component parent, ASimCtrlDevice loadedObj, boolean showWarn, boolean allowModify) {
        return true;
    }

    @Override
    public ASimCtrlDevice create() {
        // Any selection other than KILL, including null, yields a restart-file device.
        if (d_typeCB.getSelectedItem() == Type.KILL) {
            return new KillDevice("");
        } else {
            return new RestartFileDevc("");
        }
    }

    @Override
    public void load(ASimCtrlDevice devc) {
        // Every device that is not a KillDevice maps to RESTART.
        Type type = (devc instanceof KillDevice) ? Type.KILL : Type.RESTART;
        d_typeCB.setSelectedItem(type);
        // Nothing in this class enables the box again, so once a device is loaded the type stays
        // fixed for this editor.
        d_typeCB.setEnabled(false);
    }

    @Override
    public void save(ASimCtrlDevice devc) {
        // Nothing needed.
    }

    /** Constructs the simulation control editor. */
    public SimControlEditor() {
        super();

        // Without this renderer the box would show the enum's default toString, such as "KILL",
        // instead of the localized label.
        d_typeCB.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                final String name = ((Type) value).name;
                setText(name);

                return this;
            }
            private static final long serialVersionUID = 5362227047987164669L;
        });
    }

}
