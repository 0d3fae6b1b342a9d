/*
 * Models a reaction as a name plus a table of optional parameter values keyed by the string
 * constants, with a static table giving each key's unit code, default and allowed range. Values
 * enter through setValue, imprint or deserialization. Changes made through setName, setValue and
 * imprint are announced as domain events, and setValue also runs a task that updates dependents.
 * getInputRecords turns the table into one REAC input record with numbers in FDS SI units. Renames
 * and bulk copies are also offered as tasks, and the imprint task can be undone.
 */
package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnIDTask;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnTask;
import eltabex.legacy_2006_2.domain.dependencies.IPyroDependedOn;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.events.ReactionDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.DoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class Reaction extends ADomainObject<PyroMod>
    implements Serializable, Cloneable, IPyroDependedOn, IFDSRenderable
{
    static final long serialVersionUID = 1L;

    public static final String NAME = "ID";

    public static final String NU_O2 = "NU_O2";
    public static final String NU_H2O = "NU_H2O";
    public static final String NU_FUEL = "NU_FUEL";
    public static final String NU_CO2 = "NU_CO2";
    public static final String MW_FUEL = "MW_FUEL";
    public static final String SOOT_YIELD = "SOOT_YIELD";
    public static final String CO_YIELD = "CO_YIELD";
    public static final String EPUMO2 = "EPUMO2";
    public static final String RADIATIVE_FRACTION = "RADIATIVE_FRACTION";
    public static final String FUEL_N2 = "FUEL_N2";
    public static final String Z_CONSTANT = "Z_CONSTANT";
    public static final String X_O2_LL = "X_O2_LL";
    public static final String CRITICAL_FLAME_TEMPERATURE =
        "CRITICAL_FLAME_TEMPERATURE";
    public static final String MASS_EXTINCTION_COEFFICIENT =
        "MASS_EXTINCTION_COEFFICIENT";
    public static final String VISIBILITY_FACTOR = "VISIBILITY_FACTOR";
    public static final String BOF = "BOF";
    public static final String DELTAH = "DELTAH";
    public static final String E = "E";
    public static final String FUEL = "FUEL";
    public static final String MAXIMUM_VISIBILITY = "MAXIMUM_VISIBILITY";
    public static final String XNO = "XNO";
    public static final String XNF = "XNF";
    public static final String Y_F_INLET = "Y_F_INLET";
    public static final String Y_O2_INFTY = "Y_O2_INFTY";
    public static final String DEF_NAME = "PROPANE";

    /**
     * Shorthand factories for the static table below: dmr bounds only the minimum, dMr only the
     * maximum, dmMr both and dur neither; the boolean flags choose whether the bound itself is
     * allowed.
     */
    private static DoubleValueRange dmr( double min, boolean inclMin )
    {
        return DoubleValueRange.createCheckedMin( min, inclMin );
    }

    private static DoubleValueRange dMr( double max, boolean inclMax )
    {
        return DoubleValueRange.createCheckedMax( max, inclMax );
    }

    private static DoubleValueRange dmMr( double min, double max, boolean inclMin,
        boolean inclMax )
    {
        return DoubleValueRange.createCheckedMinAndMax( min, max, inclMin, inclMax );
    }

    private static DoubleValueRange dur()
    {
        return DoubleValueRange.createUncheckedRange();
    }

    /**
     * Per-key metadata: the integer unit code, the default built in the FDS SI unit for that code,
     * the range turned into a unit-aware range, and the type used when parsing FDS input. The
     * constructor without a default leaves d_defaultValue null.
     */
    public static class ValueInfo
    {
        public int d_unitType;
        public UnitDouble d_defaultValue;
        public UnitDoubleValueRange d_valueRange;
        public Class d_fdsParsingDataType;

        public ValueInfo( int unitType, double siDefaultValue, DoubleValueRange valueRange,
            Class fdsParsingDT )
        {
            Unit u = FdsSISystem.getInstance().getUnit( unitType );
            d_unitType = unitType;
            d_defaultValue = new UnitDouble( siDefaultValue, u );
            d_valueRange = UnitDoubleValueRange.createCheckedRange( valueRange, u );
            d_fdsParsingDataType = fdsParsingDT;
        }
        public ValueInfo( int unitType, DoubleValueRange valueRange, Class fdsParsingDT )
        {
            Unit u = FdsSISystem.getInstance().getUnit( unitType );
            d_unitType = unitType;
            d_valueRange = UnitDoubleValueRange.createCheckedRange( valueRange, u );
            d_fdsParsingDataType = fdsParsingDT;
        }
    }

    /**
     * Static metadata for each optional key; its key set is also the list of keys that imprint,
     * getInputRecords and getDefaultReaction walk, in Hashtable iteration order, which need not
     * match the insertion order below.
     */
    private static final Hashtable s_valueInfo = new Hashtable(24);
    static
    {
        s_valueInfo.put( NU_O2, 
            new ValueInfo( 28, 5, dmr( 0, true ), Double.class ) );
        s_valueInfo.put( NU_H2O,
            new ValueInfo( 28, 4, dmr( 0, true ), Double.class ) );
        s_valueInfo.put( NU_FUEL,
            new ValueInfo( 28, 1, dmr( 0, true ), Double.class ) );
        s_valueInfo.put( NU_CO2,
            new ValueInfo( 28, 3, dmr( 0, true ), Double.class ) );
        s_valueInfo.put( MW_FUEL,
            new ValueInfo( 17, 44, dmr( 0, false ), Double.class ) );
        s_valueInfo.put( SOOT_YIELD,
            new ValueInfo( 28, .01, dmMr( 0, 1, true, true ),
            Double.class ) );
        // CO_YIELD, BOF, E and FUEL use the constructor without a default, so getDefaultReaction
        // leaves these keys undefined.
        s_valueInfo.put( CO_YIELD,
            new ValueInfo( 28, dmMr( 0, 1, true, true ), Double.class ) );
        s_valueInfo.put( EPUMO2,
            new ValueInfo( 10, 13100, dmr( 0, true ), Double.class ) );
        s_valueInfo.put( RADIATIVE_FRACTION,
            new ValueInfo( 28, 0.35, dmMr( 0, 1, true, true ),
            Double.class ) );
        s_valueInfo.put( FUEL_N2,
            new ValueInfo( 28, 0, dmr( 0, true ), Double.class ) );
        s_valueInfo.put( Z_CONSTANT,
            new ValueInfo( 28, 1, dmr( 0, true ), Double.class ) );
        s_valueInfo.put( X_O2_LL,
            new ValueInfo( 28, .15, dmr( 0, true ), Double.class ) );
        s_valueInfo.put( CRITICAL_FLAME_TEMPERATURE,
            new ValueInfo( 1, 1427, dur(), Double.class ) );
        s_valueInfo.put( MASS_EXTINCTION_COEFFICIENT,
            new ValueInfo( 16, 7600, dmr( 0, false ), Double.class ) );
        s_valueInfo.put( VISIBILITY_FACTOR,
            new ValueInfo( 28, 3, dmr( 0, true ), Double.class ) );
        s_valueInfo.put( BOF,
            new ValueInfo( 14, dur(), Double.class ) );
        s_valueInfo.put( DELTAH,
            new ValueInfo( 10, 40000, dmr( 0, true ),
            Double.class ) );
        s_valueInfo.put( E,
            new ValueInfo( 15, dur(), Double.class ) );
        s_valueInfo.put( FUEL,
            new ValueInfo( 28, dmr( 0, true ), Double.class ) );
        s_valueInfo.put( MAXIMUM_VISIBILITY,
            new ValueInfo( 0, 30, dmr( 0, true ), Double.class ) );
        s_valueInfo.put( XNO,
            new ValueInfo( 28, 1, dur(), Double.class ) );
        s_valueInfo.put( XNF,
            new ValueInfo( 28, 1, dur(), Double.class ) );
        s_valueInfo.put( Y_F_INLET,
          new ValueInfo( 28, 1, dmMr( 0, 1, true, true ), Double.class ) );
        s_valueInfo.put( Y_O2_INFTY,
            new ValueInfo( 28, .23, dmMr( 0, 1, true, true ),
            Double.class ) );

    }

    private String d_name;
    /**
     * Maps each optional key to its value, normally a UnitDouble; a key counts as defined only
     * while present, and absent keys are left out of the REAC record.
     */
    private Hashtable d_table;

    public static String DEFAULT_NAME = "Unnamed Reaction";

    /**
     * A null or empty name falls back to DEFAULT_NAME, so new Reaction("") is named "Unnamed
     * Reaction"; the table starts empty, so no key is defined.
     */
    public Reaction( String name )
    {
        if ( name == null || name.equals("") )
        {
            d_name = DEFAULT_NAME;
        }
        else
        {
            d_name = name;
        }

        d_table = new Hashtable();
    }

    /**
     * Custom deserialization: restores a missing table, upgrades values stored as bare Double to
     * UnitDouble in the unit for the key's code, then may clamp values into each key's range.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
      in.defaultReadObject();
      // A null table after default reading is replaced with an empty one so later lookups and puts
      // work.
      if (d_table == null)
      {
        d_table = new Hashtable();
      }
      else
      {
        // Convert plain Double values into UnitDoubles
        UnitSystem fdsUS = FdsSISystem.getInstance();
        Iterator itK = d_table.keySet().iterator();
        Iterator itV = d_table.values().iterator();
        while (itK.hasNext())
        {
          String key = (String) itK.next();
          Object value = itV.next();
          // Keys with no ValueInfo keep their raw Double; for example NU_O2 stored as 5.0 becomes
          // a UnitDouble of 5.0 in the unit the SI system gives for code 28.
          if (value instanceof Double)
          {
            ValueInfo vi = (ValueInfo) s_valueInfo.get(key);
            if (vi != null)
            {
              Unit unit = fdsUS.getUnit(vi.d_unitType);
              UnitDouble newValue = new UnitDouble(((Double) value).doubleValue(), unit);
              d_table.put(key, newValue);
            }
          }
        }
      }
      // Clamp existing values
      if (!(in instanceof EltaBexObjectInputStream)
          || (in instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream) in)
              .getVersion() < 13))
      {
        // Only streams older than version 13, or not EltaBex streams, are clamped into each key's
        // range; newer files are trusted to be in range already.
        Iterator itK = d_table.keySet().iterator();
        Iterator itV = d_table.values().iterator();
        while (itK.hasNext())
        {
          String key = (String) itK.next();
          Object value = itV.next();
          if (value instanceof UnitDouble)
          {
            ValueInfo vi = (ValueInfo) s_valueInfo.get(key);
            if (vi != null)
            {
              // Clamping goes through setValue, so each clamped key also fires a change event and
              // runs the dependents update.
              setValue(key, vi.d_valueRange.clampValue((UnitDouble) value));
            }
          }
        }
      }
  }

    /**
     * Builds a new reaction with the same name and copies the defined keys without purifying; the
     * clone's table holds the same value objects as this one, not copies of them.
     */
    public Object clone()
    {
        Reaction theClone = new Reaction( d_name );
        theClone.imprint( this, false );
        return theClone;
    }

    public static ValueInfo getValueInfo( String key )
    {
        return (ValueInfo) s_valueInfo.get( key );
    }

    /**
     * The key must be one of the optional keys: an unknown key gives a null ValueInfo and the call
     * then fails. The range is expressed in the given system's unit for the key's code.
     */
    public static DoubleValueRange getDoubleVR( String key, UnitSystem us )
    {
        ValueInfo vi = getValueInfo( key );
        return vi.d_valueRange.getDoubleRange( us.getUnit( vi.d_unitType ) );
    }

    /**
     * Returns the static table's live key set, not a copy.
     */
    public static Collection getOptionalKeySet()
    {
        return s_valueInfo.keySet();
    }

    public static String[] getOptionalKeys()
    {
        return (String[]) s_valueInfo.keySet().toArray( new String[s_valueInfo.size()] );
    }

    /**
     * Two reactions are equal when their names match and their tables hold equal values under the
     * same keys.
     */
    public boolean equals( Object obj )
    {
        if ( !(obj instanceof Reaction) ) return false;

        Reaction r = (Reaction) obj;
        if ( d_name.equals(r.d_name) && d_table.equals(r.d_table) ) return true;
        return false;
    }

    public String getFDSType()
    {
        return "REAC";
    }

    /**
     * Builds one REAC record: the ID goes in as a one-element Vector, then each defined optional
     * key follows. UnitDouble values with metadata become plain Double numbers in the FDS SI unit
     * for the key's code; other values are passed as stored, and undefined keys are skipped.
     */
    public void getInputRecords( Collection<FDSInputRecord> recs )
    {
        FDSInputRecord rec = new FDSInputRecord();
        rec.setType( "REAC" );

        Vector id = new Vector(1);
        id.add( getName() );
        rec.setValue( "ID", id );

        FdsSISystem fdsUS = FdsSISystem.getInstance();

        String[] optRecs = getOptionalKeys();
        for ( int i = 0; i < optRecs.length; i++ )
        {
            Object curVal = getValue( optRecs[i] );

            if ( curVal != null )
            {
                if ( curVal instanceof UnitDouble )
                {
                    ValueInfo vi = getValueInfo( optRecs[i] );
                    if ( vi != null )
                    {
                        Unit u = fdsUS.getUnit( vi.d_unitType );
                        
                        double value = ((UnitDouble) curVal).getValue( u );
                        
                        //overwrite
                        curVal = Double.valueOf( value );
                    }
                }

                rec.setValue( optRecs[i], curVal );
            }
        }

        recs.add( rec );
    }

    public String getName()
    {
        return d_name;
    }

    /**
     * Returns a task instead of renaming directly; the rename happens only when the task runs and
     * calls setID, and the task is given this object's domains.
     */
    public Task taskSetName( String name )
    {
        return new AChangePyroDepOnIDTask( this, name, getDomains() )
        {
            public void setID( String newID )
            {
                Reaction.this.setName( newID );
            }
        };
    }

    /**
     * Fires a change event without running the dependents update, unlike setValue.
     */
    protected void setName( String name )
    {
        d_name = name;

        fireDomainEvent( new ReactionDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED), false );
    }

    public Object getValue( Object key )
    {
        return d_table.get( key );
    }

    /**
     * A null value is ignored, so setValue cannot undefine a key; only imprint with purify removes
     * keys. Each stored value fires a change event and updates dependents.
     */
    public void setValue( Object key, Object value )
    {
        if ( value != null )
        {
            d_table.put( key, value );
            fireDomainEvent( new ReactionDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED), true );
        }
    }

    public boolean isDefined( Object key )
    {
        return d_table.containsKey( key );
    }

    /**
     * Copies with purify on, so keys undefined in r become undefined here as well.
     */
    public void imprint( Reaction r )
    {
        imprint( r, true );
    }

    public Task taskImprint( Reaction r, boolean purify )
    {
        return new ImprintTask( this, r, purify );
    }

    /**
     * Copies each optional key defined in r into this table; with purify, keys r lacks are
     * removed, otherwise they are kept, and the name is never copied. Updates are paused during
     * the loop and one change event is sent on resume, because the puts go straight to the table.
     * Example: this defines FUEL and SOOT_YIELD while r defines only SOOT_YIELD; purify true
     * leaves only r's SOOT_YIELD, purify false keeps FUEL too.
     */
    public void imprint( Reaction r, boolean purify )
    {
        pauseUpdates( false );
        String[] optKeys = Reaction.getOptionalKeys();
        for ( int i = 0; i < optKeys.length; i++ )
        {
            if ( r.isDefined(optKeys[i]) )
            {
                d_table.put( optKeys[i], r.getValue(optKeys[i]) );
            }
            else if ( purify )
            {
                d_table.remove( optKeys[i] );
            }
        }
        resumeUpdates( new ReactionDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED) );
    }

    /**
     * Sets each key's default through setValue; keys whose default is null are skipped by setValue
     * and stay undefined.
     */
    public static Reaction getDefaultReaction()
    {
        Reaction reac = new Reaction( DEF_NAME );

        Iterator itK = s_valueInfo.keySet().iterator();
        Iterator viIt = s_valueInfo.values().iterator();
        while ( itK.hasNext() )
        {
            String key = (String) itK.next();
            ValueInfo vi = (ValueInfo) viIt.next();

            reac.setValue( key, vi.d_defaultValue );
        }

        return reac;
    }

    /**
     * The name serves as the unique ID, so renaming changes the ID.
     */
    public String getUniqueID()
    {
        return getName();
    }

    public String getTypeDescription()
    {
        return "Reaction";
    }
    public Object getUniqueTypeKey()
    {
        return getFDSType();
    }

    /**
     * Pauses updates around the base event firing and the optional dependents task, then resumes;
     * returns whether the base class reported the event as fired.
     */
    public boolean fireDomainEvent( IDomainEvent event, boolean updateDependents )
    {
        pauseUpdates();
        boolean fired = super.fireDomainEvent( event );
        if ( updateDependents )
        {
            new AChangePyroDepOnTask( this, getDomains() ).run();
        }
        resumeUpdates();
        return fired;
    }
    /**
     * Resumes with the given event first and, when asked, runs the dependents task only after
     * that.
     */
    public void resumeUpdates( IDomainEvent event, boolean updateDependents )
    {
        super.resumeUpdates( event );
        if ( updateDependents )
        {
            new AChangePyroDepOnTask( this, getDomains() ).run();
        }
    }

    /**
     * Undoable imprint: the constructor snapshots the target into a holder, so undo restores the
     * state at task creation, not at run time. Undo always purifies, so keys that run added are
     * removed again.
     */
    private static class ImprintTask implements Task
    {
        private final Reaction d_target;
        private final Reaction d_holder;
        private final Reaction d_newData;
        private final boolean d_purify;

        public ImprintTask( Reaction target, Reaction newData, boolean purify )
        {
            d_target = target;
            d_newData = newData;
            d_holder = new Reaction( d_target.getName() );
            d_holder.imprint( d_target );
            d_purify = purify;
        }

        public boolean canUndo()
        {
            return true;
        }
        public void undo()
        {
            d_target.imprint( d_holder, true );
        }
        public int getEst()
        {
            return Task.SHORT;
        }
        public void run()
        {
            d_target.imprint( d_newData, d_purify );
        }
    }
}
