/*
 * Action that opens the background image editor for the active floor. It is enabled only while the
 * floor manager has an active floor, and it re-checks this whenever the events report an
 * active-floor change or a model change. Each run creates a new EditModelImageAction, edits the
 * floor with it, then releases it.
 */
package eltabex.gui.floorview;

import java.awt.event.ActionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.gui.PyroGuiUtil;

import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ConfigureBGImageAction extends guiAction implements IEventObserver {
  private static final long serialVersionUID = 1L;
//============================================================================
//  MEMBER VARIABLES

  private final PyroMod d_mod;
  private final RenderComponent d_renderComp;
//============================================================================
//  CONSTRUCTOR

  public ConfigureBGImageAction(PyroMod mod, RenderComponent renderComp) {
    super(Intl.intl("Configure Background Image")+"...",
      PyroGuiUtil.loadEltaBexIcon("ConfigureBackgroundImage16.gif"));
    putValue(SHORT_DESCRIPTION,
      Intl.intl("Configure Background Image for the Current Floor"));
    d_renderComp = renderComp;
    d_mod = mod;
    d_mod.getEvents().addObserver(this);
    // update re-runs this condition through updateEnabled, so the enabled state follows the active
    // floor.
    setEnabledUpdator(() -> d_mod.getFloorManager().getActive() != null);
  }
//============================================================================
//  Implementation of the ActionListener interface

  @Override
  public void actionPerformed(ActionEvent e) {
    Floor activeFloor = d_mod.getFloorManager().getActive();
    // Checked again because the active floor may have been cleared after the enabled state was
    // last computed.
    if (activeFloor != null) {
      EditModelImageAction action =
        new EditModelImageAction(d_mod, d_renderComp);
      action.editFloor(activeFloor);
      // The helper is released right after one edit, since each run creates its own.
      action.release();
    }
  }
//============================================================================
//  Implementation of the IEventObserver interface

  @Override
  public void update(Events events) {
    if (events.getEvents(FloorManager.class).containsChange(FloorManager.EVT_ACTIVE_FLOOR_CHANGED) ||
        events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)) {
      updateEnabled();
    }
  }
}
