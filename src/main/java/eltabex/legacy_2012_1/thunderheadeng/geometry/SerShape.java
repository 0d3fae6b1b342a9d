package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

/**
 * Serializable form of a java.awt.Shape, stored as its path segments.
 * Remembers whether the original shape was an Area so that
 * getShape can rebuild one.
 */
public class SerShape extends SerPathIterator {
	
	static final long serialVersionUID = 1L;
	
	private final boolean d_isArea;
	
	public SerShape(Shape s) {
		// A null transform keeps the shape's own untransformed coordinates.
		super(s.getPathIterator(null));
		d_isArea = (s instanceof Area);
	}

    public Shape getShape() {
        Path2D.Double path = super.toPath();
        // An Area is rebuilt from the stored path so callers get back the same kind of shape.
        return d_isArea ? new Area(path) : path;
    }
}
