package eltabex.legacy_2012_1.domain.rasterization;

import java.io.Serializable;

import eltabex.EltaBex;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Rasterization options for grid-objects. Modifications are copy-on-write 
 * (cow) such that changes won't affect shallow copies of the original.
 */
public class RasterizationOptions implements Serializable, Cloneable {

    /**
     * Changing field layout without bumping this breaks reading previously serialized options.
     */
    static final long serialVersionUID = 1L;

    /**
     * Whether to allow arbitrary geometry if FDSGeom support enabled. When false, generates only
     * pure-quad and cube obstructions.
     */
    public final boolean immersedBoundary;
    /**
     * Whether to allow large blocks if an aligned rectangular-cuboid. (FDSGeom must be disabled)
     * {@link #immersedBoundary}==false
     */
    public final boolean largeBlocks;
    /**
     * Whether to merge aligned rectangular-cuboids having identical properties. (FDSGeom must be disabled
     * {@link #immersedBoundary}==false)
     */
    public final boolean mergeIdentical;
    /**
     * Whether to generate disconnected obstructions. (FDSGeom must be enabled)
     */
    public final boolean separateDisconnected;
    /**
     * Whether to ignore names-based distinction in grouping. (FDSGeom must be enable)
     */
    public final boolean ignoreMergeNames;
    /**
     * Whether to automatically create a zthick on exported rectangular-cuboids. 
     * Only applicable to eltabex source geometry
     */
    public final boolean forceThicken;
    /**
     * Whether to support flattening of grid-object heiarchy in representation2. 
     * When false, groups are flattened leaving only the leaf objects.
     */
    public final boolean geomGroups;
    /**
     * Whether to generate an aligned rasterization of this grid-object. When true, such
     * that the objects origin is the center of a mesh cell along each axis if the 
     * appropriate mesh is present in the PyroMod
     */
    public final boolean rasterizeAligned;

    public RasterizationOptions() {
	// The immersed-boundary default follows the global FDS geometry setting at construction time;
	// the rest are fixed defaults.
	this(EltaBex.isFDSGeomEnabled(), true, true, true, false, false, true, false);
    }

    public RasterizationOptions(boolean immersedBoundary, boolean largeBlocks,
				boolean mergeIdentical, boolean separateDisconnected, boolean ignoreMergeNames,
				boolean forceThicken, boolean geomGroups, boolean rasterizeAligned) {
	this.immersedBoundary = immersedBoundary;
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
        if (obj==this)
	    return true;
        if (!(obj instanceof RasterizationOptions))
	    return false;
        final RasterizationOptions props = (RasterizationOptions)obj;
        // All eight flags take part; there is no hashCode override, so these options do not work
        // as hash keys.
        return immersedBoundary== props.immersedBoundary
	    && largeBlocks==props.largeBlocks
	    && mergeIdentical==props.mergeIdentical
	    && separateDisconnected==props.separateDisconnected
	    && ignoreMergeNames==props.ignoreMergeNames
	    && forceThicken==props.forceThicken
	    && geomGroups==props.geomGroups
	    && rasterizeAligned==props.rasterizeAligned;
    }

    @Override
    protected RasterizationOptions clone() {
	try {
	    // Cloneable is implemented, so this is a shallow copy and the catch should not be reached;
	    // a null return would break callers.
	    return (RasterizationOptions)super.clone();
	} catch(CloneNotSupportedException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    public RasterizationOptions setImmersedBoundary(boolean useImmersedBoundary) {
	// Returns this when nothing changes, so unchanged options stay shared between holders.
	if (useImmersedBoundary==immersedBoundary) return this;
	// Copy-on-write: the final field is set on a clone by reflection, leaving shallow copies of
	// this instance untouched.
	final RasterizationOptions options = clone();
	try {
	    theUtil.assignFinalField(options, "immersedBoundary", useImmersedBoundary);
	} catch(Exception e) {
	    // A failure to assign is reported, but the clone is still returned with the old value.
	    assert(false);
	    e.printStackTrace();
	}
	return options;
    }
}
