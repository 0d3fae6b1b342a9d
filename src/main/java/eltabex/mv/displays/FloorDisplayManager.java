/*
 * Creates and maintains one FloorDisplay per floor, taking all floors from the floor manager on
 * addAll. A floor's image is shown only when the floor has a background image that the display
 * filter does not hide, and either the scene camera is perspective or the floor is the view's
 * active floor. Any filter change recomputes this for every floor through updateAll.
 */
package eltabex.mv.displays;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.ModelImage;
import eltabex.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.Events;

public class FloorDisplayManager extends APyroDisplayMgr<Floor, FloorDisplay>{

	public FloorDisplayManager(PyroMod mod, ModelScene scene, ModelView mv, DisplayFilter filter) { 
		super(mod, mv, newSceneMap(scene), Floor.class, filter);
	}

	@Override
	protected Collection<? extends java.lang.Class<?>> getFilterTypes() {
		return Arrays.asList(ModelImage.class);
	}
	
	@Override
	public void addAll() { addDisplays(getMediator().getFloorManager().flatten()); }

	@Override
	protected FloorDisplay createDisplay(Floor obj, boolean visible, boolean selected) {
		FloorDisplay disp = new FloorDisplay(obj);
		disp.setSelected(selected);
		disp.setVisible(visible);
		return disp;
	}
	
	@Override
	protected void filterChanged(DisplayFilter filter, Class type) {
		updateAll();
	}

	@Override
	protected boolean isVisible(Floor floor) {
		// Without a model view, every floor is hidden.
		if (getMV() == null) return false;
		ModelImage bgImage = floor.getBgImage();
		boolean bgEnabled = bgImage != null && !isFiltered(bgImage);
		// in 3D every floor image is shown, otherwise only the active floor's
		boolean isPersp = getScenes().apply(RenderTarget.NORMAL).get().getCamera() instanceof PerspectiveCamera;
		return bgEnabled && (isPersp || floor == getMV().getActiveFloor());
	}
	
	@Override
	public void processEvents(Events events, EventResult result) {
		super.processEvents(events, result);
		
	}

}
