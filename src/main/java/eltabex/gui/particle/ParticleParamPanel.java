/*
 * Edits a Particle in a tabbed Swing panel that implements IEditor: init clears the sub-panels
 * and, for a non-null particle, loads all of them from it; preview validates and writes into the
 * given particle; commit writes through a one-time task on the mediator's task manager. The
 * particle-type combo drives both which tabs updateTabs shows and which sub-panels saveParticle
 * reads, so fields that belong to other types are not written. Each inner panel owns one slice of
 * data (species or surface with movement, drag law cards, size distribution, coloring, output
 * duration and sampling) and offers load and save calls that the outer class makes in a fixed
 * order. Sub-panels are built once and only re-added to the tab pane, so their values survive type
 * switches.
 */
package eltabex.gui.particle;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.variant.Variant;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.geom.Point3DPanel;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Task;

/**
 * ParticleParamPanel is the main panel for editing Particles (Drops).
 * A lot of the optional aspects of the Particle are selected implicitly by
 * editing other Panels.
 *
 * @see Particle
 */
public class ParticleParamPanel extends guiPanel implements IEditor<Particle>
{
    private static final long serialVersionUID = 3131792268053380236L;

    /**
     * Free-text description for the particle; loadParticle fills it from getFYI, clearPanels
     * empties it, and saveParticle writes it back with setFYI whatever the selected type.
     */
    private final guiTextField d_fyi;
    /**
     * Selector over the mediator's controls; it is given the particle as source object, then loads
     * from and saves to the particle's input pin, cast to OneLogicInPin.
     */
    private final ControlSelPnl d_ctrl;

    /**
     * Tab pane whose contents updateTabs replaces each time the type combo raises an item event;
     * the constructor only supplies an initial set.
     */
    private final JTabbedPane d_tabs;
    private final guiDialog d_parent;

    private final ParticleList d_partList;
    /**
     * Chooses the particle type; its selected item is compared against the PartDescCombo constants
     * both in updateTabs, to pick tabs, and in saveParticle, to pick which sub-panels are read and
     * which Particle.Type is set.
     */
    private final PartDescCombo d_particleCombo;

    /**
     * Sub-panels are created once in the constructor and kept; updateTabs only removes and re-adds
     * them, so values typed into a tab survive a switch to another particle type and back.
     */
    private DropletsPanel d_dropletsPanel;
    private InjectionPanel d_injectionPanel;
    private SizeDistributionPanel d_sizeDistPanel;
    private LiquidPropsPanel d_liquidPropsPanel;
    private SolidPropsPanel d_solidPropsPanel;
    private DragPropsPanel d_dragPropsPanel;
    private TracerPropsPanel d_tracerPropsPanel;
    private CustomFDSPanel d_advancedPnl;

    /**
     * Read from the application during instance initialisation, which runs before the constructor
     * body, so it is already set when SizeDistributionPanel is built and takes its diameter unit
     * from it.
     */
    private UnitSystem d_currentUS = ((EltaBex) Application.getApp())
            .getUnitSystem();

    /**
     * Localized tab titles, resolved once per instance. PROPERTIES carries the title "Tracer" and
     * is used both for the tracer tab and for the empty placeholder tab shown when no known type
     * is selected.
     */
    private final String LIQUID = Intl.intl("Liquid");
    private final String SOLID = Intl.intl("Solid");
    private final String DRAG = Intl.intl("Drag");
    private final String COLORING = Intl.intl("Coloring");
    private final String SIZE_DISTRIBUTION = Intl.intl("Size Distribution");
    private final String PROPERTIES = Intl.intl("Tracer");
    private final String INJECTION = Intl.intl("Injection");
    private final String ADVANCED = Intl.intl("Advanced");

    // |========================================================================
    // | ParticleParamPanel Constructor and Interface
    // |========================================================================

    /**
     * Constructor
     * @param parent - Reference to the guiDialog that contains this instance.
     */
    public ParticleParamPanel(guiDialog parent)
    {
        // The particle list and controls come from the application's mediator; LiquidPropsPanel
        // and SolidPropsPanel also read the species list and surface manager from it while being
        // built below.
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        d_partList = pyMod.getPartList();

        setLayout(new MigLayout("insets 0, gap 6"));

        d_parent = parent;
        d_fyi = new guiTextField();
        d_ctrl = new ControlSelPnl(pyMod.getControls());

        // Every sub-panel is built here, including the drag and tracer panels that the initial tab
        // set does not show, because updateTabs later adds these same instances rather than
        // creating new ones.
        d_dropletsPanel = new DropletsPanel();
        d_injectionPanel = new InjectionPanel();
        d_sizeDistPanel = new SizeDistributionPanel();
        d_liquidPropsPanel = new LiquidPropsPanel();
        d_solidPropsPanel = new SolidPropsPanel();
        d_dragPropsPanel = new DragPropsPanel();
        d_tracerPropsPanel = new TracerPropsPanel();

        d_advancedPnl = new CustomFDSPanel(7);

        // Initial tab set, used until the type combo first raises an item event; it holds neither
        // the drag nor the tracer tab, which only updateTabs adds.
        d_tabs = new JTabbedPane();
        d_tabs.addTab(COLORING, d_dropletsPanel);
        d_tabs.addTab(LIQUID, d_liquidPropsPanel);
        d_tabs.addTab(SOLID, d_solidPropsPanel);
        d_tabs.addTab(SIZE_DISTRIBUTION, d_sizeDistPanel);
        d_tabs.addTab(INJECTION, d_injectionPanel);
        d_tabs.addTab(ADVANCED,
                      d_advancedPnl);
        // The preferred size is computed once, from the panels passed here, and is not recomputed
        // when updateTabs swaps tabs.
        d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(
                d_dropletsPanel,
                d_injectionPanel,
                d_liquidPropsPanel,
                d_solidPropsPanel,
                d_tracerPropsPanel,
                d_advancedPnl));

        d_particleCombo = new PartDescCombo();
        // Any item event, selected or deselected, leads to a full rebuild; since updateTabs works
        // only from the current selection, a repeated call for one change yields the same tabs.
        d_particleCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateTabs();
            }
        });

        // MigLayout rows: a label in the first cell and its control in the second, with "wrap"
        // ending the row; the tab pane spans the full width below.
        add(new guiLabel(Intl.intl("Description:")), "grow");
        add(d_fyi, "grow, wrap");
        d_ctrl.add(this);

        add(new guiLabel(Intl.intl("Particle Type:")), "grow");
        add(d_particleCombo, "wrap");
        add(d_tabs, "span, grow");

        // The panel starts disabled and unmodified; init enables it only when it is given a
        // non-null particle.
        setEnabled(false);
        setModified(false);
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    @Override
    public void init(final Particle dataObj) {
        // Enabled state follows whether there is a particle to edit. Panels are cleared before
        // loading so no value from a previously edited particle remains in a field the new
        // particle does not set.
        setEnabled(dataObj != null);
        clearPanels();

        if (dataObj != null)
            loadParticle(dataObj);

        // Reset after loading so the values just placed in the fields count as unedited.
        setModified(false);
    }

    @Override
    public Particle preview(Particle particle) {

        // Validation runs without warnings and without allowing fields to be modified; if it
        // fails, null is returned and the given particle is left as it was.
        if (!validateData(false, false))
            return null;

        // Writes straight into the caller's particle with isPreview set, then returns that same
        // object.
        saveParticle(particle,
                     true);

        return particle;
    }

    @Override
    public Particle commit(final Particle dataObj) {

        // Saving is wrapped in a one-time task handed to the mediator's task manager under the
        // label "Edit Particle"; commit itself does not call validateData.
        Task t = new AOneTimeTask() {
            @Override
            public void run() {
                saveParticle(dataObj,
                             false);
            }
        };

        EltaBex.getApp().getMediator().getTaskManager().exec(t,
                                                   Intl.intl("Edit Particle"));

        // The flag is cleared right after the task is handed over, and the same particle object is
        // returned.
        setModified(false);

        return dataObj;
    }

    // |========================================================================
    // | ParticleParamPanel Private Methods
    // |========================================================================

    private void updateTabs(){

        // Rebuilds the tab set for the selected type: liquid gets liquid, drag, size distribution,
        // coloring and injection; solid gets solid, drag, coloring and injection; the massless
        // tracer gets only the tracer tab; any other selection, including none, gets one empty
        // placeholder.
        String selection = d_particleCombo.getSelectedItem();

        // Everything is removed first, so the tab order is the order of the addTab calls below and
        // not that of an earlier set.
        d_tabs.removeAll();

        // The selection is compared by reference, so a branch is taken only when the combo returns
        // the very String object held in the PartDescCombo constant.
        if( selection == PartDescCombo.LIQUID ){
            d_tabs.addTab(LIQUID, d_liquidPropsPanel);
            d_tabs.addTab(DRAG, d_dragPropsPanel);
            d_tabs.addTab(SIZE_DISTRIBUTION, d_sizeDistPanel);
            d_tabs.addTab(COLORING, d_dropletsPanel);
            d_tabs.addTab(INJECTION, d_injectionPanel);
        }
        else if( selection == PartDescCombo.MASSLESS_TRACER ){
            d_tabs.addTab(PROPERTIES, d_tracerPropsPanel);
        }
        else if( selection == PartDescCombo.SOLID ){
            d_tabs.addTab(SOLID, d_solidPropsPanel);
            d_tabs.addTab(DRAG, d_dragPropsPanel);
            d_tabs.addTab(COLORING, d_dropletsPanel);
            d_tabs.addTab(INJECTION, d_injectionPanel);
        }
        else{
            // A fresh empty panel is created on each call for this case, titled with the tracer
            // label.
            d_tabs.addTab(PROPERTIES, new guiPanel());
        }

        // The advanced tab is appended last for every type, including the placeholder case.
        d_tabs.addTab(ADVANCED, d_advancedPnl);

    } // updateTabs

    private void loadParticle(Particle dataObj) {
        // Fills every sub-panel from the particle whatever its type, so switching the type combo
        // afterwards shows the particle's stored values for the other types too.
        d_fyi.setText(dataObj.getFYI());
        // The control selector gets its source object before it loads the particle's input pin.
        d_ctrl.setSourceObjs(Arrays.asList(dataObj));
        d_ctrl.load(Arrays.asList((OneLogicInPin) dataObj.getInputPin()));

        d_sizeDistPanel.loadData(dataObj);
        d_dragPropsPanel.loadData(dataObj);
        // Coloring and output are loaded here into the coloring and injection tabs and below into
        // the tracer panel, so both views start from the same stored values.
        d_dropletsPanel.loadColorPanel(dataObj.getColoring());
        d_injectionPanel.loadOutput(dataObj.getOutput());

        d_liquidPropsPanel.loadData(dataObj.getSpecies(),
                                    dataObj.isStatic());
        d_solidPropsPanel.loadData(dataObj.getSurface(),
                                   dataObj.isStatic());
        d_tracerPropsPanel.loadData(dataObj.getOutput(),
                                    dataObj.getColoring());

        // The type combo is set only after every sub-panel has its data.
        d_particleCombo.initDesc(dataObj.getType());

        // The advanced panel is cleared before loading; the particle's force-write flag is passed
        // in wrapped together with CustomFDSPanel.FORCE_WRITE.
        d_advancedPnl.clear();
        d_advancedPnl.load(Collections.singleton(dataObj),
            new CustomFDSPanel.AdvPropWrapper(dataObj.isForceWrite(),
                               CustomFDSPanel.FORCE_WRITE));

    } // loadParticle

    private void clearPanels() {
        // Resets the description, size distribution, coloring, injection, liquid, solid, tracer
        // and advanced panels; the drag panel and the control selector keep whatever they last
        // loaded.
        d_fyi.setText("");
        d_sizeDistPanel.loadData(null);
        d_dropletsPanel.loadColorPanel(null);
        d_injectionPanel.loadOutput(null);
        d_liquidPropsPanel.loadData(null,
                                    null);
        // The solid panel receives the default surface rather than null; its loadData would
        // substitute the same default for null as well.
        d_solidPropsPanel.loadData(d_solidPropsPanel.getDefaultSurface(),
                                   null);
        d_tracerPropsPanel.loadData(null,
                                    null);
        d_advancedPnl.clear();
    } // clearPanels

    /**
     * Saves all the data into part.
     */
    private void saveParticle(Particle part, boolean isPreview) {

        // Description and control pin are written for every type, before the type-specific branch.
        part.setFYI(d_fyi.getText());
        d_ctrl.save(Arrays.asList((OneLogicInPin) part.getInputPin()));
        // Only the branch for the selected type runs, so fields that belong to other types are not
        // written to the particle; with no matching selection only the description, control pin
        // and advanced settings are saved.
        String selection = d_particleCombo.getSelectedItem();

        // A tracer takes its coloring and output from the tracer panel, not from the coloring and
        // injection tabs.
        if( selection == PartDescCombo.MASSLESS_TRACER ){
            part.setType(Particle.Type.TRACER);
            part.setColoring(d_tracerPropsPanel.getColoring());
            part.setOutput(d_tracerPropsPanel.getOutput());
        }
        else if( selection == PartDescCombo.LIQUID ){
            // Liquid writes drag, size distribution, species and movement, then coloring and
            // injection; the movement flag is set inside LiquidPropsPanel.saveData.
            part.setType(Particle.Type.LIQUID);
            d_dragPropsPanel.saveData(part);
            d_sizeDistPanel.saveData(part);
            d_liquidPropsPanel.saveData(part, isPreview);
            part.setColoring(d_dropletsPanel.saveIColoring());
            part.setOutput(d_injectionPanel.saveOutput());
        }
        else if( selection == PartDescCombo.SOLID ){
            // Solid writes drag, surface, movement, coloring and injection, but no size
            // distribution.
            part.setType(Particle.Type.SOLID);
            d_dragPropsPanel.saveData(part);
            part.setSurface(d_solidPropsPanel.getSurf());
            part.setStatic(d_solidPropsPanel.getStatic());
            part.setColoring(d_dropletsPanel.saveIColoring());
            part.setOutput(d_injectionPanel.saveOutput());
        }
        // Advanced settings are saved last and for every selection, including one that matches no
        // branch.
        d_advancedPnl.save(Collections.singleton(part));

    }

    // |========================================================================
    // | inner class InjectionPanel
    // |========================================================================

    private class InjectionPanel extends guiPanel
    {
        private static final long serialVersionUID = -831451803607726793L;

        /**
         * InjectionPanel only wraps this output editor; its load and save calls pass straight
         * through to it.
         */
        private final OutputPanel d_outputPanel;

        public InjectionPanel()
        {
            super();
            setLayout(new GridBagLayout());

            d_outputPanel = new OutputPanel();

            GridBagHelper gb = new GridBagHelper(this,
                                                 true);

            gb.addFilledRow(d_outputPanel);
            gb.finalizeRows();
        }

        /**
         * A null output makes OutputPanel fall back to its default values.
         */
        public void loadOutput(Output output){
            d_outputPanel.loadData(output);
        }

        public Output saveOutput(){
            return d_outputPanel.saveData();
        }

    }; // class InjectionPanel

    // |========================================================================
    // | inner class MovementPanel
    // |========================================================================

    private static class MovementPanel extends guiPanel
    {
        private static final long serialVersionUID = 7584064701758365701L;

        /**
         * Two mutually exclusive choices mapped onto the particle's static flag, where
         * "stationary" means true.
         */
        private final guiRadioButton d_cantMoveRB;
        private final guiRadioButton d_canMoveRB;
        private ButtonGroup d_groupMovement;

        public MovementPanel()
        {
            d_canMoveRB = new guiRadioButton(Intl.intl("Particles Can Move"));
            d_cantMoveRB = new guiRadioButton(Intl.intl("Particles Are Stationary"));

            // "Can move" is preselected, so a new panel reports non-static until something is
            // loaded.
            d_canMoveRB.setSelected(true);

            d_groupMovement = new ButtonGroup();
            d_groupMovement.add(d_canMoveRB);
            d_groupMovement.add(d_cantMoveRB);

            setLayout(new GridBagLayout());

            int row = 0;
            GridBagUtil.add(this,
                            d_canMoveRB,
                            0,
                            row++,
                            2,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_cantMoveRB,
                            0,
                            row++,
                            2,
                            1,
                            0,
                            0,
                            0,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);

        } // MovementPanel ()

        /**
         * Maps a nullable flag onto the buttons: TRUE selects "stationary", FALSE selects "can
         * move", and null clears both.
         */
        public void setStatic(Boolean isStatic)
        {
            if (isStatic == null)
                unselect();
            else
            {
                d_canMoveRB.setSelected(!isStatic.booleanValue());
                d_cantMoveRB.setSelected(isStatic.booleanValue());
            }
        } // setStatic ()

        /**
         * Returns true only when the stationary button is selected; with neither selected, as
         * after setStatic(null), it returns false, so an unset flag is saved as non-static.
         */
        public Boolean isStatic()
        {
            if (d_cantMoveRB.isSelected())
                return true;
            else
                return false;
        } // isStatic ()

        /**
         * While two buttons share a ButtonGroup, setSelected(false) cannot clear the selected one,
         * so both are taken out of the group, deselected, and put back, leaving neither selected.
         */
        public void unselect()
        {
            // flush the buttons
            d_groupMovement.remove(d_canMoveRB);
            d_groupMovement.remove(d_cantMoveRB);

            d_canMoveRB.setSelected(false);
            d_cantMoveRB.setSelected(false);

            // add them back
            d_groupMovement.add(d_canMoveRB);
            d_groupMovement.add(d_cantMoveRB);
        } // unselect()

    }; // class MovementPanel

    // |========================================================================
    // | inner class LiquidPropsPanel
    // |========================================================================

    private class LiquidPropsPanel extends guiPanel
    {
        private static final long serialVersionUID = 7274442464895531032L;

        /**
         * Species chooser filled from the mediator's species list.
         */
        private final guiComboBox d_specCombo;
        private final MovementPanel d_movementPnl;

        public LiquidPropsPanel()
        {
            super();
            setLayout(new GridBagLayout());

            // figure out the species combo-box
            PyroMod pySim = EltaBex.getApp().getMediator();
            d_specCombo = new ExSpecComboBox(pySim.getExSpecList());
            // Width is fixed at 100 pixels while the height stays at the combo's own preferred
            // height.
            d_specCombo.setPreferredSize(new Dimension(100,
                                                       d_specCombo.getPreferredSize().height));

            // figure out the edit species button and attach an anonymous
            // inner class ActionListener to it
            final JButton editSpecs = new JButton(Intl.intl("Edit Species") + "...");

            // Opens the species editor on the species currently in the combo, which may be null;
            // events whose source is not a JButton are ignored.
            ActionListener editAction = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() instanceof JButton)
                        Actions.editSpecies((ExSpec) d_specCombo.getSelectedItem());
                }
            };

            editSpecs.addActionListener(editAction);

            // build the movement panel
            d_movementPnl = new eltabex.gui.particle.ParticleParamPanel.MovementPanel();

            GridBagHelper gb = new GridBagHelper(this,
                                                 true);
            // One row holds the label, the combo and the edit button; the movement panel follows,
            // indented, under a "Movement" title.
            gb.addRow(new Object[] {
                    Intl.intl("Species:"),
                    d_specCombo,
                    editSpecs,
            });
            gb.addFilledRow(new TitleSeparator(Intl.intl("Movement")));
            gb.indent();
            gb.addFilledRow(d_movementPnl);
            gb.finalizeRows();

        } // LiquidPropsPanel

        /**
         * A null staticFlag leaves both movement buttons unselected, which later saves as
         * non-static.
         */
        public void loadData(ExSpec spec,
                             Boolean staticFlag)
        {
            d_specCombo.setSelectedItem(spec);
            d_movementPnl.setStatic(staticFlag);
        } // loadData

        /**
         * Writes the combo's species and the movement flag; with no species selected, null is
         * passed to setSpecies.
         */
        public void saveData(Particle part,
                             boolean isPreview)
        {
            ExSpec spec = (ExSpec) d_specCombo.getSelectedItem();
            part.setSpecies(spec);
            part.setStatic(d_movementPnl.isStatic());
        } // saveData

        @Override
        public boolean validateData(boolean showWarn,
                                    boolean allowModify)
        {
            // The species is checked only when warnings are requested, so preview, which passes
            // false, does not test it here. With a species, Actions.isValidSpecies decides; with
            // none, a message is shown and validation fails. Because of the short-circuit, the
            // base validator runs only when the species check passed.
            boolean validSpec = true;
            if (showWarn){

                // the combo field is validated here
                if( d_specCombo.getSelectedItem() != null )
                    validSpec = Actions.isValidSpecies((ExSpec) d_specCombo.getSelectedItem());

                else {
                    // never allow an empty species to be committed
                    guiDialog.showInvalidEntryMessage(this,
                                                      Intl.intl("Must select a valid Species."));
                    validSpec = false;
                }
            }

            // if the black-box validator failed, fail the whole
            return validSpec && super.validateData(showWarn,
                                                   allowModify);

        } // validateData

    }; // class LiquidPropsPanel

    // |========================================================================
    // | inner class SolidPropsPanel
    // |========================================================================

    private class SolidPropsPanel extends guiPanel
    {
        private static final long serialVersionUID = 8213330190161215232L;

        /**
         * Surface chooser built from the surface manager and its default surface.
         */
        private final guiComboBox d_surfCombo;
        private final MovementPanel d_movementPnl;
        /**
         * The manager's default surface, used whenever loadData receives null and, through
         * getDefaultSurface, by the outer clearPanels.
         */
        private final DefaultSurface d_default;

        public Surface getDefaultSurface(){
            return d_default;
        }

        public SolidPropsPanel()
        {
            super();
            setLayout(new GridBagLayout());

            // figure out the surface combo-box
            PyroMod pySim = EltaBex.getApp().getMediator();
            d_default = pySim.getSurfaceMgr().getDefaultSurfaceObj();
            d_surfCombo = new SurfaceComboBox(pySim.getSurfaceMgr(), d_default);

            // figure out the edit surfaces button and attach an anonymous
            // inner class ActionListener to it
            final JButton editSurfaces = new JButton(Intl.intl("Edit Surfaces") + "...");

            ActionListener editAction = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() instanceof JButton)
                        Actions.editSurfaces((Surface) d_surfCombo.getSelectedItem());
                }
            };

            editSurfaces.addActionListener(editAction);

            // build the movement panel
            d_movementPnl = new eltabex.gui.particle.ParticleParamPanel.MovementPanel();

            GridBagHelper gb = new GridBagHelper(this,
                                                 true);
            gb.addRow(new Object[] {
                    Intl.intl("Surface:"),
                    d_surfCombo,
                    editSurfaces,
            });
            gb.addFilledRow(new TitleSeparator(Intl.intl("Movement")));
            gb.indent();
            gb.addFilledRow(d_movementPnl);
            gb.finalizeRows();

        } // SolidPropsPanel

        /**
         * A null surface is replaced by the default surface, so the combo is not handed null by
         * this method.
         */
        public void loadData(Surface surf,
                             Boolean staticFlag)
        {

            if( surf == null ){
                surf = d_default;
            }

            d_surfCombo.setSelectedItem(surf);
            d_movementPnl.setStatic(staticFlag);
        } // loadData

        public Surface getSurf(){
            return (Surface) d_surfCombo.getSelectedItem();
        }

        public Boolean getStatic(){
            return d_movementPnl.isStatic();
        }

        /**
         * Unlike the liquid panel, the surface check runs whether or not warnings are shown;
         * showWarn only controls the message. The base validator runs only once a surface is
         * present.
         */
        @Override
        public boolean validateData(boolean showWarn,
                                    boolean allowModify)
        {
            if( getSurf() == null ){
                if( showWarn ){
                    guiDialog.showInvalidEntryMessage(this,
                                                      Intl.intl("Must select a valid Surface."));
                }
                return false;
            }

            // if the black-box validator failed, fail the whole
            return super.validateData(showWarn,
                                      allowModify);

        } // validateData

    }; // class SolidPropsPanel

    // |========================================================================
    // | inner class DragPropsPanel
    // |========================================================================

    /**
     * A GUI container for specifying the drag behavior of the particle.
     */
    private static class DragPropsPanel extends guiPanel {

        private static final long serialVersionUID = -1513256999197008249L;

        /**
         * Card name used for every drag law that has no card of its own; the other three cards are
         * named by their law's toString.
         */
        private static final String PRIMITIVE_CARD = "Primitive";

        /**
         * Fields shared across cards: each is added to one card in the constructor, but loadData
         * and saveData read and write all of them regardless of the current law.
         */
        private final Point3DPanel d_dragCoeffPnl;
        private final Point3DPanel d_dragPermPnl;
        private final Point3DPanel d_dragOrientPnl;

        /**
         * Holds the four law cards; each card has its own law combo and its own
         * dense-volume-fraction field.
         */
        private final DragLawCardGroup d_cards;
        private final ValueField<Double> d_dragCoeff;
        private final ValueField<Double> d_freeAreaFrac;
        private final ValueField<UnitDouble> d_porousVolFrac;

        /**
         * The panel for each card in the internal card group.
         */
        private static class DragLawCardPanel extends guiPanel implements ActionListener {

            /**
             * Receives this card's combo events; DragLawCardGroup.addCard sets it to the group,
             * and actionPerformed forwards without a null check, so it must be set before the
             * combo fires.
             */
            private ActionListener d_actionListener;
            private final guiComboBox<Particle.Drag> d_dragLawCB;
            private final ValueField<UnitDouble> d_denseVolFrac;

            public DragLawCardPanel() {
                super();

                // Two columns with 12-pixel gaps; the second, holding the controls, grows.
                setLayout(new MigLayout("insets 0, gap 6", "12[]12[grow]"));

                // COEF is left out of the law choices offered in every card.
                List<Particle.Drag> dragTypes = new ArrayList<>(Arrays.asList(Particle.Drag.values()));
                dragTypes.remove(Particle.Drag.COEF);

                d_dragLawCB = new guiComboBox<Particle.Drag>(dragTypes);
                // Dense volume fraction limited to the range 0 to 1, shown in the volume-fraction
                // unit.
                d_denseVolFrac = ValueFields.udFld(DoubleVR.between(0.0, 1.0, true, true),
                                                   SIUS.unit(UnitSystem.VOLUME_FRACTION),
                                                   UnitSystem.getSource(UnitSystem.VOLUME_FRACTION));

                // The card listens to its own combo and relays each event, so the group hears from
                // whichever card's combo changed.
                d_dragLawCB.addActionListener(this);

                add(Intl.intl("Drag Law:"));
                add(d_dragLawCB,
                    "wrap");
                add(Intl.intl("Dense Volume Fraction:"));
                add(d_denseVolFrac,
                    "wrap");
            }

            /**
             * Convenience overloads that wrap a text in a guiLabel before adding it, with or
             * without MigLayout constraints.
             */
            public void add(String text) {
                this.add(new guiLabel(text));
            }

            public void add(String text,
                            String constraints) {
                this.add(new guiLabel(text),
                         constraints);
            }

            public void setDragLaw(Particle.Drag dragLaw) {
                d_dragLawCB.setSelectedItem(dragLaw);
            }

            public Particle.Drag getDragLaw() {
                return d_dragLawCB.getSelectedItem();
            }

            public void setDenseVolumeFraction(UnitDouble dvf) {
                d_denseVolFrac.setValue(dvf);
            }

            public UnitDouble getDenseVolumeFraction() {
                return d_denseVolFrac.getValue();
            }

            public void setActionListener(ActionListener listener) {
                d_actionListener = listener;
            }

            /**
             * Relays the combo event unchanged to the group.
             */
            @Override
            public void actionPerformed(ActionEvent e) {
                d_actionListener.actionPerformed(e);
            }

        } // class DragLawCardPanel

        /**
         * The card group containing the value aspects of the drag cards. This
         * class works with <code>DragLawCardPanel</code> to persist values across
         * different drag cards. Otherwise, it stupidly displays a given card.
         */
        private static class DragLawCardGroup implements ActionListener {

            private ActionListener d_actionListener;
            /**
             * Cards by name; the same names are registered with the CardLayout so show can find
             * them.
             */
            private final Hashtable<String, DragLawCardPanel> d_cards;
            private final guiPanel d_panel;
            /**
             * Currently shown card; null until setCard is first called.
             */
            private DragLawCardPanel d_card;

            public DragLawCardGroup() {

                d_panel = new guiPanel(new CardLayout());
                d_cards = new Hashtable<String, DragLawCardPanel>();
                d_card = null;

            }

            /**
             * Registers the card under one name in both the map and the CardLayout, and makes this
             * group its action listener.
             */
            public void addCard(DragLawCardPanel card,
                                String name) {

                d_cards.put(name,
                            card);
                d_panel.add(card,
                            name);

                card.setActionListener(this);
            }

            /**
             * Displays the card <code>name</code> in the card group. This method
             * is also responsible for preserving values entered from one card to
             * the next.
             *
             * @param name The name of the card to display.
             */
            public void setCard(final String name) {

                // An unknown name raises NullPointerException with a message rather than leaving
                // the current card shown.
                if (!d_cards.containsKey(name))
                    throw new NullPointerException("Card does not exist in CardGroup.");

                DragLawCardPanel previous = d_card;
                d_card = d_cards.get(name);

                // The incoming card takes the previous card's law and dense volume fraction, so
                // values entered on one card still show after the switch; on the first call there
                // is no previous card and nothing is copied.
                if (previous != null){
                    d_card.setDragLaw(previous.getDragLaw());
                    d_card.setDenseVolumeFraction(previous.getDenseVolumeFraction());
                }

                ((CardLayout) d_panel.getLayout()).show(d_panel,
                                                        name);

            }

            public guiPanel getPanel() {
                return d_panel;
            }

            /**
             * Returns null until setCard has run once; the DragPropsPanel constructor calls
             * setCard before any load or save can happen.
             */
            public DragLawCardPanel getCurrentCard() {
                return d_card;
            }

            public void setActionListener(ActionListener listener) {
                d_actionListener = listener;
            }

            /**
             * Forwards relayed combo events to the listener set by DragPropsPanel, which chooses
             * the card to show.
             */
            @Override
            public void actionPerformed(ActionEvent e) {
                d_actionListener.actionPerformed(e);
            }

        } // class DragLawCardGroup

        /**
         * Builds the four cards and the fields they carry, wires combo events to card selection,
         * and shows the primitive card so that a current card exists before loadData or saveData.
         */
        public DragPropsPanel() {

            super();
            setLayout(new MigLayout("insets 12"));

            d_cards = new DragLawCardGroup();
            d_dragCoeffPnl = new Point3DPanel(null, /* argName */
                                              false, /* direction */
                                              UnitSystem.UNITLESS, /* textFieldWidth */
                                              true, /* incLabel */
                                              true); /* incUnits */
            d_dragPermPnl = new Point3DPanel(null, /* argName */
                                             false, /* direction */
                                             UnitSystem.UNITLESS, /* textFieldWidth */
                                             true, /* incLabel */
                                             true); /* incUnits */
            d_dragOrientPnl = new Point3DPanel(null, /* argName */
                                               false, /* direction */
                                               UnitSystem.UNITLESS, /* textFieldWidth */
                                               true, /* incLabel */
                                               true); /* incUnits */
            // Scalar drag coefficient and free area fraction fields, each bounded below by zero;
            // the porous volume fraction is limited to 0 to 1.
            d_dragCoeff = ValueFields.doubleFld(DoubleVR.above(0., true));
            d_freeAreaFrac = ValueFields.doubleFld(DoubleVR.above(0., true));
            d_porousVolFrac = ValueFields.udFld(DoubleVR.between(0.0, 1.0, true, true),
                                                SIUS.unit(UnitSystem.VOLUME_FRACTION),
                                                UnitSystem.getSource(UnitSystem.VOLUME_FRACTION));

            // One card each for the porous media, screen and custom laws, and one shared primitive
            // card for the rest.
            DragLawCardPanel porousMediaPanel = new DragLawCardPanel();
            DragLawCardPanel screenPanel = new DragLawCardPanel();
            DragLawCardPanel customPanel = new DragLawCardPanel();
            DragLawCardPanel primitivePanel = new DragLawCardPanel();

            d_cards.addCard(porousMediaPanel,
                            Particle.Drag.POROUS_MEDIA.toString());
            d_cards.addCard(screenPanel,
                            Particle.Drag.SCREEN.toString());
            d_cards.addCard(customPanel,
                            Particle.Drag.CUSTOM.toString());
            d_cards.addCard(primitivePanel,
                            PRIMITIVE_CARD);

            // The porous card shows the porous volume fraction and the three-component drag
            // coefficient and permeability, each vector indented under its label.
            porousMediaPanel.add(Intl.intl("Porous Volume Fraction:"));
            porousMediaPanel.add(d_porousVolFrac,
                                 "wrap");
            porousMediaPanel.add(Intl.intl("Drag Coefficient:"),
                                 "wrap");
            porousMediaPanel.add(d_dragCoeffPnl,
                                 "gapleft 12, span 2, wrap");
            porousMediaPanel.add(Intl.intl("Permeability:"),
                                 "wrap");
            porousMediaPanel.add(d_dragPermPnl,
                                 "gapleft 12, span 2, wrap");

            // The screen card shows the free area fraction and a three-component orientation.
            screenPanel.add(Intl.intl("Free Area Fraction:"));
            screenPanel.add(d_freeAreaFrac,
                            "wrap");
            screenPanel.add(Intl.intl("Orientation:"),
                            "wrap");
            screenPanel.add(d_dragOrientPnl,
                            "gapleft 12, span 2, wrap");

            // The custom card shows only the scalar drag coefficient.
            customPanel.add(Intl.intl("Drag Coefficient:"));
            customPanel.add(d_dragCoeff,
                            "wrap");

            // Maps a law chosen in any card's combo to a card name and shows that card.
            d_cards.setActionListener(evt -> {

                guiComboBox<?> source = (guiComboBox<?>) evt.getSource();
                Particle.Drag dragLaw = (Particle.Drag) source.getSelectedItem();
                String cardName;

                // A null selection leaves the current card as it is.
                if (dragLaw == null)
                    return;

                // POROUS_MEDIA, SCREEN and CUSTOM use their toString as card name; every other law
                // goes to the primitive card. Example: picking SCREEN shows the card registered
                // under SCREEN.toString(), while any law outside those three shows PRIMITIVE_CARD.
                cardName = Arrays.asList(Particle.Drag.POROUS_MEDIA,
                                         Particle.Drag.SCREEN,
                                         Particle.Drag.CUSTOM).contains(dragLaw)
                    ? dragLaw.toString() : PRIMITIVE_CARD;

                d_cards.setCard(cardName);

            });

            // No card exists before this call, so nothing is copied; it makes getCurrentCard
            // non-null for loadData and saveData.
            d_cards.setCard(PRIMITIVE_CARD);

            // A title label and a separator share one row, with the card panel below.
            add(new guiLabel(Intl.intl("Drag Options")),
                "split 2, span");
            add(new guiSeparator(),
                "growx, wrap");
            add(d_cards.getPanel(),
                "split 2, span");

        }

        /**
         * Loads physical, drag related properties from a <code>Particle</code>
         * object into the internal panel.
         *
         * @param part The <code>Particle</code> containing the data to load.
         */
        public void loadData(Particle part) {

            // Every field is loaded regardless of the particle's drag law, so switching laws later
            // shows stored values. The particle must be non-null, as it is dereferenced directly.
            d_dragCoeffPnl.load(part.getDragCoef3D());
            d_dragPermPnl.load(part.getPermeability());
            d_dragOrientPnl.load(part.getOrientation());
            // The scalar field shows only the x component of the three-component coefficient;
            // saveData writes it back as x with y and z zero.
            d_dragCoeff.setValue(part.getDragCoef3D().x());
            d_freeAreaFrac.setValue(part.getFreeAreaFraction());
            DragLawCardPanel currentCard = d_cards.getCurrentCard();
            // Stored fractions are plain numbers and are wrapped in the SI volume-fraction unit
            // for display.
            currentCard.setDenseVolumeFraction(new UnitDouble(part.getDenseVolumeFraction(),
                                                              SIUS.unit(UnitSystem.VOLUME_FRACTION)));
            // The dense volume fraction is set on the current card before the law; any card switch
            // caused by the law goes through setCard, which copies both values from this card to
            // the next.
            currentCard.setDragLaw(part.getDragType());
            d_porousVolFrac.setValue(new UnitDouble(part.getPorousVolumeFraction(),
                                                    SIUS.unit(UnitSystem.VOLUME_FRACTION)));

        }

        /**
         * Saves physical, drag related values from the panel to a
         * <code>Particle</code> object.
         *
         * @param part The <code>Particle</code> object to save the data to.
         */
        public void saveData(Particle part) {

            // The law and dense fraction come from whichever card is shown; every other field is
            // written regardless of the law.
            DragLawCardPanel currentCard = d_cards.getCurrentCard();

            // Only porous media saves the three-component coefficient; any other law saves the
            // scalar as the x component. Example: scalar 1.2 with SCREEN saves (1.2, 0, 0) in
            // Unit.ONE.
            if (currentCard.getDragLaw() == Particle.Drag.POROUS_MEDIA)
                part.setDragCoef3D(d_dragCoeffPnl.save());
            else
                part.setDragCoef3D(new UnitPoint3D((double) d_dragCoeff.getValue(),
                                                   0.0,
                                                   0.0,
                                                   Unit.ONE));

            part.setDrag(currentCard.getDragLaw());
            // Fractions are stored without their unit via getValueNoUnit.
            part.setDenseVolumeFraction(currentCard.getDenseVolumeFraction().getValueNoUnit());
            part.setPermeability(d_dragPermPnl.save());
            part.setOrientation(d_dragOrientPnl.save());
            part.setFreeAreaFraction(d_freeAreaFrac.getValue());
            part.setPorousVolumeFraction(d_porousVolFrac.getValue().getValueNoUnit());

        }

    }; // class DragPropsPanel

    // |========================================================================
    // | inner class TracerPropsPanel
    // |========================================================================

    private class TracerPropsPanel extends guiPanel
    {
        private static final long serialVersionUID = 390889945969660698L;

        /**
         * Tracer-only editor for output settings and an optional constant color.
         */
        private OutputPanel d_outputPanel;
        private ColorButton d_colorButton;
        private guiCheckBox d_colorCB;

        public TracerPropsPanel()
        {
            super();
            setLayout(new GridBagLayout());

            d_outputPanel = new OutputPanel();
            d_colorButton = new ColorButton();
            d_colorButton.setMinimumSize(d_colorButton.getPreferredSize());
            d_colorCB = new guiCheckBox(Intl.intl("Color") + ":");

            GridBagHelper gb = new GridBagHelper(this,
                                                 true);

            gb.addRow(new Object[] { d_colorCB, d_colorButton, 0 });
            gb.addFilledRow(new TitleSeparator(Intl.intl("Injection")));
            gb.indent();
            gb.addFilledRow(d_outputPanel);
            gb.finalizeRows();

            LinkStatus.link(d_colorCB, new Component[] { d_colorButton });
        } // TracerPropsPanel ()

        /**
         * Only a ConstColoring is shown as a color; any other coloring, or null, unchecks the box
         * and paints the button with the panel background.
         */
        public void loadData(Output output, IColoring coloring)
        {
            if( coloring != null && coloring instanceof ConstColoring ){
                d_colorButton.setColor(((ConstColoring) coloring).color);
                d_colorCB.setSelected(true);
            }
            else{
                d_colorButton.setColor(getBackground());
                d_colorCB.setSelected(false);
            }

            d_outputPanel.loadData(output);

        } // loadData

        /**
         * With the box unchecked, null is returned even though the button still holds a color.
         */
        public IColoring getColoring(){

            if( d_colorCB.isSelected() )
                return new ConstColoring(d_colorButton.getColor());
            else
                return null;

        } // getColoring

        /**
         * Builds a new Output from the output fields on each call.
         */
        public Output getOutput(){

            return d_outputPanel.saveData();

        }

    }; // class TracerPropsPanel

    // |========================================================================
    // | inner class OutputPanel
    // |========================================================================

    private class OutputPanel extends guiPanel
    {
        private static final long serialVersionUID = 1855642288511461510L;

        /**
         * Duration is a time value that carries a unit; the sampling factor is a plain integer.
         */
        private ValueField<UnitDouble> d_duration;
        private ValueField<Integer> d_samplingFactor;

        public OutputPanel()
        {
            setLayout(new GridBagLayout());
            int row = 1;

            d_duration = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TIME));
            d_samplingFactor = ValueFields.intFld();

            guiLabel durationLab = new guiLabel(Intl.intl("Duration") + ":");
            guiLabel samplingFactorLab = new guiLabel(Intl.intl("Sampling Factor") + ":");

            GridBagUtil.add(this,
                            durationLab,
                            0,
                            row,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_duration,
                            1,
                            row++,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            samplingFactorLab,
                            0,
                            row,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_samplingFactor,
                            1,
                            row++,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        /**
         * Defaults from a freshly constructed Output are written first, so a null argument leaves
         * the fields at defaults instead of at a previous particle's values.
         */
        public void loadData(Output o)
        {
            Output defO = new Output(10);

            // start from the default values
            d_duration.setValue(defO.d_age);
            d_samplingFactor.setValue(defO.d_samplingFactor);

            if( o == null ){
                return;
            }

            d_duration.setValue(o.d_age);
            d_samplingFactor.setValue(o.d_samplingFactor);
        }

        /**
         * Creates a new Output from the two fields; the sampling factor is unboxed with intValue.
         */
        public Output saveData()
        {
            return new Output(d_duration.getValue(),
                              d_samplingFactor.getValue().intValue());
        }

    }; // class OutputPanel

    // |========================================================================
    // | inner class DropletsPanel
    // |========================================================================

    private class DropletsPanel extends guiPanel
    {
        private static final long serialVersionUID = -4557273216401335452L;

        /**
         * DropletsPanel only places this color editor under a "Color" title and forwards load and
         * save to it.
         */
        private ColorPanel d_colorPanel;

        public DropletsPanel()
        {
            setLayout(new GridBagLayout());

            int row = 0;

            d_colorPanel = new ColorPanel();

            TitleSeparator colorTitle = new TitleSeparator(Intl.intl("Color"));

            GridBagUtil.add(this,
                            colorTitle,
                            0,
                            row++,
                            1,
                            1,
                            12,
                            12,
                            6,
                            12,
                            2,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_colorPanel,
                            0,
                            row++,
                            1,
                            1,
                            0,
                            30,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        public void loadColorPanel(IColoring c)
        {
            d_colorPanel.loadData(c);
        } // loadColorPanel ()

        public IColoring saveIColoring(){

            return d_colorPanel.saveData();

        }

    }; // class DropletsPanel

    // |========================================================================
    // | inner class SizeDistributionPanel
    // |========================================================================

    private class SizeDistributionPanel extends guiPanel
    {
        private static final long serialVersionUID = 4627992393007325702L;

        /**
         * Diameter fields carry a unit; sigma and gamma are plain numbers.
         */
        private ValueField<UnitDouble> d_medDiameter;
        private ValueField<UnitDouble> d_minDiameter;
        private ValueField<UnitDouble> d_maxDiameter;
        private ValueField<Double> d_sigma;
        private ValueField<Double> d_gamma;

        /**
         * Kept as a field because loadData enables or disables it, together with the median field,
         * by particle type.
         */
        private final guiLabel d_medDiameterLbl;

        private guiComboBox d_distributionCB;

        /**
         * Combo labels; selections are told apart with equals against these strings, and loadData
         * and saveData map them to and from Particle.Distribution.
         */
        private final String CONST = Intl.intl("Constant");
        private final String ROSIN = Intl.intl("Rosin-Rammler ");
        private final String LOGNORMAL = Intl.intl("Lognormal");
        private final String ROSINLOGNORMAL = Intl.intl("Rosin-Rammler-Lognormal");

        public SizeDistributionPanel()
        {
            setLayout(new GridBagLayout());

            int row = 0;

            d_medDiameterLbl = new guiLabel(Intl.intl("Median Diameter:"));
            final guiLabel minLbl = new guiLabel(Intl.intl("Minimum Diameter:"));
            final guiLabel maxLbl = new guiLabel(Intl.intl("Maximum Diameter:"));
            final guiLabel sigmaLbl = new guiLabel(Intl.intl("Sigma D:"));
            final guiLabel gammaLbl = new guiLabel(Intl.intl("Gamma D:"));

            // The diameter unit comes from the unit system read when the outer panel was created;
            // the shared range only accepts values above zero.
            Unit diamUnit = d_currentUS.getUnit(UnitSystem.PART_DIAM_UNIT);
            UnitDoubleVR diamRange = UnitDoubleVR.above(new UnitDouble(0.,
                                                                       diamUnit),
                                                        false);

            d_medDiameter = ValueFields.udFld(UnitSystem.getSource(UnitSystem.MICRO_LENGTH),
                                              diamRange);
            // The median field accepts an empty value, which loadData uses for solid particles and
            // for non-constant diameter variants.
            d_medDiameter.setNullAllowed(true);

            d_minDiameter = ValueFields.udFld(UnitSystem.getSource(UnitSystem.MICRO_LENGTH),
                                              diamRange);
            d_maxDiameter = ValueFields.udFld(UnitSystem.getSource(UnitSystem.MICRO_LENGTH),
                                              diamRange);
            // The maximum diameter can be typed as "Infinity", which the field's format reads as
            // positive infinity in the diameter unit.
            ValueFields.getFormat(d_maxDiameter).alias(new UnitDouble(Double.POSITIVE_INFINITY,
                                                                      diamUnit),
                                                       new String[] { "Infinity" });

            d_sigma = ValueFields.doubleFld();

            d_gamma = ValueFields.doubleFld();

            guiLabel comboLbl = new guiLabel(Intl.intl("Distribution:"));
            // Four distribution choices, in the order Constant, Rosin-Rammler, Lognormal,
            // Rosin-Rammler-Lognormal.
            d_distributionCB = new guiComboBox( new String[]{
                    CONST, ROSIN, LOGNORMAL, ROSINLOGNORMAL
            });
            d_distributionCB.addItemListener(
                    new ItemListener(){
                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            // Deselect events are ignored; only the event for the newly selected
                            // item updates the fields.
                            if( e.getStateChange() == ItemEvent.DESELECTED )
                                return;

                            // Enables fields by distribution: Constant disables minimum, maximum,
                            // sigma and gamma; Rosin-Rammler and Rosin-Rammler-Lognormal enable
                            // minimum, maximum and gamma; Lognormal enables minimum, maximum and
                            // sigma. Labels follow their fields, and the median field is left
                            // alone here.
                            if( d_distributionCB.getSelectedItem().equals(CONST) ){
                                d_sigma.setEnabled(false);
                                sigmaLbl.setEnabled(false);
                                d_gamma.setEnabled(false);
                                gammaLbl.setEnabled(false);
                                d_minDiameter.setEnabled(false);
                                minLbl.setEnabled(false);
                                d_maxDiameter.setEnabled(false);
                                maxLbl.setEnabled(false);

                            }
                            else if( d_distributionCB.getSelectedItem().equals(ROSIN) ){
                                d_sigma.setEnabled(false);
                                sigmaLbl.setEnabled(false);
                                d_gamma.setEnabled(true);
                                gammaLbl.setEnabled(true);
                                d_minDiameter.setEnabled(true);
                                minLbl.setEnabled(true);
                                d_maxDiameter.setEnabled(true);
                                maxLbl.setEnabled(true);
                            }
                            else if( d_distributionCB.getSelectedItem().equals(LOGNORMAL) ){
                                d_sigma.setEnabled(true);
                                sigmaLbl.setEnabled(true);
                                d_gamma.setEnabled(false);
                                gammaLbl.setEnabled(false);
                                d_minDiameter.setEnabled(true);
                                minLbl.setEnabled(true);
                                d_maxDiameter.setEnabled(true);
                                maxLbl.setEnabled(true);
                            }
                            else {
                                d_sigma.setEnabled(false);
                                sigmaLbl.setEnabled(false);
                                d_gamma.setEnabled(true);
                                gammaLbl.setEnabled(true);
                                d_minDiameter.setEnabled(true);
                                minLbl.setEnabled(true);
                                d_maxDiameter.setEnabled(true);
                                maxLbl.setEnabled(true);
                            }

                        }
                    });

            // Row order: median, distribution combo, minimum, maximum, sigma, gamma, each label
            // paired with its field on one row.
            GridBagUtil.add(this,
                            d_medDiameterLbl,
                            0,
                            row,
                            1,
                            1,
                            12,
                            12,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_medDiameter,
                            1,
                            row++,
                            1,
                            1,
                            12,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);

            GridBagUtil.add(this,
                            comboLbl,
                            0,
                            row,
                            1,
                            1,
                            0,
                            12,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_distributionCB,
                            1,
                            row++,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);

            GridBagUtil.add(this,
                            minLbl,
                            0,
                            row,
                            1,
                            1,
                            0,
                            30,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_minDiameter,
                            1,
                            row++,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);

            GridBagUtil.add(this,
                            maxLbl,
                            0,
                            row,
                            1,
                            1,
                            0,
                            30,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_maxDiameter,
                            1,
                            row++,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);

            GridBagUtil.add(this,
                            sigmaLbl,
                            0,
                            row,
                            1,
                            1,
                            0,
                            30,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_sigma,
                            1,
                            row++,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);

            GridBagUtil.add(this,
                            gammaLbl,
                            0,
                            row,
                            1,
                            1,
                            0,
                            30,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_gamma,
                            1,
                            row++,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);

            GridBagUtil.addGlue(this);
        }

        /**
         * The base validator runs first and its failure ends validation; only then is the diameter
         * range checked.
         */
        @Override
        public boolean validateData(boolean showWarn,
                                    boolean allowModify)
        {
            boolean temp = super.validateData(showWarn,
                                              allowModify);
            if( !temp )
                return false;

            UnitDouble max = d_maxDiameter.getValue();
            UnitDouble min = d_minDiameter.getValue();
            // Example: minimum 100 with maximum 50 fails; equal values pass; with maximum
            // "Infinity", any finite minimum passes.
            if( max.compareTo(min) < 0 )
            {
                // showWarn decides whether the dialog appears; allowModify decides whether focus
                // moves to the minimum field.
                if (showWarn)
                    JOptionPane.showMessageDialog(
                            ParticleParamPanel.this,
                            Intl.intl("The minimum diameter must be less than"
                                    + " or equal to the maximum diameter."),
                            Intl.intl("Diameter Range Error"),
                            JOptionPane.ERROR_MESSAGE);
                if (allowModify)
                    d_minDiameter.grabFocus();
                return false;
            }

            return true;
        }

        public void loadData(Particle part)
        {
            // With no particle only the distribution selection is cleared; the diameter, sigma and
            // gamma fields keep their previous values.
            if( part == null ){
                d_distributionCB.setSelectedItem(null);
                return;
            }

            // Solid particles have no median diameter: the field is emptied and disabled. For
            // other types, only a constant diameter variant is shown; any other variant empties the
            // field.
            if( part.getType() !=  Particle.Type.SOLID ){
                d_medDiameter.setEnabled(true);
                d_medDiameterLbl.setEnabled(true);
                if( part.getDiameter().getType() == Variant.Type.CONSTANT )
                    d_medDiameter.setValue((UnitDouble) part.getDiameter().val);
                else
                    d_medDiameter.setValue(null);
            }
            else{
                d_medDiameter.setValue(null);
                d_medDiameter.setEnabled(false);
                d_medDiameterLbl.setEnabled(false);
            }

            // Minimum, maximum and gamma are loaded for every distribution, so they reappear when
            // the user switches distribution.
            d_minDiameter.setValue(part.getMinDiameter());
            d_maxDiameter.setValue(part.getMaxDiameter());
            // Sigma starts at 0.0 and is replaced only when the particle has one, so a missing
            // sigma shows as 0.
            d_sigma.setValue(0.0);
            if( part.getSigmaD() != null )
                d_sigma.setValue(part.getSigmaD());
            d_gamma.setValue(part.getGammaD());

            // Any distribution other than constant, Rosin-Rammler or lognormal is shown as
            // Rosin-Rammler-Lognormal.
            if( part.getDistribution() == Particle.Distribution.CONST )
                d_distributionCB.setSelectedItem(CONST);
            else if( part.getDistribution() == Particle.Distribution.ROSIN )
                d_distributionCB.setSelectedItem(ROSIN);
            else if( part.getDistribution() == Particle.Distribution.LOGNORMAL )
                d_distributionCB.setSelectedItem(LOGNORMAL);
            else
                d_distributionCB.setSelectedItem(ROSINLOGNORMAL);

        }

        /**
         * Each distribution writes the median plus the parameters it uses: constant only the
         * median; Rosin-Rammler and Rosin-Rammler-Lognormal also minimum, maximum and gamma;
         * lognormal also minimum, maximum and sigma. A sigma or gamma the chosen distribution does
         * not use is not passed on.
         */
        public void saveData(Particle part){

            if( d_distributionCB.getSelectedItem().equals(CONST) )
                part.setConstDistribution(d_medDiameter.getValue());
            else if( d_distributionCB.getSelectedItem().equals(ROSIN) )
                part.setRosinRammler(d_medDiameter.getValue(),
                                     d_minDiameter.getValue(),
                                     d_maxDiameter.getValue(),
                                     d_gamma.getValue());
            else if( d_distributionCB.getSelectedItem().equals(LOGNORMAL) )
                part.setLognormal(d_medDiameter.getValue(),
                                  d_minDiameter.getValue(),
                                  d_maxDiameter.getValue(),
                                  d_sigma.getValue());
            else if( d_distributionCB.getSelectedItem().equals(ROSINLOGNORMAL) )
                part.setRosinRammlerLognormal(d_medDiameter.getValue(),
                                              d_minDiameter.getValue(),
                                              d_maxDiameter.getValue(),
                                              d_gamma.getValue());

        }

    }; // class SizeDistributionPanel

    /**
     * Pairs each localized label with an integer property code from DropletColoring; declaration
     * order sets the order of the check boxes in ColorPanel.
     */
    private enum UIColoring {

        AGE(Intl.intl("Age"), DropletColoring.AGE),
        VELOCITY(Intl.intl("Velocity"), DropletColoring.VELOCITY),
        TEMPERATURE(Intl.intl("Temperature"), DropletColoring.TEMPERATURE),
        MASS(Intl.intl("Mass"), DropletColoring.MASS),
        DIAMETER(Intl.intl("Diameter"), DropletColoring.DIAMETER),
        PHASE(Intl.intl("Phase"), DropletColoring.PHASE),
        U(Intl.intl("U"), DropletColoring.U),
        V(Intl.intl("V"), DropletColoring.V),
        W(Intl.intl("W"), DropletColoring.W),
        X(Intl.intl("X"), DropletColoring.X),
        Y(Intl.intl("Y"), DropletColoring.Y),
        Z(Intl.intl("Z"), DropletColoring.Z),
        ACCEL_X(Intl.intl("Accel X"), DropletColoring.ACCEL_X),
        ACCEL_Y(Intl.intl("Accel Y"), DropletColoring.ACCEL_Y),
        ACCEL_Z(Intl.intl("Accel Z"), DropletColoring.ACCEL_Z),
        DRAG_FORCE_X(Intl.intl("Drag Force X"), DropletColoring.DRAG_FORCE_X),
        DRAG_FORCE_Y(Intl.intl("Drag Force Y"), DropletColoring.DRAG_FORCE_Y),
        DRAG_FORCE_Z(Intl.intl("Drag Force Z"), DropletColoring.DRAG_FORCE_Z),
        DRAG_COEFFICIENT(Intl.intl("Drag Coefficient"), DropletColoring.DRAG_COEFFICIENT),
        WEIGHTING_FACTOR(Intl.intl("Weighting Factor"), DropletColoring.WEIGHTING_FACTOR),
        PARTICLE_BULK_DENSITY(Intl.intl("Bulk Density"), DropletColoring.BULK_DENSITY),
        HEAT_TRANSFER_COEFFICIENT(Intl.intl("Heat Transfer Coefficient"), DropletColoring.HEAT_TRANSFER_COEFFICIENT),
        RADIATIVE_HEAT_FLUX(Intl.intl("Radiative Heat Flux"), DropletColoring.RADIATIVE_HEAT_FLUX),
        CONVECTIVE_HEAT_FLUX(Intl.intl("Convective Heat Flux"), DropletColoring.CONVECTIVE_HEAT_FLUX),
        TOTAL_HEAT_FLUX(Intl.intl("Total Heat Flux"), DropletColoring.TOTAL_HEAT_FLUX);

        private final String displayName;
        /**
         * The code that ColorPanel stores in, and matches against, a DropletColoring's property
         * set.
         */
        private final int quantProp;

        private UIColoring(String displayName,
                           int quantProp) {
            this.displayName = displayName;
            this.quantProp = quantProp;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getQuantProp() {
            return quantProp;
        }

        /**
         * Returns the localized label, so any Swing component that renders the enum through
         * toString shows it.
         */
        @Override
        public String toString() {
            return displayName;
        }

    }

    /**
     * Three modes in one button group: default, which saves as no coloring, a constant color, or a
     * set of particle properties chosen with check boxes.
     */
    private class ColorPanel extends guiPanel
    {
        private static final long serialVersionUID = -7265518323123983717L;

        private ColorButton d_colorButton;
        private guiRadioButton d_defaultRB;
        private guiRadioButton d_specifyRB;
        private guiRadioButton d_byDropletRB;

        /**
         * One check box per UIColoring; the LinkedHashMap keeps enum order, both for the grid and
         * for the order of saved property codes.
         */
        private final LinkedHashMap<UIColoring,
                                    ColoringBtn> d_dropletColorings;

        /**
         * Pairs a check box with the coloring it stands for.
         */
        private class ColoringBtn {
            public final UIColoring coloring;
            public final JToggleButton button;
            public ColoringBtn(JToggleButton tb,
                               UIColoring coloring) {
                this.button = tb;
                this.coloring = coloring;
            }
        }

        public ColorPanel()
        {
            setLayout(new GridBagLayout());

            int row = 0;

            d_colorButton = new ColorButton();
            d_colorButton.setMinimumSize(d_colorButton.getPreferredSize());

            d_defaultRB = new guiRadioButton(Intl.intl("Default"));
            // Default is preselected, so a new panel yields null from saveData.
            d_defaultRB.setSelected(true);

            d_specifyRB = new guiRadioButton(Intl.intl("Specify") + ":");
            d_byDropletRB = new guiRadioButton(Intl.intl("By Particle Property") + ":");

            ButtonGroup group = new ButtonGroup();
            group.add(d_defaultRB);
            group.add(d_specifyRB);
            group.add(d_byDropletRB);

            d_dropletColorings = new LinkedHashMap<UIColoring,
                                                   ColoringBtn>();
            // A check box is created for every UIColoring value.
            for (UIColoring coloring : UIColoring.values()) {
                d_dropletColorings.put(coloring,
                                       new ColoringBtn(new guiCheckBox(coloring.getDisplayName()),
                                                       coloring));
            }

            guiPanel colorOpts = new guiPanel();
            // GridLayout with 9 rows: 25 check boxes need (25 + 8) / 9 = 3 columns, filled row by
            // row, leaving two cells empty.
            colorOpts.setLayout(new GridLayout(9, 3));
            for (ColoringBtn btn : d_dropletColorings.values()) {

                colorOpts.add(btn.button);

            }

            GridBagUtil.add(this,
                            d_defaultRB,
                            0,
                            row++,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_specifyRB,
                            0,
                            row,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_colorButton,
                            1,
                            row++,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,
                            d_byDropletRB,
                            0,
                            row++,
                            1,
                            1,
                            0,
                            0,
                            6,
                            12,
                            0,
                            0.0,
                            0.0,
                            GridBagConstraints.WEST);
            // The check-box grid spans both columns below the by-property button.
            GridBagUtil.add(this,
                            colorOpts,
                            0,
                            row++,
                            2,
                            1,
                            0,
                            12,
                            6,
                            0,
                            0,
                            1,
                            0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);

            LinkStatus.link(d_byDropletRB, new Component[] { colorOpts });
            LinkStatus.link(d_specifyRB, new Component[] { d_colorButton });
        }

        public void loadData(IColoring color)
        {
            // All check boxes are cleared and the button reset to the panel background first, so
            // nothing from a previous coloring remains.
            for( ColoringBtn btn : d_dropletColorings.values() )
                btn.button.setSelected(false);
            d_colorButton.setColor(getBackground());

            // A ConstColoring selects "Specify"; a DropletColoring selects "By Particle Property"
            // and checks each box whose code is in its property set; anything else, including
            // null, selects Default.
            if( color instanceof ConstColoring ){
                d_colorButton.setColor(((ConstColoring) color).color);
                d_specifyRB.setSelected(true);
            }
            else if( color instanceof DropletColoring ){
                DropletColoring dropCol = (DropletColoring) color;
                d_byDropletRB.setSelected(true);
                for( ColoringBtn btn : d_dropletColorings.values() )
                    btn.button.setSelected(dropCol.d_properties.contains(btn.coloring.getQuantProp()));
            }
            else
                d_defaultRB.setSelected(true);

        }

        /**
         * Specify yields a new ConstColoring from the button, by-property a new DropletColoring,
         * and Default null.
         */
        public IColoring saveData(){

            if( d_specifyRB.isSelected() )
                return new ConstColoring(d_colorButton.getColor());
            else if( d_byDropletRB.isSelected() ){

                // Codes are collected in map order and duplicates dropped; the 5 is only an
                // initial capacity. With no box checked, an empty set is passed to
                // DropletColoring.
                LinkedHashSet<Integer> colorProps = new LinkedHashSet<Integer>(5);
                for( ColoringBtn btn : d_dropletColorings.values() )
                    if( btn.button.isSelected() )
                        colorProps.add(btn.coloring.getQuantProp());
                return new DropletColoring(colorProps);

            }

            // Reached when Default is selected.
            return null;

        } // saveData

    }; // inner class ColorPanel

} // class ParticleParamPanel
