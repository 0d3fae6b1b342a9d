package eltabex.domain.scenario;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Scenario controls for the main window.
 */
public class ScenarioGui {

    private ScenarioGui() {
    }

    /**
     * Creates the toolbar box that shows the model's scenarios by name, with the active one
     * selected; picking another scenario activates it.
     */
    public static JComponent createScenariosBox(PyroMod mod) {
        ScenariosModel model = new ScenariosModel(mod);
        guiComboBox<Scenario> box = new guiComboBox<>(model);
        // The model observes the model events so the list follows scenario changes.
        mod.getEvents().addObserver(model);

        box.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // A null value, such as when no scenario is active, shows as empty text instead of
                // failing the cast.
                setText(value == null ? "" : ((Scenario) value).getName());
                return this;
            }
        });
        // A heavyweight popup keeps the list visible above the native render component.
        box.setLightWeightPopupEnabled(false);
        box.setToolTipText(Intl.intl("Change the Active Scenario"));

        // Keep the box from stretching across the toolbar.
        Dimension size = box.getPreferredSize();
        // The width is at least 150 pixels; a wider preferred width is kept as it is.
        size.width = Math.max(size.width, 150);
        box.setPreferredSize(size);
        box.setMaximumSize(size);
        return box;
    }

    private static class ScenariosModel extends AbstractListModel<Scenario>
            implements ComboBoxModel<Scenario>, IEventObserver {
        private static final long serialVersionUID = 1L;
        private final PyroMod d_mod;
        /**
         * A name-sorted copy of the model's scenarios, rebuilt on each refresh.
         */
        private List<Scenario> d_items = new ArrayList<>();

        public ScenariosModel(PyroMod mod) {
            d_mod = mod;
            // Runs before any observer is added, so the first contents event reaches no one.
            refresh();
        }

        private void refresh() {
            // The list is replaced rather than edited, and sorting by name can move any item.
            d_items = d_mod.getScenarios().flatten().stream()
                    .sorted(Comparator.comparing(Scenario::getName))
                    .collect(Collectors.toList());
            // The whole list is reported as changed because sorting can move any item.
            fireContentsChanged(this, 0, d_items.size());
        }

        /**
         * Nothing is stored here; getSelectedItem reads the active scenario back, and non-Scenario
         * items such as null are ignored.
         */
        @Override
        public void setSelectedItem(Object anItem) {
            // The selection always shows the active scenario, so picking one activates it.
            if (anItem instanceof Scenario)
                ActivateAction.run(d_mod, (Scenario) anItem);
        }

        @Override
        public Object getSelectedItem() {
            // Read live from the model, so the box follows activations made elsewhere, including
            // undo.
            return d_mod.getScenarios().getActive();
        }

        @Override
        public int getSize() {
            return d_items.size();
        }

        @Override
        public Scenario getElementAt(int index) {
            return d_items.get(index);
        }

        @Override
        public void update(Events events) {
            // A full model change, or any edit to the scenario list or a scenario, rebuilds the
            // list so renames are sorted again.
            if (events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)
                    || events.getEvents(ScenarioList.class).isModified()
                    || events.getEvents(Scenario.class).isModified()) {
                refresh();
            }
        }
    }
}
