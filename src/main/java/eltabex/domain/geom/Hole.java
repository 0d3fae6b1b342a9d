/*
 * Models an FDS hole as a geometry node drawn in translucent versions of its colors. A rasterized
 * display from FDSUtil is used when one is available. It reports the "HOLE" record type and
 * supplies a props object whose fragment generator is a HoleFragGenerator over this hole. Like
 * GenericGeomSrc, deserialization wraps pre-87 plain geometry into a pruned node.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

import eltabex.domain.GeomUtil;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.HoleFragGenerator;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.picking.IPickable;

public class Hole extends AFDSObject implements IHole
{
	static final long serialVersionUID = 1L;
	/**
	 * The alpha used for every drawn hole color: (int)(0.4*255) gives 102.
	 */
	public static final double ALPHA = 0.4;
	/**
	 * Gray with the hole alpha, used when a color entry is null.
	 */
	public static final Color DEF_COLOR = new Color(Color.GRAY.getRed(), 
			                                        Color.GRAY.getGreen(), 
			                                        Color.GRAY.getBlue(), 
			                                        (int)(ALPHA *255));
	
	/**
	 * Object because streams before version 87 may hold a plain IGeom; readObject converts it to a
	 * node.
	 */
	private Object d_geom;
	
	public Hole(String name, IGeomNode geom) {
		super(name);	
		d_geom = geom;
	}
	
    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
    	in.defaultReadObject();
    	        	    	
        boolean prior87 = EltaBexObjectInputStream.getVersion(in) < 87;
    	
        // Old plain geometry becomes a node with no elements, then prune drops empty elements.
        if (prior87) {
            if (d_geom instanceof IGeom) {
                d_geom = GeomNodeUtil.newNode((IGeom)d_geom, Elements.NONE);
            } else {
                assert d_geom instanceof IGeomNode;
            }
            //remove the IUVElem if no mapping
            d_geom = ((IGeomNode)d_geom).prune();
        }
    }
	
	//Interface IFDSObject
    @Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		// Adds this object's record type to the caller's collection.
		recTypes.add("HOLE");
	}

    @Override
    public IFDSObjProps getFragGenerator() {
        // A new instance is made on each call, so it picks up the colors current at that time.
        return new FragGen();
    }
	
    //Start Inner Class
	private class FragGen implements IFDSObjProps {
		/**
		 * Built once from the first color; getFace returns this same instance for every face
		 * index.
		 */
		private FaceProps d_faceProps;

		public FragGen() {
	        // Only the first color is used, even when the hole has several colors.
	        d_faceProps = new FaceProps(getColors()[0]);
		}
		
		/**
		 * Return the properties for the given face
		 */
		@Override
		public FaceProps getFace(final int ix) {
            //TODO- THIS IS A PROBLEM- the face isn't necessarily consistent
		    //with the RasterFace?
		    
			return d_faceProps;
		}
		
		/**
		 * Return a fragment generator with the given options
		 * @param rastOptions rasterization options
		 */
		@Override
		public IFragGenerator getFragGenerator(final RasterizationOptions rastOptions){
		    return new HoleFragGenerator(Hole.this, rastOptions);
		}
		
		/**
		 * Whether thickening is enabled for this object
		 * @return true if enabled
		 */
		@Override
		public boolean thickenEnabled() {
		    // Thickening is enabled for every hole.
		    return true;
		}
	}

	@Override
	public boolean isControllable() {
		// Always true for holes.
		return true;
	}

	@Override
	public DisplayGeom getPickGeom(IDisplayProps dprops, Runnable validateProgress) {	
		// Same picking path as GenericGeomSrc: pickable geometry with wireframe respected and
		// default pick props.
		IGeomNode pickable = getGeom().getPickable(validateProgress, dprops.isWireframe(this));
		return new DisplayGeom(pickable, IPickable.DEF_PROPS);
	}
	
	@Override
	public IGeomNode getGeom() {
	    return (IGeomNode)d_geom;
	}
	
	@Override
	public void setGeom(IGeomNode geom) {
		// Identity check: setting the same node again fires no change event.
		if (geom==d_geom) {
			return;
		}
		
		d_geom = geom;
		changedEvt();
	}

    /**
     * Keeps the RGB and replaces the alpha with 102. Opaque red (255,0,0,255) becomes
     * (255,0,0,102), and null becomes DEF_COLOR.
     */
    private static IPrimProps toProps(Color c, boolean cull) {
        if (c==null) { 
            c = DEF_COLOR;
        } else {
            c = new Color(c.getRed(), c.getGreen() , c.getBlue(), (int)(ALPHA *255));
        }

        // face options: 2 culls back faces, 0 draws both sides
        return new IPrimProps.Face(c, null, cull?2:0);
    }
    
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        // Display props that are not IPyroDisplayProps are passed on as null.
        IPyroDisplayProps pyroProps = drawProps instanceof IPyroDisplayProps?(IPyroDisplayProps)drawProps:null;
        
        //If we can draw rasterization, do that
        DisplayGeom disp = FDSUtil.getRastDisplay(pyroProps, this, TexOrigin.DEF_WORLD );
        
        if (disp != null) {
            return disp;
        } else {  // no rasterization, draw whole thing with single color
            // One color gives uniform props; otherwise there is one face prop per color entry, in
            // order.
            Color[] c = getColors();
            // The cull flag is taken from the geometry once and applied to every face prop.
            boolean cullGeom = GeomUtil.isCullGeom(getGeom());
            
            IPropsSrc props;
            if (c.length==1) {
                props = new UniformProps(toProps(c[0], cullGeom));
            } else {
                IPrimProps[] fprops = new IPrimProps[c.length];
                for (int m=0;m<c.length;++m) {
                    fprops[m] = toProps(c[m], cullGeom);
                }
                props = new FlattenedProps(fprops);
            }
            
            return new DisplayGeom(getGeom(), props);
        }
    }

}
