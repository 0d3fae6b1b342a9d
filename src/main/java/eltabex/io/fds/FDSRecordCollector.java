package eltabex.io.fds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.domain.IPyroObject;

/**
 * Collects the rendered records instead of writing them, in render order and by the object they
 * were made from.
 */
public class FDSRecordCollector implements IFDSRecordRenderer {

	private final FDSRenderProps d_props;
	private final List<FDSRenderRecord> d_records = new ArrayList<>();
	private final Map<IPyroObject, List<FDSRenderRecord>> d_recordMap = new LinkedHashMap<>();		// Records of no object are under null


	public FDSRecordCollector(FDSRenderProps props) {
		d_props = props;
	}


	@Override
	public FDSRenderProps props() {
		return d_props;
	}


	/**
	 * Keeps a copy of the record, since renderers may reuse a record after rendering it.
	 */
	@Override
	public void render(FDSRenderRecord rec, IPyroObject obj) {
		FDSRenderRecord copy = (FDSRenderRecord) rec.clone();
		d_records.add(copy);
		// Records of one object keep their render order, and the map keeps the order in which
		// objects were first seen.
		d_recordMap.computeIfAbsent(obj, o -> new ArrayList<>()).add(copy);
	}


	@Override
	public void renderEmptyLine() {
		// Nothing to collect
	}


	/** Returns all records in render order. */
	public List<FDSRenderRecord> getRecords() {
		// A read-only view, so records rendered after this call still show through it.
		return Collections.unmodifiableList(d_records);
	}


	/** Returns the records by the object they were rendered for (null for none). */
	public Map<IPyroObject, List<FDSRenderRecord>> getRecordMap() {
		// A read-only view of the live map; the per-object lists inside it can still be changed.
		return Collections.unmodifiableMap(d_recordMap);
	}
}
