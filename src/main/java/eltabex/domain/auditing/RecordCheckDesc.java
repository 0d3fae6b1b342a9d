/*
 * Checks a model by rendering every object to FDS records, passing them through an ordered chain
 * of filters, and judging the surviving records with the check's result condition.
 * getModelWarnings builds the record list and a record-to-objects map, then filter applies the
 * chain recursively. One warning is produced per surviving record, and all of them carry the same
 * pass or fail value.
 */
package eltabex.domain.auditing;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;

public class RecordCheckDesc implements ICheckDesc {

  private static final long serialVersionUID = 1L;

  private ArrayList<ModelCheckFilter> d_filters;
  private static String PASS_VALUE = Intl.intl("Check Passed");
  private static String FAIL_VALUE = Intl.intl("Check Failed");


  public RecordCheckDesc(ArrayList<ModelCheckFilter> filters) {
    d_filters = filters;
  }

  public ArrayList<ModelCheckFilter> getFilters() {
    return d_filters;
  }

  public void setFilters(final ArrayList<ModelCheckFilter> mcfs) {
    d_filters = mcfs;
  }
  
  @Override
  public Collection<ModelWarning> getModelWarnings(PyroMod pyroMod, ModelCheck check) {
    
    // No filters means no warnings at all, not even a single pass entry.
    if(getFilters().isEmpty()) {
      return new ArrayList<>();
    }
    
    File tempFDSFile = new File("modelcheck.fds");
    tempFDSFile.deleteOnExit();
    
    FDSRecordCollector collector = new FDSRecordCollector(new FDSRenderProps());
    FDSRenderer renderer = FDS.newRenderer(pyroMod, new FDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT);
    renderer.renderAllObjects(collector, Collections.EMPTY_MAP);
    
    Map<IPyroObject, List<FDSRenderRecord>> recordMap = collector.getRecordMap();
    HashMap<FDSRenderRecord, List<IPyroObject>> recordObjMap = new HashMap<>();
    HashMap<FDSRecordSpec, List<FDSRenderRecord>> specRecordMap = new HashMap<>();
    ArrayList<FDSRenderRecord> records = new ArrayList<>();
    
    // A record produced by several objects maps to all of them, and it is added to records once
    // per producing object. The distinct step in each AND collapses such repeats.
    for(IPyroObject obj : recordMap.keySet()) {
      
      List<FDSRenderRecord> mapRecords = recordMap.get(obj);
      
      for(FDSRenderRecord record: mapRecords) {
        
        recordObjMap.computeIfAbsent(record, r -> new ArrayList<>());
        recordObjMap.get(record).add(obj);
        
        records.add(record);
        
        specRecordMap.computeIfAbsent(record.getSpec(), K ->new ArrayList<>());
        specRecordMap.get(record.getSpec()).add(record);        
      }
    }
    
    // filter consumes the queue with poll, so a fresh queue is built from getFilters on each call
    // and the stored list stays intact.
    Queue filtersQueue = new LinkedList<ModelCheckFilter>();
    filtersQueue.addAll(getFilters());

    Collection<ModelWarning> warnings = new ArrayList<>();
    Collection<FDSRenderRecord> filteredRecords = filter(records, records, filtersQueue);
    
    // One pass or fail verdict covers the whole filtered set and is copied into every warning.
    String val = check.checkCondition(filteredRecords)?  PASS_VALUE : FAIL_VALUE;
    
    for(FDSRenderRecord record : filteredRecords) {
      warnings.add(new ModelWarning(check.getName(), check.getDescription(), val, recordObjMap.get(record)));
    }
    
    // This ensures a check whose filters matched nothing still reports one warning, with no cause
    // objects.
    if(warnings.isEmpty()) { 
      warnings.add(new ModelWarning(check.getName(), check.getDescription(), val, Collections.EMPTY_SET));
    } 
    
    return warnings;

    
  }

  public Collection<FDSRenderRecord> filter(Collection<FDSRenderRecord> records, 
                                            Collection<FDSRenderRecord> filteredRecords, 
                                            Queue<ModelCheckFilter> checkFilters) {


    ModelCheckFilter checkFilter = checkFilters.poll();

    if(checkFilter == null) {
      return filteredRecords;
    }

    // The filter runs once on the accumulated set, and contains then tests each distinct record
    // against that result.
    if(checkFilter.getOp().equals(ModelCheck.Op.AND)) {
      return filter(records,
                    filteredRecords.stream()
                                   .distinct()
                                   .filter(checkFilter.filter(filteredRecords)::contains)
                                   .collect(Collectors.toCollection(ArrayList::new)),
                    checkFilters);
    }
    else if(checkFilter.getOp().equals(ModelCheck.Op.OR)) {

      // Appends into the collection it was given and keeps records that both branches matched, so
      // such a record yields two warnings.
      filteredRecords.addAll(filter(records, checkFilter.filter(records), checkFilters));
      return filteredRecords;

    }
    else {
      //unknown operator
      return Collections.EMPTY_LIST;
    }
    

  }

}
