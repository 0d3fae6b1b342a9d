/*
 * A plain data holder for the domain model's state, exposed as public fields with no behaviour of
 * its own. It covers the header record, walls, materials, reactions, grids, floors, simulation and
 * ambient settings, output lists and textures. Java default serialization writes every field, so
 * each value stored here must itself be serializable when the object is written.
 */
package eltabex.legacy_2006_2;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.IsofList;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PartList;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.RadiRecord;
import eltabex.legacy_2006_2.domain.ReactionList;
import eltabex.legacy_2006_2.domain.SlcfList;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.ThcpList;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * Public data class holding the serializable state of the domain model.
 */
public class Serialized implements Serializable {
 /**
  * Fixed at 1; changing it makes streams written under the old value fail to read with
  * InvalidClassException.
  */
 static final long serialVersionUID = 1L;   

 public HeadRecord d_headRecord;

 public FDSComposite d_walls;
 public MaterialList d_materials;

 public Vector<Grid> d_grids;

 /**
  * Hashtable rejects null keys and null values, so every floor needs a non-null name and entry.
  */
 public Hashtable<String, Floor> d_floors;
    
 public String d_unprocessedRecords;
 
 public double d_smag;
 public double d_schmidt;
 public double d_prandtl;

 public boolean d_isothermal;
 public boolean d_incompressible;
 public boolean d_radSolverOff;
 public boolean d_smokeOff;
    
 public int d_simulationType;
 public int d_baroclinic;
 
 public String d_reaction;

 public ReactionList d_reactions;

 /**
  * These are Boolean wrappers, so unlike the primitive flags they can hold null as a third state.
  */
 public Boolean d_useAutoMixtureFractionAdjust;
 public Boolean d_useGasPhaseFireSuppression;
 
 public boolean d_restart;

 public UnitDouble d_dtcore;
 
 public UnitDouble d_atmTempLapse;
 public UnitDouble d_ambientTemp;
 public UnitDouble d_ambientPressure;
 public UnitDouble d_outsideTemp;
 
 public UnitPoint3D d_initVel;
 public UnitDouble d_charVel;
 public UnitDouble d_gaugeTemp;

 public UnitPoint3D d_gvec;
 
 public boolean d_notPorousFloor; 

 public UnitDouble d_sprkDtspar; 

 public UnitDouble d_partDtsam;
 public UnitDouble d_partDtpar;
 public UnitDouble d_partNpps;
 
 public int d_partMaxDrop;
 public String d_renderFile;
 public int d_numFrames;
 public UnitDouble d_simulationEndTime;
 public UnitDouble d_initialTimeStep;
 
 public boolean d_synchronized;

 public ThcpList d_thcpList;
 public BNDFList d_bndfList;
 public PL3DRecord d_pl3dRecord;
 public IsofList d_isofList;
 public SlcfList d_slcfList;
 public PartList d_partList;
 public SprkList d_sprkList;
 public PipeRecord d_pipeRecord;
 public HeatDetectorList d_heatDetectors;
 public SmodList d_smodList;
 /**
  * TextureDB writes only each texture's id and image and leaves its defaults map empty on reading,
  * so default texture info does not survive a round trip.
  */
 public TextureDB d_textures;

 public RadiRecord d_radi;
}
