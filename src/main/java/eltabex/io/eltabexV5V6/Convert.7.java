package eltabex.io.eltabexV5V6;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.PersList;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.evac.Corr;
import eltabex.legacy_2012_1.domain.evac.Door;
import eltabex.legacy_2012_1.domain.evac.Entr;
import eltabex.legacy_2012_1.domain.evac.Evac;
import eltabex.legacy_2012_1.domain.evac.Evho;
import eltabex.legacy_2012_1.domain.evac.Evss;
import eltabex.legacy_2012_1.domain.evac.Exit;
import eltabex.legacy_2012_1.domain.evac.Pers;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class Convert
{
    private WarningReport<Warning> d_warnings;
    private Map<NamedPyroObject, eltabex.domain.NamedPyroObject> d_evacMap;

    /*
     * Converts a legacy Species into a v6 species
     * 
     * @param legacy The species to convert
     * 
     * @return the new species
     */
    private eltabex.domain.ExSpec fromLegacySpecies(ExSpec legacy)
    {
        // A null legacy species yields null, and no warning is added.
        if (legacy == null)
            return null;

        eltabex.domain.ExSpec newSpec = null;

        Map<String, String> customFDSProps = new HashMap<String, String>();

        // Start with the base species
        if (eltabex.legacy_2012_1.domain.ExSpecList.isPredefinedSpecies(legacy
                .getName()))
        {
            newSpec = new eltabex.domain.ExSpec(ExSpecList
                    .getPredefinedSpecies(legacy.getName()));
            // Type 0 marks a species built from a predefined entry. The custom branch below uses
            // type 1.
            newSpec.setType(0);
        } else
        {
            newSpec = new eltabex.domain.ExSpec(legacy.getName(), 1);
            newSpec.setMolecularWeight(ConvertUtil.c(legacy.getMolWt()));
            // DNS type 1 carries Lennard-Jones sigma and epsilon/k, and type 2 carries diffusivity
            // and viscosity. Any other type sets neither group, leaving the new species' own
            // defaults in place.
            if (legacy.getDNSType() == 1) // sigma & epsilon
            {
                newSpec.getPrimParams().setSigmaLJ(
                        legacy.getSigma().getValueNoUnit(), true);
                newSpec.getPrimParams().setEpsilonKLJ(
                        legacy.getEpsilonK().getValueNoUnit(), true);
            } else if (legacy.getDNSType() == 2) // diffusivity+viscosity
            {
                newSpec.getPrimParams()
                        .setDiffusivity(
                                Variant.constant(ConvertUtil.c(legacy
                                        .getDiffusivity())));
                newSpec.getPrimParams().setViscosity(
                        Variant.constant(ConvertUtil.c(legacy.getViscosity())));
                // Add a warning
                d_warnings
                        .addWarning(new Warning(
                                Intl.intl("Meaning of FDS5 parameter CONDUCTIVITY has changed."),
                                String.format(
                                        Intl.intl("Conductivity dropped from species %s"),
                                        newSpec.getName())));
            }
        }
        newSpec.setFYI(legacy.getFYI());
        newSpec.setMassFrac0(legacy.getMassFrac0());

        // Absorbing non-predefined species get a default RADCAL surrogate
        if (legacy.getAbsorb() && !ExSpecList.isPredefinedSpecies(legacy.getName()))
        {
            d_warnings.addWarning(new Warning(Intl.intl("FDS5 parameter ABSORBING removed."),String.format(Intl.intl("Default RADCAL_ID, METHANE, added to species %s"),newSpec.getName())));
            newSpec.getPrimParams().setRadCalSurrogate("METHANE");
        }

        // Handle any custom FDS properties
        FDSRecordSpec specSpec = (FDSRecordSpec) FDS6Const.getRecordSpecs().get("SPEC");
        // Mass extinction coefficient is kept only when it is present and differs from the FDS6
        // SPEC default. It is then stored as a raw custom FDS property, in the value without
        // units, so it is still written out even though it is no longer edited directly.
        if (legacy.getMassExtinctionCoeff() != null && !specSpec.isDefault("MASS_EXTINCTION_COEFFICIENT", legacy.getMassExtinctionCoeff()))
        {
            customFDSProps.put("MASS_EXTINCTION_COEFFICIENT", Double.toString(legacy.getMassExtinctionCoeff().getValueNoUnit()));
            d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Mass Extinction Coefficient."), String.format(Intl.intl("%s moved to %s Advanced Parameters."), "MASS_EXTINCTION_COEFFICIENT", newSpec.getName())));
        }
        
        // This is always called, even when no custom properties were collected, so an empty map is
        // passed in that case.
        newSpec.setCustomFDSProps(CustomFDSProps.get(customFDSProps));

        // Put in deferred loader
        makeAvailableForDelayLoad(newSpec, legacy);

        return newSpec;
    }

    /**
     * Handles a legacy HVAC list; its contents are not converted.
     * 
     * @param legacy
     *            The HVAC list to convert
     * 
     * @param newList
     *            The new HVAC list
     * 
     * @return the new list, unchanged.
     */
    private HvacList fromLegacyHvacList(eltabex.legacy_2012_1.domain.hvac.HvacList legacy,
            HvacList newList)
    {
        // HVAC is ignored, with a warning if there was any
        if (!legacy.flatten().isEmpty())
        {
            String warning = Intl.intl("HVAC objects from EltaBex 2012 are not supported.");
            String action = Intl.intl("Skipping all EltaBex 2012 HVAC objects.");
            this.d_warnings.addWarning(new Warning(warning, action));
        }

        return newList;
    }

    /**
     * Converts a legacy pers list into a v6 pers list.
     * 
     * @param legacy
     *            The pers list to convert
     * 
     * @param newList
     *            The new pers list to which we should give new pers
     * 
     * @return the new version completely populated.
     */
    private PersList fromLegacy(eltabex.legacy_2012_1.domain.evac.PersList legacy,
            PersList newList)
    {
        // Add each pers instance or pers list
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            // Composite members are assumed to be sub-lists of the same legacy type. The cast
            // fails if a composite of another kind appears.
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.PersList oldSubComp = (eltabex.legacy_2012_1.domain.evac.PersList) legObj;
                PersList newSubComp = new PersList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new pers
                Pers legPers = (Pers) legObj;
                eltabex.domain.evac.Pers newPers = new eltabex.domain.evac.Pers(legPers
                        .getName());
                assert newPers != null;

                // Put it in the list
                newList.add(newPers);
                
                // Keep track of old
                d_evacMap.put(legPers, newPers);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy exit list into a v6 exit list.
     * 
     * @param legacy
     *            The exit list to convert
     * 
     * @param newList
     *            The new exit list to which we should give new exits
     * 
     * @return the new version completely populated.
     */
    private ExitList fromLegacy(eltabex.legacy_2012_1.domain.evac.ExitList legacy,
            ExitList newList)
    {
        // Add each Exit instance or exit list
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.ExitList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.ExitList) legObj;
                ExitList newSubComp = new ExitList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new exit
                Exit legExit = (Exit) legObj;
                eltabex.domain.evac.Exit newExit = new eltabex.domain.evac.Exit(
                        legExit.getName());
                assert newExit != null;

                // Put it in the list
                newList.add(newExit);
                
                // Keep track of old
                d_evacMap.put(legExit, newExit);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy evac list into a v6 evac list.
     * 
     * @param legacy
     *            The evac list to convert
     * 
     * @param newList
     *            The new evac list to which we should give new evacs
     * 
     * @return the new version completely populated.
     */
    private EvacList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvacList legacy,
            EvacList newList)
    {
        // Add each Evac instance or evac list
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.EvacList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.EvacList) legObj;
                EvacList newSubComp = new EvacList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new evac
                Evac legEvac = (Evac) legObj;
                // The second Evac constructor argument is passed as null, and nothing in this
                // method sets it afterwards.
                eltabex.domain.evac.Evac newEvac = new eltabex.domain.evac.Evac(
                        legEvac.getName(), null);
                assert newEvac != null;

                // Put it in the list
                newList.add(newEvac);
                
                // Keep track of old
                d_evacMap.put(legEvac, newEvac);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy entr list into a v6 entr list.
     * 
     * @param legacy
     *            The entr list to convert
     * 
     * @param newList
     *            The new entr list to which we should give new entrs
     * 
     * @return the new version completely populated.
     */
    private EntrList fromLegacy(eltabex.legacy_2012_1.domain.evac.EntrList legacy,
            EntrList newList)
    {
        // Add each Entr instance or entr list
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.EntrList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.EntrList) legObj;
                EntrList newSubComp = new EntrList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new entr
                Entr legEntr = (Entr) legObj;
                eltabex.domain.evac.Entr newEntr = new eltabex.domain.evac.Entr(
                        legEntr.getName());
                assert newEntr != null;

                // Put it in the list
                newList.add(newEntr);
                
                // Keep track of old
                d_evacMap.put(legEntr, newEntr);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy evho list into a v6 evho list.
     * 
     * @param legacy
     *            The evho list to convert
     * 
     * @param newList
     *            The new evho list to which we should give new evhos
     * 
     * @return the new version completely populated.
     */
    private EvhoList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvhoList legacy,
            EvhoList newList)
    {
        // Add each Evho instance or evho list
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.EvhoList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.EvhoList) legObj;
                EvhoList newSubComp = new EvhoList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new evho
                Evho legEvho = (Evho) legObj;
                eltabex.domain.evac.Evho newEvho = new eltabex.domain.evac.Evho(
                        legEvho.getName());
                assert newEvho != null;

                // Put it in the list
                newList.add(newEvho);
                
                // Keep track of old
                d_evacMap.put(legEvho, newEvho);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy corr list into a v6 corr list.
     * 
     * @param legacy
     *            The corr list to convert
     * 
     * @param newList
     *            The new corr list to which we should give new corrs
     * 
     * @return the new version completely populated.
     */
    private CorrList fromLegacy(eltabex.legacy_2012_1.domain.evac.CorrList legacy,
            CorrList newList)
    {
        // Add each Corr instance or corr list
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.CorrList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.CorrList) legObj;
                CorrList newSubComp = new CorrList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new corr
                Corr legCorr = (Corr) legObj;
                eltabex.domain.evac.Corr newCorr = new eltabex.domain.evac.Corr(
                        legCorr.getName());
                assert newCorr != null;

                // Put it in the list
                newList.add(newCorr);
                
                // Keep track of old
                d_evacMap.put(legCorr, newCorr);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy evss list into a v6 evss list.
     * 
     * @param legacy
     *            The evss list to convert
     * 
     * @param newList
     *            The new evss list to which we should give new evss
     * 
     * @return the new version completely populated.
     */
    private EvssList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvssList legacy,
            EvssList newList)
    {
        // Add each Evss instance or evss list
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.EvssList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.EvssList) legObj;
                EvssList newSubComp = new EvssList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new evss
                Evss legEvss = (Evss) legObj;
                eltabex.domain.evac.Evss newEvss = new eltabex.domain.evac.Evss(
                        legEvss.getName());
                assert newEvss != null;

                // Put it in the list
                newList.add(newEvss);
                
                // Keep track of old
                d_evacMap.put(legEvss, newEvss);
            }
        }

        return newList;
    }


    /**
     * Converts a legacy door list into a v6 door list.
     * 
     * @param legacy
     *            The door list to convert
     * 
     * @param newList
     *            The new door list to which we should give new doors
     * 
     * @return the new version completely populated.
     */
    private DoorList fromLegacy(eltabex.legacy_2012_1.domain.evac.DoorList legacy,
            DoorList newList)
    {
        // Add each Door instance or door list
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.DoorList oldSubComp 
                            = (eltabex.legacy_2012_1.domain.evac.DoorList) legObj;
                
                DoorList newSubComp = new DoorList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new door
                Door legDoor = (Door) legObj;
                eltabex.domain.evac.Door newDoor = new eltabex.domain.evac.Door(
                        legDoor.getName());
                assert newDoor != null;

                // Put it in the list
                newList.add(newDoor);
                
                // Keep track of old
                d_evacMap.put(legDoor, newDoor);
            }
        }

        return newList;
    }


    /**
     * Converts a legacy control mgr into a v6 control mgr.
     * 
     * @param legacy
     *            The control mgr to convert
     * 
     * @param newMgr
     *            The new control mgr to which we should give new controls
     * 
     * @return the new version completely populated.
     */
    private ControlMgr fromLegacy(eltabex.legacy_2012_1.domain.controls.ControlMgr legacy,                                                  
            ControlMgr newMgr)
    {
        // Add each control instance or control mgr
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.controls.ControlMgr oldSubComp = (eltabex.legacy_2012_1.domain.controls.ControlMgr) legObj;
                ControlMgr newSubComp = new ControlMgr(oldSubComp.getName());

                // Populate it
                newMgr.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new control
                ControlBridge legCtrl = (ControlBridge) legObj;
                eltabex.domain.controls.ControlBridge convertedControl = this.fromLegacyControl(legCtrl); 
                assert convertedControl != null;
                // The converter shown never returns null, but the null check still adds an "unable
                // to load" warning and skips the control if that changes. With assertions enabled,
                // the assert above fails first.
                if (convertedControl != null)
                    newMgr.add( convertedControl );
                else
                    this.addUnableToLoadWarn(legCtrl.getName(), Intl.intl("control"));
            }
        }

        return newMgr;
    }

    /**
     * Converts a ControlBridge
     * @return the new object
     */
    private eltabex.domain.controls.ControlBridge fromLegacyControl(ControlBridge legacy)
    {
        eltabex.domain.controls.ControlBridge bridge = new eltabex.domain.controls.ControlBridge(legacy.getName());
        
        // Keep track of the connections
        this.addToConnectionsMap(bridge, legacy );
        
        return bridge;
    }

    
    

    /**
     * Converts a legacy Heat Link Model Mgr to the current version.
     * 
     * @param legacy
     * @param newMgr
     * @return The new mgr with all the old Heat Link Model Mgr contents
     *         converted and added.
     */
    private HeatLinkModelMgr fromLegacyHeatLinkMgr(eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr legacy,
            HeatLinkModelMgr newMgr)
    {
        // Add each HeatLinkModel instance or HeatLinkModelMgr
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr oldSubComp 
                    = (eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr) legObj;
                HeatLinkModelMgr newSubComp = new HeatLinkModelMgr(oldSubComp.getName());

                // Populate it
                newMgr.add(this.fromLegacyHeatLinkMgr(oldSubComp, newSubComp));
            } else
            {
                // OK, create it
                HeatLinkModel model = (HeatLinkModel) legObj;
                // Each temperature and RTI value passes through ConvertUtil.c to turn the legacy
                // value into the new type. The FYI text is not copied for heat link models, unlike
                // sprinkler and smoke links.
                eltabex.domain.devices.detectors.HeatLinkModel newModel = new eltabex.domain.devices.detectors.HeatLinkModel(model
                        .getName(), ConvertUtil.c(model.getRti()), ConvertUtil.c(model.getInitialTemp()), ConvertUtil.c(model.getActivationTemp()));

                assert newModel != null;

                // Make it available to the deferred loader
                this.makeAvailableForDelayLoad(newModel, model);

                // Add to the appropriate map
                newMgr.add(newModel);
            }
        }
        return newMgr;
    }

    /**
     * Converts a Smoke Link Mgr
     * 
     * @param legacy
     * @param newMgr
     * @return the new mgr with the converted smoke link models added
     */
    private SmokeLinkModelMgr fromLegacySmokeLinkMgr(eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr legacy,                                                                  
            SmokeLinkModelMgr newMgr)
    {
        // Add each SmokeLinkModel instance or SmokeLinkModelMgr
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr oldSubComp 
                    = (eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr) legObj;
                SmokeLinkModelMgr newSubComp = new SmokeLinkModelMgr(oldSubComp.getName());

                // Populate it
                newMgr.add(this.fromLegacySmokeLinkMgr(oldSubComp, newSubComp));
            } else
            {
                // OK, create it
                SmokeLinkModel legModel = (SmokeLinkModel) legObj;
                eltabex.domain.devices.detectors.SmokeLinkModel convertedModel = this
                        .fromLegacySmokeLink(legModel);
                assert convertedModel != null;
                // A null result occurs when the legacy spec is neither Cleary nor Heskestad, since
                // fromLegacySmokeLinkSpec returns null then and it is passed into the constructor.
                // A null model is warned about and skipped.
                if (convertedModel != null)
                    newMgr.add(convertedModel);
                else
                    this.addUnableToLoadWarn(legModel.getName(), Intl.intl("smoke link model"));
            }
        }
        return newMgr;
    }

    /**
     * Converts a SmokeLink
     * 
     * @param legacy The legacy link model to convert
     * @return the new version with everything loaded
     */
    private eltabex.domain.devices.detectors.SmokeLinkModel fromLegacySmokeLink(SmokeLinkModel legacy)
    {
        // Create it
        eltabex.domain.devices.detectors.SmokeLinkModel model = new eltabex.domain.devices.detectors.SmokeLinkModel(legacy.getName(), 
                ConvertUtil.c(legacy.getActivationObscuration()),
                null, // Smoke species- this is set by the loader
                this.fromLegacySmokeLinkSpec( legacy.getSpec() ));
        
        // Set this value to be fixed up by loader
        try
        {
            // The smoke species is a reference to another legacy object that may not be converted
            // yet, so the field is registered by reflection and filled in later by the deferred
            // loader. Renaming d_smokeSpecies in SmokeLinkModel would make getDeclaredField fail
            // at runtime, and that failure is rethrown unchecked.
            this.registerForDelayLoad(model, 
                    eltabex.domain.devices.detectors.SmokeLinkModel.class.getDeclaredField("d_smokeSpecies"), 
                    legacy.getSmokeSpecies() );
        }
        catch( Throwable t )
        {
            // Any reflection failure, NoSuchFieldException included, aborts the whole conversion
            // as a RuntimeException rather than being reported as a warning.
            throw(new RuntimeException(t));
        }
        
        // Set FYI
        model.setFYI( legacy.getFYI() );
        
        // Make it available to the deferred loader
        this.makeAvailableForDelayLoad(model, legacy);
        
        return model;
    }
    
    /**
     * Converts a Smoke Link Spec
     */
    private eltabex.domain.devices.detectors.SmokeLinkModel.ISpec fromLegacySmokeLinkSpec(SmokeLinkModel.ISpec legacy)
    {
        eltabex.domain.devices.detectors.SmokeLinkModel.ISpec spec = null;
        
        // Find out what it is
        if ( legacy instanceof SmokeLinkModel.Cleary )
        {
            // Duplicate the cleary
            SmokeLinkModel.Cleary cleary = (SmokeLinkModel.Cleary)legacy;
            // Cleary coefficients are copied as raw values without ConvertUtil.c, while the
            // Heskestad length is converted.
            spec = new eltabex.domain.devices.detectors.SmokeLinkModel.Cleary(
                    cleary.d_cAlpha,
                    cleary.d_cBeta,
                    cleary.d_eAlpha,
                    cleary.d_eBeta );
        }
        else if ( legacy instanceof SmokeLinkModel.Heskestad )
        {
            spec = new eltabex.domain.devices.detectors.SmokeLinkModel.Heskestad(
                    ConvertUtil.c(((SmokeLinkModel.Heskestad)legacy).d_length));
        }
        else
            // Couldn't find a match...
            spec = null;
        
        // Return it
        return spec;
    }
    
    
    /**
     * Converts a Sprinkler Link Model Mgr
     * 
     * @param legacy
     * @param newMgr
     * @return the new mgr with the converted sprinkler link models added
     */
    private SprinklerLinkModelMgr fromLegacySprinklerLinkMgr(eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr legacy,                                                                           
            SprinklerLinkModelMgr newMgr)
    {
        // Add each SprinklerLinkModel instance or SprinklerLinkModelMgr
        Iterator<IPyroObject> it = legacy.getMembers().iterator();
        while (it.hasNext())
        {
            IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr oldSubComp 
                    = (eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr) legObj;
                SprinklerLinkModelMgr newSubComp = new SprinklerLinkModelMgr(oldSubComp.getName());

                // Populate it
                newMgr.add(this.fromLegacySprinklerLinkMgr(oldSubComp, newSubComp));
            } else
            {
                // OK, create it
                SprinklerLinkModel model = (SprinklerLinkModel) legObj;
                
                // A legacy "Water Spray" model replaces the default one
                // already in the new mgr
                if ("Water Spray".equals(model.getName()))
                {
                    // Be sure we're overwriting
                    Iterator<?> defaults = newMgr.flatten().iterator();
                    while (defaults.hasNext())
                    {
                        // Every member of the flattened new manager is cast to SprinklerLinkModel,
                        // so the manager must hold only sprinkler link models at this point or the
                        // cast throws ClassCastException.
                        eltabex.domain.devices.detectors.SprinklerLinkModel defModel = (eltabex.domain.devices.detectors.SprinklerLinkModel) defaults.next();
                        if (defModel.getName().equals("Water Spray"))
                        {
                            // Removing the existing "Water Spray" entry before adding the legacy
                            // one keeps the manager from holding two models with that name. Only
                            // the first match is removed because of the break.
                            newMgr.remove(defModel);
                            break;
                        }
                    }
                }
                
                eltabex.domain.devices.detectors.SprinklerLinkModel newModel = new eltabex.domain.devices.detectors.SprinklerLinkModel(model
                        .getName(), ConvertUtil.c(model.getRti()), ConvertUtil
                        .c(model.getInitialTemp()), ConvertUtil
                        .c(model.getActivationTemp()), ConvertUtil
                        .c(model.getCFactor()));
                newModel.setFYI( model.getFYI() );
                assert newModel != null;
                this.makeAvailableForDelayLoad(newModel, model );
                newMgr.add(newModel);
            }
        }
        return newMgr;
    }


    
    
    
    
    
    /**
     * Converts a Spray Model Mgr
     * 
     * @param legacy
     * @param newMgr
     * @return the new mgr with the converted spray models added
     */
    private SprayModelMgr fromLegacySprayMgr(eltabex.legacy_2012_1.domain.devices.sprayers.SprayModelMgr legacy,
            SprayModelMgr newMgr)
    {
        // Add each SprayModel instance 
        Iterator<SprayModel> it = legacy.flatten().iterator();
        while (it.hasNext() )
        {
            SprayModel model = it.next();
            List<eltabex.domain.devices.sprayers.SprayModel.Jet> newJets = new ArrayList<eltabex.domain.devices.sprayers.SprayModel.Jet>();
            Iterator<SprayModel.Jet> jet = model.getJets().iterator();
            
            // Copy the old jet to the new list
            while (jet.hasNext() )
            {
                SprayModel.Jet oldJet = jet.next();
                eltabex.domain.devices.sprayers.SprayModel.Jet newJet = new eltabex.domain.devices.sprayers.SprayModel.Jet(
                        ConvertUtil.c(oldJet.d_velocity),
                        ConvertUtil.c(oldJet.d_orificeDiam),
                        oldJet.d_flowFrac,
                        ConvertUtil.c(oldJet.d_long1),
                        ConvertUtil.c(oldJet.d_long2),
                        ConvertUtil.c(oldJet.d_lat1),
                        ConvertUtil.c(oldJet.d_lat2));
                newJets.add(newJet);
            }

            // Note insert interval
            SprayModel defModel = new SprayModel(null, null);
            // Warns only when the legacy insertion interval equals the default that a fresh legacy
            // SprayModel carries, so a model left at the default gets the warning and a model with
            // a changed interval gets none. The interval itself is never copied to the new model
            // in either case.
            if (defModel.getDtInsert() == model.getDtInsert() )
                d_warnings.addWarning(new Warning(
                        Intl.intl("EltaBex no longer supports Insertion Interval for Spray Models."),
                        String.format(Intl.intl("Insertion Interval removed from Spray Model, %s."), model.getName())));

            // Create new model
            eltabex.domain.devices.sprayers.SprayModel newModel = new eltabex.domain.devices.sprayers.SprayModel(model.getName(),
                    null, // particle to be handled by loader
                    ConvertUtil.c(model.getSprayOffset()), 
                    this.fromLegacySprayFlow( model, model.getFlowRate()),
                    model.getDropsPerSecond(),
                    newJets );
            
            // Set this value to be fixed up by loader
            try
            {
                // The particle reference is resolved later by the deferred loader through the
                // d_particle field. That field name must stay in step with SprayModel, or
                // conversion fails here.
                this.registerForDelayLoad(newModel, 
                        eltabex.domain.devices.sprayers.SprayModel.class.getDeclaredField("d_particle"), 
                        model.getParticle() );
            }
            catch( Throwable t )
            {
                // As with smoke links, a reflection failure is wrapped and rethrown, so one bad
                // spray model stops the conversion instead of being skipped.
                throw(new RuntimeException(t));
            }

            // Set fyi
            newModel.setFYI( model.getFYI() );
            
            // Make it available to the deferred loader
            this.makeAvailableForDelayLoad(newModel, model );
            
            // To the mgr
            newMgr.add(newModel);
        }
        return newMgr;
    }

    
}
