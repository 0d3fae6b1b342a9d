package eltabex.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

/**
 * Keeps the tree selection and the domain selection model in sync in both directions.
 */
public class PyroTreeSelectionHandler implements TreeSelectionListener {

	private final PyroMod d_pyMod;
	private final TreeSelectionModel d_tsm;
	private final PyroTreeModel d_ptm;
	// Lock used to prevent recursive updates
	private final Semaphore d_sema;

	public PyroTreeSelectionHandler(PyroMod mediator, TreeSelectionModel tsm, PyroTreeModel ptm) {
		super();
		d_pyMod = mediator;
		d_tsm = tsm;
		d_ptm = ptm;
		// One permit; tryAcquire is used so a nested call returns early instead of blocking.
		d_sema = new Semaphore(1);
		tsm.addTreeSelectionListener(this);
	}

	/**
	 * Try to lock the handler to prevent re-entrancy by update methods and
	 * {@link TreeSelectionListener#valueChanged(TreeSelectionEvent)}
	 * @return true if the lock was successfully acquired, false otherwise
	 */
	public boolean lock() { return d_sema.tryAcquire(); }
	public void unlock() { d_sema.release(); }

	private boolean containsSelEvents(Events events) {
		for ( EventChannel<?> channel : events.getAffectedChannels(Object.class) ) {
			if ( channel.hasAddedObjs() || channel.hasRemovedObjs()
				|| ((EventChannel)channel).containsChange(PyroMod.EVT_SEL)
				|| ((EventChannel)channel).containsChange(PyroMod.EVT_MODEL_CHANGED) )
				return true;
		}
		return false;
	}

	public void preUpdate(Events events) {
		// Clearing under the lock stops valueChanged from passing the clear on as deselections.
		if ( containsSelEvents(events) && lock() ) {
			d_tsm.clearSelection();
			unlock();
		}
		else return;
	}

	public void update(Events events) {
		// Rebuilds the tree selection from the domain selection, skipping objects with no tree
		// path.
		if ( containsSelEvents(events) && lock() ) {
			Set sel = d_pyMod.getSelectionModel().getSelection();
			List<TreePath> newSel = new ArrayList<>(sel.size());
			for ( Object o : sel ) {
				TreePath path = d_ptm.pathForObject(o);
				if ( path != null ) newSel.add(path);
			}
			d_tsm.setSelectionPaths(newSel.toArray( new TreePath[newSel.size()] ));
			unlock();
		}
		else return;
	}

	private boolean objectInModel(Object obj) {
		TVEntryPoint ep = TVEntryPoints.ep(obj);
		if ( ep == null ) return false;
		return ep.objectInModel(d_pyMod, obj);
	}

	/**
	 * Called whenever the tree selection changes. Mirrors the change into the
	 * selection model.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent evt) {
		// don't update the selection if the tree is being dragged
		if ( d_ptm.isDragging() ) return;
		// prevent re-entrant updates
		if ( !lock() ) return;

		TreePath changedNodes[] = evt.getPaths();
		if ( changedNodes.length == 0 ) {
			unlock();
			return;
		}

		// objects not in the model clear the tree selection
		if ( !objectInModel(changedNodes[0].getLastPathComponent()) ) {
			d_tsm.clearSelection();
			unlock();
			return;
		}

		// temporarily hold off on updates
		d_pyMod.pauseUpdates();
		// first pass: deselect all paths removed from the tree selection
		for ( int i = 0; i < changedNodes.length; i++ ) {
			assert (changedNodes[i] != null);
			Object treeObj = changedNodes[i].getLastPathComponent();
			if ( !evt.isAddedPath(i) )
				if ( treeObj instanceof IPyroObject ) {
					// A child left selected only through its selected parent is not deselected on
					// its own.
					if ( !objectsParentIsSelected((IPyroObject)treeObj) )
						d_pyMod.getSelectionModel().deselect(treeObj);
				}
				else
					d_pyMod.getSelectionModel().deselect(treeObj);
		}
		// second pass: select all paths added to the tree selection
		for ( int i = 0; i < changedNodes.length; i++ ) {
			assert (changedNodes[i] != null);
			Object treeObj = changedNodes[i].getLastPathComponent();
			if ( evt.isAddedPath(i) ) d_pyMod.getSelectionModel().select(treeObj);
		}
		d_pyMod.resumeUpdates();
		unlock();
	}

	private boolean objectsParentIsSelected(IPyroObject obj) {
		IPyroObject parent = obj.getParent();
		if ( parent == null ) return false;
		return d_pyMod.getSelectionModel().isSelected(parent);
	}
}
