/*
 * Edits the properties of one or more particle clouds inside a model object dialog, using a
 * particle combo, a particle-count panel and an insertion panel. load reads each value across the
 * selected clouds with Composite.getProp, and save writes it back with Composite.setProp; when the
 * clouds disagree, a field stays blank or a radio group is left unselected. Choosing a particle
 * calls updateEnabled, which passes two things to both panels: whether the particle is a tracer,
 * and whether the clouds have volume (non-point geometry). Each panel holds small property
 * adapters that read a cloud's insertion or count object and replace it with a new one on write.
 */
package eltabex.gui.geom;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Composite.AObjectProp;
import eltabex.domain.Composite.IObjectProp;
import eltabex.domain.Property;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.PartCloud.ConstDropletCount;
import eltabex.domain.geom.PartCloud.DropDensityCount;
import eltabex.domain.geom.PartCloud.IDropletCount;
import eltabex.domain.geom.PartCloud.IInsertion;
import eltabex.domain.geom.PartCloud.InsertOnce;
import eltabex.domain.geom.PartCloud.InsertPeriodically;
import eltabex.domain.geom.PartCloud.PerCellCount;
import eltabex.domain.particle.Particle;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.controls.ControlSelPnl.INameSource;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.Point;
import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class PartCloudEditor implements ModelObjectDialog.IEditor<PartCloud> {
    private final ModelObjectDialog d_parent;

    private final ParticleComboBox d_particleCombo;
    private final DropletCountPanel d_dropletCountPanel;
    private final InsertionPanel d_insertPanel;

    private final JButton d_editPartBtn;

    /**
     * Whether the loaded clouds have non-point geometry. It is non-uniform until load runs and
     * stays non-uniform for a mix of point and volume clouds, so the panels then fall back to the
     * default passed to orElse.
     */
    private Property<Boolean> d_geom3d;

    private Collection<? extends PartCloud> d_loadedObjs = Collections.EMPTY_LIST;

    public PartCloudEditor(ModelObjectDialog parent, PyroMod domain) {
        d_parent = parent;

        // The argument true lets the value fields hold null, so a value that differs across
        // several clouds can be shown and left blank.
        d_dropletCountPanel = new DropletCountPanel(true);
        d_insertPanel = new InsertionPanel(domain, parent.getNameSource(), true);
        d_geom3d = Property.nonUniform();

        d_particleCombo = new ParticleComboBox(EltaBex.getApp().getMediator().getPartList(), null, null);
        // Only SELECTED events are handled, because changing the selection also fires a DESELECTED
        // event for the old item and the refresh should run once.
        d_particleCombo.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                updateEnabled();
            }
        });

        d_editPartBtn = new JButton(Intl.intl("Edit Particles") + "...");
        // Editing particles can change the combo's contents. In ADD mode an empty selection is
        // replaced by the first entry so that validateData can pass, and the enabled state is then
        // refreshed for whichever particle ends up selected.
        d_editPartBtn.addActionListener(evt -> {
            Actions.editParticles(d_particleCombo.getSelectedItem());
            if (d_particleCombo.getSelectedItem() == null && d_particleCombo.getItemCount() > 0) {
                if (d_parent.getMode() == ModelObjectDialog.ADD) {
                    d_particleCombo.setSelectedIndex(0);
                }
            }
            updateEnabled();
        });
    }

    @Override
    public boolean isControllable(PartCloud obj) {
        // Clouds are reported as not controllable to the dialog; the only control selector here
        // sits inside the insertion panel's periodic card.
        return false;
    }

    /**
     * A tracer particle gives massless = true, and no selection gives non-uniform. For example,
     * with a tracer and volume geometry, both mass fields in the insertion panel are disabled,
     * while the count panel still shows the density option because it only looks at geometry.
     */
    public void updateEnabled() {
        Property<Boolean> massless;
        if (d_particleCombo.getSelectedItem() == null) {
            massless = Property.nonUniform();
        } else {
            massless = Property.of(d_particleCombo.getSelectedItem().isType(Particle.Type.TRACER));
        }
        d_insertPanel.updateEnabled(massless, d_geom3d);
        d_dropletCountPanel.updateEnabled(massless, d_geom3d);
    }

    @Override
    public String getDialogTitle() {
        return Intl.intl("Particle Cloud Properties");
    }

    @Override
    public Class<PartCloud> getType() {
        return PartCloud.class;
    }

    @Override
    public boolean validateData(Component parent, Collection<? extends PartCloud> objs, boolean showWarn, boolean allowModify) {
        // A particle is required only when adding. In other modes an empty combo is accepted here.
        if (d_particleCombo.getSelectedItem() == null && d_parent.getMode() == ModelObjectDialog.ADD) {
            if (showWarn) {
                guiDialog.showInvalidEntryMessage(parent, Intl.intl("A valid particle must be selected."));
            }
            return false;
        }
        return true;
    }

    @Override
    public void add(ModelObjectDialog dlg, guiPanel p) {
        guiPanel particlePnl = new guiPanel(new MigLayout("insets 0, gap 6"));
        particlePnl.add(d_particleCombo);
        particlePnl.add(d_editPartBtn);
        p.add(new guiLabel(Intl.intl("Particle") + ":"), "grow");
        p.add(particlePnl, "span, grow, wrap");
        p.add(new TitleSeparator(Intl.intl("Particle Count")), "span, grow, wrap");
        p.add(d_dropletCountPanel, "gapleft 18, span, grow, wrap");
        p.add(new TitleSeparator(Intl.intl("Insertion")), "span, grow, wrap");
        p.add(d_insertPanel, "gapleft 18, span, grow, wrap");
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() {
        return Collections.EMPTY_LIST;
    }

    /**
     * Derived and read-only: true when the cloud's local geometry is anything other than a Point.
     * set does nothing, and getProp over several clouds yields true, false or non-uniform.
     */
    AObjectProp<PartCloud, Boolean> hasVolumeProp = new AObjectProp<PartCloud, Boolean>(PartCloud.class) {
        @Override
        public Object get(PartCloud obj) {
            return !(obj.getGeom().getLocalGeom() instanceof Point);
        }

        @Override
        public void set(PartCloud obj, Boolean prop) { }
    };

    @Override
    public void load(PyroMod domain, Collection<? extends PartCloud> objs) {
        // The insertion panel is loaded first. Selecting the particle fires the combo listener,
        // which runs updateEnabled with the old d_geom3d, so updateEnabled is called again once
        // d_geom3d has been recomputed from these clouds.
        d_insertPanel.loadData(objs);
        Property<Particle> particle = Composite.getProp(PartCloud.partProp, objs);
        d_particleCombo.setSelectedItem(particle.orElse(null));
        d_dropletCountPanel.loadData(objs);
        d_geom3d = Composite.getProp(hasVolumeProp, objs);
        updateEnabled();

        d_loadedObjs = objs;
    }

    @Override
    public void save(PyroMod domain, Collection<? extends PartCloud> objs) {
        // Writes insertion, particle and particle count in that order. The count panel may skip
        // some clouds through its save filter.
        d_insertPanel.saveData(objs);
        Property<Particle> part = Property.ofNullable(d_particleCombo.getSelectedItem());
        Composite.setProp(PartCloud.partProp, part, objs);
        d_dropletCountPanel.saveData(objs);
    }

    /**
     * Radio buttons choose between a one-time insertion (mass per volume) and a periodic insertion
     * (interval, mass per time and an optional control). A CardLayout swaps the matching fields
     * in, and a third, empty card is shown when the loaded clouds mix both kinds.
     */
    public static class InsertionPanel extends guiPanel {
        private static final long serialVersionUID = 8172418242064934739L;

        private static final String ONCE_CARD = "ONCE";
        private static final String PERIODIC_CARD = "PERIODIC";

        private static final String NULL_CARD = "NULL";

        private final guiRadioButton d_insertOnceBtn;
        private final guiRadioButton d_insertPerBtn;

        private final ValueField<UnitDouble> d_massPerVol;
        private final ValueField<UnitDouble> d_dt;
        private final ValueField<UnitDouble> d_massPerTime;

        private final ButtonGroup d_typeGroup;
        private final ComponentGroup d_dtGroup;
        private final ComponentGroup d_massPerVolGroup;
        private final ComponentGroup d_massPerTimeGroup;

        private final ControlSelPnl d_controlPnl;

        private final Pair<guiPanel, CardLayout> d_cards;
        private final INameSource d_nameSrc;

        public InsertionPanel(PyroMod mod, INameSource nameSrc, boolean emptyAllowed) {
            super(new GridBagLayout());
            d_nameSrc = nameSrc;

            d_insertOnceBtn = new guiRadioButton(Intl.intl("Insert Once"));
            d_insertPerBtn = new guiRadioButton(Intl.intl("Insert Periodically"));

            d_typeGroup = new guiButtonGroup(d_insertOnceBtn, d_insertPerBtn);

            // Fields start from the values of default-constructed domain objects, so a new cloud
            // shows the domain defaults.
            d_massPerVol = ValueFields.udFld(new InsertOnce().massPerVolume, UnitSystem.getSource(UnitSystem.DENSITY));
            d_massPerVol.setNullAllowed(emptyAllowed);

            d_massPerTime = ValueFields.udFld(new InsertPeriodically().massPerTime, UnitSystem.getSource(UnitSystem.MASS_PER_TIME));
            d_massPerTime.setNullAllowed(emptyAllowed);

            d_dt = ValueFields.udFld(new InsertPeriodically().dt, UnitSystem.getSource(UnitSystem.TIME));
            d_dt.setNullAllowed(emptyAllowed);

            // The control name source starts with no objects and is reset with the loaded clouds
            // in loadData.
            d_controlPnl = new ControlSelPnl(mod.getControls());
            d_controlPnl.setNameSrc(d_nameSrc, Collections.EMPTY_LIST);

            guiLabel dtLbl = new guiLabel(Intl.intl("Insertion Interval") + ":");
            guiLabel massPerVolLbl = new guiLabel(Intl.intl("Mass Per Volume") + ":");
            guiLabel massPerTimeLbl = new guiLabel(Intl.intl("Mass Per Time") + ":");

            // Label and field are grouped so that updateEnabled enables or disables them together.
            d_massPerVolGroup = new ComponentGroup(massPerVolLbl, d_massPerVol);
            d_massPerTimeGroup = new ComponentGroup(massPerTimeLbl, d_massPerTime);

            d_dtGroup = new ComponentGroup(dtLbl, d_dt);

            guiPanel oncePnl = new guiPanel();
            GridBagHelper gb = new GridBagHelper(oncePnl);
            gb.addRow(massPerVolLbl, d_massPerVol);
            gb.finalizeRows();

            guiPanel periodicPnl = new guiPanel(new MigLayout("insets 0, gap 6"));
            // The control selector is added only to the periodic card, so a one-time insertion
            // never offers a control.
            d_controlPnl.add(periodicPnl);
            periodicPnl.add(dtLbl);
            periodicPnl.add(d_dt, "wrap");
            periodicPnl.add(massPerTimeLbl);
            periodicPnl.add(d_massPerTime, "wrap");

            final CardLayout cardLayout = new CardLayout();
            guiPanel cardPnl = new guiPanel(cardLayout);
            // Panel and layout are kept together so unselect can switch to the empty card later.
            d_cards = new Pair(cardPnl, cardLayout);

            cardPnl.add(oncePnl, ONCE_CARD);
            cardPnl.add(periodicPnl, PERIODIC_CARD);
            cardPnl.add(new guiPanel(), NULL_CARD);

            // Each radio button shows its own card when it becomes selected. The window is then
            // packed on a later event-queue turn because the cards have different heights.
            Function<String, ItemListener> listenerFactory = cardName -> evt -> {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    cardLayout.show(cardPnl, cardName);
                    SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(this).pack());
                }
            };

            d_insertOnceBtn.addItemListener(listenerFactory.apply(ONCE_CARD));
            d_insertPerBtn.addItemListener(listenerFactory.apply(PERIODIC_CARD));

            gb = new GridBagHelper(this);
            gb.addRow(d_insertOnceBtn, d_insertPerBtn);
            gb.addFilledRow(cardPnl);
            gb.finalizeRows();

            // Periodic insertion is the initial choice, so its card is the one visible before any
            // load.
            d_insertPerBtn.setSelected(true);
        }

        /**
         * Used when the clouds mix insertion kinds. With neither button selected,
         * saveData(Collection) writes nothing about insertion.
         */
        public void unselect() {
            d_typeGroup.clearSelection();
            d_cards.v2.show(d_cards.v1, NULL_CARD);
            SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(this).pack());
        }

        /**
         * Mass per time is disabled only for a tracer; an unknown particle counts as not massless.
         * Mass per volume also needs volume geometry, and mixed geometry counts as having volume.
         * For example, a non-tracer particle on point clouds gives geom3d = false, so only mass
         * per volume is disabled.
         */
        public void updateEnabled(Property<Boolean> massless, Property<Boolean> geom3d) {
            d_massPerTimeGroup.setEnabled(!massless.orElse(false));
            d_massPerVolGroup.setEnabled(!massless.orElse(false) && geom3d.orElse(true));
        }

        private enum Type {
            ONCE, PERIODIC;

            /**
             * Anything that is not an InsertPeriodically counts as ONCE.
             */
            public static Type get(IInsertion insertion) {
                if (insertion instanceof InsertPeriodically) {
                    return Type.PERIODIC;
                } else {
                    return Type.ONCE;
                }
            }
        }

        /**
         * Switches a cloud's insertion kind. When the kind already matches, set returns early so
         * existing values survive; otherwise a default-constructed insertion of the new kind
         * replaces the old one.
         */
        private final AProp<Type> typeProp = new AProp<Type>() {
            @Override
            public Object get(PartCloud obj) {
                return Type.get(obj.getInsertion());
            }

            @Override
            public void set(PartCloud obj, Type prop) {
                if (prop == get(obj)) {
                    return;
                }

                IInsertion insertion;
                switch (prop) {
                case ONCE:
                    insertion = new InsertOnce();
                    break;
                case PERIODIC:
                    insertion = new InsertPeriodically();
                    break;
                default:
                    return;
                }

                obj.setInsertion(insertion);
            }
        };

        /**
         * get casts, so it is only valid for clouds whose insertion is InsertOnce. loadData calls
         * it only when every cloud is ONCE, and saveData sets the type before it.
         */
        private final AProp<UnitDouble> massPerVolProp = new AProp<UnitDouble>() {
            @Override
            public Object get(PartCloud obj) {
                return ((InsertOnce) obj.getInsertion()).massPerVolume;
            }

            @Override
            public void set(PartCloud obj, UnitDouble prop) {
                obj.setInsertion(new InsertOnce(prop));
            }
        };

        /**
         * set keeps the current interval and replaces only mass per time. The cast requires the
         * cloud to be periodic already, which is why saveData(Collection) writes typeProp first.
         */
        private final AProp<UnitDouble> massPerTimeProp = new AProp<UnitDouble>() {
            @Override
            public Object get(PartCloud obj) {
                return ((InsertPeriodically) obj.getInsertion()).massPerTime;
            }

            @Override
            public void set(PartCloud obj, UnitDouble prop) {
                obj.setInsertion(new InsertPeriodically(((InsertPeriodically) obj.getInsertion()).dt, prop));
            }
        };

        /**
         * The mirror of massPerTimeProp: set keeps the current mass per time and replaces the
         * interval.
         */
        private final AProp<UnitDouble> dtProp = new AProp<UnitDouble>() {
            @Override
            public Object get(PartCloud obj) {
                return ((InsertPeriodically) obj.getInsertion()).dt;
            }

            @Override
            public void set(PartCloud obj, UnitDouble prop) {
                obj.setInsertion(new InsertPeriodically(prop, ((InsertPeriodically) obj.getInsertion()).massPerTime));
            }
        };

        private final IObjectProp<PartCloud, ControlBridge> ctrlProp = ControlSelPnl.getControlProp(PartCloud.class);

        /**
         * Loads a single insertion without going through clouds. The control is only loaded for a
         * periodic insertion, and an insertion of neither class leaves the panel unchanged.
         */
        public void loadData(IInsertion insertion, ControlBridge control) {
            if (insertion instanceof InsertOnce) {
                InsertOnce ionce = (InsertOnce) insertion;
                d_insertOnceBtn.setSelected(true);
                d_massPerVol.setValue(ionce.massPerVolume);
            } else if (insertion instanceof InsertPeriodically) {
                InsertPeriodically iper = (InsertPeriodically) insertion;
                d_insertPerBtn.setSelected(true);
                d_dt.setValue(iper.dt);
                d_massPerTime.setValue(iper.massPerTime);
                d_controlPnl.load(Property.of(control));
            }
        }

        /**
         * Returns the insertion together with its control. The control is always null for a
         * one-time insertion. With neither button selected, an assertion fails if assertions are
         * enabled, and null is returned otherwise.
         */
        public Pair<IInsertion, ControlBridge> saveData() {
            if (d_insertOnceBtn.isSelected()) {
                return new Pair(new InsertOnce(d_massPerVol.getValue()), null);
            } else if (d_insertPerBtn.isSelected()) {
                return new Pair(new InsertPeriodically(d_dt.getValue(), d_massPerTime.getValue()), d_controlPnl.save().orElse(null));
            } else {
                assert false;
                return null;
            }
        }

        public void loadData(Collection<? extends PartCloud> objs) {
            // The control name source is updated with the loaded clouds before any control is
            // loaded.
            d_controlPnl.setNameSrc(d_nameSrc, objs);

            Property<Type> type = Composite.getProp(typeProp, objs);
            // Mixed kinds unselect the panel and leave the field contents as they were. For a
            // uniform kind, each field shows the shared value, or blank when the clouds differ.
            if (!type.isUniform()) {
                unselect();
            } else {
                switch (type.get()) {
                case ONCE:
                    d_insertOnceBtn.setSelected(true);

                    Property<UnitDouble> massPerVol = Composite.getProp(massPerVolProp, objs);
                    d_massPerVol.setValue(massPerVol.orElse(null));
                    break;
                case PERIODIC:
                    d_insertPerBtn.setSelected(true);

                    Property<UnitDouble> massPerTime = Composite.getProp(massPerTimeProp, objs);
                    d_massPerTime.setValue(massPerTime.orElse(null));

                    Property<UnitDouble> dt = Composite.getProp(dtProp, objs);
                    d_dt.setValue(dt.orElse(null));

                    d_controlPnl.load(Composite.getProp(ctrlProp, objs));

                    break;
                default:
                    break;
                }
            }
        }

        /**
         * typeProp is always written before the value adapters, because their set methods cast the
         * existing insertion. A one-time insertion also clears the control. When neither button is
         * selected, nothing is written and each cloud keeps its own insertion.
         */
        public void saveData(Collection<? extends PartCloud> objs) {
            if (d_insertOnceBtn.isSelected()) {
                Composite.setProp(typeProp, Property.of(Type.ONCE), objs);
                Composite.setProp(massPerVolProp, Property.ofNullable(d_massPerVol.getValue()), objs);
                Composite.setProp(ctrlProp, Property.of(null), objs);
            } else if (d_insertPerBtn.isSelected()) {
                Composite.setProp(typeProp, Property.of(Type.PERIODIC), objs);
                Composite.setProp(massPerTimeProp, Property.ofNullable(d_massPerTime.getValue()), objs);
                Composite.setProp(dtProp, Property.ofNullable(d_dt.getValue()), objs);
                Composite.setProp(ctrlProp, d_controlPnl.save(), objs);
            }
        }
    }

    /**
     * Chooses how a cloud's initial particle count is set: by density, as a count per cell with a
     * tri-state cell-centered flag, or as a constant. The density option applies only to clouds
     * with volume, so it is hidden for point geometry, and those clouds are skipped when density
     * is saved.
     */
    public static class DropletCountPanel extends guiPanel {
        private static final long serialVersionUID = 4753295072047403454L;

        private final guiRadioButton d_densityRB;
        private final guiRadioButton d_constantRB;
        private final guiRadioButton d_cellDensityRB;

        private final ValueField<Integer> d_constant;
        private final ValueField<UnitDouble> d_density;
        private final ValueField<Integer> d_cellDensity;
        private final guiMultiStateCheckBox d_cellCenteredCB;

        private final ButtonGroup d_group;

        /**
         * The clouds from the last loadData(Collection), kept so validateData can check them
         * against the save filter.
         */
        private Collection<? extends PartCloud> d_loadedObjs = Collections.EMPTY_LIST;

        public DropletCountPanel(boolean emptyAllowed) {
            setLayout(new GridBagLayout());

            d_densityRB = new guiRadioButton(Intl.intl("Density") + ":");
            d_cellDensityRB = new guiRadioButton(Intl.intl("Particles/cell:"));
            d_constantRB = new guiRadioButton(Intl.intl("Constant") + ":");
            d_densityRB.setSelected(true);

            d_density = ValueFields.udFld(10.0, SIUS.unit(UnitSystem.DROPLET_DENSITY), UnitSystem.getSource(UnitSystem.DROPLET_DENSITY));
            d_cellDensity = ValueFields.intFld(1);
            d_cellCenteredCB = new guiMultiStateCheckBox(Intl.intl("Cell-centered"));
            d_constant = ValueFields.intFld();

            d_cellDensity.setNullAllowed(emptyAllowed);
            d_constant.setNullAllowed(emptyAllowed);
            d_density.setNullAllowed(emptyAllowed);

            d_group = guiUtil.group(d_densityRB, d_cellDensityRB, d_constantRB);

            LinkStatus.link(d_densityRB, d_density);
            LinkStatus.link(d_constantRB, d_constant);
            LinkStatus.link(d_cellDensityRB, d_cellDensity, d_cellCenteredCB);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(d_densityRB, d_density, 0);
            gb.addRow(d_cellDensityRB, d_cellDensity, d_cellCenteredCB, 0);
            gb.addRow(d_constantRB, d_constant, 0);
            gb.finalizeRows();
            // These values from default-constructed domain counts replace the initial values given
            // to the fields above.
            d_density.setValue(new DropDensityCount().d_density);
            d_constant.setValue(new ConstDropletCount().d_dropCount);
            d_cellDensity.setValue(new PerCellCount().partPerCell);
            d_cellCenteredCB.setSelected(new PerCellCount().cellCentered);
        }

        public void unselect() {
            d_group.clearSelection();
        }

        /**
         * Only geometry matters here; the massless argument is not used. Work is done only when
         * visibility actually changes. If density was selected while hiding it, the constant
         * option is selected instead so the selection never rests on a hidden button.
         */
        public void updateEnabled(Property<Boolean> massless, Property<Boolean> geom3d) {
            boolean showDensity = geom3d.orElse(true);

            if (showDensity != d_densityRB.isVisible()) {
                d_densityRB.setVisible(showDensity);
                d_density.setVisible(showDensity);
                if (!showDensity && d_densityRB.isSelected()) {
                    d_constantRB.setSelected(true);
                }
                SwingUtilities.invokeLater(() -> SwingUtilities.getWindowAncestor(this).pack());
            }
        }

        private enum Type {
            DENSITY, CONSTANT, CELL_DENSITY;

            /**
             * Returns null for a count class outside the three known types.
             */
            public static Type get(IDropletCount count) {
                if (count instanceof DropDensityCount) {
                    return DENSITY;
                } else if (count instanceof ConstDropletCount) {
                    return CONSTANT;
                } else if (count instanceof PerCellCount) {
                    return CELL_DENSITY;
                } else {
                    return null;
                }
            }

            public boolean isType(IDropletCount count) {
                return get(count) == this;
            }

            public Predicate<PartCloud> getFilter() {
                return obj -> isType(obj.getInitDrops());
            }

        }

        /**
         * get maps an unknown count class to Composite.NOT_SUPPORTED instead of null. set returns
         * early when the type already matches, keeping existing values, and otherwise installs a
         * default-constructed count of the chosen type.
         */
        private AProp<Type> typeProp = new AProp<Type>() {
            @Override
            public Object get(PartCloud obj) {
                IDropletCount count = obj.getInitDrops();
                Type type = Type.get(count);
                return type == null ? Composite.NOT_SUPPORTED : type;
            }

            @Override
            public void set(PartCloud obj, Type prop) {
                if (prop == get(obj)) {
                    return;
                }

                IDropletCount count;
                switch (prop) {
                case DENSITY:
                    count = new DropDensityCount();
                    break;
                case CONSTANT:
                    count = new ConstDropletCount();
                    break;
                case CELL_DENSITY:
                    count = new PerCellCount();
                    break;
                default:
                    return;
                }

                obj.setInitDrops(count);
            }
        };

        /**
         * The casts in these adapters require the matching count type. saveData sets typeProp
         * first, and loadData reads them only after the type is found to be uniform.
         */
        private AProp<Integer> constCountProp = new AProp<Integer>() {
            @Override
            public Object get(PartCloud obj) {
                return ((ConstDropletCount) obj.getInitDrops()).d_dropCount;
            }

            @Override
            public void set(PartCloud obj, Integer prop) {
                obj.setInitDrops(new ConstDropletCount(prop));
            }
        };

        private AProp<UnitDouble> densityProp = new AProp<UnitDouble>() {
            @Override
            public Object get(PartCloud obj) {
                return ((DropDensityCount) obj.getInitDrops()).d_density;
            }

            @Override
            public void set(PartCloud obj, UnitDouble prop) {
                obj.setInitDrops(new DropDensityCount(prop));
            }
        };

        private AProp<Integer> perCellProp = new AProp<Integer>() {
            @Override
            public Object get(PartCloud obj) {
                return ((PerCellCount) obj.getInitDrops()).partPerCell;
            }

            @Override
            public void set(PartCloud obj, Integer prop) {
                // Keeps the current cell-centered flag and replaces only the count per cell.
                obj.setInitDrops(new PerCellCount(prop, ((PerCellCount) obj.getInitDrops()).cellCentered));
            }
        };

        private AProp<Boolean> cellCenteredProp = new AProp<Boolean>() {
            @Override
            public Object get(PartCloud obj) {
                return ((PerCellCount) obj.getInitDrops()).cellCentered;
            }

            @Override
            public void set(PartCloud obj, Boolean prop) {
                // Keeps the current count per cell and replaces only the flag.
                obj.setInitDrops(new PerCellCount(((PerCellCount) obj.getInitDrops()).partPerCell, prop));
            }
        };

        public void loadData(Collection<? extends PartCloud> objs) {
            Property<Type> type = Composite.getProp(typeProp, objs);

            // Mixed count types clear the radio selection and leave the fields unchanged.
            if (!type.isUniform()) {
                unselect();
            } else {
                switch (type.get()) {
                case DENSITY:
                    d_densityRB.setSelected(true);
                    Property<UnitDouble> density = Composite.getProp(densityProp, objs);
                    d_density.setValue(density.orElse(null));
                    break;
                case CONSTANT:
                    d_constantRB.setSelected(true);

                    // The filter passes only clouds whose count is of this type to getProp.
                    Property<Integer> constCount = Composite.getProp(constCountProp, objs, Type.CONSTANT.getFilter());
                    d_constant.setValue(constCount.orElse(null));
                    break;
                case CELL_DENSITY:
                    d_cellDensityRB.setSelected(true);
                    Property<Integer> perCellCount = Composite.getProp(perCellProp, objs, Type.CELL_DENSITY.getFilter());
                    d_cellDensity.setValue(perCellCount.orElse(null));

                    Property<Boolean> cellCentered = Composite.getProp(cellCenteredProp, objs, Type.CELL_DENSITY.getFilter());
                    // When the clouds disagree on cell-centering, the checkbox shows its
                    // indeterminate state instead of picking a value.
                    if (!cellCentered.isUniform()) {
                        d_cellCenteredCB.setState(guiMultiStateCheckBox.INDETERMINATE);
                    } else {
                        d_cellCenteredCB.setSelected(cellCentered.get());
                    }
                    break;
                default:
                    break;
                }
            }

            d_loadedObjs = objs;
        }

        /** Loads data from a property. */
        public void loadData(Property<IDropletCount> droplet) {
            if (!droplet.isUniform()) {
                unselect();
            } else if (droplet.get() instanceof DropDensityCount) {
                d_densityRB.setSelected(true);
                d_density.setValue(((DropDensityCount) droplet.get()).d_density);
            } else if (droplet.get() instanceof ConstDropletCount) {
                d_constantRB.setSelected(true);
                d_constant.setValue(((ConstDropletCount) droplet.get()).getNumDrops(null));
            } else if (droplet.get() instanceof PerCellCount) {
                PerCellCount pc = (PerCellCount) droplet.get();
                d_cellDensityRB.setSelected(true);
                d_cellDensity.setValue(pc.partPerCell);
                d_cellCenteredCB.setSelected(pc.cellCentered);
            }
        }

        public void saveData(Collection<? extends PartCloud> objs) {
            //only objects accepted by the save filter are updated
            objs = theUtil.filter(objs, getSaveFilter());
            if (d_densityRB.isSelected()) {
                // The type is written before the value, because the value adapters cast the
                // cloud's existing count.
                Composite.setProperty(typeProp, Type.DENSITY, objs);
                Composite.setProp(densityProp, Property.ofNullable(d_density.getValue()), objs);
            } else if (d_constantRB.isSelected()) {
                Composite.setProperty(typeProp, Type.CONSTANT, objs);
                Composite.setProp(constCountProp, Property.ofNullable(d_constant.getValue()), objs);
            } else if (d_cellDensityRB.isSelected()) {
                Composite.setProperty(typeProp, Type.CELL_DENSITY, objs);
                Composite.setProp(perCellProp, Property.ofNullable(d_cellDensity.getValue()), objs);
                // An indeterminate checkbox is passed on as non-uniform instead of being read as
                // unchecked.
                Property<Boolean> cellCentered = d_cellCenteredCB.getState() == guiMultiStateCheckBox.INDETERMINATE? Property.nonUniform():
                    Property.of(d_cellCenteredCB.isSelected());
                Composite.setProp(cellCenteredProp, cellCentered, objs);
            }
        }

        /**
         * Excludes point-geometry clouds only while density is selected; every other mode accepts
         * all clouds.
         */
        public Predicate<PartCloud> getSaveFilter() {
            if (d_densityRB.isSelected()) {
                return obj -> !(obj.getGeom().getLocalGeom() instanceof Point);
            } else {
                return Predicates.alwaysTrue();
            }
        }

        /**
         * Builds a count from the field values. With no button selected, the result is
         * non-uniform.
         */
        public Property<IDropletCount> saveData() {
            if (d_densityRB.isSelected()) {
                return Property.of(new DropDensityCount(d_density.getValue()));
            } else if (d_constantRB.isSelected()) {
                return Property.of(new ConstDropletCount(d_constant.getValue()));
            } else if (d_cellDensityRB.isSelected()) {
                return Property.of(new PerCellCount(d_cellDensity.getValue(), d_cellCenteredCB.isSelected()));
            } else {
                return Property.nonUniform();
            }
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            if (!d_loadedObjs.stream().allMatch(getSaveFilter()) && showWarn) {
                String msg = Intl.intl("Some objects in the selection have point-geometry specified. Only\n"
                                     + "those with non-point geometry will have their particle count updated.");
                int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
                                                           msg,
                                                           Intl.intl("Point Geometry"),
                                                           JOptionPane.OK_CANCEL_OPTION);
                if (option != JOptionPane.OK_OPTION) return false;
            }

            return true;
        }
    }

    /**
     * Fixes the object class to PartCloud so the adapters above only supply get and set.
     */
    private static abstract class AProp<PropT> extends AObjectProp<PartCloud, PropT> {
        public AProp() {
            super(PartCloud.class);
        }
    }
}
