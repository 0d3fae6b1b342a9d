/*
 * Holds one building level's vertical layout: elevation, slab thickness below it, wall height
 * above it, plus a clip outline colour and an optional background image. Each setter returns early
 * when the value is unchanged and otherwise fires changedEvt. The background image's model anchor
 * is pinned to the floor elevation, so changing the elevation re-applies the image. Ceiling and
 * slab-bottom positions are derived from the stored values and drive the overlap test, while
 * CompareLevel orders floors by elevation alone.
 */
package eltabex.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Comparator;
import java.util.Objects;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** A level of the building, with an elevation, slab thickness and wall height
 * in world coordinates
 *  
 */
public class Floor extends NamedPyroObject {
	static final long serialVersionUID    = 1L;
    public static final Color DEFAULT_COLOR = Color.BLUE;
    public static final double DEFAULT_THICKNESS = 0.2;
    public static final double DEFAULT_HEIGHT = 2.75;
    
	/**
	 * The setters call equals on the current values, so these must not be null; the constructors
	 * store whatever they are given without checking.
	 */
	private UnitDouble d_elevation, d_slabThickness, d_wallHeight;
	private ModelImage d_bgImage;
	private Color d_clipColor;

	public Floor(String name) {
	    this(name, new UnitDouble(0, SI.METER),
	            new UnitDouble(DEFAULT_THICKNESS, SI.METER),
	            new UnitDouble(DEFAULT_HEIGHT, SI.METER),
	            null, DEFAULT_COLOR);
	    }

	public Floor(String name, UnitDouble elevation, UnitDouble slabThickness, UnitDouble wallHeight,
	        ModelImage image, Color clipColor) {
		super(name);
		d_elevation = elevation;
		d_slabThickness = slabThickness;
		d_wallHeight = wallHeight;
		d_clipColor = clipColor;
		setBgImage(image);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A stream that carries no clip colour leaves the field null after default reading, so it
		// falls back to DEFAULT_COLOR here.
		if (d_clipColor == null) d_clipColor = DEFAULT_COLOR;
		}

	/** Color used for this floor's clipping outline. */ 
	public void setClipColor(Color color) { 
		if (Objects.equals(d_clipColor, color)) return;
		d_clipColor = color; 
		changedEvt();
		}
	public Color getClipColor() { return(d_clipColor); }

	public void setElevation(UnitDouble elevation) { 
		if (d_elevation.equals(elevation)) return;
		// Reapplying the background image moves its z to the new elevation and fires changedEvt.
		d_elevation = elevation;
		setBgImage(d_bgImage);
		}
	public UnitDouble getElevation() { return(d_elevation); }

	public void setSlabThickness(UnitDouble thickness) { 
		if (d_slabThickness.equals(thickness)) return;
		d_slabThickness = thickness;
		changedEvt();
		}
	public UnitDouble getSlabThickness() { return(d_slabThickness); }

	public void setWallHeight(UnitDouble height) { 
		if (d_wallHeight.equals(height)) return;
		d_wallHeight = height;
		changedEvt();
		}
	public UnitDouble getWallHeight() { return(d_wallHeight); }

	/**
	 * For example, an elevation of 3 m with a wall height of 2.75 m gives a ceiling at 5.75 m.
	 */
	public UnitDouble getCeilingLoc() { return(d_elevation.add(d_wallHeight)); }
	/**
	 * For example, an elevation of 3 m with a 0.2 m slab gives a slab bottom at 2.8 m.
	 */
	public UnitDouble getSlabBottom() { return(d_elevation.sub(d_slabThickness)); }
	
	/** assumes an XY aligned image; moves its model anchor to the floor elevation */
	public void setBgImage(ModelImage bgImage) {
	    d_bgImage = bgImage;
	    if (d_bgImage != null) {
	        BGImageXform xform = d_bgImage.getLWTransform();
	        // Keeps the image anchor, the two image points, the model distance and the angle, and
	        // replaces only the model anchor's z with the elevation in metres. A new transform is
	        // built and set instead of editing the old one.
	        xform = new BGImageXform(xform.anchorImage, new Point3d(xform.anchorModel.x, xform.anchorModel.y, d_elevation.getValue(SI.METER)),
	                xform.aImage, xform.bImage, xform.distABModel, xform.abAngle);
	        d_bgImage.setLWTransform(xform);
	        }
        // Fires even when the image is null, so clearing the image still notifies listeners.
        changedEvt();
	    }
	public ModelImage getBgImage() { return(d_bgImage); }

	@Override public boolean equals(Object other) {
		// The name is not compared here, so two differently named floors with the same levels,
		// colour and image are equal.
		return(other == this || (
				other instanceof Floor
				&& Objects.equals(((Floor)other).d_elevation, d_elevation)
				&& Objects.equals(((Floor)other).d_slabThickness, d_slabThickness)
				&& Objects.equals(((Floor)other).d_wallHeight, d_wallHeight)
				&& Objects.equals(((Floor)other).d_clipColor, d_clipColor)
				&& Objects.equals(((Floor)other).d_bgImage, d_bgImage)
				)
			);
		}

	@Override public Floor clone() {
		Floor clone = (Floor)super.clone();
		// The image is cloned so that a later setElevation on the clone, which rewrites the image
		// transform, leaves the original floor's image alone.
		if (d_bgImage != null) clone.d_bgImage = d_bgImage.clone();
		return(clone);
		}

	    /** 
	     * @return true if the floors' vertical extents overlap, within a 1e-9 tolerance
	     */
	    public boolean intersects(Floor other) {
	        double b1 = getSlabBottom().getValue(Geometry.LU);
	        double t1 = getCeilingLoc().getValue(Geometry.LU);
	        double b2 = other.getSlabBottom().getValue(Geometry.LU);
	        double t2 = other.getCeilingLoc().getValue(Geometry.LU);
	        // Compares the [slab bottom, ceiling] spans. For example, floor A spans -0.2 to 2.75
	        // and floor B spans 2.55 to 5.5. Then 2.55 < 2.75 and 5.5 > -0.2, so the floors
	        // overlap.
	        return(theUtil.lt(b2, t1, (1e-9)) && theUtil.gt(t2, b1, (1e-9)));
        }

	/** for sorting floors by elevation */
	public static class CompareLevel implements Comparator<Floor> {
	    @Override public int compare(Floor o1, Floor o2) {
	        // Only elevation decides the order; floors at equal elevations compare as 0 whatever
	        // their heights.
	        return o1.d_elevation.compareTo(o2.d_elevation);
	        }
	    }
	}
