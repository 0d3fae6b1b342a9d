/*
 * Text field for a number that carries a physical unit, built on guiValueField. Values are shown
 * converted into a changeable display unit, and typed text is parsed in that unit. Every
 * constructor funnels into the value-plus-range one, which takes the display unit from the initial
 * value's unit. The unit-only constructors start at zero clamped into the range.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.util.DoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.util.Global;
import eltabex.legacy_2012_1.thunderheadeng.util.ValueRange;

/**
 * A field dealing with UnitDouble's.
 */
public class guiUnitDoubleField extends guiValueField<UnitDouble>
{
    private static final long serialVersionUID = -1062088526787771326L;
    
    private /*mutable*/ Unit d_displayUnit;
    
    
    
    public guiUnitDoubleField( Unit u )
    {
        this( new UnitDouble( 0, u ) );
    }
    
    
    public guiUnitDoubleField( double value, Unit unit )
    {
        this( new UnitDouble( value, unit ) );
    }
    
    public guiUnitDoubleField( UnitDouble value )
    {
        this( value, UnitDoubleVR.unbounded() );
    }
    
    public guiUnitDoubleField( Unit u, DoubleVR range )
    {
        this( u, UnitDoubleVR.from( range, u ) );
    }
    
    public guiUnitDoubleField( Unit u, UnitDoubleVR range )
    {
        this( range.clampValue( new UnitDouble( 0, u ) ), range );
    }
    
    public guiUnitDoubleField( double value, DoubleVR range, Unit unit )
    {
        this( new UnitDouble( value, unit ), UnitDoubleVR.from( range, unit ) );
    }
    
    public guiUnitDoubleField( UnitDouble value, UnitDoubleVR range )
    {
        super( value, range );
        d_displayUnit = value.getUnit();
    }
    
    
    public Unit getDisplayUnit()
    {
        return d_displayUnit;
    }
    
    public void setDisplayUnit( Unit u )
    {
        if ( u.equals( d_displayUnit ) )
            return;
        
        // A valid current entry is carried over: it is read, reinterpreted into u when the units
        // are not compatible, and written back so its text reappears in the new unit. An invalid
        // entry keeps its text and only the unit changes.
        if ( validateData( false, false ) )
        {
            UnitDouble val = getValue();
            
            if ( !val.isCompatible( u ) )
                val = val.reinterpret( u );
            
            // The unit is assigned before setValue so that format renders the value in u.
            d_displayUnit = u;
            setValue( val );
        }
        else
            d_displayUnit = u;
    }
    
    
    private static String format( double val, Unit u )
    {
        return Global.format(val, u);
    }
    
    private String format( UnitDouble val, Unit u )
    {
        return format( val.getValue( u ), u );
    }
    
    @Override
    protected String
    format( final UnitDouble value )
    {
        // A null display unit falls back to the value's own unit.
        final Unit u =
            ( d_displayUnit == null ) ? value.getUnit() : d_displayUnit;
        
        return format( value, u );
    }
    
    
    @Override
    public UnitDouble parse( final String value )
    throws ParseException, IllegalArgumentException
    {
        final UnitDouble udval =
            Global.parseUnitDouble(value, d_displayUnit);
        // When parsing yields null, zero in the display unit, clamped into the field's range, is
        // returned instead.
        if (udval == null)
            return getValueRange().clampValue(new UnitDouble(0.0, d_displayUnit));
        else
            return udval;
    }
    
    
    @Override
    protected ValueRange<UnitDouble> getUncheckedRange( UnitDouble value )
    {
        // The unchecked range is unbounded whatever the value.
        return UnitDoubleVR.unbounded();
    }
}
