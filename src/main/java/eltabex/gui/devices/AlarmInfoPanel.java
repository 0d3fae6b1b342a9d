/*
 * A Swing panel edits an optional setpoint alarm: an enable checkbox, a setpoint field in a given
 * unit type, latch and initial-state checkboxes, and a trip-direction combo. The widgets and their
 * load/save logic live in the static nested model, so another GridBagHelper layout can reuse them;
 * the panel only delegates. save returns null when the alarm is disabled, otherwise an AlarmInfo
 * with the setpoint and bit flags. Changing the unit type swaps the setpoint field's unit source.
 */
package eltabex.gui.devices;

import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.quantity.IQuantity;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

public class AlarmInfoPanel extends guiPanel {
    private static final long serialVersionUID = -8046233980788354678L;
    
    /**
     * Any layout value other than LAYOUT_VERTICAL takes the single-row branch in addComponents.
     */
    public static final int LAYOUT_VERTICAL = 0;
    public static final int LAYOUT_HORIZONTAL = 1;

    private final AlarmInfoPanelModel d_model;
    private final int d_layout;


    public AlarmInfoPanel(final IQuantity msr) {
        this(msr, LAYOUT_VERTICAL);
    }
    
    
    public AlarmInfoPanel(IQuantity msr, int layout) {
        // The unit type comes from the quantity's current value.
        this(msr.get().unitType, layout);
    }
    
    
    public AlarmInfoPanel(final int unitType) {
        this(unitType, LAYOUT_VERTICAL);
    }
    

    public AlarmInfoPanel(int unitType, int layout) {
        super( new GridBagLayout() );
        
        this.d_layout = layout;
        this.d_model = new AlarmInfoPanelModel(unitType);
        
        GridBagHelper gbh = new GridBagHelper(this);
        d_model.addComponents(gbh, d_layout);        
        gbh.finalizeRows();
    }
    
    
    public void setCurrentMsr( final IQuantity msr ) {
        reinitSetpoint(msr.get().unitType);
    }
    
    
    public void setCurrentUnitType( final int unitType ) {
        reinitSetpoint(unitType);
    }
    
    
    /**
     * After the field's unit source changes, invalidate then validate re-lays out the panel.
     */
    private void reinitSetpoint( final int unitType ) {
        d_model.reinitSetpoint(unitType);
        invalidate();
        validate();
    }
    
    
    public void load( final IQuantity msr, final AlarmInfo ai ) {
        load( msr.get().unitType, ai );
    }
    
    
    public void load( final int unitType, final AlarmInfo ai ) {
        d_model.load(unitType, ai);
    }
    

    public AlarmInfo save() {
        return d_model.save();
    }
    
    
    /**
     * Owns the widgets and converts between them and AlarmInfo, so the same editor can be placed
     * in any GridBagHelper.
     */
    public static class AlarmInfoPanelModel {
        private final guiCheckBox d_enableAlarmCB;
        private ValueField<UnitDouble> d_setpointFld;
        private final guiCheckBox d_initStateCB;
        private final guiCheckBox d_latchCB;
        private final guiLabel d_tripDirDesc;
        private final guiComboBox<String> d_tripDirCombo;
        
        /**
         * The combo holds these localized strings, and save tests the selection against the same
         * constant.
         */
        private static final String TRIP_DIR_ASCENDING = Intl.intl( "Ascending" );
        private static final String TRIP_DIR_DESCENDING = Intl.intl( "Descending" );

        
        public AlarmInfoPanelModel( final int unitType ) {
            this.d_enableAlarmCB = new guiCheckBox(Intl.intl("Enable Setpoint:"));
            this.d_setpointFld = ValueFields.udFld( UnitSystem.getSource(unitType) );
            
            this.d_initStateCB = new guiCheckBox(Intl.intl("Initially activated"));
            this.d_latchCB = new guiCheckBox(Intl.intl("Trigger only once"));
            this.d_tripDirDesc = new guiLabel( Intl.intl( "Trip Direction:" ) );
            this.d_tripDirCombo = new guiComboBox<String>(new String[]{TRIP_DIR_ASCENDING, TRIP_DIR_DESCENDING});

            // The checkboxes and trip direction start from the TripFlags.LATCH defaults until load
            // supplies an alarm.
            loadTripFlags(TripFlags.LATCH);            

            LinkStatus.link(
                d_enableAlarmCB,
                d_setpointFld,
                d_initStateCB,
                d_latchCB,
                d_tripDirDesc,
                d_tripDirCombo
            );
        }        


        public void addComponents( GridBagHelper panel, int layout ) {
            // The vertical layout puts the enable checkbox and setpoint on one horizontally filled
            // row, with the other options on indented rows beneath.
            if( layout == LAYOUT_VERTICAL ) {
                panel.addRow(
                    d_enableAlarmCB,
                    d_setpointFld,
                    GridBagHelper.Fill.HORIZONTAL
                );
                
                panel.addIdentRow( d_latchCB, 0 );
                panel.addIdentRow( d_initStateCB, 0 );
                panel.addIdentRow(
                    d_tripDirDesc,
                    d_tripDirCombo
                );
            } else {
                panel.addRow( 
                    d_enableAlarmCB,
                    d_setpointFld,
                    d_latchCB,
                    d_initStateCB,
                    d_tripDirDesc,
                    d_tripDirCombo
                );
            }
        }
        
        
        public void setCurrentMsr( final IQuantity msr ) {
            reinitSetpoint( msr.get().unitType );
        }
        
        
        public void setCurrentUnitType( final int unitType ) {
            reinitSetpoint(unitType);
        }
        
        
        private void reinitSetpoint( final int unitType ) {
            final IUnitSrc newSrc = UnitSystem.getSource(unitType);
            ValueFields.setUnitSource( d_setpointFld, newSrc );
        }
        
        
        public void load( final int unitType, final AlarmInfo ai ) {
            // A null alarm only clears the enable checkbox; the setpoint, flags and unit source
            // keep their previous values.
            d_enableAlarmCB.setSelected( ai!=null );
            
            if( ai != null ) {
                reinitSetpoint(unitType);
                d_setpointFld.setValue(ai.setpoint);
                d_initStateCB.setSelected( TripFlags.initiallyOn(ai.tripFlags) );
                d_latchCB.setSelected( TripFlags.latch(ai.tripFlags) );
                boolean tripDirDescending = TripFlags.tripDirDescending(ai.tripFlags);
                if( tripDirDescending ) {
                    d_tripDirCombo.setSelectedItem(TRIP_DIR_DESCENDING);
                } else {
                    d_tripDirCombo.setSelectedItem(TRIP_DIR_ASCENDING);
                }
            }
        }
        
        
        public AlarmInfo save() {
            if( !d_enableAlarmCB.isSelected() ) {
                return null;
            }
            
            // trip flag bits: 1 = latch, 2 = initially on, 4 = descending trip direction
            int tripFlags = 0;
            // For example, initially on with a descending direction gives 2 | 4 = 6.
            if( d_initStateCB.isSelected() ) { tripFlags |= 2; }
            if( d_latchCB.isSelected() ) { tripFlags |= 1; }            
            // The combo has a selection from construction onward, so getSelectedItem is not null
            // here.
            if( d_tripDirCombo.getSelectedItem().equals(TRIP_DIR_DESCENDING) ) { 
                tripFlags |= 4;
            } 
            
            return new AlarmInfo( d_setpointFld.getValue(), tripFlags );
        }
        

        /**
         * Used by the constructor to set defaults, decoding the same flag bits that load decodes.
         */
        private void loadTripFlags( final int flags ) {
            d_initStateCB.setSelected( TripFlags.initiallyOn(flags) );
            d_latchCB.setSelected( TripFlags.latch(flags) );
            
            final boolean tripDirDesc = TripFlags.tripDirDescending(flags);
            if( tripDirDesc ) {
                d_tripDirCombo.setSelectedItem(TRIP_DIR_DESCENDING);
            } else {
                d_tripDirCombo.setSelectedItem(TRIP_DIR_ASCENDING);
            }            
        }
    }
}
