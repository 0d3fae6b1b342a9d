package eltabex.mv.tools;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.geom.ISurfObj;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;

/**
 * Keeps the faces of surface objects, in surface index order, so tools that work face by face
 * don't flatten and explode the geometry at each mouse move. An entry is rebuilt when the object's
 * geometry is replaced and dropped when the object leaves the model.
 */
public class FaceCache implements IEventObserver
{
	/** The faces of one object and the elements of its flattened geometry (indexed by face). */
	public static class Faces
	{
		/** The geometry the faces were taken from. */
		public final IGeomNode node;
		/**
		 * The faces in the order explodeToTypes returns them; elems is indexed the same way.
		 */
		public final IFace[] faces;
		public final IPropertySet elems;

		public Faces(IGeomNode node, IFace[] faces, IPropertySet elems)
		{
			this.node = node;
			this.faces = faces;
			this.elems = elems;
		}
	}

	/**
	 * Keyed by identity, so distinct objects that are equal each keep their own entry.
	 */
	private final Map<ISurfObj, Faces> d_cache = new IdentityHashMap<>();

	public FaceCache(PyroMod domain)
	{
		domain.getEvents().addObserver(this);
	}

	/** The faces of the object's current geometry. */
	public synchronized Faces getFaces(ISurfObj obj)
	{
		// Synchronized because the cache is also changed from domain event updates.
		IGeomNode node = obj.getGeom();
		Faces faces = d_cache.get(obj);
		// The geometry is compared by reference: only a replaced node rebuilds the entry, and
		// changes made inside the same node are not seen.
		if (faces == null || faces.node != node) {
			faces = newFaces(node);
			d_cache.put(obj, faces);
		}
		return faces;
	}

	private static Faces newFaces(IGeomNode node)
	{
		// Flattened first, so faces of nested nodes come out in one list with the elements of the
		// flattened node.
		IGeomNode flat = node.flatten();
		List<IPrimitive> prims = GeomUtil.explodeToTypes(flat.getLocalGeom(), 1);
		return new Faces(node, prims.toArray(new IFace[prims.size()]), flat.getLocalElements());
	}

	public synchronized void clear()
	{
		d_cache.clear();
	}

	@Override
	public synchronized void update(Events events)
	{
		// Nothing is cached, so there is nothing to drop.
		if (d_cache.isEmpty())
			return;
		// Only removed objects lose their entry; an object whose geometry changed is rebuilt
		// lazily by getFaces.
		d_cache.keySet().removeAll(events.getEvents(ISurfObj.class).getRemovedObjs());
	}
}
