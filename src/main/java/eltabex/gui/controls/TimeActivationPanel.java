/*
 * Edits a time-scheduled activation as a table of times, in the application's time unit, and
 * activate/deactivate events. validateData rejects an empty schedule while the panel is visible.
 * save collapses repeated events and returns a single Timer's pin for one event, or a Clock-driven
 * CustomCtrl's pin for several. load fills the table from a CustomCtrl, shifting each trip value
 * by a delay and alternating events from the flipped initial state. setSinkType changes event
 * wording through Activation.toString.
 */
package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;

import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

public class TimeActivationPanel extends guiPanel {
    
    private static final long serialVersionUID = 7479791470275231189L;
    private final guiTable d_table;
    private ControlDesc.SinkType d_sinkType = ControlDesc.SinkType.ACTIVATE;

    
    public TimeActivationPanel() {
        // The time unit is read once; both the column 0 header and its cell editor use it.
        final Unit tunit = EltaBex.getApp().getUnitSystem().getTimeUnit();
        final String[] columnHeaders = {
            String.format( Intl.intl("Time (%s)"), tunit ),
            Intl.intl("Event")
        };

        final Class[] columnClasses = {
            UnitDouble.class, String.class 
        };

        d_table = guiTableUtil.fixedColumnTable( columnHeaders, columnClasses );
        guiTableEditor editor = new guiTableEditor(d_table, 0);

        // This editor makes column 0 hold UnitDouble values, which parseTimes casts.
        d_table.getColumnModel().getColumn(0).setCellEditor( new guiTable.UnitDoubleEditor(tunit) );
        d_table.setColumnOptions(1, new Activation(true), new Activation(false) ); 

        setLayout( new BorderLayout() );
        add(editor, BorderLayout.CENTER);
    }

    
    /**
     * Holds an event flag; its text follows the panel's current sink type at render time.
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
    
    
    /**
     * Reads the table's own values. Rows missing a time or an event are skipped, times come out
     * ascending, and for a repeated time the later row wins.
     */
    private Map<UnitDouble,Boolean> parseTimes() {
        Map<UnitDouble,Boolean> timeMap = new TreeMap<>();

        for( int m = 0; m < d_table.getRowCount(); m++ ) {
            UnitDouble v = (UnitDouble) d_table.getValueAt(m, 0);
            Activation act = (Activation) d_table.getValueAt(m, 1);           

            if( v != null && act != null ) {
                timeMap.put( v, act.value );
            }
        }
        
        return timeMap;
    }
    
    
    @Override
    public boolean validateData(final boolean showWarn, final boolean allowModify) {
        // A hidden panel always passes, so an unused schedule cannot block validation of the
        // enclosing form.
        if( !isVisible() ) {
            return true;
        }
        if( !super.validateData(showWarn, allowModify) ) {
            return false;
        }

        final Map<UnitDouble,Boolean> timeMap = parseTimes();
        // An empty schedule fails validation; the dialog is shown only when showWarn is set.
        if( timeMap.isEmpty() ) {
            if( showWarn ) {
                JOptionPane.showMessageDialog(
                    Utils.findParentWindow(this),
                    Intl.intl("You must enter at least one timed event."), 
                    Intl.intl("Missing Time Events"), 
                    JOptionPane.ERROR_MESSAGE
                );
            }
            return false;
        }
        return true;
    }
    
    
    public void setSinkType( final ControlDesc.SinkType sinkType ) {
        this.d_sinkType = sinkType;
        repaint();
    }
    
    
    public void load(final CustomCtrl ctrl, final boolean invert, final UnitDouble delay) {
        boolean lastState = ctrl.getInitialState() ^ invert;
        int row = 0;
        d_table.clearRows();
        
        // Each stored trip value is shifted by delay: with a trip value of 5 s and a delay of 2 s,
        // the row shows 7 s.
        for( UnitDouble val : ctrl.getTripValues() ) { 
            boolean currentState = !lastState;
            UnitDouble time = val.add( delay );
            d_table.getModel().setValueAt( time, row, 0 );
            d_table.getModel().setValueAt( new Activation(currentState), row, 1);
            row++;
            lastState = currentState;
        }
        
        d_table.repaint();
    }
    
    
    public ILogicOutPin save() {
        final Map<UnitDouble,Boolean> timeMap = parseTimes();           
        if( timeMap.isEmpty() ) {
            // An empty table yields null, so callers should run validateData first.
            return null;
        }
        Iterator<Map.Entry<UnitDouble,Boolean>> entryit = timeMap.entrySet().iterator();
        
        // Entries whose event equals the last kept one are removed, leaving events that strictly
        // alternate in time order.
        boolean lastActivate = entryit.next().getValue();

        while( entryit.hasNext() ) {
            Map.Entry<UnitDouble,Boolean> next = entryit.next(); 
            
            if( next.getValue() == lastActivate ) {
                entryit.remove();
            } else {
                lastActivate = next.getValue();
            }
        }
        
        // The initial state is the opposite of the first kept event, since that event flips it.
        final boolean initiallyOn = !timeMap.values().iterator().next();     
        
        // A single event is handled by a Timer built from its time and the initial state.
        if( timeMap.size() == 1 ) {
            final Timer timer = new Timer(
               timeMap.keySet().iterator().next(),
               initiallyOn
            );
            
            return (ILogicOutPin) timer.getOutputPins().get(0);
        } else {
            final CustomCtrl ctrl = new CustomCtrl( 
                   initiallyOn,
                   timeMap.keySet()
            );
            
            // Several events need a CustomCtrl whose input is the clock's first output pin, so
            // trip values are compared against that clock output.
            Clock clock = Clock.INSTANCE;
            ctrl.getInputPin().connect( (IOutPin) clock.getOutputPins().get(0) );
            return (ILogicOutPin) ctrl.getOutputPins().get(0);
        }
    }
}
