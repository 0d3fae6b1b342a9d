package eltabex.io.fds.v6.renderers;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.io.fds.IFDSRecordRenderer;

/**
 * Renders objects of some domain classes as FDS 6 records.
 */
public interface IFDS6Renderer
{
	/**
	 * Adds to the set the domain classes whose objects this renderer handles.
	 */
	void getPyroTypes(Set<Class<? extends IPyroObject>> types);

	/**
	 * Sets the fields of the records that occur once per file (HEAD, MISC, ...) for the objects.
	 */
	void fillSingletonRecords(SingletonRecords recs, Collection<? extends IPyroObject> objs);

	/**
	 * @return true iff at least one record was written
	 */
	boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs);

	/**
	 * Notes that an object is depended on.
	 *
	 * @return true if the object is to be written
	 */
	boolean markDependency(DepSnapshot snapshot, IPyroObject d, boolean renderWeak);

	/**
	 * Returns the objects in the order they are to be written.
	 */
	Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs);
}
