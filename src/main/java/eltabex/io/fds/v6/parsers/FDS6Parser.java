package eltabex.io.fds.v6.parsers;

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
import eltabex.io.fds.v6.FDS6Const;

/**
 * This is the main class for parsing input files for FDS 6. It creates an
 * appropriate {@code FDS6ParsingInfo} object for the file, and a suite of
 * parsers for each feature.
 */
public class FDS6Parser extends FDSParser {

	/**
	 * Creates the parsers for use during parsing of the file.
	 *
	 * @param parsingInfo info about the parsing of the particular file
	 * @return a list of parsers for use during parsing of the file
	 */
	@Override
	protected List<? extends IFDSRecordParser> createParsers(FDSParsingInfo parsingInfo) {

		// createParsingInfo always builds an FDS6ParsingInfo
		FDS6ParsingInfo fds6Info = (FDS6ParsingInfo) parsingInfo;

		// Parsers that other parsers depend on are created first
		ExSpecParser exSpecParser = new ExSpecParser(fds6Info);
		// One PinConnParser instance is passed to many parsers and is listed again near the end,
		// after those that use it.
		PinConnParser pinConnsParser = new PinConnParser(fds6Info);
		// The same controls parser is later handed to PinConnFinisher, so the list must hold this
		// instance.
		ControlParser ctrlParser = new ControlParser(fds6Info, pinConnsParser);
		PropParser propParser = new PropParser(fds6Info);
		ZoneParser zoneParser = new ZoneParser(fds6Info);
		SimParamsParser spParser = new SimParamsParser(fds6Info);
		// Made early because HvacParser needs it, although it processes its records later, after
		// the geometry parsers.
		VentParser ventParser = new VentParser(fds6Info, pinConnsParser, exSpecParser);
		// Parsers used by others are kept in locals so the listed instance is the one they were
		// given.
		MoveParser moveParser = new MoveParser(fds6Info);
		// The list order sets the processing order: ramps and tables before species, materials
		// before surfaces, surfaces before geometry, the finishers near the end.
		return Arrays.asList(new IFDSRecordParser[] {
				new MultParser(fds6Info),
				new GridParser(fds6Info),
				zoneParser,
				new RampParser(fds6Info),
				new TableParser(fds6Info),
				exSpecParser,
				new ParticleParser(fds6Info, pinConnsParser),
				new ReactionParser(fds6Info),
				new InitParser(fds6Info, pinConnsParser),
				new MaterialParser(fds6Info),
				new SurfaceParser(fds6Info, zoneParser),
				new HvacParser(fds6Info, pinConnsParser, ventParser),
				ctrlParser,
				propParser,
				new DeviceParser(fds6Info, pinConnsParser, propParser),
				spParser,
				moveParser,
				new ObstParser(fds6Info, pinConnsParser, spParser),
				new GeomParser(fds6Info, moveParser),
				new HoleParser(fds6Info, pinConnsParser),
				ventParser,
				new ProfParser(fds6Info),
				new IsofParser(fds6Info),
				new Plot3dParser(fds6Info),
				new BoundaryParser(fds6Info, propParser),
				new SliceParser(fds6Info),
				new StatisticsParser(fds6Info),
				pinConnsParser, // for cleanup
				new PinConnFinisher(fds6Info, pinConnsParser, ctrlParser),
				new RampFinisher(fds6Info, pinConnsParser),
				new TailParser()});
	}

	@Override
	protected FDSParsingInfo createParsingInfo(String filename, PyroMod writeMod, PyroMod readMod) {
		return new FDS6ParsingInfo(filename, writeMod, readMod);
	}

	@Override
	protected Map<String, FDSRecordSpec> getRecordSpecs() {
		return FDS6Const.getRecordSpecs();
	}

	@Override
	protected String getFinishRecType() {
		// Records of this type are claimed by TailParser, the last parser in the list.
		return "TAIL";
	}

	@Override
	protected void parseRecords(List<FDSParseRecord> records,
			String filename,
			FDSParsingInfo parsingInfo) throws IOException, FDSParseException {
		// The base parse has run every parser, finishers included, before any wires are removed.
		super.parseRecords(records, filename, parsingInfo);

		// Remove the wires attached to the input pins of signal sinks, now that all objects exist
		for (IPyroObject o : parsingInfo.getParseResult().extractedObjs) {
			if (o instanceof ISignalSink) {
				ISignalSink sink = (ISignalSink) o;
				// Only the wires on the sink's input pin are deleted.
				Util.deleteWires(sink.getInputPin());
			}
		}
	}


	/**
	 * Claims TAIL records so they are not reported as unprocessed. It does nothing with them.
	 */
	private static class TailParser implements IFDSRecordParser {
		@Override
		public void getRecordTypes(Set<String> types) {
			types.add("TAIL");
		}

		/**
		 * Takes every record and adds none to unprocessed.
		 */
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
