/*
 * Obstructions are surface objects with a bulk density and a set of on/off options packed as bit
 * flags in one int. Property objects expose texture origin, bulk density and each single option to
 * composites by forwarding to the matching getter and setter.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public interface IObstruction extends ISurfObj {
    /**
     * Each option is a distinct power of two, so flags combine with | and can be tested
     * independently.
     */
    static final int OPTION_THICKEN         = 1;
    static final int OPTION_SMOOTH          = 2;
    static final int OPTION_PERMIT_HOLE     = 4;
    static final int OPTION_ALLOW_VENT      = 8;
    static final int OPTION_BNDF_OBST       = 16;
    static final int OPTION_OUTLINE         = 32;
    static final int OPTION_REMOVABLE       = 64;
    /**
     * The union of all seven flags: 1+2+4+8+16+32+64 = 127.
     */
    static final int ALL_OPTIONS = OPTION_THICKEN | OPTION_SMOOTH | OPTION_PERMIT_HOLE | OPTION_ALLOW_VENT | 
        OPTION_BNDF_OBST | OPTION_OUTLINE | OPTION_REMOVABLE;
    /**
     * 4+8+16+64 = 92, leaving thicken, smooth and outline off.
     */
    static final int DEF_OPTIONS = OPTION_PERMIT_HOLE | OPTION_ALLOW_VENT | OPTION_BNDF_OBST | OPTION_REMOVABLE;
    
    UnitDouble getBulkDensity();
    void setBulkDensity(UnitDouble density);
    void setOptions(int option, boolean set);
    boolean getOptions(int option);
    int getSetOptions();
    
    /**
     * Forwards to the texture origin declared on ISurfObj.
     */
    static final Composite.IObjectProp texOriginProp = new Composite.AObjectProp<IObstruction, TexOrigin>(IObstruction.class) {

        @Override
        public void set(IObstruction obj, TexOrigin prop) {
            obj.setTextureOrigin(prop);
        }

        @Override
        public Object get(IObstruction obj) {
            return obj.getTextureOrigin();
        }
    };

    static final Composite.IObjectProp bulkDensityProp = new Composite.AObjectProp<IObstruction, UnitDouble>(IObstruction.class) {

        @Override
        public void set(IObstruction obj, UnitDouble prop) {
            obj.setBulkDensity(prop);
        }

        @Override
        public Object get(IObstruction obj) {
            return obj.getBulkDensity();
        }
    };
    
    /**
     * One instance per flag: new OptionProp(OPTION_SMOOTH) reads and writes only that flag through
     * getOptions and setOptions.
     */
    public static class OptionProp extends Composite.AObjectProp<IObstruction, Boolean> {
        private final int d_option;
        
        public OptionProp(int option) {
            super(IObstruction.class);
            d_option = option;
        }
        
        @Override
        public void set(IObstruction obj, Boolean prop) {
            // Unboxes the Boolean, so null throws NullPointerException.
            obj.setOptions(d_option, prop);
        }

        @Override
        public Object get(IObstruction obj) {
            return obj.getOptions(d_option);
        }
    }
}
