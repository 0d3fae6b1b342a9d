/*
 * Holds one profile record: an orientation code, a measured quantity and a 3D point, with the name
 * kept by the parent class. Each setter fires a change event only when the new value differs from
 * the current one. For dependency tracking the quantity is a strong link. A replacement task swaps
 * the quantity back in through setQuantity, so the task is subject to the same equality check.
 */
package eltabex.legacy_2012_1.domain.output;

import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityReplacer;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

public class ProfRec extends NamedPyroObject implements Serializable, Cloneable, IDirectDependent {
	static final long serialVersionUID = 1L;

	/**
	 * Orientation codes: the magnitude 1, 2 or 3 picks the axis and the sign picks the direction,
	 * so IOR_Y_NEG is -2. setIOR stores any int without checking it against these values.
	 */
	public static final int IOR_X = 1;
	public static final int IOR_X_NEG = -IOR_X;
	public static final int IOR_Y = 2;
	public static final int IOR_Y_NEG = -IOR_Y;
	public static final int IOR_Z = 3;
	public static final int IOR_Z_NEG = -IOR_Z;

	private int				d_ior;
	private IQuantity		d_q;
	private UnitPoint3D		d_pt;

	public ProfRec(String id, int ior, IQuantity q, UnitPoint3D pt) {
		super(id);
		d_ior = ior;
		d_q = q;
		d_pt = pt;
	}

	/**
	 * Copies field references, not values, so the copy shares the same quantity and point objects
	 * with rec.
	 */
	public ProfRec(ProfRec rec) {
		super(rec.getName());
		d_ior = rec.d_ior;
		d_q = rec.d_q;
		d_pt = rec.d_pt;
	}

	@Override
	public Object clone() {
		return new ProfRec(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof ProfRec)) {
			return false;
		} else {
			final ProfRec pr = (ProfRec) obj;
			return super.equals(obj) && d_ior == pr.d_ior && d_q.equals(pr.d_q) && d_pt.equals(pr.d_pt);
		}
	}

	@Override
	public boolean isMixFracOnly() {
		return getQuantity().get().mixFracOnly;
	}

	public int getIOR() {
		return d_ior;
	}

	public IQuantity getQuantity() {
		return d_q;
	}

	public UnitPoint3D getPoint() {
		return d_pt;
	}

	public void setIOR(int ior) {
		if (d_ior == ior) {
			return;
		}
		d_ior = ior;
		changedEvt();
	}

	public void setQuantity(IQuantity q) {
		if (d_q.equals(q)) {
			return;
		}
		d_q = q;
		changedEvt();
	}

	/**
	 * Both points are read through getValue in the current point's unit u before comparing, so the
	 * event fires only when those values differ.
	 */
	public void setPoint(UnitPoint3D pt) {
		final Unit u = d_pt.getUnit();
		if (d_pt.getValue(u).equals(pt.getValue(u))) {
			return;
		}
		d_pt = pt;
		changedEvt();
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		QuantReplacer replacer = new QuantReplacer();
		replacer.removeInvalidReplacements(old, objs, getQuantity());
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		QuantReplacer replacer = new QuantReplacer();
		return replacer.taskReplaceDep(old, replacement, getQuantity());

	}

	/**
	 * A new replacer is built for each replacement call and takes the domain from the enclosing
	 * record when it is constructed. Its task writes back through setQuantity, so a replacement
	 * equal to the current quantity raises no change event.
	 */
	private class QuantReplacer extends QuantityReplacer {
		public QuantReplacer() {
			super(ProfRec.this.getDomain());
		}

		@Override
		protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
			assert newMsr != null;

			return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
				@Override
				protected void set(IQuantity obj) {
					ProfRec.this.setQuantity(obj);
				}
			};
		}
	}

}
