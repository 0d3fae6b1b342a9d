/*
 * Edits one or more Vent objects at once inside a ModelObjectDialog: a surface combo box, an
 * outline check box and a texture panel go on the base panel, and open-surface, HVAC louver,
 * fire-spread and optional evacuation panels are offered as extra tabs. load copies the values the
 * vents share into the widgets, showing differing values as an indeterminate or empty state, and
 * save writes back only values the user has set, so a mixed field left alone keeps each vent's own
 * value. Each surface choice runs updateSelSurf, which shows or hides the extra tabs and enables
 * or disables the control panel for the chosen surface type. When the combo is empty because the
 * vents have different surfaces, flags recorded during load decide the tabs instead. The control
 * panel is picked up only in add, so until add has run updateSelSurf skips it.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.domain.geom.Vent.OpenProps;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertyUtil;
import thunderheadeng.util.PropertyUtil.AProp;
import thunderheadeng.util.PropertyUtil.IProp;
import thunderheadeng.util.theUtil;

public class VentEditor implements ModelObjectDialog.IEditor<Vent> {
   /**
    * These titles also serve as keys for addExtraTab and removeExtraTab, so getExtraTabs and
    * updateSelSurf must use the same strings.
    */
   private static final String OPEN_PROPS_TAB = Intl.intl("Open Properties");
   private static final String HVAC_PROPS_TAB = Intl.intl("HVAC Properties");
   private static final String BURNER_PROPS_TAB = Intl.intl("Fire Spread Properties");

   private final ModelObjectDialog d_parent;
   private final guiMultiStateCheckBox d_outlineCB;
   private final SurfaceComboBox d_surfCB;
   private final TexMapperPnl d_texOriginPanel;
   private final FireSpreadPnl d_fireSpreadPnl;
   private final OpenPropsPnl d_openPropsPnl;
   private ControlSelPnl d_controlPnl;
   private final EvacPanel d_evacPanel;
   private final HvacPnl d_hvacPanel;
   /**
    * Copy of the last loaded vents. It starts empty, so an updateSelSurf call before load finds no
    * controllable vent.
    */
   private Collection<? extends Vent> d_loadedVents;
   /**
    * The surface flags are set in load only when the vents do not share one surface. They keep the
    * matching tabs visible while the combo shows no selection.
    */
   private boolean d_burnerSurfLoaded = false;
   private boolean d_openSurfLoaded = false;
   private boolean d_hvacSurfLoaded = false;
   private boolean d_ctrlSurfLoaded = false;

   public VentEditor(ModelObjectDialog parent, PyroMod domain) {
      d_parent = parent;
      d_loadedVents = Collections.emptyList();
      d_texOriginPanel = new TexMapperPnl();

      d_openPropsPnl = new OpenPropsPnl();

      // The combo starts on the model's default surface. Its listener re-runs updateSelSurf on
      // every item change, so tabs follow the user's surface choice.
      d_surfCB = new SurfaceComboBox(domain.getSurfaceMgr(), domain.getSurfaceMgr().getDefaultSurfaceObj());
      d_fireSpreadPnl = new FireSpreadPnl(d_surfCB);
      d_surfCB.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            updateSelSurf();
         }
      });
      d_outlineCB = new guiMultiStateCheckBox(Intl.intl("Display as Outline"));
      
      // The evacuation panel exists only when evacuation is enabled in the model, and every later
      // use checks it for null.
      if (domain.getFdsEvacEnabled()){
    	  d_evacPanel = new EvacPanel();
      } else {
    	  d_evacPanel = null;
      }
      
      d_hvacPanel = new HvacPnl();
   }

   @Override
   public Class<Vent> getType() {
      return Vent.class;
   }

   @Override
   public String getDialogTitle() {
      return Intl.intl("Vent Properties");
   }

   @Override
   public boolean validateData(Component parent, Collection<? extends Vent> objs, boolean showWarn, boolean allowModify) {
      // Warning for HVAC
      if (showWarn) {
         if (d_surfCB.isModified()) {
            if (d_surfCB.getSelectedItem() != null && d_surfCB.getSelectedItem().isPredefined(PredefSurf.HVAC)) {
               String msg = Intl.intl("WARNING: Once a vent is assigned to an HVAC surface, it\ncannot be changed to another surface type.");
               int option = JOptionPane.showConfirmDialog(parent, msg, Intl.intl("HVAC Surface"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
               if (option != JOptionPane.OK_OPTION) {
                  return false;
               }
            }
         }
      }

      return true;
   }
   
   @Override
   public void add(ModelObjectDialog dlg, guiPanel basePanel) {
      // The control panel is kept so updateSelSurf can enable it or force it to always-on later.
      d_controlPnl = dlg.getControlPanel();
      dlg.addControlInput(basePanel);
      basePanel.add(new guiLabel(Intl.intl("Surface:")), "grow");
      basePanel.add(d_surfCB, "grow 0, wrap");
      dlg.addColor(basePanel);
      basePanel.add(d_outlineCB, "span, grow, wrap");
      basePanel.add(d_texOriginPanel, "span, grow, wrap");
   }

   @Override
   public boolean isControllable(Vent obj) {
	   Surface surf = d_surfCB.getSelectedItem();
	   if (surf == null){
		   return obj.isControllable();
	   }
	   else 
		   return Vent.isControllableSurf(surf);
   }
   
   /**
    * For each extra tab, a selected surface decides by its type; with no selection the flag from
    * load decides. For example, loading one OPEN and one HVAC vent leaves the combo empty with
    * both flags true, so both the Open and HVAC tabs are shown.
    */
   private void updateSelSurf() {
      Surface surf = d_surfCB.getSelectedItem();

      // Control panel
      if (d_controlPnl != null) {
    	  // The control panel stays usable if at least one loaded vent is controllable. Otherwise
    	  // it is disabled and reset to always-on, so no control setting is left on vents that
    	  // cannot use it.
    	  boolean controllableSurf = false;
         for (Vent v : d_loadedVents) {
            if (isControllable(v)) {
            	controllableSurf = true;
            	break;
            }
         }
         d_controlPnl.setEnabled(controllableSurf);
         if (!controllableSurf) {
            d_controlPnl.selectAlwaysOn();
         }
      }

      // Burner panel
      if (surf == null && d_burnerSurfLoaded || (surf != null && Vent.isValidFireSpreadSurf(surf))) {
         d_parent.addExtraTab(BURNER_PROPS_TAB, d_fireSpreadPnl);
      }else {
         d_parent.removeExtraTab(BURNER_PROPS_TAB);
         // Clearing leaves the check box NOT_SELECTED, so a later save writes a null rate and
         // removes fire spread from the vents.
         d_fireSpreadPnl.clearFireSpread();
      }

      if (surf == null && d_openSurfLoaded || (surf != null && surf.isPredefined(PredefSurf.OPEN))) {
         d_parent.addExtraTab(OPEN_PROPS_TAB, d_openPropsPnl);
      }
      else {
         d_parent.removeExtraTab(OPEN_PROPS_TAB);
      }

      if (surf == null && d_hvacSurfLoaded || (surf != null && surf.isPredefined(PredefSurf.HVAC))) {
         d_parent.addExtraTab(HVAC_PROPS_TAB, d_hvacPanel);
      }
      else {
         d_parent.removeExtraTab(HVAC_PROPS_TAB);
      }
    
   }
   
   @Override
   public List<Pair<String, guiPanel>> getExtraTabs() {
      List<Pair<String, guiPanel>> tabs = new ArrayList<>();
      tabs.add(new Pair<>(OPEN_PROPS_TAB, d_openPropsPnl));
      tabs.add(new Pair<>(HVAC_PROPS_TAB, d_hvacPanel));
      tabs.add(new Pair<>(BURNER_PROPS_TAB, d_fireSpreadPnl));
      if (d_evacPanel != null){
    	  tabs.add(new Pair<>(Intl.intl("Evac"), d_evacPanel));
      }
      return tabs;
   }

   @Override
   public void load(PyroMod domain, Collection<? extends Vent> objs) {
      d_loadedVents = new ArrayList<>(objs);
      // Each vent's surface filter is collected once in a set and the results are combined with
      // AND, so the combo offers only surfaces that every vent accepts. With no vents the general
      // vent filter is used.
      Set<Predicate<Surface>> uniqueFilters = new HashSet<>();
      for (Vent v : objs) {
         uniqueFilters.add(v.getSurfFilter());
      }
      Predicate<Surface> surfFilter = (uniqueFilters.isEmpty()) ? Vent.getSurfaceFilter()
         : Predicates.and(theUtil.toArray(uniqueFilters, Predicate.class));
      d_surfCB.setFilter(surfFilter);
      // A Surface comes back only when all vents share one; any other result means mixed surfaces
      // and leaves the combo empty.
      Object surfProp = Composite.getProperty(Vent.surfProp, objs);
      if (!(surfProp instanceof Surface)) {
         d_surfCB.setSelectedItem(null);
      }
      else {
         d_surfCB.setSelectedItem((Surface) surfProp);
      }

      d_texOriginPanel.load(objs);
      d_fireSpreadPnl.load(objs);
      ModelDialogsUtil.loadBoolean(objs, d_outlineCB, new Vent.OptionProp(Vent.OPTION_OUTLINE));
      
      // Load surf panels
      d_burnerSurfLoaded = false;
      d_openSurfLoaded = false;
      d_ctrlSurfLoaded = false;
      d_hvacSurfLoaded = false;
      // The flags matter only when the combo is empty, because with a selection updateSelSurf
      // reads the surface itself. The else-if chain puts each vent in at most one of the burner,
      // open or HVAC groups, and the loop stops early once all four flags are true.
      if (d_surfCB.getSelectedItem() == null) {
         for (Vent v : objs) {
            Surface surf = v.getSurface();
            if (Vent.isValidFireSpreadSurf(surf)) {
            	d_burnerSurfLoaded = true;
            }
            else if (surf.isPredefined(PredefSurf.OPEN)) {
            	d_openSurfLoaded = true;
            }
            else if (surf.isPredefined(PredefSurf.HVAC)) {
            	d_hvacSurfLoaded = true;
            }
            d_ctrlSurfLoaded |= isControllable(v);
            
            if (d_openSurfLoaded && d_ctrlSurfLoaded && d_hvacSurfLoaded && d_burnerSurfLoaded) {
               break;
            }
         }
      }
      // Runs after the flags are reset and filled, so the tabs reflect this load and not the
      // previous one.
      updateSelSurf();

      // Each of these panels filters the vents down to its own surface type.
      d_openPropsPnl.load(domain, objs);
      d_hvacPanel.load(objs);
      
      if (d_evacPanel != null){
    	  d_evacPanel.load(domain, objs);
      }
   }

   @Override
   public void save(PyroMod domain, Collection<? extends Vent> objs) {
      // A null selection (mixed surfaces) leaves each vent's surface unchanged. The surface is
      // written first because the open and HVAC panels below filter vents by their current
      // surface.
      Surface surf = d_surfCB.getSelectedItem();
      if (surf != null) {
         Composite.setProperty(Vent.surfProp, surf, objs);
      }
      d_texOriginPanel.save(domain, objs);
      d_fireSpreadPnl.save(domain, objs);
      ModelDialogsUtil.saveBoolean(domain, objs, d_outlineCB, new Vent.OptionProp(Vent.OPTION_OUTLINE));
      d_openPropsPnl.save(domain, objs);
      d_hvacPanel.save(objs);
      
      if (d_evacPanel != null){
    	  d_evacPanel.save(domain, objs);
      }
   }

   /**
    * Edits the louver vector of HVAC vents: the check box says whether a louver is set, and the
    * point panel gives its unitless components.
    */
   private static class HvacPnl extends guiPanel {
      private static final long serialVersionUID = 4252489330431369486L;
      private final guiMultiStateCheckBox d_louverCB;
      private final Point3DPanel d_louverPnl;

      public HvacPnl() {
         d_louverCB = new guiMultiStateCheckBox(Intl.intl("Louver:"));
         d_louverPnl = new Point3DPanel(null, true, UnitSystem.UNITLESS, true, true);
         LinkStatus.link(d_louverCB, d_louverPnl);

         GridBagHelper gb = new GridBagHelper(this);
         gb.addRow(d_louverCB, d_louverPnl, 1.0, 0);
         gb.finalizeRows();
      }
      
      /**
       * A missing louver is reported as the zero vector, so a vent without a louver reads as zero
       * rather than null.
       */
      private final Composite.IObjectProp louverProp = new Composite.AObjectProp<Vent, Vector3d>(Vent.class) {
         @Override
         public void set(Vent obj, Vector3d prop) {
            obj.setLouver(prop);
         }

         @Override
         public Object get(Vent obj) {
            Vector3d louver = obj.getLouver();
            return (louver == null) ? GeomConstants.VEC3D_ZERO : louver;
         }
      };
      /**
       * Read-only: set does nothing. get reports whether the vent has a louver, which drives the
       * check box state.
       */
      private final Composite.IObjectProp louverSpecProp = new Composite.AObjectProp<Vent, Boolean>(Vent.class) {
         @Override
         public void set(Vent obj, Boolean prop) {  }

         @Override
         public Object get(Vent obj) {
            return obj.getLouver() != null;
         }
      };

      public void load(Collection<? extends Vent> vents) {
    	  // Only vents on the HVAC surface count. With none, the check box is cleared and the
    	  // panel shows a zero vector.
    	  vents = theUtil.filter(vents, new PredefSurfFilter(PredefSurf.HVAC));
         if (vents.isEmpty()) {
            d_louverCB.setSelected(false);
            d_louverPnl.load(new UnitPoint3D(0, 0, 0, Unit.ONE));
            return;
         }

         Object louverSpec = Composite.getProperty(louverSpecProp, vents);
         if (louverSpec instanceof Boolean) {
            d_louverCB.setSelected((Boolean) louverSpec);
         }
         else {
            // mixed state
            d_louverCB.setState(guiMultiStateCheckBox.INDETERMINATE);
         }

         // A Vector3d comes back only when all HVAC vents agree; otherwise the point panel is left
         // empty.
         Object louver = Composite.getProperty(louverProp, vents);
         if (louver instanceof Vector3d) {
            Vector3d v = (Vector3d) louver;
            d_louverPnl.load(new UnitPoint3D(v.x, v.y, v.z, Unit.ONE));
         }
         else {
            d_louverPnl.load((UnitPoint3D) null);
         }
      }

      public void save(Collection<? extends Vent> vents) {
         // Vents no longer on the HVAC surface lose their louver first, then only HVAC vents
         // receive the edited value.
         Predicate<Vent> hvacFilter = new PredefSurfFilter(PredefSurf.HVAC);
         for (Vent vent : vents) {
            if (!hvacFilter.test(vent)) {
               vent.setLouver(null);
            }
         }
         vents = theUtil.filter(vents, hvacFilter);

         // Louver check box
         if (d_louverCB.getState() != guiMultiStateCheckBox.INDETERMINATE) {
            if (d_louverCB.isSelected()) {
               UnitPoint3D p = d_louverPnl.save();
               if (p != null) {
                  Composite.setProperty(louverProp, p.getVector3dValue(Unit.ONE), vents);
               }
            }
            else {
               Composite.setProperty(louverProp, null, vents);
            }
         }
      }
   }
   
   /**
    * Matches vents whose surface is the given predefined type at test time. In save that means the
    * surface just written, not the one that was loaded.
    */
   private static class PredefSurfFilter implements Predicate<Vent> {
      private final PredefSurf d_surf;

      public PredefSurfFilter(PredefSurf surf) {
         d_surf = surf;
      }

		@Override
		public boolean test(Vent o) {
			return o.getSurface().isPredefined(d_surf);
		}
   }

   /**
    * Turns fire spread on or off for vents and sets its spread rate; a null rate on a vent means
    * fire spread is off.
    */
   private static class FireSpreadPnl extends guiPanel {
      private static final long serialVersionUID = 5522134974656300231L;
      private final guiMultiStateCheckBox d_enableFireSpread;
      private final ValueField<UnitDouble> d_spreadRateFld;
      private final guiLabel d_spreadRateLbl;

      public FireSpreadPnl(SurfaceComboBox surfCB) {
         super(new GridBagLayout());
         d_enableFireSpread = new guiMultiStateCheckBox(Intl.intl("Enable Fire Spread"));
         guiLabel note = new guiLabel(Intl.intl("Fire spreads from the Center Point defined on the Geometry tab."));
         note.setFont(note.getFont().deriveFont(Font.ITALIC));
         d_spreadRateFld = ValueFields.udFld(DoubleVR.above(0.0, true), SIUS.unit(UnitSystem.VELOCITY),
               UnitSystem.getSource(UnitSystem.VELOCITY));
         d_spreadRateFld.setNullAllowed(true);

         // Ticking the box with an empty rate field fills in zero velocity and moves focus there,
         // so the user is prompted to enter a rate.
         d_enableFireSpread.addActionListener(e -> {
            if (d_spreadRateFld.isEmpty()) {
               d_spreadRateFld.setValue(SIUS.newud(0, UnitSystem.VELOCITY));
               d_spreadRateFld.requestFocusInWindow();
            }
         });

         d_spreadRateLbl = new guiLabel(Intl.intl("Spread Rate:"));
         LinkStatus.link(d_enableFireSpread, d_spreadRateLbl, d_spreadRateFld);

         GridBagUtil.add(this, d_enableFireSpread, 0, 0, 4, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, note, 0, 1, 3, 1, 0, 12, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_spreadRateLbl, 0, 2, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_spreadRateFld, 1, 2, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
         GridBagUtil.addGlue(this);
      }

      private final Composite.IObjectProp rateProp = new Composite.AObjectProp<Vent, UnitDouble>(Vent.class) {
         @Override
			public void set(Vent obj, UnitDouble prop) {
            obj.setFireSpreadRate(prop);
         }

         @Override
			public Object get(Vent obj) {
            return obj.getFireSpreadRate();
         }
      };

      public void load(Collection<? extends Vent> vents) {
         // There are three outcomes: null means no vent has a rate (box unchecked); a UnitDouble
         // means all vents share that rate (box checked); any other result means mixed rates
         // (indeterminate, field empty).
         Object ratep = Composite.getProperty(rateProp, vents);
         if (ratep == null) {
            d_enableFireSpread.setState(guiMultiStateCheckBox.NOT_SELECTED);
            d_spreadRateFld.setValue((UnitDouble) ratep);
         }
         else if (ratep instanceof UnitDouble) {
            d_enableFireSpread.setState(guiMultiStateCheckBox.SELECTED);
            d_spreadRateFld.setValue((UnitDouble) ratep);
         }
         else {
            // mixed state
            d_enableFireSpread.setState(guiMultiStateCheckBox.INDETERMINATE);
            d_spreadRateFld.setValue(null);
         }
         
         // The label and field are enabled only for a checked box; the indeterminate state keeps
         // them disabled.
         boolean enabled = d_enableFireSpread.getState() == guiMultiStateCheckBox.SELECTED;
         d_spreadRateLbl.setEnabled(enabled);
         d_spreadRateFld.setEnabled(enabled);
      }

      public void save(PyroMod domain, Collection<? extends Vent> vents) {
         // A checked box with a rate writes that rate to every vent, and an unchecked box clears
         // all rates. An indeterminate box, or a checked box with an empty field, leaves each
         // vent's rate as it was.
         UnitDouble rate = d_spreadRateFld.getValue();
         int cbState = d_enableFireSpread.getState();
         if ((rate != null) && (cbState == guiMultiStateCheckBox.SELECTED)) {
            Composite.setProperty(rateProp, rate, vents);
         }
         else if (cbState == guiMultiStateCheckBox.NOT_SELECTED) {
            Composite.setProperty(rateProp, null, vents);
         }
      }

      /**
       * Called when the selected surface cannot use fire spread. It resets the widgets so the next
       * save removes the rate.
       */
      protected void clearFireSpread() {
         d_enableFireSpread.setState(guiMultiStateCheckBox.NOT_SELECTED);
         d_spreadRateFld.setValue(null);
      }
   }

   /**
    * Edits exterior temperature and a dynamic pressure with its ramp function for vents on the
    * OPEN surface.
    */
   private static class OpenPropsPnl extends guiPanel {
      private static final long serialVersionUID = 7403210301008526754L;
      private final ValueField<UnitDouble> d_tempFld;
      private final ValueField<UnitDouble> d_pressureFld;
      private final TimeFunctionEditor d_pressureFuncEditor;

      /**
       * An infinite Celsius value used as a marker that is shown as the alias TMPA. load maps a
       * null temperature to it, and save maps it back to null by comparing against this same
       * instance.
       */
      private static final UnitDouble TMPA = new UnitDouble(Double.POSITIVE_INFINITY, SI.CELSIUS);

      public OpenPropsPnl() {
         super(new GridBagLayout());

         // Temperature
         d_tempFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
         ValueFields.getFormat(d_tempFld).alias(TMPA, "TMPA");
         d_tempFld.setNullAllowed(true);

         // Pressure
         d_pressureFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.PRESSURE));
         d_pressureFuncEditor = new TimeFunctionEditor(Intl.intl("Pressure Ramp"), 17);
         d_pressureFld.setNullAllowed(true);

         guiLabel tempLbl = new guiLabel(Intl.intl("Exterior Temperature") + ":");
         guiLabel pressLbl = new guiLabel(Intl.intl("Dynamic Pressure") + ":");

         GridBagHelper gb = new GridBagHelper(this);
         gb.addRow(tempLbl, d_tempFld);
         gb.addRow(pressLbl, d_pressureFld);
         gb.addRow(d_pressureFuncEditor.getLabel(), d_pressureFuncEditor.getCombo(), d_pressureFuncEditor.getEditor());
         gb.finalizeRows();
      }

      @SuppressWarnings("unchecked")
      public void load(PyroMod domain, Collection<? extends Vent> vents) {
    	  // Only vents on the OPEN surface count. With none, the fields show TMPA and the default
    	  // pressure and ramp.
    	  vents = theUtil.filter(vents, new PredefSurfFilter(PredefSurf.OPEN));
    	  
         if (vents.isEmpty()) {
        	final OpenProps props = OpenProps.DEFAULT;
            d_tempFld.setValue(TMPA);
            d_pressureFld.setValue(props.pressure.val);
            d_pressureFuncEditor.loadFunction(props.pressure.func);
            return;
         }

         Object temp = PropertyUtil.getProperty(s_extTempProp, vents);
         // Mixed or unsupported temperatures leave the field empty, while null (no explicit
         // temperature) shows as TMPA.
         if ((temp == PropertyUtil.NON_UNIFORM) || (temp == PropertyUtil.NOT_SUPPORTED)) {
            temp = null;
         }
         else if (temp == null) {
            temp = TMPA;
         }
         d_tempFld.setValue((UnitDouble) temp);

         Object press = PropertyUtil.getProperty(s_pressureProp, vents);
         // The pressure value and its ramp come from one TimeBasedValue; if the vents differ, both
         // the field and the ramp are cleared.
         if (!(press instanceof TimeBasedValue)) {
            press = null;
         }
         UnitDouble pressVal = (press == null) ? null : ((TimeBasedValue<UnitDouble>) press).val;
         TimeFunction<?> func = (press == null) ? null : ((TimeBasedValue<UnitDouble>) press).func;
         d_pressureFld.setValue(pressVal);
         d_pressureFuncEditor.loadFunction(func);
      }

      /**
       * The first pass is required because the property setters below read the vent's existing
       * OpenProps and copy the other half from it.
       */
      public void save(PyroMod domain, Collection<? extends Vent> vents) {
    	 // Of specified items, create defaults for those that don't have custom.
    	 // Remove inappropriate props.
    	 for (Vent vent : vents) {
    		 if (!vent.getSurface().isPredefined(PredefSurf.OPEN)) {
    			 vent.setOpenProps(null);
    		 } else if (vent.getOpenProps() == null) {
    			 vent.setOpenProps(OpenProps.DEFAULT);
    		 }
    	 }
    	 
    	 // Work with those that are Open sub-type.
    	 vents = theUtil.filter(vents, new PredefSurfFilter(PredefSurf.OPEN));
    	 
         UnitDouble temp = d_tempFld.getValue();
         // An empty field (mixed temperatures) leaves each vent's temperature unchanged, and TMPA
         // is stored as null.
         if (temp != null) {
            if (temp == TMPA) {
               temp = null;
            }
            PropertyUtil.setProperty(s_extTempProp, temp, vents);
         }

         UnitDouble pressure = d_pressureFld.getValue();
         TimeFunction<?> pressFunc = d_pressureFuncEditor.saveFunction();
         // Pressure is written only when both the value and a ramp function are present; otherwise
         // the vents keep their pressure.
         if (pressure != null && pressFunc != null) {
            TimeBasedValue<UnitDouble> pressVal = new TimeBasedValue<UnitDouble>(pressure, pressFunc);
            PropertyUtil.setProperty(s_pressureProp, pressVal, vents);
         }
      }

      @Override
      public boolean validateData(boolean showWarn, boolean allowModify) {
         return super.validateData(showWarn, allowModify)
            && d_pressureFuncEditor.validateData(showWarn, allowModify);
      }
   }

   /**
    * get falls back to the default temperature for vents without OpenProps. set builds a new
    * OpenProps that keeps the vent's pressure, so it needs OpenProps already present, which save
    * ensures for OPEN vents.
    */
   private static final IProp<Vent,UnitDouble> s_extTempProp = new AProp<Vent,UnitDouble>(Vent.class) {
      @Override
      public Object get(Vent obj) {
         return (obj.getOpenProps() != null) ? obj.getOpenProps().temp : OpenProps.DEFAULT.temp;
      }

      @Override
      public void set(Vent obj, UnitDouble prop) {
    	 OpenProps props = obj.getOpenProps();
         OpenProps newProps = new OpenProps(prop, props.pressure);
         obj.setOpenProps(newProps);
      }
   };

   /**
    * get falls back to the default pressure when a vent has no OpenProps. set builds a new
    * OpenProps that keeps the existing temperature, with the same need for existing props as the
    * temperature property.
    */
   private static final IProp<Vent,TimeBasedValue<UnitDouble>> s_pressureProp = new AProp<Vent,TimeBasedValue<UnitDouble>>(Vent.class) {
      @Override
      public Object get(Vent obj) {
         return (obj.getOpenProps() != null) ? obj.getOpenProps().pressure : OpenProps.DEFAULT.pressure;
      }

      @Override
      public void set(Vent obj, TimeBasedValue<UnitDouble> prop) {
    	 OpenProps props = obj.getOpenProps();
         OpenProps newProps = new OpenProps(props.temp, prop);
         obj.setOpenProps(newProps);
      }
   };

}
