/*
 * Wraps a floor's background image in a ModelImageDisplay and exposes it as the floor's display
 * for the normal render target. Visibility and selection pass straight to the image display, and
 * update re-reads the image from the floor. The picking methods have empty bodies, so floors add
 * no hits.
 */
package eltabex.mv.displays;

import java.util.Collection;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.Floor;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public class FloorDisplay implements IPyroDisplay {

	private final Floor d_floor;
	private final ModelImageDisplay d_imageDisplay;
	
	public FloorDisplay(Floor f) {
		d_floor = f;
		// The image is read once here, so a later change to the floor's image shows only after
		// update is called.
		d_imageDisplay = new ModelImageDisplay(d_floor.getBgImage());
		// New displays start visible, and FloorDisplayManager then sets the real visibility.
		setVisible(true);
	}
	
	@Override
	public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> displays) {
		// Only NORMAL adds the image; every other target adds nothing.
		switch (target) {
		case NORMAL : displays.add(d_imageDisplay); break; 
		}
		
	}

	@Override
	public void setVisible(boolean vis) { d_imageDisplay.setVisible(vis); }
	
	@Override
	public void setSelected(boolean selected) {
		d_imageDisplay.setSelected(selected);
	}

	@Override
	public void update() {
		d_imageDisplay.setImage(d_floor.getBgImage());
	}
	
	public Floor getObject() { return d_floor; }

	public Object getSelectionObject() { return d_floor; }

	public void getAll(Consumer<Object> result, IIsectFilter filter) {}

	@Override
	public AABox getBounds() { return d_imageDisplay.getBoundingBox(); }

	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {}

	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
			double maxDist, ITest<AABox> tester) {}
}
