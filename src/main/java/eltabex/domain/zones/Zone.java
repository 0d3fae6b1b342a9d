/*
 * Models a named zone whose location is a single point, along with a display colour and a
 * visibility flag. The setters for geometry, colour, visibility and the old box fire changedEvt
 * only when they actually change something. The same point is used both as the zone's geometry and
 * as its display vertex. Data saved with only a box is converted to the box centre when it is
 * deserialized.
 */
package eltabex.domain.zones;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Objects;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.NamedPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitAABox;

public class Zone extends NamedPyroObject implements IPyroGeomSrc {
	static final long serialVersionUID = 1;
	
	public static final Color DEF_COLOR = new Color(0.8f, 0.1f, 0.1f);
	
	/**
	 * Geometry of the zone.
	 */
	@Deprecated
	private UnitAABox d_box;
	
	/**
	 * Geometry of the zone.
	 */
	private Point d_geom;
	
	/**
	 * True if this zone will be drawn.
	 */
	private boolean d_visible;
	/**
	 * Color of the zone.
	 */
	private Color d_color;

	public Zone(String name, Point geom) {
		super(name);
		
		this.d_geom = geom;
		this.d_visible = true;
		this.d_color = DEF_COLOR;
	}
	
	/**
	 * If true, this zone is to be treated as the (hidden) "Outer Zone";
	 * it takes up the geometric region outside all other zones.
	 */
	public boolean isOuter() {
		return false;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Zone)) {
			return false;
		}
		
		Zone zone = (Zone) obj;
		
		// Zones are equal when their name, point, colour and outer flag match; visibility is not
		// compared. The comparison needs a non-null point and colour.
		return 
			getName().equals(zone.getName()) &&
			d_geom.equals(zone.d_geom) &&
			d_color.equals(zone.d_color) &&
			(isOuter() == zone.isOuter());
	}

	@Override
	public Object clone() {
		return (Zone) super.clone();
	}

	@Deprecated
	public UnitAABox getBox() {
		return d_box;
	}
	
	@Deprecated
	public void setBox(UnitAABox box) {
		if (!Objects.equals(this.d_box, box)) {
			this.d_box = box;
			changedEvt();
		}
	}
	
	public Point getLocation() {
		return d_geom;
	}

	public void setLocation(Point loc) {
		// Unlike setGeom, this assigns the point without firing changedEvt.
		this.d_geom = loc;
	}
	
	public Color getColor() {
		return d_color;
	}

	public void setColor(Color color) {
		if (!this.d_color.equals(color)) {
			this.d_color = color;
			changedEvt();
		}		
	}
	
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getZoneGeom());
	}
	
	/**
	 * Subclasses may override this to return different geometry, so getGeom and getDisplayGeom
	 * both go through it.
	 */
	public IGeom getZoneGeom() {
		return d_geom;
	}

	@Override
	public void setGeom(IGeomNode geom) {
		setGeom(geom.flatten().getLocalGeom());
	}

	public void setGeom(IGeom geom) {
		if (geom instanceof AABoxGeom) {
			// With assertions enabled, a box throws AssertionError here. Otherwise the zone moves
			// to the box midpoint: min (0,0,0) and max (4,2,6) give (2,1,3). Geometry of any other
			// type is ignored.
			assert false;
			AABoxGeom bg = (AABoxGeom) geom;
			d_geom = new Point(
					new Point3d(        
							(bg.max.x + bg.min.x) / 2.0,
							(bg.max.y + bg.min.y) / 2.0,
							(bg.max.z + bg.min.z) / 2.0));
			changedEvt();
		} else if (geom instanceof Point) {
			d_geom = (Point) geom;
			changedEvt();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		// Draws the zone as a vertex of size 10 in the zone's own colour.
		return new DisplayGeom(getGeom(), new IPrimProps.Vertex(d_color, 10));
	}
	
	@Override
	public boolean isVisible() {
		return d_visible;
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt();
		}
	}

	@Override
	public String toString() {
		return String.format("Zone[name=\"%s\", location=%s]", getName(), d_geom.toString());
	}
	
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		// Phased out
		if (this.d_geom == null) {
			// Older serialized zones stored only a box. Its centre becomes the point, and the box
			// is cleared so that only d_geom is used from then on. If the stream has neither a
			// point nor a box, this throws a NullPointerException.
			this.d_geom = new Point(this.d_box.getCenter().getPoint3dValue(Geometry.LU));
			this.d_box = null;
		}
	}
	
}
