package eltabex.gui.boundcond;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.TimeFunctionEditor;
import eltabex.unitsystem.UnitSystem;
import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

public class SurfacePanel extends guiPanel  implements IEditor<Surface>  
{ 
    private final guiComboBox<String> d_profileListBox;

    private final SpecInjPanel    d_specInjPanel;    

    public static final String GENERAL = Intl.intl("General Surface");
    public static final String SUPPLY  = Intl.intl("Supply");
    public static final String EXHAUST = Intl.intl("Exhaust");
 
    private interface IAirflowConfig extends IPanelConfig<AirFlowPanel>
    {
        boolean supportTotalMassFlux();
    }
    
    private class AirFlowPanel extends guiPanel
    {
    	private static final long serialVersionUID = -2598076021382714315L;
    	private guiRadioButton d_velRB;
        private guiRadioButton d_volumeFluxRB;
        private guiRadioButton d_massFluxTotalRB;
        private guiRadioButton d_exSpecMassFluxRB;
        private final ValueField<UnitDouble> d_vel;
        private final ValueField<UnitDouble> d_volumeFlux;
        private final ValueField<UnitDouble> d_massFluxTotal;
        private final ValueField<UnitDouble> d_velT;
        private final ValueField<UnitDouble> d_velBT;
        private final ValueField<UnitDouble> d_atmProfOrig;
        private ValueField<Double> d_atmProfExp;
        private guiComboBox  d_windCombo;
        final private ComponentGroup d_windGroup;
        final private TimeFunctionEditor d_RampTimeEditor;
        private IAirflowConfig d_typeConfig;

        public AirFlowPanel()
        {
            setLayout(new GridBagLayout());
            d_velRB    = new guiRadioButton(Intl.intl("Specify Velocity") 	      + ":");
            
            // The numeric arguments to getSource pick unit sources. The two tangential fields
            // below use the same source as the normal velocity.
            d_vel       = ValueFields.udFld(UnitSystem.getSource(8));
            d_volumeFluxRB    = new guiRadioButton(Intl.intl("Specify Volume Flow")      + ":");
            
            d_volumeFlux      = ValueFields.udFld(UnitSystem.getSource(24));
            d_massFluxTotalRB = new guiRadioButton(Intl.intl("Specify Total Mass Flux")  + ":");
            
            d_massFluxTotal   = ValueFields.udFld(UnitSystem.getSource(44));
            d_massFluxTotal.setPreferredSize(new Dimension(150, 20));
            d_exSpecMassFluxRB = new guiRadioButton(Intl.intl("Specify Mass Flux of Individual Species"));            
            d_velT  = ValueFields.udFld(UnitSystem.getSource(8));
            d_velBT = ValueFields.udFld(UnitSystem.getSource(8));            
            setColumns(6, d_velT, d_velBT);
            d_RampTimeEditor  = newTimeFuncEditor();
                         
            final guiLabel atmProfExpLab = new guiLabel(Intl.intl("Atmospheric Profile Exponent") + ":");
            // 0.3 is only the value shown before loadData. loadData replaces it with the
            // AtmosphericProf default.
            d_atmProfExp   = ValueFields.doubleFld(new Double(.3));
            final guiLabel atmProfOrigLab = new guiLabel(Intl.intl("Atmospheric Profile Origin")   + ":");
            d_atmProfOrig  = ValueFields.udFld(UnitSystem.getSource(0));
            
            // the atmospheric profile fields are only shown for the atmospheric wind profile
            d_windGroup = new ComponentGroup();            
            d_windGroup.add(atmProfExpLab);
            d_windGroup.add(d_atmProfExp);
            d_windGroup.add(atmProfOrigLab);
            d_windGroup.add(d_atmProfOrig);
            // Starts hidden because the combo starts at top hat. The listener below and loadData
            // keep visibility in step with the chosen profile.
            d_windGroup.setVisible(false);
            
            final guiLabel windLab = new guiLabel(Intl.intl("Wind Profile") + ":");            
            final String topHatID      = Intl.intl("Top Hat (Default)");
            final String parabolicID   = Intl.intl("Parabolic");
            final String atmosphericID = Intl.intl("Atmospheric");            
            final String[]  windOpts   = new String[] {topHatID, parabolicID, atmosphericID}; 
            d_windCombo  = new guiComboBox(windOpts);
                        
            d_windCombo.addItemListener(new ItemListener(){

                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    String choice = e.getItem().toString();
                    // Compared with the localized label captured above, so this holds only while
                    // the combo entries are these exact strings. Both SELECTED and DESELECTED
                    // events pass through here, and the event for the newly selected item decides
                    // the final state.
                    if(atmosphericID.equals(choice))
                    {
                        d_windGroup.setVisible(true);
                    }
                    else
                    {
                        d_windGroup.setVisible(false);
                    }
                        
                }});
                        
            int row = 0;
            TitleSeparator velocityTitle = new TitleSeparator(Intl.intl("Normal Flow Rate"));
            GridBagUtil.add(this, velocityTitle,  0,   row++, 10, 1, 12, 12,  6, 0, 2, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_volumeFluxRB,  0,   row, 2, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_volumeFlux, 2,   row++, 2, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, d_velRB,        0,   row, 2, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_vel,       2,   row++, 2, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFluxTotalRB, 0,   row, 2, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFluxTotal, 2,   row++, 2, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_exSpecMassFluxRB, 0,   row++, 10, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            guiPanel tanVelPanel = new guiPanel(new GridBagLayout());
            GridBagUtil.add(tanVelPanel, d_velT,  0, 0, 1, 1, 0, 0,  0, 12, 2, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(tanVelPanel, d_velBT, 1, 0, 1, 1, 0, 0,  0, 0, 2, 1.0, 0.0, GridBagConstraints.WEST);
            
            GridBagUtil.add(this, new guiLabel(Intl.intl("Tangential Velocity:")), 0, row, 2, 1, 0, 12,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, tanVelPanel, 2, row++, 2, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
            
            d_RampTimeEditor.addToPanel(this, 0, row++, 0, 12, 6, 12);
            
            
            GridBagUtil.add(this, windLab , 0, row, 1, 1, 0, 12,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_windCombo , 1, row++, 1, 1, 0, 0,  6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, new JSeparator(SwingConstants.HORIZONTAL), 0, row++, 10, 1, 0, 12,  6, 0, 2, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, atmProfExpLab, 0, row, 2, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_atmProfExp, 2, row++, 1, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, atmProfOrigLab, 0, row, 2, 1, 0, 30,  6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_atmProfOrig, 2, row++, 1, 1, 0, 0,  6, 12, 2, 0.0, 0.0, GridBagConstraints.WEST);
           
            GridBagUtil.addGlue(this);
                        
            // Grouping makes the four rate modes mutually exclusive. saveData relies on exactly
            // one being selected and falls through to species mass flux otherwise.
            ButtonGroup bg = new ButtonGroup();
            bg.add(d_velRB);
            bg.add(d_volumeFluxRB);
            bg.add(d_massFluxTotalRB);
            bg.add(d_exSpecMassFluxRB);
            
            d_velRB.setSelected(true);
            
            // Each value field is tied to its radio button. The species option has no field of its
            // own to link.
            LinkStatus.link(d_velRB,    new Component[]{d_vel});
            LinkStatus.link(d_volumeFluxRB, new Component[]{d_volumeFlux});
            LinkStatus.link(d_massFluxTotalRB, new Component[]{d_massFluxTotal});
            
            // After any mode change, injection options and ramp enabling must be refreshed in this
            // order to match the new selection.
            ActionListener blowerMassFluxListener = new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    updateBlower();
                    updateRampEditorEnabled();
                }};
            
           
           d_volumeFluxRB.addActionListener(blowerMassFluxListener);
           d_velRB.addActionListener(blowerMassFluxListener);
           d_massFluxTotalRB.addActionListener(blowerMassFluxListener);
           d_exSpecMassFluxRB.addActionListener(blowerMassFluxListener);
        }

        
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if(!super.validateData(showWarn, allowModify))
            {
                return false;
            }
            
            if(!d_RampTimeEditor.validateData(showWarn, allowModify))
            {
                return false;
            }
            
            if(showWarn)
            {
                PyroMod pyMod = EltaBex.getApp().getMediator();
                SimParams sp = pyMod.getSimParams();
                SimParams.Wind w = sp.getWind();
                
                // The profile origin is only compared with the GROUND_LEVEL from the
                // application-wide simulation parameters when warnings are shown. Silent
                // validation never blocks on this check.
                UnitDouble udGroundLevel = w.get(SimParams.Wind.GROUND_LEVEL);
                UnitDouble udZ0          = (UnitDouble)d_atmProfOrig.getValue();
                if(udZ0.compareTo(udGroundLevel) < 0)
                {
                    String msg = Intl.intl(
                            "Warning: Atmospheric profile origin below simulation\nparameter GROUND_LEVEL.");
                    int choice = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Warning"), 
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Only an explicit Cancel rejects the data. Closing the dialog returns
                    // CLOSED_OPTION and lets validation pass.
                    if(choice == JOptionPane.CANCEL_OPTION)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        
        private void enableExSpecMassFlux(boolean enable)
        {
            // Hiding the species option while it is selected would leave no visible choice, so the
            // selection moves back to velocity first.
            if(!enable)
            {
                if(d_exSpecMassFluxRB.isSelected())
                {
                    d_velRB.setSelected(true);
                }
            }
            d_exSpecMassFluxRB.setVisible(enable);
        }
        
        public void setSurfaceDescription(String surfType)
        {
            // The total mass flux option is not offered for SUPPLY. A selection of it is moved to
            // velocity so that saveData cannot produce a TotalMassFlux.
            if (SUPPLY.equals(surfType))
            {
                d_massFluxTotalRB.setVisible(false);
                d_massFluxTotal.setVisible(false);
                if (d_massFluxTotalRB.isSelected())
                    d_velRB.setSelected(true);
            }
            else
            {
                d_massFluxTotalRB.setVisible(true);
                d_massFluxTotal.setVisible(true);
            }
        }

        private void setColumns(int numCols, Component... components)
        {
            for(Component c : components)
            {
                if(c instanceof JTextField)
                {
                    JTextField tc = (JTextField) c;
                    tc.setColumns(numCols);
                }
            }
        }
        
        public void updateBlower()
        {
            // Species injection options are only reconfigured for the supply and general types,
            // and the exhaust type is left as it is. getSelectedItem() throws NullPointerException
            // if nothing is selected.
            if (d_profileListBox.getSelectedItem().equals(SUPPLY) 
                || d_profileListBox.getSelectedItem().equals(GENERAL)){
                // The two flags passed here are the reverse of each other, switching injection
                // between the species-mass-flux mode and the normal flow modes.
                if(d_exSpecMassFluxRB.isSelected()){
                    d_specInjPanel.setInjectionOptions(true, false);
                }else{
                    d_specInjPanel.setInjectionOptions(false, true);
                }
            }
        }
        
        private void setVelAboveZeroOnly(boolean velAboveZero)
        {
            setVelAboveZero(d_vel, velAboveZero);
            setVelAboveZero(d_volumeFlux, velAboveZero);
            setVelAboveZero(d_massFluxTotal, velAboveZero);
        }
        
        private void setVelAboveZero(ValueField<UnitDouble> field, boolean velAboveZero)
        {
            // The double cast through Object allows a cast from the field's declared format type
            // to UnitDoubleFormat. It throws ClassCastException if the field was built with a
            // different format.
            UnitDoubleFormat prevForm = (UnitDoubleFormat) (Object) field.getFormat();
            Unit u = prevForm.getUnitType().getUnit();
            // keep the entered text while the filter is swapped
            String text = field.getText();
            field.setFilter(velAboveZero 
                    ? UnitDoubleVR.above(0.0, u, true) 
                    : UnitDoubleVR.UNBOUNDED);
            field.setText(text);
            
        }
        
        public void updateRampEditorEnabled()
        {
            if(d_exSpecMassFluxRB.isSelected())
            {
                d_RampTimeEditor.setEnabled(false);
            }
            else
            {
                d_RampTimeEditor.setEnabled(true);
            }
        }

        public void loadData(AirFlow af, boolean velAboveZero)
        {            
            // Every field is first reset to the defaults of fresh AirFlow objects, so a null af,
            // or a rate kind that leaves some fields untouched, never shows values from the
            // previously edited surface.
            AirFlow defAirFlow = new AirFlow();
            d_volumeFlux.setValue(new AirFlow.VolumeFlux().val);
            // Tangential defaults come from the default AirFlow's rate, cast to VolumeFlux. This
            // cast throws ClassCastException if the default AirFlow ever uses another Rate type.
            d_velT.setValue(((AirFlow.VolumeFlux)defAirFlow.d_rate).tanVelU);
            d_velBT.setValue(((AirFlow.VolumeFlux)defAirFlow.d_rate).tanVelV); 
            d_vel.setValue(new AirFlow.NormalVel().val);
            d_massFluxTotal.setValue(new AirFlow.TotalMassFlux().val);            
            d_atmProfExp.setValue(new AirFlow.AtmosphericProf().d_exponent);
            d_atmProfOrig.setValue(new AirFlow.AtmosphericProf().d_origin); 
            d_velRB.setSelected(true);
            updateBlower();
            d_windCombo.setSelectedIndex(0);
            // The positivity filter is applied after the defaults are written. Because
            // setVelAboveZero keeps the field text, the defaults stay visible even if they break
            // the new bound.
            setVelAboveZeroOnly(velAboveZero);
            
            // A null AirFlow leaves the editor at the defaults, with velocity selected and the
            // top-hat profile.
            if(af == null)
            {
                return;
            }
                        
             if(af.d_rate instanceof AirFlow.NormalVel)
            {
                d_velRB.setSelected(true);
                d_vel.setValue(((AirFlow.NormalVel)af.d_rate).val);
            }
            else if(af.d_rate instanceof AirFlow.VolumeFlux)
            {
                d_volumeFluxRB.setSelected(true);
                d_volumeFlux.setValue(((AirFlow.VolumeFlux)af.d_rate).val);
            }
            else if(af.d_rate instanceof AirFlow.TotalMassFlux){
            	d_massFluxTotalRB.setSelected(true);
            	d_massFluxTotal.setValue(((AirFlow.TotalMassFlux)af.d_rate).val);
            }
            else
            {
                d_exSpecMassFluxRB.setSelected(true);                
            }
            
            // Reference comparison, not equals(): species injections are loaded only when the
            // selected entry is not the same String object as EXHAUST. The combo is presumably
            // filled from these constants, so identity holds, but an equal copy of the text would
            // still count as "not exhaust".
            if (d_profileListBox.getSelectedItem() != EXHAUST)
                d_specInjPanel.loadData(af.d_rate.specInj);
            // Must follow the radio selection above, since the ramp editor is disabled exactly
            // when species mass flux is selected.
            updateRampEditorEnabled();         
            
            d_velT.setValue(af.d_rate.tanVelU);
            d_velBT.setValue(af.d_rate.tanVelV);
            d_RampTimeEditor.loadFunction(af.d_rate.func);            
            
            // The combo index and the visibility of the atmospheric group are set together here,
            // rather than left to the item listener: setSelectedIndex fires no change event when
            // the index is already the selected one.
            if(af.d_profile instanceof AirFlow.ParabolicProf)
            {
                d_windCombo.setSelectedIndex(1);
                d_windGroup.setVisible(false);
            }
            else if(af.d_profile instanceof AirFlow.AtmosphericProf)
            {
                d_windCombo.setSelectedIndex(2);
                d_windGroup.setVisible(true);
                
                AirFlow.AtmosphericProf atmProf = (AirFlow.AtmosphericProf)af.d_profile;
                d_atmProfExp.setValue(atmProf.d_exponent);
                d_atmProfOrig.setValue(atmProf.d_origin);
            }
            else
            {
                d_windCombo.setSelectedIndex(0);
                d_windGroup.setVisible(false);
            }          
        }
        
        public AirFlow saveData(PyroMod domain)
        {
            SpecInjList specInj = null;
            // Same identity test as in loadData. For the exhaust type, specInj stays null and is
            // passed to every Rate constructor below.
            if (d_profileListBox.getSelectedItem() != EXHAUST)
                specInj = d_specInjPanel.saveData();
            final TimeFunction rateRampup;
            // When the ramp editor is disabled (species mass flux), its contents are ignored and a
            // default time function is stored.
            if(d_RampTimeEditor.isEnabled())
            {
                rateRampup = d_RampTimeEditor.saveFunction();
            }
            else
            {
                rateRampup = TimeFunction.newDefault();
            }
            UnitDouble tanVelU = (UnitDouble)d_velT.getValue();
            UnitDouble tanVelV = (UnitDouble)d_velBT.getValue();
            
            final AirFlow.Rate rate;
            if(d_velRB.isSelected())
            {
                rate = new AirFlow.NormalVel((UnitDouble)d_vel.getValue(), tanVelU, tanVelV, rateRampup, specInj);
            }
            else if(d_volumeFluxRB.isSelected())
            {
                rate = new AirFlow.VolumeFlux((UnitDouble)d_volumeFlux.getValue(), tanVelU, tanVelV, rateRampup, specInj);
            }
            else if(d_massFluxTotalRB.isSelected()){
            	rate = new AirFlow.TotalMassFlux((UnitDouble)d_massFluxTotal.getValue(), tanVelU, tanVelV, rateRampup, specInj);
            }
            else
            {
                rate = new AirFlow.ExSpecMassFlux(tanVelU, tanVelV, rateRampup, specInj);
            }
            
            final AirFlow.IProfile profile;
            // Index mapping must match windOpts in the constructor: 0 top hat, 1 parabolic, 2
            // atmospheric. Any other index, including -1, falls back to top hat.
            int index = d_windCombo.getSelectedIndex();
            if(index == 1)
            {
                profile = new AirFlow.ParabolicProf();
            }
            else if(index == 2)
            {
                // Atmospheric values are read only for index 2. Otherwise the fields may hold
                // stale or default values that are not saved.
                profile = new AirFlow.AtmosphericProf(((Double)d_atmProfExp.getValue()).doubleValue(), 
                        (UnitDouble)d_atmProfOrig.getValue());
            }
            else
            {
                profile = new AirFlow.TopHatProf();
            }            
            return new AirFlow(rate, profile); 
            
        }
    }
    
}
