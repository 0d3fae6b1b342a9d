/*
 * Provides the FDS 7 specifics to the generic FDSParser: the parsing-info type, the record specs,
 * the record type that ends the input, and the ordered list of record parsers. Parsers that need
 * each other's results are given the same instances; the pin-connection parser is shared widely,
 * and the species parser is passed to the vent parser. After the base parsing returns,
 * parseRecords removes the wires from the input pins of every extracted signal sink.
 */
package eltabex.io.fds.v7.parsers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.Util;
import eltabex.domain.signals.ISignalSink;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.IFDSRecordParser;
import eltabex.io.fds.v7.FDS7Const;

/**
 * This is the main class for parsing input files for FDS 7. It creates an
 * appropriate {@code FDS7ParsingInfo} object for the file, and a suite of
 * parsers for each feature.
 */
public class FDS7Parser extends FDSParser {

    /**
     * Creates the parsers for use during parsing of the file.
     *
     * @param parsingInfo info about the parsing of the particular file
     * @return a list of parsers for use during parsing of the file
     */
    @Override
    protected List<? extends IFDSRecordParser> createParsers(FDSParsingInfo parsingInfo) {

        // The cast matches createParsingInfo below, which builds an FDS7ParsingInfo.
        FDS7ParsingInfo fds7Info = (FDS7ParsingInfo) parsingInfo;

        // Parsers that others refer to are built first, so a single instance can be passed to its
        // dependents and also placed in the list.
        ExSpecParser exSpecParser = new ExSpecParser(fds7Info);
        PinConnParser pinConnsParser = new PinConnParser(fds7Info);
        ControlParser ctrlParser = new ControlParser(fds7Info, pinConnsParser);
        PropParser propParser = new PropParser(fds7Info);
        ZoneParser zoneParser = new ZoneParser(fds7Info);
        SimParamsParser spParser = new SimParamsParser(fds7Info);
        VentParser ventParser = new VentParser(fds7Info, pinConnsParser, exSpecParser);
        MoveParser moveParser = new MoveParser(fds7Info);
        // Each parser is listed after the parsers it depends on. The shared pin-connection parser
        // appears near the end for cleanup, followed by the finishers that use it.
        return Arrays.asList(new IFDSRecordParser[]{new MultParser(fds7Info),
                new GridParser(fds7Info),
                zoneParser,
                new RampParser(fds7Info),
                new TableParser(fds7Info),
                exSpecParser,
                new ParticleParser(fds7Info, pinConnsParser),
                new ReactionParser(fds7Info),
                new InitParser(fds7Info, pinConnsParser),
                new MaterialParser(fds7Info),
                new SurfaceParser(fds7Info, zoneParser), // Surface depends on materials
                new HvacParser(fds7Info, pinConnsParser, ventParser),
                ctrlParser,
                propParser,
                new DeviceParser(fds7Info, pinConnsParser, propParser),
                spParser,
                moveParser,
                new ObstParser(fds7Info, pinConnsParser, spParser), // Obst depends on material and surface
                new GeomParser(fds7Info, moveParser),
                new HoleParser(fds7Info, pinConnsParser),
                ventParser,
                new ProfParser(fds7Info),
                new IsofParser(fds7Info),
                new Plot3dParser(fds7Info),
                new BoundaryParser(fds7Info, propParser),
                new SliceParser(fds7Info),
                new StatisticsParser(fds7Info),
                pinConnsParser, // for cleanup
                new PinConnFinisher(fds7Info, pinConnsParser, ctrlParser),
                new RampFinisher(fds7Info, pinConnsParser),
                new TailParser()});
    }

    @Override
    protected FDSParsingInfo createParsingInfo(String filename, PyroMod writeMod, PyroMod readMod) {
        // Produces the FDS 7 parsing info that createParsers casts to.
        return new FDS7ParsingInfo(filename, writeMod, readMod);
    }

    @Override
    protected Map<String, FDSRecordSpec> getRecordSpecs() {
        return FDS7Const.getRecordSpecs(false);
    }

    @Override
    protected String getFinishRecType() {
        // TailParser below claims this record type and does nothing with it.
        return "TAIL";
    }

    @Override
    protected void parseRecords(List<FDSParseRecord> records,
                              String filename,
                              FDSParsingInfo parsingInfo) throws IOException, FDSParseException {
        // Runs after the base parsing returns, so the extracted objects are complete before their
        // wires are removed.
        super.parseRecords(records, filename, parsingInfo);

        // Remove the wires attached to the input pins of signal sinks
        for (IPyroObject o: parsingInfo.getParseResult().extractedObjs) {
            if (o instanceof ISignalSink) {
                ISignalSink sink = (ISignalSink) o;
                // Every ISignalSink among the extracted objects loses the wires on its input pin;
                // other extracted objects are left untouched.
                Util.deleteWires(sink.getInputPin());
            }
        }
    }


    /**
     * Accepts TAIL records and ignores them; it reports no unsupported fields and does nothing in
     * postProcess.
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
        public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
        }

        @Override
        public void postProcess() {
        }
    }
}
