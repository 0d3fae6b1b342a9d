/*
 * Holds the 3D heat transfer settings for a surface: whether heat moves only in the normal
 * direction, and a cell size, which may be null. The nested enum pairs each displayed model name
 * with its two flags, and equals and hashCode both use the same two fields.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class HeatTransfer3D implements Serializable {
	static final long serialVersionUID = 1L;
	public static enum HeatTransferModel {
		DEFAULT				(Intl.intl("1D"), false, false), 
		HT3D_NORMAL_ONLY	(Intl.intl("1D to 3D"), true, true),
		HT3D				(Intl.intl("3D"), true, false);
		public final String name;
		/**
		 * ht3d is false only for DEFAULT, and normalOnly is true only for HT3D_NORMAL_ONLY.
		 */
		public final boolean ht3d, normalOnly;
		HeatTransferModel(String name, boolean ht3d, boolean normalOnly) { 
			this.name = name; this.ht3d = ht3d; this.normalOnly = normalOnly;
		}
		@Override public String toString() { return name; }
	}
	public final boolean d_normalDirectionOnly;
	public final UnitDouble d_cellSize;

	public HeatTransfer3D(boolean normalDirectionOnly, UnitDouble cellSize) {
		this.d_normalDirectionOnly = normalDirectionOnly;
		this.d_cellSize = cellSize;
	}

	/**
	 * The matching hashCode is built from the same fields.
	 */
	@Override public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof HeatTransfer3D)) return false;
		HeatTransfer3D ht3d = (HeatTransfer3D) obj;
		return (d_normalDirectionOnly == ht3d.d_normalDirectionOnly)
			&& theUtil.equal(d_cellSize, ht3d.d_cellSize);
	}

	@Override public int hashCode() {
		// A null cell size adds 0, so normal-only with no cell size hashes to 31.
		return 31 * (d_normalDirectionOnly ? 1 : 0) + (d_cellSize == null ? 0 : d_cellSize.hashCode());
	}
	
}
