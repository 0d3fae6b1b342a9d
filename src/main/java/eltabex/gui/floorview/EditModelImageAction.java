/*
 * Shows the background image dialog for one floor and applies the result as an undoable task.
 * editFloor maps the application's color properties to the dialog's color roles and passes in the
 * floor's current image, if there is one. When the user confirms, it queues a task that swaps in a
 * new ModelImage. The graphics transfer object is disposed after every edit, whichever way the
 * dialog ends, and dispose releases it.
 */
package eltabex.gui.floorview;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.Floor;
import eltabex.domain.ModelImage;

import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.DisposableObject;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Task;

public class EditModelImageAction extends DisposableObject implements EditBGImageAction  {
//////////////////////////////////////////////////////////////////////////////
// MEMBER VARIBLES

  private final IntermediateGraphicsXfer<?> d_igx = new IntermediateGraphicsXfer<>();
  private final PyroMod d_mod;
  private final RenderComponent d_renderComp;
//////////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS

  public EditModelImageAction(PyroMod mod, RenderComponent renderComp) {
    d_mod = mod;
    d_renderComp = renderComp;
  }
//////////////////////////////////////////////////////////////////////////////
// Methods

  @Override
  public boolean editFloor(Floor f) {
    Map<BGImageDlg.Colors,IPropertySet.Prop<Color>> colorMap = new HashMap<>();
    colorMap.put(BGImageDlg.Colors.AXIS, EltaBexColors.AXIS_COLOR);
    colorMap.put(BGImageDlg.Colors.AXIS_BOX, EltaBexColors.AXIS_BOX_COLOR);
    colorMap.put(BGImageDlg.Colors.AXIS_TEXT, EltaBexColors.AXIS_TEXT_COLOR);
    colorMap.put(BGImageDlg.Colors.BACKGROUND, EltaBexColors.BACKGROUND_COLOR);
    colorMap.put(BGImageDlg.Colors.ORIGIN, EltaBexColors.ORIGIN2D_COLOR);
    ImageLoader imgLoader = new ImageLoader();

    BGImageDlg.ImageInfo existing = null;
    // Captured before the dialog opens so undo can put it back. It is null when the floor had no
    // image, in which case undo restores the empty state.
    ModelImage image = f.getBgImage();
    if(image!=null )
      existing = new BGImageDlg.ImageInfo(image.getImage(), image.getLWTransform(), image.getOpacity());
    BGImageDlg.ImageInfo result =  BGImageDlg.editImage(
      EltaBex.getApp().getActiveFrame(),
      d_renderComp,
      EltaBex.getApp().getColorManager(),
      colorMap, imgLoader,
      EltaBex.getApp().getUnitSystem().getLengthUnit(),
      d_igx, existing);

    try {
      // A null result means the dialog was cancelled: nothing is queued and false is returned,
      // while finally still disposes the transfer object.
      if(result == null)
        return false;

      Task tsk = new AUndoableTask(){
        @Override
        public void undo() {
          f.setBgImage(image);
        }
        @Override
        public void run() {
          // Built inside run, so every execution, including a redo, creates a new ModelImage from
          // the dialog's image, transform and opacity.
          ModelImage newImg = new ModelImage(result.image, result.xform, result.opacity);
          f.setBgImage(newImg);
        }
      };

      d_mod.getTaskManager().exec(tsk, Intl.intl("Edit Background Image"));
      return true;
    } finally {
      // Runs on both the cancel path and the success path.
      d_igx.dispose();
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void dispose() {
    d_igx.release();
  }
}
