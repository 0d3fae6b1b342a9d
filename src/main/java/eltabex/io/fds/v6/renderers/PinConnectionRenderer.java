package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.controls.MathOps.ConstantMathSource;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Resolves the connections between pins. Objects that drive or accept signals register their
 * records with this renderer; the connected IDs are filled in here and the completed records
 * are then sent to the props.
 * 
 * The order of rendering is:
 * 1) Object requests rendering -- it must cache the record and not send it to the props
 * 2) This object renders its connections.
 * 3) This object sends rendered connections to its props
 */
public class PinConnectionRenderer extends AFDS6Renderer {
  public static final String CONST_SOURCE = "CONSTANT";
  private final FDSNameMap d_nameMap;
  /**
   * Keyed by pin identity as HashMap sees it; every pin of one generateRecord call maps to the
   * same OutputRetrieval, so a later call with any of those pins reuses it.
   */
  private final Map<IOutPin,OutputRetrieval> d_outPinMap = new HashMap<IOutPin,OutputRetrieval>();
  /**
   * When the connections are rendered, this list of retrievals will be fulfilled:
   * 
   * <ul>
   * <li>The connected outputs will be probed for their IDs
   * <li>The IDs will be put into the record
   * <li>The completed records will be rendered into props
   * </ul>
   */
  private final List<InputRetrieval> d_inPinRetrievals = new ArrayList<InputRetrieval>();

  public PinConnectionRenderer(FDSNameMap nameMap) {
    d_nameMap = nameMap;
  }

  public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
    types.add(IPyroObject.class);
  }

  /**
   * Only explicit dependencies are marked by this renderer.
   */
  public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean renderExplicit) {
    // Returns true only when explicit rendering is requested; implicit dependencies are never
    // marked here.
    if (renderExplicit) return true;
    return false;
  }

  /**
   * Renders all pending connections, regardless of the objects passed in.
   */
  public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
    // Passing null as the source makes each record render against the sink of its own input pin.
    return renderConnections(props, null);
  }

  /**
   * Calling this method declares a need for a record to be rendered associated with the 
   * outPins passed into this function. The pins passed into this function share the 
   * same parent, as such, they should render into the same record. 
   * 
   * The name generated for this object is the name of its source (or recType, if the source
   * is not named), followed by "->" and the pin name if the source has more output pins.
   * 
   * @param recType The type of record to be generated.
   * @param idKey The key name in the rendered record that stores the ID that this renderer generated.
   * @param outPins The pins associated with the object in question.
   * @return the record and whether it was newly created
   */
  public Pair<FDSRenderRecord, Boolean> generateRecord(String recType, String idKey, IOutPin... outPins) {
    return generateRecord(recType, idKey, false, outPins);
  }

  /**
   * Same as generateRecord(recName,idKey,outPins) but allows the pin name to appear in the name, regardless
   * of whether it is needed.
   */
  public Pair<FDSRenderRecord, Boolean> generateRecord(String recType, String idKey, boolean forcePinNames, 
                                         IOutPin... outPins) {
    assert recType.equals("CTRL") || recType.equals("DEVC") || recType.equals("CONSTANT");
    assert outPins.length > 0;
    // Only the first pin is looked up, so a repeat call is recognised as long as its first pin was
    // registered before, even if the other pins differ.
    OutputRetrieval ret = d_outPinMap.get(outPins[0]);

    if (ret != null) //then the record has already been created
      return new Pair<FDSRenderRecord, Boolean>(ret.rec, false);

    ISignalSource source = outPins[0].getAttachedSource();
    String id;
    {
      FDSRenderRecord rec = null;
      // A constant source gets the shared CONSTANT id and a null record; its pins are still mapped
      // so inputs wired to it resolve to that id.
      if (source instanceof ConstantMathSource) {
        //constant sources are referenced by the CONSTANT id and get no record of their own
        id = PinConnectionRenderer.CONST_SOURCE; 
      }
      else if (source instanceof AMathOp) {//math operations are named after the operation itself
        // The id comes from the operation's own name rather than the pin name, so multi-output
        // math ops never get a "->pin" suffix.
        id = d_nameMap.generateName(recType, ((AMathOp)source).getName());
        rec = FDS6Const.newRenderRecord(recType);
        rec.setValue(idKey, id);
      }
      else {
        String baseName = getOutPinName(outPins, recType, forcePinNames);
        id = d_nameMap.generateName(recType, baseName);
        rec = FDS6Const.newRenderRecord(recType);
        rec.setValue(idKey, id);
      }
      // For a constant source rec is null here, and the returned pair carries that null record
      // with true.
      ret = new OutputRetrieval(rec, recType, id);
      for (IOutPin pin : outPins) {
        // All pins passed in must belong to one source, since they share one record and one id.
        assert pin.getAttachedSource() == source;
        d_outPinMap.put(pin, ret);
      }
      return new Pair<FDSRenderRecord, Boolean>(rec, true);
    }
  }

  /** Get the ID that will be assigned to a particular IOutPin, or null, if that pin has 
   * not registered to generate an ID.
   */
  public String getID(IOutPin outPin) {
    if (d_outPinMap.containsKey(outPin))
      return d_outPinMap.get(outPin).id;
    return null;
  }

  /**
   * Marking a pin for input retrieval means the connected inputs of the IInPin will be
   * retrieved when the connections are rendered. These inputs are converted to IDs and put
   * into rec before it is rendered.
   */
  public void markForInputRetrieval(IInPin pin, FDSRenderRecord rec, 
                                           String ctrlInputKey, String devcInputKey) {
    d_inPinRetrievals.add(new InputRetrieval(pin, rec, ctrlInputKey, devcInputKey));
  }

  public boolean renderConnections(IFDSRecordRenderer props, IPyroObject src) {
    for (InputRetrieval output : d_inPinRetrievals) {
      // Wires are followed through, and outputs that never registered via generateRecord are
      // dropped, so an input can resolve to zero records.
      List<OutputRetrieval> inputs = getConnectedPinRecords(output.pin);

      // With several inputs one key is used whatever the record types, which is why both keys must
      // be equal in this case.
      if (inputs.size() > 1) {
        assert output.ctrlInputKey.equals(output.devcInputKey);
        List<String> inputIDs = getConnectedIDs(inputs);
        output.rec.setValue(output.ctrlInputKey, inputIDs);
      }
      else if (inputs.size() == 1) {
        OutputRetrieval input = inputs.iterator().next();
        // The key is chosen by the type of the connected record: a CTRL input uses the control
        // key, anything else (DEVC or CONSTANT) uses the device key.
        String inputIDKey = input.recType.equals("CTRL") ? output.ctrlInputKey : output.devcInputKey;

        Object value;
        // If the record spec declares the field as a list, the single id is wrapped so the field
        // type matches.
        if (output.rec.getSpec().fields.get(inputIDKey) instanceof FDSRecordSpec.ListFld)
          value = Arrays.asList(input.id);
        else
          value = input.id;

        output.rec.setValue(inputIDKey, value);
      }
      // The record is rendered even when no input resolved, leaving the input key unset.
      IPyroObject rendSrc = src == null ? output.pin.getAttachedSink() : src;
      props.render(output.rec, rendSrc);
    }
    boolean rendered = !d_inPinRetrievals.isEmpty();
    // Clearing makes each marked pin render once; a second call renders nothing and returns false.
    d_inPinRetrievals.clear();
    return rendered;
  }

  /**
   * Convert all input IDs within connections to an aggregate list
   */
  private List<String> getConnectedIDs(List<OutputRetrieval> connections) {
    // LinkedHashSet drops duplicate ids while keeping connection order, e.g. two pins of one
    // source both giving "A" yield a single "A".
    Set<String> ids = new LinkedHashSet<String>(connections.size());
    for (OutputRetrieval ret : connections)
      ids.add(ret.id);

    return new ArrayList<String>(ids);
  }

  /**
   * Implicitly follow pins through Wires to get all connected outputs
   */
  private List<OutputRetrieval> getConnectedPinRecords(IInPin inPin) {
    Set<IOutPin> finalInputs = finalizeInputs(inPin);
    List<OutputRetrieval> retrievals = new ArrayList<OutputRetrieval>(finalInputs.size());
    for (IOutPin pin : finalInputs) {
      OutputRetrieval rec = d_outPinMap.get(pin);
      if (rec != null)
        retrievals.add(rec);
    }
    return retrievals;
  }

  /**
   * Recursively travel over compatible wires to get a list of all outputs attached to 
   * the input pin (where outputs are not wires). 
   */
  public static Set<IOutPin> finalizeInputs(IInPin inPin) {
    // Identity-based set, so distinct pin objects that compare equal are still kept separately.
    Set<IOutPin> outputs = new LinkedIdentityHashSet<IOutPin>();
    finalizeInputs(inPin, outputs);
    return outputs;
  }

  /** Compatibility means that the input of a wire can see one of its output pins. If it cannot
   * see any of them, the wire is ignored. */
  public static void finalizeInputs(IInPin inPin, Set<IOutPin> outputs) {
    Set<? extends IOutPin> connections = inPin.getConnections();
    for (IOutPin conn : connections) {
      // Wires produce no record of their own; their inputs are followed instead, recursively
      // through chains of wires.
      if (conn.getAttachedSource() instanceof IControl && ((IControl)conn.getAttachedSource()).isWire()) {
        IControl ctrl = (IControl)conn.getAttachedSource();
        boolean compatible = false;
        for (IOutPin opin : ctrl.getInputPin().getConnections()) {
          // One compatible upstream pin is enough to follow the whole wire; a wire with no
          // compatible upstream pin, or no connections, contributes nothing.
          if (inPin.isCompatible(opin)) {
            compatible = true;
            break;
          }
        }
        if (compatible)
          finalizeInputs(ctrl.getInputPin(), outputs);
      }
      else
        outputs.add(conn);
    }
  }

  /**
   * The name generation strategy for pins.
   */
  public static String getOutPinName(IOutPin[] pins, String recType, boolean forcePinName) {
    ISignalSource source = pins[0].getAttachedSource();
    String name = source instanceof INamed ? ((INamed) source).getName() : recType;

    /* If the source has more output pins than those passed in, add the pin name. */
    List<? extends IOutPin> allOutPins = source.getOutputPins();
    // Example: a source with three output pins registering only one gets "Name->Pin"; registering
    // all three keeps just "Name".
    if (allOutPins.size() > pins.length || forcePinName)
      name += "->" + pins[0].getName();
    return name;
  }

  private static class InputRetrieval {
    public final IInPin pin;
    public final FDSRenderRecord rec;
    public final String ctrlInputKey;
    public final String devcInputKey;

    public InputRetrieval(IInPin pin, FDSRenderRecord rec, String ctrlInputKey, String devcInputKey) {
      this.pin = pin;
      this.rec = rec;
      this.ctrlInputKey = ctrlInputKey;
      this.devcInputKey = devcInputKey;
    }
  }

  private static class OutputRetrieval {
    public final FDSRenderRecord rec;
    public final String recType;
    public final String id;

    public OutputRetrieval(FDSRenderRecord rec, String recType, String id) {
      this.rec = rec;
      this.recType = recType;
      this.id = id;
    }
  }
}
