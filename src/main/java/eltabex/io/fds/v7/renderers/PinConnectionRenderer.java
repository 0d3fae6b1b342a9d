/*
 * Gives each output pin an FDS record ID and later writes those IDs into the input keys of records
 * that read from the pins. generateRecord must run first: it registers one shared OutputRetrieval
 * for all the pins of a signal source in d_outPinMap. markForInputRetrieval then queues records
 * whose inputs are still unset. renderConnections resolves each queued input pin through
 * finalizeInputs, which follows wire controls back to real outputs, writes the IDs, renders the
 * record and empties the queue. getID lets other renderers, such as RampRenderer, look up a
 * registered pin.
 */
package eltabex.io.fds.v7.renderers;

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
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class PinConnectionRenderer extends AFDS7Renderer {
	public static final String CONST_SOURCE = "CONSTANT";
	
	private final FDSNameMap d_nameMap;
	
	/**
	 * Each output pin of a registered source maps to the same OutputRetrieval, so every pin of
	 * that source resolves to one ID; entries are never removed.
	 */
	private final Map<IOutPin, OutputRetrieval> d_outPinMap =
		new HashMap<IOutPin, OutputRetrieval>();
	
	/**
	 * Records waiting for their input IDs; markForInputRetrieval adds to it and renderConnections
	 * consumes and clears it.
	 */
	private final List<InputRetrieval> d_inPinRetrievals =
		new ArrayList<InputRetrieval>();
	
	public PinConnectionRenderer(FDSNameMap nameMap) {
		d_nameMap = nameMap;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(IPyroObject.class);
	}
	
	@Override
	public boolean markDependency(DepSnapshot deps,
			IPyroObject obj, boolean renderExplicit) {
		// Nothing is marked unless rendering is explicit, because these records only come into
		// being when other renderers request them.
		if (renderExplicit)
			return true;
		else {
			// nothing is marked. This renderer renders things if they are
			// retrieved
			return false;
		}
	}
	
	@Override
	public boolean render(IFDSRecordRenderer props,
			Collection<? extends IPyroObject> objs) {
		// The objects are ignored; this flushes the queued input records, with each pin's attached
		// sink as render source.
		return renderConnections(props, null);
	}
	
	public Pair<FDSRenderRecord, Boolean> generateRecord(String recType,
			String idKey, IOutPin... outPins) {
		return generateRecord(recType, idKey, false, outPins);
	}
	
	/**
	 * Returns the record and whether it was newly made. Only outPins[0] is looked up, so if it is
	 * already registered the earlier record comes back with false. For a ConstantMathSource the
	 * record is null and the ID is CONSTANT.
	 */
	public Pair<FDSRenderRecord, Boolean> generateRecord(String recType,
			String idKey, boolean forcePinNames, IOutPin... outPins) {
		assert (recType.equals("CTRL") || recType.equals("DEVC") ||
				recType.equals("CONSTANT"));
		assert (outPins.length > 0);
		
		// collect the output to see if it's already there
		OutputRetrieval ret = d_outPinMap.get(outPins[0]);
		if (ret != null) {
			// already there. no need to re-render
			return new Pair<FDSRenderRecord, Boolean>(ret.rec, false);
		}
				
		// create the new source
		ISignalSource source = outPins[0].getAttachedSource();
		String id; FDSRenderRecord rec = null;
		if (source instanceof ConstantMathSource) {
			// constants have no record of their own
			id = CONST_SOURCE;
		}
		else if (source instanceof AMathOp) {
			// math ops are named after the op itself
			id = d_nameMap.generateName(recType, ((AMathOp)source).getName());
			rec = FDS7Const.newRenderRecord(recType);
			rec.setValue(idKey, id);			
		}		
		else {
			// only add the outpin name onto the basename when
			// there are multiple outpins
			String baseName = getOutPinName(outPins, recType, forcePinNames);
			// For example, a source named Heat with three outputs, given only its pin "out", gets
			// the base name Heat->out.
			id = d_nameMap.generateName(recType, baseName);
			rec = FDS7Const.newRenderRecord(recType);
			rec.setValue(idKey, id);
		}
		
		ret = new OutputRetrieval(rec, recType, id);
		// Every pin passed maps to the same retrieval, so getID on any of them returns this id.
		for (IOutPin pin : outPins) {
			assert (pin.getAttachedSource() == source);
			d_outPinMap.put(pin, ret);
		}
		
		return new Pair<FDSRenderRecord, Boolean>(rec, true);
	}
	
	/**
	 * Returns null for a pin that generateRecord never registered.
	 */
	public String getID(IOutPin outPin) {
		if (d_outPinMap.containsKey(outPin))
			return d_outPinMap.get(outPin).id;
		else
			return null;
	}
	
	public void markForInputRetrieval(IInPin pin, FDSRenderRecord rec,
			String ctrlInputKey, String devcInputKey) {
		d_inPinRetrievals.add(
				new InputRetrieval(pin, rec, ctrlInputKey, devcInputKey));
	}
	
	/**
	 * A null src means each record is rendered against its own pin's sink. Returns true when
	 * anything was queued, even if no IDs were found.
	 */
	public boolean renderConnections(IFDSRecordRenderer props, IPyroObject src){
		// form the retrieved data
		for (InputRetrieval output : d_inPinRetrievals) {
			List<OutputRetrieval> inputs =
					getConnectedPinRecords(output.pin);
			// Duplicate IDs are dropped in first-seen order, and the list goes under the control
			// key, which must equal the device key here.
			if (inputs.size() > 1) {
				// multiple inputs are written as a list of IDs under a
				// single key
				assert(output.ctrlInputKey.equals(output.devcInputKey));
				List<String> inputIDs = getConnectedIDs(inputs);
				output.rec.setValue(output.ctrlInputKey, inputIDs);
			}
			else if (inputs.size() == 1) {
				OutputRetrieval input = inputs.iterator().next();
				String inputIDKey = input.recType.equals("CTRL") ?
						output.ctrlInputKey :
						output.devcInputKey;
				Object value;
				if(output.rec.getSpec().fields.get(inputIDKey) 
						instanceof FDSRecordSpec.ListFld) {
					value = Arrays.asList(input.id);
				}
				else {
					value = input.id;
				}
				output.rec.setValue(inputIDKey, value);
			}
			IPyroObject rendSrc = (src == null) ?
					output.pin.getAttachedSink() : src;
			props.render(output.rec, rendSrc);
		}
		
		// The flag is read before the queue is cleared.
		boolean rendered = (!d_inPinRetrievals.isEmpty());
		d_inPinRetrievals.clear();
		return rendered;
	}
	
	private List<String> getConnectedIDs(
			List<OutputRetrieval> connections) {
		// For example, two pins of one source both give C1, and the result is the single entry C1.
		Set<String> ids =
				new LinkedHashSet<String>(connections.size());
		for (OutputRetrieval ret : connections) {
			ids.add(ret.id);
		}
		
		return new ArrayList<String>(ids);
	}
	
	private List<OutputRetrieval> getConnectedPinRecords(
			IInPin inPin) {
		Set<IOutPin> finalInputs = finalizeInputs(inPin);
		List<OutputRetrieval> retrievals =
				new ArrayList<OutputRetrieval>(finalInputs.size());
		
		for (IOutPin pin : finalInputs) {
			// Output pins that were never registered are skipped, so an unregistered upstream
			// source adds no ID.
			OutputRetrieval rec = d_outPinMap.get(pin);
			if (rec != null)
				retrievals.add(rec);
		}
		
		return retrievals;
	}
	
	public static Set<IOutPin> finalizeInputs(IInPin inPin) {
		// The set compares pins by identity and keeps their insertion order.
		Set<IOutPin> outputs = new LinkedIdentityHashSet<IOutPin>();
		finalizeInputs(inPin, outputs);
		return outputs;
	}

	/**
	 * Recursive. A wire is replaced by whatever feeds the wire's own input pin, but only if some
	 * output feeding it is compatible with the current pin; otherwise the wire and everything
	 * behind it are dropped.
	 */
	public static void finalizeInputs(IInPin inPin,
			Set<IOutPin> outputs) {
		Set<? extends IOutPin> connections = inPin.getConnections();
		for (IOutPin conn : connections) {
			if ((conn.getAttachedSource() instanceof IControl) && 
					((IControl)conn.getAttachedSource()).isWire()) {
				// a wire
				IControl ctrl = (IControl)conn.getAttachedSource();
				// follow the wire only if at least one of its inputs is
				// compatible with this pin
				boolean compatible = false;
				for (IOutPin opin : ctrl.getInputPin().getConnections())
					if (inPin.isCompatible(opin)) {
						compatible = true;
						break;
					}
				if (compatible)
					finalizeInputs(ctrl.getInputPin(), outputs);
			}
			else
				outputs.add(conn);
		}
	}
	
	/**
	 * For example, a source named Timer with two outputs gives Timer->Q when only pin Q is passed,
	 * and Timer when both are passed. An unnamed source uses recType as its base, and forcePinName
	 * always appends the first pin's name.
	 */
	public static String getOutPinName(IOutPin[] pins,
			String recType, boolean forcePinName) {
		ISignalSource source = pins[0].getAttachedSource();
		String name = (source instanceof INamed) ? 
				((INamed)source).getName() : recType;
				
		List<? extends IOutPin> allOutPins = source.getOutputPins();
		if (allOutPins.size() > pins.length || forcePinName)
			name += ("->" + pins[0].getName());
		
		return name;
	}
	
	/**
	 * One registered source output: its record (null for constants), its record type and its
	 * generated ID.
	 */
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
	
	/**
	 * A record waiting for its input IDs, with the key to use for a CTRL source and the key to use
	 * for any other source.
	 */
	private static class InputRetrieval {
		public final IInPin pin;
		public final FDSRenderRecord rec;
		public final String ctrlInputKey;
		public final String devcInputKey;
		
		public InputRetrieval(IInPin pin,
				FDSRenderRecord rec,
				String ctrlInputKey,
				String devcInputKey) {
			this.pin = pin;
			this.rec = rec;
			this.ctrlInputKey = ctrlInputKey;
			this.devcInputKey = devcInputKey;
		}
	}
}
