package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.hvac.AHvacGeomComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.signals.ISignalSink;
import eltabex.geom.Geometry;
import eltabex.unitsystem.SIUS;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Repairs applied to a deserialized model in place, each named for the file version it targets.
 * Each method mutates the Serialized it is given and reports what it changed through the warning
 * report.
 */
public class EltaBexObjectInputStream extends ObjectInputStream {

  /**
   * Walks every surface and rewrites airflow settings that later versions reject. Each surface
   * kind is handled in its own branch because the three descriptor types keep the airflow in
   * differently named fields and take different constructors.
   */
  public static void warnPre94OutflowSurfs(Serialized ser, WarningReport<Warning> warns) {

    for (Surface surf : ser.surfmgr.flatten()) {
  
      if (surf.getSurfDesc() instanceof InFlowSurfDesc) { 
  
        InFlowSurfDesc supply = (InFlowSurfDesc) surf.getSurfDesc();
  
        if (supply.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux) {
  
          AirFlow.TotalMassFlux oldtmf = (AirFlow.TotalMassFlux) supply.d_airFlow.d_rate;
            
          // Only negative total mass flux is rewritten; zero and positive values are kept as they
          // are.
          if (oldtmf.val.getValueNoUnit() < 0) {
  
            warns.addWarning(
              new Warning(
                Intl.intl("Exhaust surfaces cannot specify a negative Total Mass Flux."),
                String.format(Intl.intl("Set Total Mass Flux for Surface %s to 0."), surf.getName())));

            AirFlow.TotalMassFlux newtmf = fixPre94NegativeMassFlux(oldtmf);

            AirFlow fixedAF = new AirFlow(newtmf, supply.d_airFlow.d_profile);

            surf.setSurfDesc(new InFlowSurfDesc(fixedAF, supply.d_temperature));
          }
        }
  
        // This check still reads the original descriptor, so it runs even if the block above has
        // already replaced the surface's descriptor. A surface rewritten above has a TotalMassFlux
        // rate, though, so this branch cannot also fire for it.
        if ((supply.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux) &&
            (!supply.d_airFlow.d_rate.func.equals(TimeFunction.newDefault()))) {
  
          warns.addWarning(
            new Warning(
              Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
              String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

          // The rate is rebuilt with the default time function, keeping the tangential velocities
          // and the species injection.
          AirFlow.Rate fixedRate =
            new AirFlow.ExSpecMassFlux(
                supply.d_airFlow.d_rate.tanVelU, supply.d_airFlow.d_rate.tanVelV,
                TimeFunction.newDefault(), supply.d_airFlow.d_rate.specInj);

          AirFlow fixedAF = new AirFlow(fixedRate, supply.d_airFlow.d_profile);

          surf.setSurfDesc(new InFlowSurfDesc(fixedAF, supply.d_temperature));
        }
        
      } else if (surf.getSurfDesc() instanceof BlowerSurfDesc) {
  
        BlowerSurfDesc oldBlower = (BlowerSurfDesc) surf.getSurfDesc();
  
        // Any total mass flux on this kind of surface is converted, whatever its sign. The new
        // volume flux is zero, and the old function, tangential velocities and species injection
        // are carried over.
        if (oldBlower.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux) {
  
          warns.addWarning(
            new Warning(
              Intl.intl("Supply surfaces cannot specify Total Mass Flux."),
              String.format(Intl.intl("Converted airflow profile for Surface %s to Volume Flux."), surf.getName())));

          AirFlow.TotalMassFlux oldtmf = (AirFlow.TotalMassFlux) oldBlower.d_airFlow.d_rate;

          AirFlow.Rate fixedRate = new AirFlow.VolumeFlux(
            SIUS.newud(0.0, 24), oldtmf.tanVelU, oldtmf.tanVelV, oldtmf.func, oldtmf.specInj);

          AirFlow fixedAF = new AirFlow(fixedRate, oldBlower.d_airFlow.d_profile);

          surf.setSurfDesc(
            new BlowerSurfDesc(
                    oldBlower.d_tempReg, fixedAF, oldBlower.d_partInj,
                    oldBlower.d_geometry));
        }
  
        // As in the inflow branch, this reads the pre-conversion descriptor. A converted surface
        // had a TotalMassFlux rate, so it never matches here.
        if ((oldBlower.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux) &&
            (!oldBlower.d_airFlow.d_rate.func.equals(TimeFunction.newDefault()))) {

          warns.addWarning(
            new Warning(
              Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
              String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

          AirFlow.Rate fixedRate =
            new AirFlow.ExSpecMassFlux(
                oldBlower.d_airFlow.d_rate.tanVelU, oldBlower.d_airFlow.d_rate.tanVelV,
                TimeFunction.newDefault(), oldBlower.d_airFlow.d_rate.specInj);

          AirFlow fixedAF = new AirFlow(fixedRate, oldBlower.d_airFlow.d_profile);

          surf.setSurfDesc(
            new BlowerSurfDesc(
                    oldBlower.d_tempReg, fixedAF, oldBlower.d_partInj,
                    oldBlower.d_geometry));

        }
        
      } else if (surf.getSurfDesc() instanceof GeneralSurfDesc) {
  
        GeneralSurfDesc oldGeneral = (GeneralSurfDesc) surf.getSurfDesc();
  
        // Like the inflow branch, only a negative value is replaced. The other fields of the
        // general descriptor are copied unchanged into the new one.
        if (oldGeneral.d_airflow.d_rate instanceof AirFlow.TotalMassFlux) {
  
          AirFlow.TotalMassFlux oldtmf = (AirFlow.TotalMassFlux) oldGeneral.d_airflow.d_rate;
            
          if (oldtmf.val.getValueNoUnit() < 0) {
  
            warns.addWarning(
              new Warning(
                Intl.intl("General surfaces cannot specify a negative Total Mass Flux."),
                String.format(Intl.intl("Set Total Mass Flux for Surface %s to 0."), surf.getName())));

            AirFlow.TotalMassFlux newtmf = fixPre94NegativeMassFlux(oldtmf);

            AirFlow fixedAF = new AirFlow(newtmf, oldGeneral.d_airflow.d_profile);

            GeneralSurfDesc fixedGeneral = 
              new GeneralSurfDesc(oldGeneral.d_tempReg, oldGeneral.d_partInj,
                                  oldGeneral.d_specInj, oldGeneral.d_heatRelease,
                                  fixedAF, oldGeneral.d_geometry);

            surf.setSurfDesc(fixedGeneral);
          }

        }

        if ((oldGeneral.d_airflow.d_rate instanceof AirFlow.ExSpecMassFlux) &&
            (!oldGeneral.d_airflow.d_rate.func.equals(TimeFunction.newDefault()))) {
  
          warns.addWarning(
            new Warning(
              Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
              String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

          AirFlow.Rate fixedRate =
            new AirFlow.ExSpecMassFlux(
                oldGeneral.d_airflow.d_rate.tanVelU, oldGeneral.d_airflow.d_rate.tanVelV,
                TimeFunction.newDefault(), oldGeneral.d_airflow.d_rate.specInj);

          AirFlow fixedAF = new AirFlow(fixedRate, oldGeneral.d_airflow.d_profile);

          surf.setSurfDesc(
            new GeneralSurfDesc(oldGeneral.d_tempReg, oldGeneral.d_partInj,
                                oldGeneral.d_specInj, oldGeneral.d_heatRelease,
                                fixedAF, oldGeneral.d_geometry));
        }
      }
    }
  }

  /**
   * Builds a copy of the rate with its value set to zero and every other field kept.
   */
  private static AirFlow.TotalMassFlux fixPre94NegativeMassFlux(AirFlow.TotalMassFlux oldtmf) {
    return 
      new AirFlow.TotalMassFlux(
        SIUS.newud(0.0, 45),
        oldtmf.tanVelU, oldtmf.tanVelV, oldtmf.func, oldtmf.specInj);
  }

  /**
   * Keeps at most one reaction active. When more than one is active, the first active reaction in
   * flatten() order wins and every other reaction is switched off.
   */
  public static void fixPre95MultipleReacs(Serialized ser, WarningReport<Warning> warns) {

    List<Reaction> activeReacs = new ArrayList<Reaction>();

    for (Reaction r : ser.reactions.flatten()) {
      if (r.isActive()) {
        activeReacs.add(r);
      }
    }

    if (activeReacs.size() > 1) {

      // The winner is chosen before the loop deactivates everything and is then reactivated.
      // Reordering these steps would leave no active reaction.
      Reaction theWinner = activeReacs.iterator().next();

      warns.addWarning(
        new Warning(
          Intl.intl("Multiple active reactions detected."),
          String.format(Intl.intl("Reaction %s set as the only active reaction."), theWinner.getName())));

      for (Reaction r : activeReacs) {
        r.setActive(false);
      }
      theWinner.setActive(true);
    }
  }

  /**
   * Bakes each obstruction's geometry only where the geometry node recommends it, then stores the
   * result back. This step emits no warnings.
   */
  public static void bakePre99Transforms(Serialized ser, WarningReport<Warning> warns) {
    for (IPyroGeomSrc src : ser.obstructions.flatten()) {
      IGeomNode geom = src.getGeom().bakeIfRecommended();
      src.setGeom(geom);
    }
  }

  /**
   * Moves a DT_SL3D entry from the DUMP custom properties into the dedicated 3D slice interval. If
   * there is no entry or its value does not parse, the interval defaults to 0.25 s.
   */
  public static void udpateDefaultDTs3d(Serialized ser, WarningReport<Warning> warns) {

    SimParams.FileOutput fo = ser.simParams.getFileOutput();

    // If the interval is already set, leave it as it is.
    if (fo.getDtSlice3dFiles() == null) {

      CustomFDSProps advProps = ser.simParams.getCustomFDSProps("DUMP");
      Map<String, String> propMap = advProps.getProps();

      Double userDefTime = null;

      // The key is removed from the custom properties even when its value fails to parse, so an
      // unparseable entry is dropped and replaced by the default.
      if (propMap.containsKey("DT_SL3D")) {

        try {

          userDefTime = Double.valueOf(propMap.get("DT_SL3D"));
          warns.addWarning(
            new Warning(
              Intl.intl("3D Slice output interval detected in Additional Fields."),
              Intl.intl("3D Slice output interval set moved to Simulation Parameters-Output.")));
  
        } catch (NumberFormatException e) {
          e.printStackTrace();
          warns.addWarning(
            new Warning(
              Intl.intl("Unparseable value for 3D Slice output interval detected in Additional Fields."),
              Intl.intl("Default 3D Slice output interval of .25s set in Simulation Parameters-Output")));
        }

        // The property map is copied before the removal, and a new properties object is stored;
        // the map returned by getProps() is not edited directly.
        Map<String, String> newProps = new HashMap<String, String>(propMap);
        newProps.remove("DT_SL3D");
        ser.simParams.setCustomFDSProps("DUMP", CustomFDSProps.get(newProps));
      }

      if (userDefTime == null) {
        userDefTime = 0.25;
      }

      fo.setDtSlice3dFiles(new UnitDouble(userDefTime, SI.SECOND));
    }
  }

  /**
   * A statistic that points at a grid no longer in the model is switched to a box volume covering
   * that grid's bounds, so it keeps recording the same region.
   */
  public static void fixDanglingGridRefs(Serialized ser, WarningReport<Warning> warns) {

    for (IMeasurementStat stat : ser.msrStats.flatten()) {

      if (stat.getMsrGeom() instanceof StatGeom.GridGeom) {

        Grid g = ((StatGeom.GridGeom) stat.getMsrGeom()).grid;

        if (!ser.grids.containsDeep(g)) {

          warns.addWarning(
            new Warning(
              Intl.intl(String.format("Invalid grid %s referenced by Statistics %s.",
                                  g.getName(), stat.getName())),
              Intl.intl(String.format("Statistics %s converted to record a volume.",
                                  stat.getName()))));

          stat.setGeom(GeomNodeUtil.newNode(new AABoxGeom(g.getBounds())));
        }
      }
    }
  }

  /**
   * Deletions are collected first and removed after the loop, so the device collection is not
   * changed while flatten() is being iterated. No warning is added for removed devices.
   */
  public static void purgeMutantDevices(Serialized ser, WarningReport<Warning> warns) {

    Set<IDevice> toDelete = new HashSet<IDevice>();

    for (IDevice devc : ser.devices.flatten()) {

      // A point-based device whose free point location holds a line segment
      // instead of a point is invalid and gets removed.
      IGeom geom = devc.getGeom().getLocalGeom();
      if (geom instanceof FreePointGeom) {
        FreePointLoc fpl = ((FreePointGeom) geom).loc;
        if (fpl.d_geom instanceof LineSeg) {
          toDelete.add(devc);
        }
      }
    }

    // OK got em, purge.
    ser.devices.removeAll(toDelete);
  }

  /**
   * Any device whose signal inputs form a cycle loses all of its input connections, which breaks
   * the cycle at that device.
   */
  public static void fixPre106CyclicControls(Serialized ser, WarningReport<Warning> warns) {

    for (IDevice devc : ser.devices.flatten()) {
      if (devc instanceof ISignalSink) {
        if (eltabex.domain.signals.Util.isCycle((ISignalSink) devc)) {
          warns.addWarning(
            new Warning(
              String.format(Intl.intl("Device %s has a cyclic definition."), devc.getName()),
              String.format(Intl.intl("Device %s has been disconnected from input controls."), devc.getName())));

          ((ISignalSink) devc).getInputPin().disconnectAll();
        }
      }
    }
  }

  /**
   * Replaces gas point measurers of surface deposition with solid point measurers that have the
   * same name and quantity. Every reference to an old device is redirected to its replacement.
   */
  public static void fixPre107SurfDepDevcs(Serialized ser, WarningReport<Warning> warns) {
  
    Map<IDevice, IDevice> changeList = new HashMap<IDevice, IDevice>();
  
    for (IDevice devc : ser.devices.flatten()) {
  
      if (devc instanceof AMeasuringDevc) {
  
        AMeasuringDevc measurer = (AMeasuringDevc) devc;
        if (measurer.getQuantity().get().equals(Quantity.SPEC_SURFACE_DEPOSITION)) {
  
          if (measurer instanceof GasPointMeasurer) {
            GasPointMeasurer gMsr = (GasPointMeasurer) measurer;
            FreePointLoc fpl = gMsr.getLocation();
  
            // Point at origin is default.
            UnitPoint3D newLoc = new UnitPoint3D(0.0, 0.0, 0.0, Geometry.LU);
            if (fpl.d_geom instanceof Point) {
              Point pt = (Point) fpl.d_geom;
              newLoc = new UnitPoint3D(pt.loc, Geometry.LU);
            }
  
            SolidPointMeasurer sMsr =
              new SolidPointMeasurer(
                gMsr.getName(), gMsr.getQuantity(),
                new AttachedPointLoc(newLoc, fpl.d_orientation, fpl.d_rotation));
  
            changeList.put(gMsr, sMsr);
          }
        }
      }
    }
  
    if (!changeList.isEmpty()) {

      // Dependencies are captured from a temporary model built before any device is added or
      // removed, so they still describe the old devices.
      PyroMod tempMod = new PyroMod(ser, false, false);
      DepSnapshot deps = tempMod.getDependencies();

      // Replacements are added before references are rewritten, and the old devices are removed
      // last. This keeps every reference pointing at a device that is present in the collection.
      ser.devices.addAll(changeList.values());
  
      for (Map.Entry<IDevice, IDevice> kvPair : changeList.entrySet()) {
        replaceRefs(deps, kvPair.getKey(), kvPair.getValue());
      }
  
      ser.devices.removeAll(changeList.keySet());
    }
  }

  /**
   * Checks one HVAC property of a component against the model's HVAC system by name. Returns
   * numBads, incremented by one when an equal but distinct copy is swapped for the instance
   * already in the model.
   */
  private static int checkHvac(AHvacGeomComponent geomComp, String key, Serialized ser,
                               List<IHvacObject> addedHvacs, List<IHvacObject> renamedHvacs,
                               Set<String> generatedNames, int numBads) {

    Object object = geomComp.getProp(key);

    if ((object != null) && object instanceof IHvacObject) {

      IHvacObject hvac = (IHvacObject) object;

      IHvacObject inModel = ser.hvacSystem.get(hvac.getName());

      // An HVAC object that is absent by name is added to the model as it is.
      if (inModel == null) {

        ser.hvacSystem.add(hvac);
        addedHvacs.add(hvac);
      } else if (hvac != inModel && inModel.equals(hvac)) {

        geomComp.setProp(key, inModel);
        numBads++;
      } else if (hvac != inModel) {

        // A different component already uses this name: give this one a new name.
        NameGenerator ng = null;


        switch (key) {
          case "FILTER_ID":
            ng = ser.hvacFilterNames;
            break;

          case "AIRCOIL_ID":
            ng = ser.hvacAircoilNames;
            break;

          case "FAN_ID":
            ng = ser.hvacFanNames;
            break;

          default:
            break;
        }

        assert ng != null;

        // Names already generated in this pass are rejected, so two renamed components never
        // receive the same new name.
        List<String> names = ng.generateValidNames(1, hvac.getName(), Predicates.alwaysFalse(),
                                                   Filters.reject(generatedNames));
        String name = names.get(0);

        hvac.setName(name);
        generatedNames.add(name);

        ser.hvacSystem.add(hvac);
        renamedHvacs.add(hvac);
      }
    }
    return numBads;
  }

  /**
   * Reconciles HVAC components referenced by nodes and ducts with the model's HVAC system, adding
   * missing ones and renaming clashing ones. The PyroMod built here is not kept, and the domain is
   * cleared at the end.
   */
  private static void fixPre111HvacRefs (Serialized ser, WarningReport<Warning> warns) {

    new PyroMod(ser, false, false);

    Set<String> generatedNames = new HashSet<>();

    List<IHvacObject> addedHvacs = new ArrayList<IHvacObject>();
    List<IHvacObject> renamedHvacs = new ArrayList<IHvacObject>();

    Integer numBads = 0;

    // Node filters are checked before duct aircoils and fans. Because of this order, a renaming
    // clash is resolved in favour of whichever component is met first.
    for (HvacNode node : ser.obstructions.flatten(HvacNode.class)) {
      numBads = checkHvac(node, "FILTER_ID", ser, addedHvacs, renamedHvacs, generatedNames, numBads);
    }

    for (HvacDuct duct : ser.obstructions.flatten(HvacDuct.class)) {
      numBads = checkHvac(duct, "AIRCOIL_ID", ser, addedHvacs, renamedHvacs, generatedNames, numBads);
      numBads = checkHvac(duct, "FAN_ID", ser, addedHvacs, renamedHvacs, generatedNames, numBads);
    }

    // Swapped duplicates only go to stderr and do not appear in the warning report.
    if (numBads > 0) {
      System.err.println("Fixed " + numBads + " invalid HVAC component(s) references.");
    }

    if (!addedHvacs.isEmpty()) {
      
      String hvacs = "";
      for (int m = 0; m < addedHvacs.size(); m++) {
        if (m > 0) {
          hvacs += ", ";
        }
        hvacs += addedHvacs.get(m).getName();
      }

      String msg = String.format(Intl.intl("Found %d HVAC component(s) missing from the model: %s"),
                                            addedHvacs.size(), hvacs);
      String action = Intl.intl("Added extra HVAC component(s) to the model.");
      warns.addWarning(new Warning(msg, action));
    }

    if (!renamedHvacs.isEmpty()) {

      String str = "";
      for (int i = 0; i < renamedHvacs.size(); i++) {
        if (i > 0) {
          str += ", ";
        }
        str += renamedHvacs.get(i).getName();
      }

      String msg = String.format(Intl.intl("Renamed %d HVAC component(s) that contains duplicated names in the model: %s"),
                                  renamedHvacs.size(), str);
      String action = Intl.intl("Renamed HVAC component(s) in the model");
      warns.addWarning(new Warning(msg, action));
    }

    ser.setDomain(null);
  }

  /**
   * Drops references to HVAC components that are no longer among the obstructions. A device is
   * deleted only when every one of its HVAC references is invalid; one with no HVAC references at
   * all is left alone.
   */
  private static void fixPre112HvacDevices(Serialized ser, WarningReport<Warning> warns) {

    List<HvacDevice> toDelete = new ArrayList<HvacDevice>();

    for (HvacDevice devc : ser.devices.flatten(HvacDevice.class)) {

      // The cast assumes every HVAC device measures an ObjectQuantity.
      ObjectQuantity quant = (ObjectQuantity) devc.getQuantity();

      List<IHvacGeomComp> validRefs = new ArrayList<>();
      List<IHvacGeomComp> invalidRefs = new ArrayList<>();

      for (IPyroObject obj : quant.objects) {

        if (obj instanceof IHvacGeomComp) {

          if (ser.obstructions.containsDeep(obj)) {
            validRefs.add((IHvacGeomComp) obj);
          } else {
            invalidRefs.add((IHvacGeomComp) obj);
          }
        }
      }

      if (validRefs.isEmpty() && !invalidRefs.isEmpty()) {

        warns.addWarning(
          new Warning(
            String.format(Intl.intl("The device %s contains references to HVAC components no longer defined in the model."),
                          devc.getName()),
            Intl.intl("Deleting device.")));

        toDelete.add(devc);

      } else if (!validRefs.isEmpty() && !invalidRefs.isEmpty()) {

        warns.addWarning(
          new Warning(
            String.format(
              Intl.intl("The device %s contains references to HVAC components no longer defined in the model."),
              devc.getName()),
            Intl.intl("Removing references to missing components.")));

        ObjectQuantity referenceQuant = (ObjectQuantity) devc.getQuantity();
        ObjectQuantity newQuant = referenceQuant.quantity
          .create(validRefs.stream().toArray(IPyroObject[]::new));
        devc.setQuantity(newQuant);
      }
    }

    // Deletions happen after the scan so the collection being iterated is not modified.
    for (HvacDevice devc : toDelete) {
      ser.devices.remove(devc);
    }
  }

  private static void fixPre114SprayAndSprinklerLinkModels(Serialized ser, WarningReport<Warning> warns) {
    ser.sprayModels.addDefaults(ser.particles);
    ser.sprkLinkModels.addDefaults();
  }

  /**
   * Only reports that the WIND record was replaced; the model itself is not changed here.
   */
  private static void warnPre116WindRecords(Serialized ser, WarningReport<Warning> warns) {
    warns.addWarning(
      new Warning("Intermediate WIND record invalid.", "WIND record replaced with new default."));
  }

  private static void fixPre117PredefLumped(Serialized ser, WarningReport<Warning> warns) {
    for (ExSpec spec : ser.exSpecs.flatten()) {
      // Only specs of type 0 named AIR or PRODUCTS are retyped; specs of every other type are left
      // unchanged.
      if (spec.getType() == 0) {
        if (spec.getName().equals("AIR") || spec.getName().equals("PRODUCTS")) {
          spec.setType(5);
        }
      }
    }
  }

  /**
   * Clears the background flag on every species, leaving none marked as background.
   */
  private static void updatePre119BackgroundSpecies(Serialized ser, WarningReport<Warning> warns) {
    for (ExSpec spec: ser.exSpecs.flatten()) {
      spec.setIsBackgroundSpec(false);
    }
  }

  private static void updatePre120PredefSoot(Serialized ser, WarningReport<Warning> warns) {
    for (ExSpec spec : ser.exSpecs.flatten() ) {
      // Only the predefined SOOT species is refreshed. A user species with the same name keeps its
      // own formula and molecular weight.
      if (spec.getName().equals(ExSpecList.Predefined.SOOT.getName()) && spec.isPredefined()) {
        ExSpec predefSoot = ExSpecList.Predefined.SOOT.spec;
        spec.setChemFormula(predefSoot.getChemFormula());
        spec.setMolecularWeight(predefSoot.getMolecularWeight());
      }
    }
  }
}
