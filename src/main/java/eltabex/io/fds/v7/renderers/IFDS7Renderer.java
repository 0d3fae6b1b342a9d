/*
 * Sets the contract for FDS 7 renderers: each adds the object classes it handles to a set, fills
 * singleton records, writes records for a batch, marks dependencies and orders objects.
 */
package eltabex.io.fds.v7.renderers;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.io.fds.IFDSRecordRenderer;

public interface IFDS7Renderer
{
    void getPyroTypes(Set<Class<? extends IPyroObject>> types);

    void fillSingletonRecords(SingletonRecords recs, Collection<? extends IPyroObject> objs);

    /**
     * @return true iff at least one record was written
     */
    boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs);

    boolean markDependency(DepSnapshot snapshot, IPyroObject d, boolean renderWeak);

    Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs);
}
