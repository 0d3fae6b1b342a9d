/*
 * A collection of model checks. When built without a name, it comes seeded with a default set: one
 * record check on temperature slice planes and three surface checks for HRR, supply and exhaust.
 * The named constructor creates an empty collection typed to ModelCheck.
 */
package eltabex.domain.auditing;

import java.util.ArrayList;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Composite;

import thunderheadeng.units.UnitDouble;

public class ModelCheckManager extends Composite<ModelCheck> {


  public ModelCheckManager() { 

    this(Intl.intl("Model Checks"));

    // RecordCheckDesc reads these filters left to right. It keeps SLCF records with QUANTITY
    // TEMPERATURE and PBY not 0.25 m, then adds SLCF records with ID Slice04 whose PBY is also not
    // 0.25 m. ResultsEmptyCondition passes only if that combined set is empty.
    ArrayList<ModelCheckFilter> filters = new ArrayList<ModelCheckFilter>();

    filters.add(FilterFactory.create(ModelCheck.Op.AND ,"SLCF", "QUANTITY", ModelCheck.Condition.EQ, "TEMPERATURE"));
    filters.add(FilterFactory.create(ModelCheck.Op.AND, "SLCF", "PBY", ModelCheck.Condition.NEQ, new UnitDouble(0.25, SI.METER)));
    filters.add(FilterFactory.create(ModelCheck.Op.OR, "SLCF", "ID", ModelCheck.Condition.EQ, "Slice04"));
    filters.add(FilterFactory.create(ModelCheck.Op.AND, "SLCF", "PBY", ModelCheck.Condition.NEQ, new UnitDouble(0.25, SI.METER)));


    this.add(new ModelCheck("Test Rule",
                            "Ensure that all Temperature Slices lie on plane Y=0.25",
                            new ResultsEmptyCondition(),
                            new RecordCheckDesc(filters)));
    
        // Each of these three checks is paired with ResultContainsCondition, which accepts only a
        // non-empty record set.
        ModelCheck hrrModelCheck = new ModelCheck("Check Max HRR", "Check max hrr for applicable surfaces", 
                new ResultContainsCondition(),
                new SurfaceCheckDesc(SurfaceCheckDesc.Type.HRR));        
        
        ModelCheck supplyModelCheck = new ModelCheck("Check Supply Airflow", "Check max air flow supply for applicable surfaces", 
                new ResultContainsCondition(),
                new SurfaceCheckDesc(SurfaceCheckDesc.Type.SUPPLY));  
        
        ModelCheck exhaustModelCheck = new ModelCheck("Check Exhaust Airflow", "Check max air flow supply for applicable surfaces", 
                new ResultContainsCondition(),
                new SurfaceCheckDesc(SurfaceCheckDesc.Type.EXHAUST));  
        
        this.add(hrrModelCheck);
        this.add(supplyModelCheck);
        this.add(exhaustModelCheck);

  }


  public ModelCheckManager(String name) {

    super(name, ModelCheck.class);

  }

}
