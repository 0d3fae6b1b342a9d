package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.devices.measurers.LayerMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.MeasureOutInfo;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;

/**
 * Collects the FDS IDs of device output pins when it is built and records control inputs that name
 * those IDs. process then connects each input to an output pin with a matching ID.
 */
public class PinConnParser extends AFDS5Parser {

    private final Map<String, List<IOutPin>> d_idPinMap;
    
    private final List<InputRetrieval> d_retrievalList;
    
    private final Map<IOutPin, String> d_outPinCtrlNameMap;
    
    public PinConnParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
        
        d_idPinMap = new HashMap<String, List<IOutPin>>();
        
        d_retrievalList = new ArrayList<InputRetrieval>();
        
        // Keyed by pin identity rather than equals. A pin registered again under another ID keeps
        // only the last ID here.
        d_outPinCtrlNameMap = new IdentityHashMap<IOutPin, String>();
        
        for (PyroMod src : parsingInfo.getSourceContainers()) {
            for (IDevice devc : src.getDevices().flatten()) {
                // Checked before ISignalSource so that a LayerMeasurer never has its pins
                // registered under the device name.
                if (devc instanceof LayerMeasurer) {
                    LayerMeasurer msr = (LayerMeasurer) devc;
                    addMsrInfoNames(msr.getHeightInfo());
                    addMsrInfoNames(msr.getLowerTempInfo());
                    addMsrInfoNames(msr.getUpperTempInfo());
                } else if (devc instanceof ISignalSource) {
                    ISignalSource dsrc = (ISignalSource) devc;
                    for (IOutPin pin : dsrc.getOutputPins())
                    	addOutputName(pin, devc.getName());
                }
            }
        }
    }
    
    private void addMsrInfoNames(MeasureOutInfo mi) {
        List<IOutPin> pins = mi.getPins();
        if (pins.isEmpty())
            return;
    }
    
    /**
     * Returns all inputs that need to be associated with sources.
     * @return all InputRetrievals.
     */
    public List<InputRetrieval> getRetrievals() {
        return Collections.unmodifiableList(d_retrievalList);
    }
    
    /**
     * Returns the live map, not a copy, so callers see and can change this parser's state.
     */
    public Map<IOutPin, String> getPinFDSNameMap() {
        return d_outPinCtrlNameMap;
    }
    
    public boolean outputNameExists(String fdsID) {
        return d_idPinMap.containsKey(fdsID);
    }
    
    /**
     * Several pins may share one ID. Each call appends to the list, even for a pin already
     * present, and the order of the list is the order process tries them in.
     */
    public boolean addOutputName(IOutPin outPin, String fdsID) {
        List<IOutPin> list = d_idPinMap.get(fdsID);
        if (list == null) {
            list = new ArrayList<IOutPin>();
            d_idPinMap.put(fdsID, list);
        }
        
        d_outPinCtrlNameMap.put(outPin, fdsID);
        
        list.add(outPin);
        return true;
    }
    
    public List<IOutPin> getPins(String fdsID) {
        return d_idPinMap.get(fdsID);
    }
    
    public void markInputForRetrieval(FDSParseRecord rec, IInPin inPin, List<String> inNames) {
        // A null name list becomes empty: the input is still recorded but never connected.
        if (inNames == null)
            inNames = new ArrayList<String>(0);
        d_retrievalList.add(new InputRetrieval(rec, inPin, inNames));
    }
    
    public static class InputRetrieval {
        
        public final FDSParseRecord rec;
        public final IInPin inPin;
        public final List<String> inputIDs;
        
        public InputRetrieval(FDSParseRecord rec, IInPin inPin, List<String> inputIDs) {
            this.rec = rec;
            this.inPin = inPin;
            this.inputIDs = inputIDs;
        }
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("CTRL");
        types.add("DEVC");
        types.add("OBST");
        types.add("VENT");
        types.add("HOLE");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
    }

    @Override
    public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed)
            throws FDSRecordFormatException {
        
        // Connect all inputs with names in corresponding maps.
        for (InputRetrieval ret : d_retrievalList) {
            
            // Each named ID connects the input to the first pin in insertion order that it
            // accepts. An unknown ID, or an ID with no compatible pin, throws and leaves later
            // retrievals unconnected.
            for (String inputID : ret.inputIDs) {
                List<IOutPin> outPins = d_idPinMap.get(inputID);
                if (outPins != null) {
                    
                    boolean connected = false;
                    for (IOutPin outPin : outPins) {
                        if (ret.inPin.canConnect(outPin)) {
                            ret.inPin.connect(outPin);
                            connected = true;
                            break;
                        }
                    }
                    
                    if (!connected) {
                        throw new FDSRecordFormatException(
                                ret.rec, 
                                String.format(Intl.intl("Invalid input, %s."), inputID));
                    }
                } else {
                    throw new FDSRecordFormatException(
                            ret.rec,
                            String.format(Intl.intl("Could not find control input: %s"), inputID));
                }
            }
        }
    }
    
    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // Single records are never claimed here; all connecting is done in the collection
        // overload.
        return false;
    }
}
