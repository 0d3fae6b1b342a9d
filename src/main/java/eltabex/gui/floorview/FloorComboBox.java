/*
 * Combo box for choosing the floor view. Its list is rebuilt from the floor manager: an add entry,
 * a show-all entry and, when floors exist, a separator followed by the floors sorted by level. The
 * model stores no selection of its own. getSelectedItem reports the active floor, or show-all when
 * there is none, and setSelectedItem turns a choice into a task that changes the active floor or
 * opens the new-floor dialog. The model observes the model's events to rebuild or repaint the
 * list, and the renderer bolds the entry that matches the active state.
 */
package eltabex.gui.floorview;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.util.Util;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Task;

public class FloorComboBox extends guiComboBox<Floor> {
  private static final long serialVersionUID = 1L;

  public FloorComboBox(PyroMod mod) {
    /**
     * 模型元素定义
     * */
    ComboModel model = new ComboModel(mod);
    /**
     * 元素渲染器
     * */
    CellRenderer renderer = new CellRenderer(model);

    setModel(model);
    mod.getEvents().addObserver(model);

    setRenderer(renderer);
    // A heavyweight popup window lets the list draw above heavyweight native components.
    setLightWeightPopupEnabled(false);

    setToolTipText(Intl.intl("Change the Floor View"));

  }

  private static class CellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;
    private final ComboModel d_model;

    public CellRenderer(ComboModel model) {
      d_model = model;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value,
      int index, boolean isSelected, boolean cellHasFocus) {
      // The superclass call resets colors and font, clears the icon and sets the text from
      // toString. So the add entry shows its plain text, and the shared renderer does not carry a
      // floor icon or bold font into the next cell.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if(value instanceof JSeparator)
        return (JSeparator)value;

      if(value == ComboModel.SHOW_ALL_ITEM) {
        setText((String)value);

        Object selected = d_model.getSelectedItem();
        // Bold only while show-all is the reported selection, which means no floor is active.
        setFont(getFont().deriveFont(selected==value ? Font.BOLD : Font.PLAIN));

        return this;
      }
      else if (value instanceof Floor) {
        Floor floor = (Floor)value;
        String text = Util.getName(floor);

        Object selected = d_model.getSelectedItem();
        setFont(getFont().deriveFont(selected==value ? Font.BOLD : Font.PLAIN));

        setIcon(PyroGuiUtil.loadEltaBexIcon("floor16.png"));
        setText(text);
      }

      return this;
    }
  }

  private static class ComboModel extends AbstractListModel<Object> implements ComboBoxModel<Object>, IEventObserver {
    private static final long serialVersionUID = 1L;
    private final PyroMod d_mod;
    /**
     * Replaced as a whole list on every refresh, never edited in place.
     */
    private ArrayList<Object> d_items;

    public ComboModel(PyroMod mod) {
      d_mod = mod;
      refreshFloors();
    }

    public static final Object ADD_NEW_ITEM = Intl.intl("<Add New...>");
    public static final Object SHOW_ALL_ITEM = Intl.intl("<Show All>");
    public static final Object SEPARATOR = new JSeparator(SwingConstants.HORIZONTAL);

    private void refreshFloors() {
      // Floors come from the manager's flattened list, ordered by Floor.CompareLevel.
      Collection<Floor> floors = d_mod.getFloorManager().flatten().stream().sorted(new Floor.CompareLevel()).collect(Collectors.toList());

      ArrayList<Object> objects = new ArrayList<>(floors.size()+2);
      objects.add(ADD_NEW_ITEM);
      objects.add(SHOW_ALL_ITEM);

      // The separator is added only when there are floors, so an empty model shows just the two
      // fixed entries.
      if(!floors.isEmpty()) {
        objects.add(SEPARATOR);
        objects.addAll(floors);
      }
      d_items = objects;
      fireContentsChanged(this, 0, d_items.size());
    }

    @Override
    public void setSelectedItem(Object anItem) {
      // The entries are compared by identity, since the list holds these exact constant objects.
      if(anItem == ADD_NEW_ITEM) {
        FloorManager manager = d_mod.getFloorManager();
        List<Floor> floors = manager.flatten()
          .stream()
          .sorted(new Floor.CompareLevel())
          .collect(Collectors.toList());
        // The dialog opens on a later event, after the current handling finishes, and receives the
        // sorted floors. The floor it produces goes to AddAction.run. getSelectedItem never
        // reports the add entry, so the combo keeps showing the active floor.
        EventQueue.invokeLater(() ->
          NewFloorDlg.open(EltaBex.getApp().getMainFrame(),
            floors, (f) -> AddAction.run(d_mod, f)));
      }
      else if(anItem == SHOW_ALL_ITEM)
        ActivateAction.run(d_mod, null);
      else if (anItem instanceof Floor) {
        ActivateAction.run(d_mod, (Floor)anItem);
      }
    }

    @Override
    public Object getSelectedItem() {
      Floor active = d_mod.getFloorManager().getActive();
      // With no active floor this returns the show-all entry. With floor F active it returns F
      // itself, which the renderer then bolds.
      return active==null ? SHOW_ALL_ITEM : active;
    }

    @Override
    public int getSize() {
      return d_items.size();
    }

    @Override
    public Object getElementAt(int index) {
      return d_items.get(index);
    }

    @Override
    public void update(Events events) {
      // A unit-system change only repaints the existing entries; the list itself is kept.
      if(events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_UNITSYSTEM_CHANGED))
        fireContentsChanged(this, 0,getSize() );

      // A model swap or any floor-manager or floor modification rebuilds the list, so added,
      // removed, renamed or reordered floors show up.
      if(events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED) ||
        events.getEvents(FloorManager.class).isModified() ||
        events.getEvents(Floor.class).isModified()) {
        refreshFloors();
      }
    }
  }

  public static class ActivateAction extends AbstractAction {
    public final Floor active;
    public ActivateAction(Floor floor) {
      active = floor;
      // The constructor reads the floor's name, so it needs a non-null floor, unlike the static
      // run.
      putValue(NAME, floor.getName());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      run(EltaBex.getApp().getMediator(), active);
    }

    public static void run(PyroMod mod, Floor floor) {
      // A null floor clears the active floor, which the combo then shows as show-all.
      Task task = mod.getFloorManager().taskSetActive(floor);
      mod.getTaskManager().exec(task, Intl.intl("Change Active Floor"));
    }
  }
  public static class AddAction extends AbstractAction {
    public final Floor add;
    public AddAction(Floor floor) {
      add = floor;
      putValue(NAME, floor.getName());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      run(EltaBex.getApp().getMediator(), add);
    }

    public static void run(PyroMod mod, Floor floor) {
      Task task = new AddTask<>(mod.getFloorManager(), new Floor[] { floor });
      // The add task is wrapped in a select task, so adding the floor and selecting it run
      // together as one task named "New Floor".
      SelectTask wrapper = new SelectTask(mod, floor);
      wrapper.addTask(task);

      mod.getTaskManager().exec(wrapper, Intl.intl("New Floor"));
    }
  }
}
