package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.reaction.Reaction;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.fds.v6.PredefSpeciesLoader;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Task;

/**
 * List of the species used in the model.
 */
public class ExSpecList extends Composite<ExSpec> 
    {
    /**
     * Version tag for Java serialization of this list; changing it makes previously saved streams
     * fail to deserialize.
     */
    static final long serialVersionUID = 1;
    /** enumeration of predefined Fire Dynamics Simulator species */
    public static enum Predefined {
        AIR ("AIR", "air"),
        /** this species has no chemical formula */
        PRODUCTS ("PRODUCTS", "products"),
        CARBON_DIOXIDE ("CARBON DIOXIDE", "CO2"),
        CARBON_MONOXIDE ("CARBON MONOXIDE", "CO"),
        HYDROGEN_CYANIDE ("HYDROGEN CYANIDE", "HCN"),
        NITROGEN ("NITROGEN", "N2"),
        OXYGEN ("OXYGEN", "O2"),
        SOOT ("SOOT", "C"),
        WATER_VAPOR ("WATER VAPOR", "H2O"),
        ;

        public final ExSpec spec;
        /**
         * The FDS id doubles as the species name, so PREDEFINED keys and lookups by name use these
         * upper-case ids with spaces.
         */
        private Predefined(String id, String formula) {
            String name = id;
            this.spec = new ExSpec(name, ExSpec.TYPE_PREDEFINED);
            // AIR and PRODUCTS get type 5 and no chemical formula; every other entry gets the
            // formula passed in.
            if (id.equals("AIR") || id.equals("PRODUCTS")) {
                spec.setType(ExSpec.TYPE_PREDEFINED_LUMPED);
            } else {
                spec.setChemFormula(formula);
            }
        }

        public String getName() { return spec.getName(); }
    }

    /**
     * Insertion order follows the enum, then the loaded table, so the enum's species always come
     * first when iterating.
     */
    public static final Map<String, ExSpec> PREDEFINED = new LinkedHashMap<>();
    static {
        for (Predefined predef : Predefined.values()) {
            PREDEFINED.put(predef.spec.getName(), predef.spec);
        }

        // copy any additional species from the loaded table to PREDEFINED
        for (ExSpec specFromTable : PredefSpeciesLoader.getSpecies()) {
            // putIfAbsent keeps the enum's instance when the table has a species of the same name;
            // table entries only fill in names not already present.
            PREDEFINED.putIfAbsent(specFromTable.getName(), specFromTable);
        }
    }

    /** RadCal radiative properties are available for the
     * following species, anything else must be approximated w/ one of these. */
    public static final String[] RADCAL_SPECS = {
        ExSpecList.RC_CARBON_DIOXIDE, ExSpecList.RC_CARBON_MONOXIDE, ExSpecList.RC_ETHANE, ExSpecList.RC_ETHYLENE, ExSpecList.RC_MMA,
        ExSpecList.RC_METHANE, ExSpecList.RC_METHANOL, ExSpecList.RC_N_HEPTANE, ExSpecList.RC_PROPANE, ExSpecList.RC_PROPYLENE, ExSpecList.RC_SOOT,
        ExSpecList.RC_TOLUENE, ExSpecList.RC_WATER_VAPOR
        };
    
    /**
     * Component names of the lumped AIR species; addAirSpecs adds one species for each, in this
     * order.
     */
    public static final List<String> LUMPED_AIR_COMPS;
    static {
        // TODO: use values from presets
        LUMPED_AIR_COMPS = new ArrayList<>();
        LUMPED_AIR_COMPS.add(Predefined.NITROGEN.getName());
        LUMPED_AIR_COMPS.add(Predefined.OXYGEN.getName());
        LUMPED_AIR_COMPS.add(Predefined.CARBON_DIOXIDE.getName());
        LUMPED_AIR_COMPS.add(Predefined.WATER_VAPOR.getName());
    }

    /**
     * Component names of the lumped PRODUCTS species; NITROGEN, CARBON DIOXIDE and WATER VAPOR
     * also appear in the air list.
     */
    public static final List<String> LUMPED_PRODUCT_COMPS;
    static {
        // TODO: use values from presets
        LUMPED_PRODUCT_COMPS = new ArrayList<>();
        LUMPED_PRODUCT_COMPS.add(Predefined.CARBON_DIOXIDE.getName());
        LUMPED_PRODUCT_COMPS.add(Predefined.WATER_VAPOR.getName());
        LUMPED_PRODUCT_COMPS.add(Predefined.CARBON_MONOXIDE.getName());
        LUMPED_PRODUCT_COMPS.add(Predefined.SOOT.getName());
        LUMPED_PRODUCT_COMPS.add(Predefined.NITROGEN.getName());
        LUMPED_PRODUCT_COMPS.add(Predefined.HYDROGEN_CYANIDE.getName());
    }
    
    /**
     * Names that get and find resolve to the default fuel when no species has that name;
     * readObject fills this in for streams that lack it.
     */
    @Deprecated private Collection<String> d_reacDefAlias = new ArrayList<>();

    public static final String RC_CARBON_DIOXIDE = "CARBON DIOXIDE";
    /**
     * Like RC_CARBON_DIOXIDE and RC_WATER_VAPOR, this one uses a space, so it matches the
     * predefined name "CARBON MONOXIDE".
     */
    public static final String RC_CARBON_MONOXIDE = "CARBON MONOXIDE";
    public static final String RC_ETHANE = "ETHANE";
    public static final String RC_ETHYLENE = "ETHYLENE";
    public static final String RC_MMA = "MMA";
    public static final String RC_METHANE = "METHANE";
    public static final String RC_METHANOL = "METHANOL";
    public static final String RC_N_HEPTANE = "N-HEPTANE";
    public static final String RC_PROPANE = "PROPANE";
    public static final String RC_PROPYLENE = "PROPYLENE";
    public static final String RC_SOOT = "SOOT";
    public static final String RC_TOLUENE = "TOLUENE";
    public static final String RC_WATER_VAPOR = "WATER VAPOR";

    
    public ExSpecList() {
        this(Intl.intl("Species"));
    }
    public ExSpecList(String name) {
        super(name, ExSpec.class);
    }
    /** Returns a sorted list of the predefined species names not yet in this list */
    public List<String> getPredefinedSpeciesNamesFree() {
        List<String> names = new ArrayList<String>(PREDEFINED.keySet());
        for (ExSpec es : flatten()) {
            String name = es.getName();
            if (names.contains(name)) names.remove(name);
        }
        Collections.sort(names);
        return names;
    }
    public static boolean isPredefinedSpecies(String id) {
        return(PREDEFINED.containsKey(id));
    }

    /** If a species is found in PREDEFINED with the same name, compares their properties,
     * returning true if they match. */
    public static boolean equalsPredefinedSpecies(ExSpec spec) {
        if (!isPredefinedSpecies(spec.getName())) { return false; }
        ExSpec predefSpec = getPredefinedSpecies(spec.getName());
        return spec.getMolecularWeight().equals(predefSpec.getMolecularWeight())
                && spec.getMassFrac0() == predefSpec.getMassFrac0()
                && spec.getPrimParams().equals(predefSpec.getPrimParams())
                && spec.getCustomFDSProps().equals(predefSpec.getCustomFDSProps())
                ;
    }

    /**
     * True for AIR, PRODUCTS and any lumped component, whether or not the species is in this list.
     */
    public static boolean isImplicitSpecies(String id) {
        return(id.equals("AIR")
            || id.equals("PRODUCTS")
            || LUMPED_AIR_COMPS.contains(id)
            || LUMPED_PRODUCT_COMPS.contains(id));
        }
    public static ExSpec getPredefinedSpecies(String id) {
        // Checked only when assertions are on; otherwise an unknown id returns null.
        assert isPredefinedSpecies(id);
        return PREDEFINED.get(id);
        }
    /**
     * Returns the shared static array, so a caller that writes into it changes it for every user.
     */
    public static String[] getRadCalSurrogates() { return RADCAL_SPECS; }
    public static boolean isRadCalSpecies(String id) {
        for (String spec : RADCAL_SPECS) {
            if (id.equals(spec)) { return true; }
        }
        return false;
    }
    /**
     * Species in this list come first, then the predefined instances not already contained, as
     * judged by ExSpec.equals.
     */
    public List<ExSpec> getAllNamedSpecs() {
        List<ExSpec> specs = new ArrayList<>(flatten());
        for (ExSpec predefSpec : PREDEFINED.values()) {
            if (!specs.contains(predefSpec)) {specs.add(predefSpec);}
        }
        return specs;
    }

    /** @return the first species of fuel type, or null if there is none */
    @Deprecated 
    public ExSpec getDefaultFuel() {
        for (ExSpec spec : flatten()) {
            // Type 4 is the type given to every fuel this class creates.
            if (spec.getType() == ExSpec.TYPE_REAC_FUEL) { return spec; }
        }
        return null;
    }

    /** reaction fuel named "reac name"_fuel, added to species list only if addToMgr is set */
    public ExSpec generateFuelForReaction(Reaction reac, boolean addToMgr) {
        String fuelName = reac.getName() + Intl.intl("_fuel");
        return generateFuelForReaction(reac, fuelName, addToMgr);
    }
    /** reaction fuel with the given name, added to species list only if addToMgr is set */
    public ExSpec generateFuelForReaction(Reaction reac, String specName, boolean addToMgr) {
        ExSpec fuelSpecies = new ExSpec(specName, ExSpec.TYPE_REAC_FUEL);
        fuelSpecies.setReactionForFuel(reac);
        reac.setFuel(fuelSpecies);
        if (addToMgr) { add(fuelSpecies); }
        return fuelSpecies;
    }
    /** adds a new fuel species with name "reacName"_fuel, of FUEL type */
    public ExSpec generateFuelForReactionName(String reacName) {
        String fuelName = reacName + Intl.intl("_fuel");
        ExSpec fuelSpecies = new ExSpec(fuelName, ExSpec.TYPE_REAC_FUEL);
        add(fuelSpecies);
        return fuelSpecies;
    }
    /** adds a new fuel species with the given name, of FUEL type */
    public ExSpec generateFuelPrescribedName(String specName) {
        ExSpec fuelSpecies = new ExSpec(specName, ExSpec.TYPE_REAC_FUEL);
        add(fuelSpecies);
        return fuelSpecies;
    }

    @Override 
    public ExSpec get(String name) {
        ExSpec spec = super.get(name);
        if (spec == null && isReacDefaultAlias(name)) {
            return getDefaultFuel(true);
        } else {
            return spec;
        }
    }
    /** Adds implicit Air and Products species */
    public void addDefaults() {
            addImplicitSpecs();
    }
    public Collection<ExSpec> getInitialFractions() {
        List<ExSpec> initSpecs = new ArrayList<>();
        for (ExSpec spec : flatten()) { if (spec.getMassFrac0() > 0) initSpecs.add(spec); }
        return(initSpecs);
        }

    /** Adds the air and products species along with their lumped components */
    public void addImplicitSpecs() {
            addAirSpecs();
            addProductSpecs();
    }
    public void addAirSpecs() {
        // Each species is a new ExSpec built from the shared predefined instance, so PREDEFINED
        // entries are never added to a list themselves.
        addDefault(new ExSpec(getPredefinedSpecies("AIR")));
        for (String specName : LUMPED_AIR_COMPS) {
            addDefault(new ExSpec(getPredefinedSpecies(specName)));
        }
    }
    public void addProductSpecs() {
        addDefault(new ExSpec(getPredefinedSpecies("PRODUCTS")));
        for (String specName : LUMPED_PRODUCT_COMPS) {
            addDefault(new ExSpec(getPredefinedSpecies(specName)));
        }
    }

    /** Looks for the named obj of the type specified; falls back to the
     * default fuel (not added to the list) if the name is a default fuel alias. */
    @Override 
    public<T extends IPyroObject> T find(String name, Class<T> type, boolean deep) {
        T spec = super.find(name, type, deep);
        // Falls back only when the requested type accepts ExSpec; the fuel found or made here is
        // never added to a list.
        if (spec == null && type.isAssignableFrom(ExSpec.class) && isReacDefaultAlias(name)) {
            return (T)getDefaultFuel(false);
        } else {
            return spec;
        }
    }

    /** @return undoable task to alter the background species */
    public Task taskSetBackgroundSpecies(final ExSpec spec) {
        // Records the background species when the task is created, not when it runs, so undo
        // restores the state from that moment.
        final ExSpec background = getBackgroundSpecies();
        return new AUndoableTask() {
            public void undo(){
                // Updates are paused so that listeners see one change rather than the intermediate
                // state with no background species.
                pauseUpdates();
                if (spec != null) spec.setIsBackgroundSpec(false);
                if (background != null) background.setIsBackgroundSpec(true);
                resumeUpdates();
                }
            public void run() {
                pauseUpdates();
                if (background != null) background.setIsBackgroundSpec(false);
                if (spec != null) spec.setIsBackgroundSpec(true);
                resumeUpdates();
                }
            };
        }
    public ExSpec getBackgroundSpecies() {
        for (ExSpec spec : flatten()) {
            if (spec.isBackgroundSpec()) { return spec; }
        }
        return null;
    }
    /**
     * At most one species is flagged as background; a null argument just clears the current one.
     */
    public void setBackgroundSpecies(ExSpec spec) {
        ExSpec background = getBackgroundSpecies();
        if (background != null) background.setIsBackgroundSpec(false);
        if (spec != null) spec.setIsBackgroundSpec(true);
    }


    /* -- static methods, help with default species -- */
    
    /* returns the existing default fuel, or creates one named from REAC_FUEL */
    @Deprecated public static ExSpec getDefaultFuel(boolean addToDomain) {
        // Works on the global app's current model, not on any particular instance.
        PyroMod pyMod = EltaBex.getApp().getMediator(); //global app & current domain
        return getDefaultFuel(pyMod.getExSpecList(), pyMod.getNames(ExSpec.class), addToDomain);
    }
    @Deprecated static public ExSpec getDefaultFuel(ExSpecList specList, NameGenerator ng, boolean addToDomain) {
        // An existing type-4 species is returned as it is. Otherwise REAC_FUEL is made unique
        // through the name generator, and it becomes a deprecated alias only if it is added.
        if (specList.getDefaultFuel() != null) {
            return specList.getDefaultFuel();
        } else {
            String fuelName = "REAC_FUEL";
            fuelName = ng.generateValidName(fuelName);
            ExSpec reacFuel = new ExSpec(fuelName, ExSpec.TYPE_REAC_FUEL);
            if (addToDomain) {
                specList.add(reacFuel);
                specList.setReacDefaultAlias(fuelName);
            }
            return reacFuel;
            
        }
    }

    @Deprecated public void setReacDefaultAlias(String alias) { 
        d_reacDefAlias.add(alias);
        }
    @Deprecated public boolean isReacDefaultAlias(String alias) {
        return d_reacDefAlias.contains(alias);
    }

    /** restores previous REAC FUEL */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Runs before defaultReadObject, so this field is still null here. Presumably every stream
        // is then assumed to use the REAC_FUEL alias; defaultReadObject overwrites it if the
        // stream holds the field.
        if (d_reacDefAlias == null) {
            d_reacDefAlias = new ArrayList<>();
            d_reacDefAlias.add("REAC_FUEL");
        }
        // Streams from version 141 or earlier also get the implicit air and product species added
        // before the saved state is read.
        if (in instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)in).getVersion() < 141) {
            addDefaults();
        }
        in.defaultReadObject();
	}

    }
