/*
 * Defines named color keys, each with a fallback color, and registers four color schemes with the
 * inherited color manager: a default scheme, a black-background scheme, a white-background scheme
 * and a custom scheme seeded from the black values. The constructor builds and adds the schemes
 * and makes the default one current. load reads persisted properties through the superclass, then
 * rewrites the built-in schemes, so saved values for the keys the setters cover are replaced.
 * store takes the three built-in schemes out around the superclass save, so they are not among the
 * schemes saved, then adds them back.
 */
package eltabex;

import java.awt.Color;
import java.util.Properties;

import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.scene3d.SceneColors;
import thunderheadeng.util.IPropertySet;

/** 
 *
 * The EltaBex colors scheme
 */

public class EltaBexColors extends ColorMgr
{  
    /**
     * Each key pairs a property name with a fallback color, and the schemes below override it per
     * scheme; for example, TEXT_COLOR falls back to green but the black scheme stores white. new
     * Color(0x54596e) packs RGB into one int, giving red 84, green 89 and blue 110.
     */
    public static final IPropertySet.Prop<Color> BACKGROUND_COLOR   = new IPropertySet.Prop<>("background",new Color(0x54596e));
    public static final IPropertySet.Prop<Color> TEXT_COLOR         = new IPropertySet.Prop<>("text",Color.green);
    /**
     * Color.YELLOW.brighter() returns yellow unchanged. Red and green are already 255, and a zero
     * blue channel stays zero, so both highlight fallbacks equal plain yellow.
     */
    public static final IPropertySet.Prop<Color> OBST_HIGHLIGHT_COLOR  = new IPropertySet.Prop<>("obst.highlight",Color.YELLOW.brighter());
    public static final IPropertySet.Prop<Color> GROUP_HIGHLIGHT_COLOR = new IPropertySet.Prop<>("group.highlight",Color.YELLOW.brighter());
    public static final IPropertySet.Prop<Color> GRID_COLOR         = new IPropertySet.Prop<>("grid",new Color(0x626262));
    public static final IPropertySet.Prop<Color> THCP_COLOR         = new IPropertySet.Prop<>("thcp",Color.ORANGE.brighter());
    public static final IPropertySet.Prop<Color> HEAT_DETECTOR_COLOR= new IPropertySet.Prop<>("heatDetector",Color.RED);
    public static final IPropertySet.Prop<Color> SMOKE_DETECTOR_COLOR= new IPropertySet.Prop<>("smokeDetector",Color.GREEN);
    public static final IPropertySet.Prop<Color> SPRK_COLOR         = new IPropertySet.Prop<>("sprk",Color.BLUE);
    public static final IPropertySet.Prop<Color> AXIS_COLOR         = new IPropertySet.Prop<>("axis",Color.YELLOW);
    public static final IPropertySet.Prop<Color> AXIS_BOX_COLOR     = new IPropertySet.Prop<>("axis.box",new Color(0x696f89));
    public static final IPropertySet.Prop<Color> AXIS_TEXT_COLOR    = new IPropertySet.Prop<>("axis.text",new Color(0xcccccc));
    public static final IPropertySet.Prop<Color> BOUNDARY_LINE_COLOR= new IPropertySet.Prop<>("boundary.line",Color.WHITE);
    public static final IPropertySet.Prop<Color> OBST_COLOR         = new IPropertySet.Prop<>("obst",Color.RED);
    public static final IPropertySet.Prop<Color> SNAP_TO_GRID_COLOR = new IPropertySet.Prop<>("snapto.grid",new Color(0x61667f));
    public static final IPropertySet.Prop<Color> SNAP_TO_POINTS_COLOR = new IPropertySet.Prop<>("snapto.points",new Color(0x898fa9));
    /**
     * Float components are scaled to 0-255 by rounding c*255, so 0.65f gives 166 on every channel.
     */
    public static final IPropertySet.Prop<Color> ORIGIN2D_COLOR      = new IPropertySet.Prop<>("origin2D",new Color(0.65f,0.65f,0.65f));
    /**
     * These three are the same key objects the scene colors use, so writing them into a scheme
     * sets the scene's own keys directly.
     */
    public static final IPropertySet.Prop<Color> TOOL_COLOR         = SceneColors.TOOL_COLOR;
    public static final IPropertySet.Prop<Color> TOOL_GUIDES_COLOR  = SceneColors.TOOL_GUIDES_COLOR;
    public static final IPropertySet.Prop<Color> SNAP_POINT_COLOR   = SceneColors.SNAP_POINT_COLOR;
    /**
     * Alpha 128 of 255 makes the selection fill about half transparent. The FDS keys come in light
     * and Dark pairs, and every setter below writes them with the same values as these fallbacks.
     */
    public static final IPropertySet.Prop<Color> FDS_SEL_COLOR          = new IPropertySet.Prop<>("fds.selection",new Color(119,161,254,128));
    /**
     * A null fallback means the selection text key holds no color, and every setter below also
     * stores null for it.
     */
    public static final IPropertySet.Prop<Color> FDS_SEL_TEXT_COLOR     = new IPropertySet.Prop<>("fds.selection.text",null);
    public static final IPropertySet.Prop<Color> FDS_KEYWORD_COLOR      = new IPropertySet.Prop<>("fds.keyword",new Color(69,69,69));
    public static final IPropertySet.Prop<Color> FDS_SPECIAL_COLOR      = new IPropertySet.Prop<>("fds.symbol",new Color(165,107,194));
    public static final IPropertySet.Prop<Color> FDS_REFERENCE_COLOR    = new IPropertySet.Prop<>("fds.textval",new Color(83,172,42));
    public static final IPropertySet.Prop<Color> FDS_VALUE_COLOR        = new IPropertySet.Prop<>("fds.numberval",new Color(0,125,209));
    public static final IPropertySet.Prop<Color> FDS_COMMENT_COLOR      = new IPropertySet.Prop<>("fds.comment",new Color(204,204,204));
    public static final IPropertySet.Prop<Color> FDS_SEL_COLOR_DARK     = new IPropertySet.Prop<>("fds.selectionDark",new Color(19,95,253,128));
    public static final IPropertySet.Prop<Color> FDS_SEL_TEXT_COLOR_DARK = new IPropertySet.Prop<>("fds.selectionDark.text",null);
    public static final IPropertySet.Prop<Color> FDS_KEYWORD_COLOR_DARK  = new IPropertySet.Prop<>("fds.keywordDark",new Color(197, 214, 232));
    public static final IPropertySet.Prop<Color> FDS_SPECIAL_COLOR_DARK  = new IPropertySet.Prop<>("fds.symbolDark",new Color(165,107,194));
    public static final IPropertySet.Prop<Color> FDS_REFERENCE_COLOR_DARK= new IPropertySet.Prop<>("fds.textvalDark",new Color(102,140,84));
    public static final IPropertySet.Prop<Color> FDS_VALUE_COLOR_DARK    = new IPropertySet.Prop<>("fds.numbervalDark",new Color(87,163,214));
    public static final IPropertySet.Prop<Color> FDS_COMMENT_COLOR_DARK  = new IPropertySet.Prop<>("fds.commentDark",new Color(115, 115, 115));
    
    private ColorScheme d_defaultColors = null;
    /**
     * Kept as fields so that load and store can reach these built-in schemes after construction;
     * DEFAULT is static and needs no field.
     */
    private ColorScheme d_blackBackground;
    private ColorScheme d_whiteBackground;
    private ColorScheme d_custom;
    
    /**
     * Static, so every instance shares this one scheme object, whose name is passed through
     * Intl.intl when the class initializes.
     */
    public static final ColorScheme DEFAULT = new ColorScheme(Intl.intl("Default"));
    
    public EltaBexColors()
    {
        // DEFAULT is added and made current before any colors are put on it; it gets its tool and
        // FDS colors only when load calls setDefaultColors.
        addScheme(DEFAULT);
	setCurrentColorScheme(DEFAULT);
                
        d_blackBackground = new ColorScheme(Intl.intl("Black Background"));
        setBlackColors(d_blackBackground);
        addScheme(d_blackBackground);
        
        d_whiteBackground = new ColorScheme(Intl.intl("White Background"));
        setWhiteColors(d_whiteBackground);
        addScheme(d_whiteBackground);
        
        // The custom scheme starts as a copy of the black values but is held only in this local,
        // so load never resets it and store keeps it registered while saving.
        ColorScheme custom = new ColorScheme(Intl.intl("Custom"));
        setBlackColors(custom);
        addScheme(custom);
    }
    
    @Override
    public void load(java.util.Properties props)
    {
        // The superclass load runs first so the rewrites below win over whatever it read for these
        // schemes; reversing the order would let saved values replace the built-in colors.
        super.load(props);
        setBlackColors(d_blackBackground);
        setWhiteColors(d_whiteBackground);
        setDefaultColors(DEFAULT);
    }

    /**
     * Sets only the three tool keys and the FDS keys; every other key on the scheme is left as it
     * was.
     */
    private void setDefaultColors(ColorScheme scheme)
    {
        scheme.setColor(TOOL_COLOR,new Color(0.576f,0.822f,1.0f));
        scheme.setColor(TOOL_GUIDES_COLOR,new Color(0.376f,0.722f,1.0f));
        scheme.setColor(SNAP_POINT_COLOR,Color.BLUE.brighter());
        scheme.setColor(FDS_SEL_COLOR,new Color(119,161,254,128));
        scheme.setColor(FDS_SEL_TEXT_COLOR,null);
        scheme.setColor(FDS_KEYWORD_COLOR, new Color(69,69,69));
        scheme.setColor(FDS_SPECIAL_COLOR, new Color(165,107,194));
        scheme.setColor(FDS_REFERENCE_COLOR, new Color(83,172,42));
        scheme.setColor(FDS_VALUE_COLOR, new Color(0,125,209));
        scheme.setColor(FDS_COMMENT_COLOR, new Color(204,204,204));
        scheme.setColor(FDS_SEL_COLOR_DARK, new Color(19,95,253,128));
        scheme.setColor(FDS_SEL_TEXT_COLOR_DARK, null);
        scheme.setColor(FDS_KEYWORD_COLOR_DARK, new Color(197, 214, 232));
        scheme.setColor(FDS_SPECIAL_COLOR_DARK, new Color(165,107,194));
        scheme.setColor(FDS_REFERENCE_COLOR_DARK, new Color(102,140,84));
        scheme.setColor(FDS_VALUE_COLOR_DARK, new Color(87,163,214));
        scheme.setColor(FDS_COMMENT_COLOR_DARK, new Color(115, 115, 115));
    }
    
    /**
     * Writes every key declared above for a dark background: white text and lines, a yellow axis
     * and green tools. GREEN.darker().darker() scales green 255 by 0.7 twice, truncating to 178
     * and then to 124.
     */
    private void setBlackColors(ColorScheme scheme)
    {
        scheme.setColor(BACKGROUND_COLOR,Color.BLACK);
	scheme.setColor(TEXT_COLOR,Color.WHITE);
        // YELLOW.darker() truncates 255*0.7 to 178 on red and green, giving (178,178,0) for the
        // obstacle highlight while the group highlight stays full yellow.
        scheme.setColor(OBST_HIGHLIGHT_COLOR,Color.YELLOW.darker());
        scheme.setColor(GROUP_HIGHLIGHT_COLOR,Color.YELLOW.brighter());
	scheme.setColor(GRID_COLOR,new Color(0.3f,0.3f,0.4f));
	scheme.setColor(THCP_COLOR,Color.ORANGE.brighter());
        scheme.setColor(HEAT_DETECTOR_COLOR,Color.RED);
        scheme.setColor(SMOKE_DETECTOR_COLOR,Color.GREEN);
	scheme.setColor(SPRK_COLOR,Color.BLUE);
	scheme.setColor(AXIS_COLOR,Color.YELLOW);
	scheme.setColor(AXIS_BOX_COLOR,Color.DARK_GRAY);
	scheme.setColor(AXIS_TEXT_COLOR,Color.WHITE);
	scheme.setColor(OBST_COLOR,Color.RED);
	scheme.setColor(SNAP_TO_GRID_COLOR,Color.DARK_GRAY);
	scheme.setColor(ORIGIN2D_COLOR,new Color(0.45f,0.45f,0.45f));
	scheme.setColor(SNAP_TO_POINTS_COLOR,Color.LIGHT_GRAY);
	scheme.setColor(TOOL_COLOR,Color.GREEN);
	scheme.setColor(TOOL_GUIDES_COLOR,Color.GREEN.darker().darker());
	scheme.setColor(BOUNDARY_LINE_COLOR,Color.WHITE);
	scheme.setColor(SNAP_POINT_COLOR,Color.GREEN.brighter());	
        scheme.setColor(FDS_SEL_COLOR,new Color(119,161,254,128));
        scheme.setColor(FDS_SEL_TEXT_COLOR,null);
        scheme.setColor(FDS_KEYWORD_COLOR, new Color(69,69,69));
        scheme.setColor(FDS_SPECIAL_COLOR, new Color(165,107,194));
        scheme.setColor(FDS_REFERENCE_COLOR, new Color(83,172,42));
        scheme.setColor(FDS_VALUE_COLOR, new Color(0,125,209));
        scheme.setColor(FDS_COMMENT_COLOR, new Color(204,204,204));
        scheme.setColor(FDS_SEL_COLOR_DARK, new Color(19,95,253,128));
        scheme.setColor(FDS_SEL_TEXT_COLOR_DARK, null);
        scheme.setColor(FDS_KEYWORD_COLOR_DARK, new Color(197, 214, 232));
        scheme.setColor(FDS_SPECIAL_COLOR_DARK, new Color(165,107,194));
        scheme.setColor(FDS_REFERENCE_COLOR_DARK, new Color(102,140,84));
        scheme.setColor(FDS_VALUE_COLOR_DARK, new Color(87,163,214));
        scheme.setColor(FDS_COMMENT_COLOR_DARK, new Color(115, 115, 115));
    }
    
    /**
     * Covers the same keys as setBlackColors with the contrast inverted: a white background; black
     * text, boundary and origin; and a blue axis and tools. The FDS entries match the other
     * setters exactly.
     */
    private static void setWhiteColors(ColorScheme scheme)
    {
        scheme.setColor(BACKGROUND_COLOR,Color.white);
	scheme.setColor(TEXT_COLOR,Color.black);
        scheme.setColor(OBST_HIGHLIGHT_COLOR,Color.YELLOW.darker());
        scheme.setColor(GROUP_HIGHLIGHT_COLOR,Color.YELLOW.brighter());
	scheme.setColor(GRID_COLOR,new Color(0.3f,0.3f,0.4f));
	scheme.setColor(THCP_COLOR,Color.ORANGE.brighter());
        scheme.setColor(HEAT_DETECTOR_COLOR,Color.RED);
        scheme.setColor(SMOKE_DETECTOR_COLOR,Color.GREEN);
	scheme.setColor(SPRK_COLOR,Color.BLUE);
	scheme.setColor(AXIS_COLOR,Color.blue);
	scheme.setColor(AXIS_BOX_COLOR,Color.lightGray);
	scheme.setColor(AXIS_TEXT_COLOR,Color.black);
        scheme.setColor(OBST_COLOR,Color.RED);
	// 0.9f rounds to 230 per channel, a light gray that stays visible on the white background.
	scheme.setColor(SNAP_TO_GRID_COLOR,new Color(0.9f,0.9f,0.9f));
	scheme.setColor(ORIGIN2D_COLOR,new Color(0.0f,0.0f,0.0f));
	scheme.setColor(SNAP_TO_POINTS_COLOR,new Color(0.55f,0.55f,0.55f));
	scheme.setColor(TOOL_COLOR,new Color(0.251f,0.251f,1.0f));
	scheme.setColor(TOOL_GUIDES_COLOR,new Color(0.376f,0.722f,1.0f));
	scheme.setColor(BOUNDARY_LINE_COLOR,Color.BLACK);
	scheme.setColor(SNAP_POINT_COLOR,Color.BLUE.brighter());
        scheme.setColor(FDS_SEL_COLOR,new Color(119,161,254,128));
        scheme.setColor(FDS_SEL_TEXT_COLOR,null);
        scheme.setColor(FDS_KEYWORD_COLOR, new Color(69,69,69));
        scheme.setColor(FDS_SPECIAL_COLOR, new Color(165,107,194));
        scheme.setColor(FDS_REFERENCE_COLOR, new Color(83,172,42));
        scheme.setColor(FDS_VALUE_COLOR, new Color(0,125,209));
        scheme.setColor(FDS_COMMENT_COLOR, new Color(204,204,204));
        scheme.setColor(FDS_SEL_COLOR_DARK, new Color(19,95,253,128));
        scheme.setColor(FDS_SEL_TEXT_COLOR_DARK, null);
        scheme.setColor(FDS_KEYWORD_COLOR_DARK, new Color(197, 214, 232));
        scheme.setColor(FDS_SPECIAL_COLOR_DARK, new Color(165,107,194));
        scheme.setColor(FDS_REFERENCE_COLOR_DARK, new Color(102,140,84));
        scheme.setColor(FDS_VALUE_COLOR_DARK, new Color(87,163,214));
        scheme.setColor(FDS_COMMENT_COLOR_DARK, new Color(115, 115, 115));
    }
    
    @Override
    public void store(java.util.Properties props)
    {
        // built-in schemes are not persisted, only user schemes
        removeScheme(d_blackBackground.getName());
        removeScheme(d_whiteBackground.getName());
        removeScheme(DEFAULT.getName());
        // Only the schemes still registered at this point, such as the custom one, reach the
        // superclass save.
        super.store(props);
        // The same scheme objects are re-added after saving, so the manager lists them again with
        // their colors unchanged.
        addScheme(d_blackBackground);
        addScheme(d_whiteBackground);
        addScheme(DEFAULT);
    }
    
}
