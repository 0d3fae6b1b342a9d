// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the drag handles of one manipulated object, displayed and picked as one source.
package thunderheadeng.scene3d.manip;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * Displays the handles of one object (and, during a drag, the geometry the drag produces). Picks
 * report the hit IHandle itself as the picked object.
 */
public class HandleGroup implements IDisplayableGeomSrc, IPickable
{
	private static final IPrimProps HANDLE_PROPS = new IPrimProps.Vertex(new Color(255, 200, 0), 10);

	private final List<IHandle> d_handles;
	private IGeomNode d_preview;
	private boolean d_visible = true;

	public HandleGroup(List<? extends IHandle> handles)
	{
		d_handles = Collections.unmodifiableList(new ArrayList<>(handles));
	}

	public List<IHandle> getHandles() { return d_handles; }

	/** Geometry shown along with the handles (the result of a drag), or null. */
	public void setPreview(IGeomNode preview) { d_preview = preview; }

	private static DisplayGeom displayGeom(IHandle handle)
	{
		return new DisplayGeom(handle.getGeom(), HANDLE_PROPS);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		List<IGeomNode> nodes = new ArrayList<>(d_handles.size() + 1);
		for(IHandle handle : d_handles)
			nodes.add(handle.getGeom());
		if(d_preview != null)
			nodes.add(d_preview);
		return new DisplayGeom(GeomNodeUtil.newNode(nodes), HANDLE_PROPS);
	}

	@Override
	public AABox getBounds()
	{
		AABox bounds = new AABox();
		for(IHandle handle : d_handles)
			handle.getGeom().getBoundingBox(bounds);
		if(d_preview != null)
			d_preview.getBoundingBox(bounds);
		return bounds;
	}

	@Override
	public boolean isVisible() { return d_visible; }

	@Override
	public void setVisible(boolean visible) { d_visible = visible; }

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		for(IHandle handle : d_handles)
			IPickable.pickPoints(handle, () -> displayGeom(handle), isects, filter, rayBegin, rayDirN,
					maxDist, tester);
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region)
	{
		for(IHandle handle : d_handles)
			IPickable.pickBox(handle, () -> displayGeom(handle), result, filter, region);
	}

	@Override
	public void getAll(Consumer<Object> result, IIsectFilter filter)
	{
		for(IHandle handle : d_handles)
			IPickable.getAll(handle, result, filter);
	}
}
