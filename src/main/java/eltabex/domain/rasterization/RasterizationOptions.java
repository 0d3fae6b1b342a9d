package eltabex.domain.rasterization;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import eltabex.EltaBex;

/**
 * These define the options for rasterizing used at any level.
 */
public class RasterizationOptions implements Serializable, Cloneable {
	
	static final long serialVersionUID = 1L;

	/**
	 * Boxed so a stream without this field reads it as null, which readObject then turns into
	 * true.
	 */
	private Boolean d_enableFdsGeom;	// defaults to true when missing from a serialized stream

	public final boolean largeBlocks;

	/**
	 * If true, a set of fully-identical fragments will be merged into
	 * one fragment.
	 */
	public final boolean mergeIdentical;

	public final boolean separateDisconnected;

	/**
	 * If true, fragment names are ignored when deciding whether two
	 * fragments are identical.
	 */
	public final boolean ignoreMergeNames;

	public final boolean forceThicken;

	public final boolean geomGroups;
	
	public final boolean rasterizeAligned;

	/**
	 * Constructs RasterizationOptions with default options:<br>
	 * <ul>
	 *  <li>FDS geom enabled</li>
	 *  <li>large blocks enabled</li>
	 *  <li>merge identical enabled</li>
	 *  <li>separate disconnected enabled</li>
	 *  <li>ignore merge names disabled</li>
	 *  <li>force thicken disabled</li>
	 *  <li>geom groups enabled</li>
	 *  <li>rasterize aligned disabled</li>
	 * </ul>
	 */
	public RasterizationOptions() {
		// Order matches the constructor parameters: FDS geom, large blocks, merge identical,
		// separate disconnected, ignore names, force thicken, geom groups, rasterize aligned.
		this(true, true, true, true, false, false, true, false);
	}
	
	public RasterizationOptions(boolean fdsGeomEnabled, boolean largeBlocks, boolean mergeIdentical,
			boolean separateDisconnected, boolean ignoreMergeNames, boolean forceThicken,
			boolean geomGroups, boolean rasterizeAligned) {
		
		d_enableFdsGeom = fdsGeomEnabled ? Boolean.TRUE : Boolean.FALSE;
		this.largeBlocks = largeBlocks;
		this.mergeIdentical = mergeIdentical;
		this.separateDisconnected = separateDisconnected;
		this.ignoreMergeNames = ignoreMergeNames;
		this.forceThicken = forceThicken;
		this.geomGroups = geomGroups;
		this.rasterizeAligned = rasterizeAligned;
		
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj == this )
			return true;
		if( !(obj instanceof RasterizationOptions) )
			return false;
		RasterizationOptions props = (RasterizationOptions) obj;
		return
			 d_enableFdsGeom.booleanValue() == props.d_enableFdsGeom.booleanValue()
			 && largeBlocks == props.largeBlocks
			 && mergeIdentical == props.mergeIdentical
			 && separateDisconnected == props.separateDisconnected
			 && ignoreMergeNames == props.ignoreMergeNames
			 && forceThicken == props.forceThicken
			 && geomGroups == props.geomGroups
			 && rasterizeAligned == props.rasterizeAligned;
	}
	
	@Override
	public int hashCode() {
		int h = d_enableFdsGeom.booleanValue() ? 1 : 0;
		h = h * 2 + (largeBlocks ? 1 : 0);
		h = h * 2 + (mergeIdentical ? 1 : 0);
		h = h * 2 + (separateDisconnected ? 1 : 0);
		h = h * 2 + (ignoreMergeNames ? 1 : 0);
		h = h * 2 + (forceThicken ? 1 : 0);
		h = h * 2 + (geomGroups ? 1 : 0);
		h = h * 2 + (rasterizeAligned ? 1 : 0);
		return h;
	}
	
	private void readObject(java.io.ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		
		in.defaultReadObject();
		if( d_enableFdsGeom == null )
			d_enableFdsGeom = true;	// older streams lack this field
	}

	/**
	 * If this returns true, the current rasterization operation will allow
	 * the generation of FDS geometric objects.
	 */
	public boolean isFdsGeomEnabled() {
		// Needs both this option and the application-wide setting.
		return d_enableFdsGeom && EltaBex.isFDSGeomEnabled();
	}
	
	@Override
	protected RasterizationOptions clone() {
		try {
			return (RasterizationOptions) super.clone();
		} catch( CloneNotSupportedException e ) {
			// should never occur
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Fields are final, so a change returns a modified clone and leaves this object unchanged; the
	 * same object comes back when nothing changes.
	 */
	public RasterizationOptions setFdsGeomEnabled(boolean enabled) {
		if( enabled == d_enableFdsGeom )
			return this;	// no change
		
		RasterizationOptions options = clone();
		options.d_enableFdsGeom = enabled;
		return options;
	}
	
}
