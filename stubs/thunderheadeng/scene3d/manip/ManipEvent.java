// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the start or end of a handle drag.
package thunderheadeng.scene3d.manip;

import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * A drag started, or ended; an ended drag tells whether it is to be committed and the geometry
 * it produced.
 */
public class ManipEvent
{
	public enum Type { MANIP_STARTED, MANIP_ENDED }

	private final Type d_type;
	private final boolean d_committed;
	private final IGeomNode d_newNode;

	public ManipEvent(Type type, boolean committed, IGeomNode newNode)
	{
		d_type = type;
		d_committed = committed;
		d_newNode = newNode;
	}

	public Type getType() { return d_type; }

	/** False for a cancelled drag (and for the start of a drag). */
	public boolean isCommitted() { return d_committed; }

	/** The geometry at the end of the drag, or null at its start. */
	public IGeomNode getNewNode() { return d_newNode; }
}
