/*
 * Edits a control that fires as a numeric input signal crosses trip values. The user picks the
 * input in a combo box and fills a two-column table of raw values and activate/deactivate events.
 * load copies a CustomCtrl's input connection and trip values into the table, alternating the
 * event from the flipped initial state. save sorts the rows, drops repeated events and builds a
 * new CustomCtrl wired to the chosen input. The shared sink type sets the wording of every event
 * cell, and the combo's listener keeps the first column header naming the selected input and its
 * unit.
 */
package eltabex.gui.controls;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.gui.RampFuncDlg;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

public class RampActivationPanel extends guiPanel {

    static final long serialVersionUID = 1L;

    private final guiComboBox<IRampInput> d_rampInputs;
    private final IRampInput d_defRampInput;
    private final guiTableEditor d_editor;
    private final guiTable d_table;
    private ControlDesc.SinkType d_sinkType = ControlDesc.SinkType.ACTIVATE;

    
    public RampActivationPanel() {
        // The default input wraps the first output pin of Clock.INSTANCE; load falls back to it
        // when the control has no connection.
        this.d_defRampInput = new SignalInput( (IDoubleOutPin) Clock.INSTANCE.getOutputPins().get(0) );
        
        final Collection<IRampInput> rampInputs = 
                RampFuncDlg.getRampInputs( d_defRampInput );
        this.d_rampInputs = RampFuncDlg.createInputCombo(rampInputs);
        // Every selection change relabels column 0, so the header always names the current input
        // and its unit.
        this.d_rampInputs.addItemListener( e -> updateInputHeader( d_rampInputs.getSelectedItem() ) );
        
        final String[] headers = {"", Intl.intl("Event")};
        final Class[] columnClasses = {
            Double.class, String.class  
        };

        // Column 0 holds raw Double numbers in the selected input's unit; column 1 holds
        // Activation objects.
        this.d_table = guiTableUtil.fixedColumnTable(headers, columnClasses);
        this.d_editor = new guiTableEditor(d_table, 30);
        this.d_table.setNullValuesAllowed(false);
        d_editor.setPreferredSize( new Dimension(350, 250) );
        // Both event options are Activation instances whose text is computed from d_sinkType each
        // time they are shown.
        this.d_table.setColumnOptions(1, new Activation(true), new Activation(false) ); 
        
        GridBagHelper gbh = new GridBagHelper(this);
        gbh.addRow( Intl.intl("Function Input:"), this.d_rampInputs );
        gbh.addRow(
            d_editor,
            new double[]{1, 1}, 
            GridBagHelper.REMAINING
        );

        d_table.autoSizeColumns(200);
        gbh.finalizeRows();
        
        // The header is set directly so column 0 is labelled for the default input without relying
        // on the listener.
        updateInputHeader( d_defRampInput );
        this.d_rampInputs.setSelectedItem( d_defRampInput );
    }
    
    
    private void updateInputHeader(final IRampInput input) {
        final String desc = RampFuncDlg.formatColHeader( input.getName(), input.getUnitType() );
        this.d_table.getColumnModel().getColumn(0).setHeaderValue(desc);
        repaint();
    }
    
    
    /**
     * Repainting is enough, because each Activation cell reads d_sinkType in toString when it is
     * rendered.
     */
    public void setSinkType( final ControlDesc.SinkType sinkType ) {
        this.d_sinkType = sinkType;
        repaint();
    }
    
    
    /**
     * Rows missing a value or an event are skipped. The TreeMap keeps trip values ascending, and a
     * duplicate value keeps the later row: rows (5, on), (2, off), (5, off) give {2: off, 5: off}.
     */
    private Map<UnitDouble,Boolean> parseRampTable(final Unit tUnit) {
        final TableModel model = this.d_editor.getTable().getModel();
        final Map<UnitDouble,Boolean> rampMap = new TreeMap<>();        
        
        for( int i=0; i < model.getRowCount(); i++ ) {
            final Double rawVal = (Double) model.getValueAt(i, 0);
            final UnitDouble tripVal = (rawVal == null) ? null : new UnitDouble(
                rawVal,
                tUnit
            );
            final Activation act = (Activation) model.getValueAt(i, 1);           

            if( tripVal != null && act != null ) {
                rampMap.put( tripVal, act.value );
            }
        }
        
        return rampMap;
    }
    
    
    public void load(final CustomCtrl ctrl, final boolean invert) {
        final int tUnitType;
        
        if( ctrl.getInputPin().getConnections().size() == 0 ) {
            this.d_rampInputs.setSelectedItem(d_defRampInput);
            tUnitType = d_defRampInput.getUnitType();
        } else {
            // Only the first connection is used; its unit type decides how stored trip values are
            // converted for display.
            final IDoubleOutPin originPin = (IDoubleOutPin) ctrl.getInputPin().getConnections().iterator().next();
            final SignalInput input = new SignalInput(originPin);
            this.d_rampInputs.setSelectedItem(input);
            tUnitType = originPin.getUnitType();
        }
        final Unit tUnit = EltaBex.getApp().getUnitSystem().getUnit(tUnitType);                
        
        // Each trip value flips the state. For example, initial state false with invert false and
        // trip values [10, 20] gives the rows (10, activate) and (20, deactivate).
        boolean lastState = ctrl.getInitialState() ^ invert;
        int row = 0;
        d_table.clearRows();
        
        for( UnitDouble val : ctrl.getTripValues() ) { 
            boolean currState = !lastState;
            d_table.getModel().setValueAt( val.getValue(tUnit), row, 0 );
            d_table.getModel().setValueAt( new Activation(currState), row, 1);
            row++;
            lastState = currState;
        }
        
        d_table.repaint();
    }
    
    
    public ILogicOutPin save() {
        // save requires the selected input to be a SignalInput; the cast fails for any other
        // IRampInput.
        final IDoubleOutPin originPin = ((SignalInput) this.d_rampInputs.getSelectedItem()).input;
        final Unit tUnit = EltaBex.getApp().getUnitSystem().getUnit( originPin.getUnitType() );
        final Map<UnitDouble,Boolean> tripMap = parseRampTable(tUnit);

        Iterator<Map.Entry<UnitDouble,Boolean>> iter = tripMap.entrySet().iterator();         
        // With an empty table the control starts on and has no trip values.
        boolean initiallyOn = true; // where nothing is configured
        
        if( !tripMap.isEmpty() ) {
            // Walking the sorted entries removes any event equal to the last kept one, so kept
            // events strictly alternate: {1: on, 2: on, 3: off, 5: off, 6: on} becomes {1: on, 3:
            // off, 6: on}.
            boolean lastActivate = iter.next().getValue();

            while( iter.hasNext() ) {
                Map.Entry<UnitDouble,Boolean> next = iter.next();

                if( next.getValue() == lastActivate ) {
                    iter.remove();
                } else {
                    lastActivate = next.getValue();
                }
            }
            
            // The initial state is the opposite of the first kept event, matching load, where the
            // first trip flips the initial state; in the example above it is off.
            initiallyOn = !tripMap.values().iterator().next();     
        }                        

        final CustomCtrl ctrl = new CustomCtrl( 
                initiallyOn,
                tripMap.keySet()
        );
        
        // The new control reads the chosen signal, and its first output pin is returned as the
        // logic signal for the sink.
        ctrl.getInputPin().connect(originPin);
        return (ILogicOutPin) ctrl.getOutputPins().get(0);
    }    
    
    
    /**
     * Pairs an event flag with text that follows the enclosing panel's current sink type.
     */
    private class Activation {
        public final boolean value;
        
        public Activation(final boolean value) {
            this.value = value;
        }
        
        @Override
        public String toString() {
            return (this.value) ? 
                    d_sinkType.strings.activate :
                    d_sinkType.strings.deactivate;
        }
    }
}
