/*
 * Supplies a Metal look-and-feel theme with a fixed dark primary color and one lazily built
 * 12-point plain Dialog font, shared by control text and menu text.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Font;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

public class guiTheme extends DefaultMetalTheme
{
    @Override
    public String getName()
    {
        return "Thunderhead";
    }

    private final ColorUIResource primary1 =
        new ColorUIResource( 0x33, 0x33, 0x66 );

    @Override
    protected ColorUIResource getPrimary1()
    {
        return primary1;
    }
    
    private FontUIResource controlFont;
    
    @Override
    public FontUIResource getControlTextFont()
    {
        // Both font getters test and fill this same field, so whichever runs first creates the
        // font and the other returns that same instance.
        if ( controlFont == null )
            controlFont = new FontUIResource( "Dialog", Font.PLAIN, 12 );
        
        return controlFont;
    }
    
    @Override
    public FontUIResource getMenuTextFont()
    {
        if ( controlFont == null )
            controlFont = new FontUIResource( "Dialog", Font.PLAIN, 12 );
        
        return controlFont;
    }

}
