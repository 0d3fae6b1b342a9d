/*
 * Specialises the generic FDS parser for version 5 input. It supplies the parsing info, the record
 * specs, TAIL as the finishing record type, and the ordered list of record parsers. Parsers whose
 * results other parsers need are built first as shared instances and passed into the parsers that
 * use them. After the base parse finishes, parseRecords removes no-op blocks from the input pins
 * of every extracted signal sink.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.controls.Util;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.io.fds.FDSParseException;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSParser;
import eltabex.legacy_2012_1.io.fds.FDSParsingInfo;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.FDSRecordSpec;
import eltabex.legacy_2012_1.io.fds.IFDSRecordParser;
import eltabex.legacy_2012_1.io.fds.v5.FDS5Const;

public class FDS5Parser extends FDSParser {

    @Override
    protected List<? extends IFDSRecordParser> createParsers(FDSParsingInfo pi) {
        // The cast relies on the info having been built by createParsingInfo below, which always
        // returns an FDS5ParsingInfo.
        FDS5ParsingInfo pi5 = (FDS5ParsingInfo)pi;
        ExSpecParser exSpecParser = new ExSpecParser(pi5);
        PinConnParser pinConnsParser = new PinConnParser(pi5);
        ControlParser ctrlParser = new ControlParser(pi5, pinConnsParser);
        PropParser propParser = new PropParser(pi5);
        ZoneParser zoneParser = new ZoneParser(pi5);
        SimParamsParser spParser = new SimParamsParser(pi5);
        VentParser ventParser = new VentParser(pi5, pinConnsParser, exSpecParser);
        // Each shared parser is created once and listed once. The same instance both handles its
        // own record type and is consulted by the parsers it was passed to, such as the species
        // parser for INIT, SURF and VENT records.
        return Arrays.asList(
            new MultParser(pi5),
			new GridParser(pi5),
			zoneParser,
			new RampParser(pi5),
			new TableParser(pi5),
			exSpecParser,
			new InitParser(pi5, exSpecParser),
			new ParticleParser(pi5, pinConnsParser),
			new PartCloudParser(pi5),
			new MaterialParser(pi5),
			new SurfaceParser(pi5, exSpecParser, zoneParser),
			new ReactionParser(pi5),
			new HvacParser(pi5, pinConnsParser, ventParser),
			ctrlParser,
			propParser,
			new DeviceParser(pi5, pinConnsParser, propParser),            
			spParser,
			new ObstParser(pi5, pinConnsParser, spParser),
			new HoleParser(pi5, pinConnsParser),
			ventParser,
			new ProfParser(pi5),
			new IsofParser(pi5),
			new Plot3dParser(pi5),
			new BoundaryParser(pi5, propParser),
			new SliceParser(pi5),
			new StatisticsParser(pi5),
            new PersParser(pi5),
            new EvssParser(pi5),
            new ExitParser(pi5),
            new EntrParser(pi5),
            new CorrParser(pi5),
            new DoorParser(pi5),
            new EvacParser(pi5),
            new EvhoParser(pi5), 
            
            // PinConnParser comes after all record parsers that use it
            pinConnsParser,
            
            // Must come after PinConnParser
            new PinConnFinisher(pi5, pinConnsParser, ctrlParser),
            
            // Like the PinConnFinisher, this finisher must come after PinConnParser
            new RampFinisher(pi5, pinConnsParser),
            
            // Must be the last parser
            new TailParser()
        );
    }
    
    @Override
    protected FDSParsingInfo createParsingInfo(String filename, PyroMod writeMod, PyroMod readMod) {
        // This is where the FDS5ParsingInfo that createParsers casts to comes from.
        return new FDS5ParsingInfo(filename, writeMod, readMod);
    }

    @Override
    protected Map<String, FDSRecordSpec> getRecordSpecs() {
        return FDS5Const.getRecordSpecs();
    }
    
    @Override
    protected String getFinishRecType() {
        // This matches the only record type TailParser registers.
        return "TAIL";
    }

    @Override
    protected void parseRecords(List<FDSParseRecord> records, String filename, FDSParsingInfo parsingInfo)
            throws IOException, FDSParseException {
        // The cleanup runs after the base parse, so it sees every object collected into the parse
        // result.
        super.parseRecords(records, filename, parsingInfo);
        // remove no-op blocks from the inputs of all signal sinks
        for (IPyroObject obj : parsingInfo.getParseResult().extractedObjs) {
            // Only objects that are signal sinks are touched; all other extracted objects are left
            // as they are.
            if (obj instanceof ISignalSink)
                Util.deleteNoops(((ISignalSink)obj).getInputPin());
        }
    }

    /**
     * Claims the TAIL record type and does nothing with it. Its process and postProcess bodies are
     * empty and it reports no unsupported fields, so TAIL records produce no objects.
     */
    private static class TailParser implements IFDSRecordParser {

        @Override
        public void getRecordTypes(Set<String> types) {
            types.add("TAIL");
        }

        @Override
        public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException {
        }

        @Override
        public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
            
        }
        
        @Override
        public void postProcess() {
        }
    }
}
