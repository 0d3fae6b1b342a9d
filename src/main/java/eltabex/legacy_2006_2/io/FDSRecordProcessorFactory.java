package eltabex.legacy_2006_2.io;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Creates processors for the various FDS record types.
 */
public class FDSRecordProcessorFactory 
{

	/**
	 * Maps FDS types to sets of String objects containing the FDS types they
	 * depended on - note that all FDS types depend on DATABASE_RECORD because
	 * they automatically have access to resources inserted by it.
	 */
	private static final Map<String, Set<String>> s_fdsTypesDependedOn 
		= new TreeMap<String, Set<String>>();
	static {
		s_fdsTypesDependedOn.put("OBST", getDependedOnByOBST());
		s_fdsTypesDependedOn.put("VENT", getDependedOnByVENT());
		s_fdsTypesDependedOn.put("HOLE", getDependedOnByHOLE());
		s_fdsTypesDependedOn.put("SURF", getDependedOnBySURF());
		s_fdsTypesDependedOn.put("SPRK", getDependedOnBySPRK());
		s_fdsTypesDependedOn.put("MISC", getDependedOnByMISC());
		s_fdsTypesDependedOn.put("BNDF", getDependedOnByBNDF());
	}

	/**
	 * @param parsingInfo Passed on to the created processor.
	 * @return The processor for the FDS type, or <br>null</br> if unknown.
	 */
	public static FDSRecordProcessor getProcessor(String fdsType, 
			FDSParsingInfo parsingInfo)
	{
		// Type names are matched exactly and case-sensitively; an unknown or lower-case name
		// returns null.
		if (fdsType.equals("BNDF")) {
			return new BNDFProcessor(parsingInfo);
		} else if (fdsType.equals("DATABASE_RECORD")) {
			return new DatabaseProcessor(parsingInfo);
		} else if (fdsType.equals("GRID")) {
			return new GridProcessor(parsingInfo);
		} else if (fdsType.equals("HEAD")) {
			return new HeadProcessor(parsingInfo);
		} else if (fdsType.equals("HEAT")) {
			return new HeatProcessor(parsingInfo);
		} else if (fdsType.equals("SMOD")) {
			return new SmodProcessor(parsingInfo);
		} else if (fdsType.equals("HOLE")) {
			return new HoleProcessor(parsingInfo);
		} else if (fdsType.equals("ISOF")) {
			return new IsofProcessor(parsingInfo);
		} else if (fdsType.equals("MISC")) {
			return new MiscProcessor(parsingInfo);
		} else if (fdsType.equals("RADI")) {
			return new RadiProcessor(parsingInfo);
		} else if (fdsType.equals("OBST")) {
			return new ObstProcessor(parsingInfo);
		} else if (fdsType.equals("PART")) {
			return new PartProcessor(parsingInfo);
		} else if (fdsType.equals("PIPE")) {
			return new PipeProcessor(parsingInfo);
		} else if (fdsType.equals("PL3D")) {
			return new PL3DProcessor(parsingInfo);
		} else if (fdsType.equals("REAC")) {
			return new ReacProcessor(parsingInfo);
		} else if (fdsType.equals("SLCF")) {
			return new SlcfProcessor(parsingInfo);
		} else if (fdsType.equals("SPRK")) {
			return new SprkProcessor(parsingInfo);
		} else if (fdsType.equals("SURF")) {
			return new SurfProcessor(parsingInfo);
		} else if (fdsType.equals("THCP")) {
			return new ThcpProcessor(parsingInfo);
		} else if (fdsType.equals("TIME")) {
			return new TimeProcessor(parsingInfo);
		} else if (fdsType.equals("VENT")) {
			return new VentProcessor(parsingInfo);
		}
		
		return null;
	}
	
	/**
	 * @param fdsTypeForProcessor FDS type for which a processor would
	 * have been created by {@link #getProcessor(String, FDSParsingInfo)}
	 * If not a valid type then an empty set will be returned.
	 * @return A set of String objects, in no particular order, representing
	 * FDS types that the processor will access resources from.
	 */
	public static Set<String> getFDSTypesDependendedOn(String fdsTypeForProcessor) {
		// The stored sets are shared and mutable, so callers must not modify the returned set.
		Set<String> dependededOns = 
			s_fdsTypesDependedOn.get(fdsTypeForProcessor);
		if (dependededOns == null) {
			return new TreeSet<String>();
		} else {
			return dependededOns;
		}
	}
	
	/**
	 * @param fdsType1
	 * @param fdsType2
	 * @return Does fdsType1's processor (through some nested set of calls
	 * to {@link #getFDSTypesDependendedOn(String)} depend on further
	 * processing by fdsType2?
	 */
	public static boolean type1ProcessorDependsOnType2Processor(String fdsType1,
			String fdsType2) {
		Collection directDependedOns = getFDSTypesDependendedOn(fdsType1);
		Iterator dependedIt = directDependedOns.iterator();
		while (dependedIt.hasNext()) {
			final String type = (String)dependedIt.next();
			
			if (fdsType2.equals(type)) {
				return true;
			} else {
				if (type1ProcessorDependsOnType2Processor(type, fdsType2) ) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * @return Set of String objects, never <br>null</br>.
	 */
	private static Set<String> getDependedOnByAll() {
		// A fresh set on each call, so each type can add its own entries without affecting the
		// others.
		Set<String> deps = new TreeSet<String>();
		deps.add("DATABASE_RECORD");
		return deps;
	}
	
	private static Set<String> getDependedOnByBNDF() {
		Set<String> deps = getDependedOnByAll();
		deps.add("MISC");
		return deps;
	}
	
	private static Set<String> getDependedOnByOBST() {
		Set<String> deps = getDependedOnByAll();
		deps.add("SURF");
		deps.add("HEAT");
		deps.add("MISC");
		return deps;
	}
	
	private static Set<String> getDependedOnByVENT() {
		// VENT inherits all of OBST's dependencies and adds GRID.
		Set<String> deps = getDependedOnByOBST();
		deps.add("GRID");
		return deps;
	}
	
	private static Set<String> getDependedOnByHOLE() {
		Set<String> deps = getDependedOnByAll();
		deps.add("HEAT");
		return deps;
	}
	
	private static Set<String> getDependedOnBySURF() {
		Set<String> deps = getDependedOnByAll();
		deps.add("PART");
		return deps;
	}
	
	private static Set<String> getDependedOnBySPRK() {
		Set<String> deps = getDependedOnByAll();
		deps.add("PART");
		return deps;
	}
	
	private static Set<String> getDependedOnByMISC() {
		Set<String> deps = getDependedOnByAll();
		deps.add("SURF");
		deps.add("REAC");
		return deps;
	}
}

//end FDSRecordProcessorFactory
