/*
 * Describes an obstruction surface object with a bulk density, a bit set of options and hole
 * intersection. Composite props expose the bulk density and single option bits as Boolean values.
 * Default methods build display props from the object's surfaces and colors, culling back faces
 * when the geometry is cull geometry. The static builder broadcasts single-entry arrays so
 * surfaces and colors pair up per primitive.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public interface IObstruction extends ISurfObj
{

    /**
     * Option flags are bits combined with OR, and setOptions sets or clears the given bits.
     */
    public static final int OPTION_THICKEN     = 0x1;
    public static final int OPTION_PERMIT_HOLE   = 0x4;    //TODO- we should also set the cutout color property when setting the option
    public static final int OPTION_ALLOW_VENT    = 0x8;
    
    public static final int OPTION_BNDF_OBST    = 0x10;    
    public static final int OPTION_OUTLINE       = 0x20;
    public static final int OPTION_REMOVABLE     = 0x40;
    public static final int OPTION_WRITEGEOM     = 0x80;    
    
    /**
     * The union of every defined flag, 0x1|0x4|0x8|0x10|0x20|0x40|0x80 = 0xfd; bit 0x2 is not
     * among them.
     */
    public static final int ALL_OPTIONS         = 0xfd;
    /**
     * 0x5c = PERMIT_HOLE|ALLOW_VENT|BNDF_OBST|REMOVABLE (0x4+0x8+0x10+0x40).
     */
    public static final int DEF_OPTIONS         = 0x5c;
    
    public UnitDouble getBulkDensity();
    public void setBulkDensity(UnitDouble uval);
    
    public void setOptions(int options, boolean set);
    public boolean getOptions(int options);
    public int getSetOptions();


    public List<Pair<IObstruction, IHole>> intersectHoles(final Supplier<Collection<? extends IHole>> sup, Predicate<IHole> filter, Surface newSurf);
    
    /**
     * Returns null when the object has no domain; otherwise it returns the domain's default
     * surface.
     */
    public default Surface getDefaultFillSurface() {
        PyroMod domain = getDomain();
        if (domain==null) {
            return null;
        }
        
        return domain.getDefaultSurface();
    }
    
    /**
     * Each instance binds one option bit; get reports whether that bit is set.
     */
    public static class OptionProp extends Composite.AObjectProp<IObstruction, Boolean> {

        private final int d_option;
        public OptionProp(final int option) {
            super(IObstruction.class);
            
            d_option = option;
        }

        @Override
        public void set(IObstruction obj, Boolean prop) {
            obj.setOptions(d_option, prop);
        }

        @Override
        public Object get(IObstruction obj) {            
            return obj.getOptions(d_option);
        }
    }
    
	public static Composite.IObjectProp bulkDensityProp = new Composite.AObjectProp<IObstruction, UnitDouble>(IObstruction.class) {
		@Override
		public void set(IObstruction obj, UnitDouble prop) {
			obj.setBulkDensity(prop);
        }
        @Override
        public Object get(IObstruction obj) {
        	return obj.getBulkDensity();
        }
	};
	
    public default IPropsSrc getDisplayProps() {
    	return getDisplayProps(false);
    }
    
	public default IPropsSrc getDisplayProps(boolean surfsAsMats) {
		// The cull flag comes from the object's current geometry.
		return getDisplayProps(getSurfaces(), 
				               getColors(), 
				               surfsAsMats, 
				               GeomUtil.isCullGeom(getGeom()));
	}
    
    static IPropsSrc getDisplayProps(final Surface[] surfs, final Color[] colors, final boolean surfsAsMats, final boolean isCullGeom) {
        // face options: 2 culls back faces, 0 draws both sides
        int options = isCullGeom?2:0;
        
        BiFunction<Color, Surface, IPrimProps> newProps;
        
    	// When true, the surface itself is put into the face props; otherwise
    	// FDSUtil.newObstFaceProps builds them.
    	if (surfsAsMats) {
	    	newProps = (c,s) -> {
	    		return new IPrimProps.Face(c, s, options);
	    	};
    	} else {
    		newProps = (c,s)-> {
            	return FDSUtil.newObstFaceProps(c,s,options);
            };
    	}
    	
        // Single surface and single color collapse to one uniform prop.
        if (surfs.length==1 && colors.length==1) {
            IPrimProps prop = newProps.apply(colors[0], surfs[0]);
            
            return new UniformProps(prop);
        } else {
            // Length is the longer array, and a single-entry array is reused at every index. One
            // surface with 6 colors gives 6 props that share that surface. A longer array is
            // expected to have numProps entries.
            int numProps = Math.max(surfs.length, colors.length);
            IPrimProps[] props = new IPrimProps[numProps];
            for (int m=0;m<numProps;++m) {
                Surface surf = surfs.length==1?surfs[0]:surfs[m];
                Color color = colors.length==1?colors[0]:colors[m];
                props[m] = newProps.apply(color, surf);
            }
            return new FlattenedProps(props);
        }
    }
}
