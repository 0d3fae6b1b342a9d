package eltabex.legacy_2006_2.legacy.v17;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.IFileImage;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * A {@link MVBackgroundImage} represents the editable properties of an image that has been anchored to a scene:
 * the image file, the anchor point in image and model coordinates, two reference points A and B with their
 * model distance, and the opacity.
 */
public class MVBackgroundImage implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;
    
    private double d_anchorImageX, d_anchorImageY;
    
    /**
     * The model coordinate that the image is anchored to.
     */
    private UnitPoint2D d_anchorModel;
    private double d_aX, d_aY;
    private double d_bX, d_bY;    
    private UnitDouble d_distAB;
    private float d_opacity = 1.0f;
    private String d_filename = null;
    @Deprecated
    private IFileImage d_image; // Only valid until this instance is deserialized.

    public MVBackgroundImage(String filename, Point2D anchorImage, UnitPoint2D anchorModel, Point2D aImage, Point2D bImage, UnitDouble distABModel, float opacity) {
        d_anchorImageX = anchorImage.getX();
        d_anchorImageY = anchorImage.getY();
        d_anchorModel = anchorModel;        
        d_aX = aImage.getX();
        d_aY = aImage.getY();
        d_bX = bImage.getX();
        d_bY = bImage.getY();
        d_distAB = distABModel;
        d_opacity = opacity;        
        d_filename = filename;
    }
    
    public String toString()
    {
    	Point2D.Double anchor = d_anchorModel.getValue( Geometry.GEOM_LENGTH_UNIT );    	
    	double distAB = d_distAB.getValue( Geometry.GEOM_LENGTH_UNIT );    	
    	
    	// Fields are joined with ';' and point coordinates with ','. Model values are converted to
    	// the geometry length unit first, so the text does not depend on the units the values were
    	// entered in.
    	return d_filename + ";"+
    		d_anchorImageX+","+d_anchorImageY+";" + 		
    		anchor.getX()+","+anchor.getY()+";" + 
    		d_aX + "," + d_aY + ";" + 
    		d_bX + "," + d_bY + ";" +
    		distAB + ";" + 
    		d_opacity;  
    }
    
    /**
     * Older serialized streams may carry only the image object; its filename is copied into
     * d_filename and the image dropped, so after this point only the filename identifies the
     * image.
     */
    private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        if ( d_image != null ) {
            this.d_filename = d_image.getFilename();
            d_image = null;
        }
    }

    public int compareTo(Object o) {
        // If other object is not a Background Image, just say this one is bigger.
        if ( !(o instanceof MVBackgroundImage))
            return 1;
        else {
            MVBackgroundImage otherBG = (MVBackgroundImage) o;
            // Ordering is by filename in reverse: other compared to this, so "b.png" sorts before
            // "a.png". A null filename on either side throws.
            return otherBG.getID().compareTo(this.getID());
        }
    }
    
    public Object clone()
    {
        try {
            MVBackgroundImage clone = (MVBackgroundImage)super.clone();
            clone.d_filename = this.d_filename;
            clone.d_anchorImageX = this.d_anchorImageX;
            clone.d_anchorImageY = this.d_anchorImageY;
            // The unit values are cloned so editing the copy's anchor or distance leaves this
            // instance untouched.
            clone.d_anchorModel  = (UnitPoint2D)this.d_anchorModel.clone();
            clone.d_aX       = this.d_aX;
            clone.d_aY       = this.d_aY;
            clone.d_bX       = this.d_bX;
            clone.d_bY       = this.d_bY;
            clone.d_distAB = (UnitDouble)this.d_distAB.clone();
            clone.d_opacity = this.d_opacity;
            return clone;
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }
    
    public boolean equals(Object o)
    {
    	if (!(o instanceof MVBackgroundImage)) return false;
    	MVBackgroundImage i = (MVBackgroundImage) o;
    	// Fails with an exception when the other object's filename is null. The unit-valued fields
    	// are compared null-safely, but the plain doubles are compared exactly, with no tolerance.
    	return i.d_filename.equals(this.d_filename) &&
    		(i.d_anchorModel!=null ? i.d_anchorModel.equals(this.d_anchorModel) : this.d_anchorModel==null) &&
    		(i.d_distAB!=null ? i.d_distAB.equals(this.d_distAB) : this.d_distAB==null) &&
    		i.d_anchorImageX==this.d_anchorImageX &&
    		i.d_anchorImageY==this.d_anchorImageY &&
    		i.d_aX==this.d_aX &&
    		i.d_aY==this.d_aY &&
    		i.d_bX==this.d_bX &&
    		i.d_bY==this.d_bY &&
    		i.d_opacity==this.d_opacity;
    }
    
    public int hashCode()
    {
    	// Only the filename is hashed, which keeps equal instances hashing equally.
    	return d_filename == null ? 0 : d_filename.hashCode();
    }
    
    /**
     * The steps apply to points in reverse order: the image anchor moves to the origin, then
     * pixels become model units, then the result moves to the model anchor. With anchor image
     * (100,50), scale 0.1 and model anchor (5,5), pixel (110,50) maps to (6,5).
     */
    public AffineTransform getTransform() {
        Unit u = Geometry.GEOM_LENGTH_UNIT;

        // Translate to sought model location        
        AffineTransform imgTransform = new AffineTransform();        
        imgTransform.translate( d_anchorModel.x.getValue(u), d_anchorModel.y.getValue(u) );
        
        // Scale the image so that it works in the model system with the pixel distance
        // between A and B equalling the user entered distance.
        double scale = 1.0/getBackgroundImageScale().getValue(u);        
        imgTransform.scale( scale, scale );
        
        // Translate the anchor in image units to the origin.
        imgTransform.translate( -d_anchorImageX, -d_anchorImageY );
                
        return imgTransform;
    }

    
    /** 
     * The amount to scale the image so that the distance in pixels between the A and B points
     * is equal to the user entered dist AB.
     */
    public UnitDouble getBackgroundImageScale() {    	
        double xdiff = (d_bX - d_aX);
        double ydiff = (d_bY - d_aY);
        double pixelDist = Math.sqrt( xdiff*xdiff + ydiff*ydiff );
        Unit u =  Geometry.GEOM_LENGTH_UNIT;        
        return new UnitDouble( pixelDist/d_distAB.getValue(u), u );
    }

    public String getID() { return d_filename; }
    
    /**
     * The model coordinate that the image is anchored to.
     */
    public UnitPoint2D getAnchorModel() {
        return d_anchorModel;
    }
    
    /**
     * @param bgImageModelPt
     *            the bgImageModelPt to set.
     */
    public void setAnchorModel(UnitPoint2D bgImageModelPt) {
        this.d_anchorModel = bgImageModelPt;
    }

    public Point2D getAnchorImage() {
        return new Point2D.Double(d_anchorImageX, d_anchorImageY);
    }
    
    public void setAnchorImage(Point2D anchorImage) {
        d_anchorImageX = anchorImage.getX();
        d_anchorImageY = anchorImage.getY();
    }   
    
    public UnitDouble getDistAB() {
        return d_distAB;
    }

    public void setDistAB(UnitDouble distAB) {
        d_distAB = distAB;
    } 

    // Get and set the point A 
    public Point2D getA( )
    {        
        return new Point2D.Double(d_aX, d_aY);
    }
    
    public void setA( Point2D ptA ) {
        d_aX = ptA.getX();
        d_aY = ptA.getY();
    }   
    
    // Get and set the point B 
    public Point2D getB()
    {        
        return new Point2D.Double(d_bX, d_bY);
    }
    
    public void setB( Point2D ptB ) {
        d_bX = ptB.getX();
        d_bY = ptB.getY();
    }

    
    public float getOpacity() {
        return d_opacity;
    }

    public void setOpacity(float opacity) {
        this.d_opacity = opacity;
    }    

}
