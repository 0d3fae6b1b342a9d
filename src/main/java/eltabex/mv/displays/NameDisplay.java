package eltabex.mv.displays;

import java.awt.Color;
import java.util.Collection;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.INamed;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.StringRenderer;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * A NameDisplay is a special type of StringRenderer which draws the name of the given INamed object.
 */
public class NameDisplay extends StringRenderer implements IPyroDisplay {
	/** Silence warnings */
	private static final long serialVersionUID = 3301429217063736864L;
	
	/** The object this renderer is displaying the name of. */
	public final INamed d_object;
	
	/**
	 * Creates a new name renderer that displays the given object's name.
	 * 
	 * @param object As described.
	 */
	public NameDisplay(INamed object) {
		d_object = object;
		// The name is read once here; later renames show up only after update is called again.
		update();
	}
	
	/** @return The object whose name is displayed. */
	public INamed getObject() {
		return d_object;
	}
	
	/**
	 * If selected, be yellow. Otherwise, default color.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (selected)
			setColor(Color.YELLOW);
		else
			setColor(null);
	}

	@Override
	public void update() {
		setString(d_object.getName());
	}

	
	/**
	 * Only returns ourself, and only for the normal render target.
	 */
	@Override
	public void getDisplayObjs(RenderTarget target,
			Collection<? super IDisplayable> displays) {
		switch (target) {
		case NORMAL:
			displays.add(this);
		// NORMAL has no break and falls into default, which does nothing, so only the normal
		// target receives this label.
		default: // Do nothing against other render targets
		}
	}
	
	public void getAll(Consumer<Object> result, IIsectFilter filterInstance) { 
	}

	@Override
	public AABox getBounds() { 
		// An empty box gives labels no bounds for fitting the view; the empty pick methods below
		// mean labels are never picked.
		return new AABox();
	}

	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
	}

	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester) { 
	}

}
