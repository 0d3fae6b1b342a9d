// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the points clicked (and the current cursor point) of a drawing tool, with undo and redo.
package thunderheadeng.scene3d.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.navtools.SnapInfo;

/**
 * The points of a drawing tool: the committed (clicked) points in order, followed by at most one
 * uncommitted point, the current cursor location. Listeners hear of every point added.
 */
public class MouseHistory {

	/** Told of each point added. */
	public interface IListener {
		public void pointAdded(MouseHistory history, Point p);
	}

	/** One point of the history. Points are equal if their locations are. */
	public static class Point {
		/** The location. */
		public final Point3d p;
		/** The snap the location comes from. */
		public final SnapInfo snap;
		/** True for clicked points, false for the cursor location. */
		public final boolean committed;
		/** True if the point comes from dragging the mouse. */
		public final boolean dragged;

		public Point(SnapInfo snap, boolean committed, boolean dragged) {
			this.snap = snap;
			this.p = snap.getLocation();
			this.committed = committed;
			this.dragged = dragged;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Point && p.equals(((Point) obj).p);
		}

		@Override
		public int hashCode() {
			return p.hashCode();
		}

		@Override
		public String toString() {
			return (committed ? "committed " : "") + (dragged ? "dragged " : "") + p;
		}
	}

	private final Deque<Point> d_history = new ArrayDeque<>();
	private final Deque<Point> d_redo = new ArrayDeque<>();
	private final List<IListener> d_listeners = new ArrayList<>();
	private boolean d_duplicatesAllowed = false;

	public void addListener(IListener listener) {
		if (!d_listeners.contains(listener))
			d_listeners.add(listener);
	}

	/** Whether a click on the last committed location adds another point (else it is ignored). */
	public void setDuplicatesAllowed(boolean allowed) {
		d_duplicatesAllowed = allowed;
	}

	/** Adds a point that is not dragged. */
	public void addPoint(SnapInfo snap, boolean commit) {
		addPoint(snap, commit, false);
	}

	/**
	 * Adds a point: it replaces the current uncommitted point. A committed point clears the redo
	 * list.
	 */
	public void addPoint(SnapInfo snap, boolean commit, boolean dragged) {
		Point point = new Point(snap, commit, dragged);
		removeUncommitted();
		if (commit) {
			Point last = d_history.peekLast();
			if (!d_duplicatesAllowed && last != null && last.equals(point))
				point = new Point(snap, false, dragged);
			else
				d_redo.clear();
		}
		d_history.addLast(point);
		firePointAdded(point);
	}

	private Point removeUncommitted() {
		Point last = d_history.peekLast();
		if (last != null && !last.committed)
			return d_history.removeLast();
		return null;
	}

	private void firePointAdded(Point p) {
		for (IListener l : new ArrayList<>(d_listeners))
			l.pointAdded(this, p);
	}

	/** Drops the uncommitted point, leaving the clicked points. */
	public void finalizePoints() {
		removeUncommitted();
	}

	/** Removes all points and the redo list. */
	public void clear() {
		d_history.clear();
		d_redo.clear();
	}

	/** All points, the uncommitted one last. */
	public Deque<Point> getHistory() {
		return d_history;
	}

	/** Number of points, the uncommitted one included. */
	public int size() {
		return d_history.size();
	}

	/** Number of committed points. */
	public int committedSize() {
		int n = 0;
		for (Point p : d_history)
			if (p.committed)
				n++;
		return n;
	}

	/** The locations of all points. */
	public List<Point3d> getAllPoints() {
		List<Point3d> points = new ArrayList<>(d_history.size());
		for (Point p : d_history)
			points.add(p.p);
		return points;
	}

	/** The locations of the committed points. */
	public List<Point3d> getCommittedPoints() {
		List<Point3d> points = new ArrayList<>(d_history.size());
		for (Point p : d_history)
			if (p.committed)
				points.add(p.p);
		return points;
	}

	/** The last committed point, or null. */
	public Point getLastCommittedPoint() {
		Point result = null;
		for (Point p : d_history)
			if (p.committed)
				result = p;
		return result;
	}

	/** The location of the last committed point, or null. */
	public Point3d getLastCommitted() {
		Point p = getLastCommittedPoint();
		return p == null ? null : p.p;
	}

	public boolean isUndoAvailable() {
		return getLastCommittedPoint() != null;
	}

	public boolean isRedoAvailable() {
		return !d_redo.isEmpty();
	}

	/**
	 * Takes back the last committed point. The cursor point stays (or the undone location becomes
	 * the cursor point) and is reported to the listeners.
	 */
	public void undo() {
		if (!isUndoAvailable())
			return;
		Point cursor = removeUncommitted();
		Point undone = d_history.removeLast();
		d_redo.push(undone);
		if (cursor == null)
			cursor = new Point(undone.snap, false, false);
		d_history.addLast(cursor);
		firePointAdded(cursor);
	}

	/** Commits again the last point undone. */
	public void redo() {
		if (d_redo.isEmpty())
			return;
		Point cursor = removeUncommitted();
		Point redone = d_redo.pop();
		d_history.addLast(redone);
		if (cursor != null)
			d_history.addLast(cursor);
		firePointAdded(redone);
	}
}
