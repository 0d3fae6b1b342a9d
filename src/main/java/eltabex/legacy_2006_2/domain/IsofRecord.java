package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
    Model of an ISOF (isosurface) record.
 */
public class IsofRecord
    extends ADomainObject<PyroMod>
    implements Serializable, IFDSRenderable, IPyroObject
    {
    /** <code>serialVersionUID</code> 
        for <code>Serializable</code>. */
    private static final long serialVersionUID = 1;

    /**
        Values of this isosurface record.
     */
    private final Vector d_values;

    /**
        Gas phase quantity for which the values for this isosurface record
        applies.
     */
    private final String d_gasPhaseQuantity;
    
    /**
        Time delta for this record.
     */
    private final UnitDouble d_dtsam;

    /** Unit of time deltas. */
    private final Unit d_timeUnit;

    /**
        Quantity unit. */
    private Unit d_quantityUnit;

    /** Creates a new IsofRecord with the specified values, gas phase 
        quantity and time delta.
     */
    public IsofRecord(Vector values, String quantity, UnitDouble dtsam)
        {
        d_values = values;
        d_gasPhaseQuantity = quantity;
        d_dtsam = dtsam;

        // With no dtsam, the time unit falls back to the FDS SI time unit.
        if (dtsam != null)
            {
            d_timeUnit = d_dtsam.getUnit();
            }
        else
            {
            d_timeUnit = FdsSISystem.getInstance().getTimeUnit();
            }
        }

    /** Returns the values of this isosurface record. The user is responsible
        for knowing the units.
     */
    public Vector getValues()
        {
        return d_values;
        }

    /**
        Returns the gas phase quantity for which the values are specified.
     */
    public String getGasPhaseQuantity()
        {
        return d_gasPhaseQuantity;
        }

    /** Returns the time delta for the isosurface. This value can be
        null.
     */
    public UnitDouble getDtsam()
        {
        return d_dtsam;
        }

    /** Returns "ISOF"
     */
    public String getFDSType()
        {
        return "ISOF";
        }

    /** Adds the FDSInputRecord for the ISOF record to recs.
     */
    public void getInputRecords(Collection<FDSInputRecord> recs)
        {
        FDSInputRecord rec = new FDSInputRecord();
        rec.setType("ISOF");
        rec.setValue("QUANTITY", getGasPhaseQuantity());

        // Unknown quantities leave unit null, and the values are then read with a null unit.
        Unit unit = null;
        if (d_gasPhaseQuantity.equals("TEMPERATURE"))
            {
            unit = FdsSISystem.getInstance().getTempUnit();
            }
        else if (d_gasPhaseQuantity.equals("HRRPUV"))
            {
            unit = FdsSISystem.getInstance().getHRRPUVUnit();
            }
	else if (d_gasPhaseQuantity.equals("DENSITY"))
            {
            unit = FdsSISystem.getInstance().getDensityUnit();
            }
	else if (d_gasPhaseQuantity.equals("MIXTURE_FRACTION"))
            {
            unit = FdsSISystem.getInstance().getMixFracUnit();
            } 
        
        int num = d_values.size();
        for (int i = 0; i < num; i++)
            {
            UnitDouble d = (UnitDouble)d_values.get(i);
            // FDS value indices start at 1, so the first value is written as VALUE(1).
            rec.setValue("VALUE(" + (i+1) + ")", d.getValue(unit));
            }

        if (getDtsam() != null)
            {
            UnitDouble dtsam = getDtsam();
            Unit time = 
                FdsSISystem.getInstance().getTimeUnit();
            if (d_timeUnit != time)
                {

                Double newVal = d_timeUnit
                    .getConverterTo(time)
                    .convert(dtsam.getValue(d_timeUnit));

                // Now change the record
                rec.setValue("DTSAM", newVal);
                }
            // This call runs last and overwrites the DTSAM set above, so the converted value
            // computed there never reaches the output.
            rec.setValue("DTSAM", dtsam.getValue(time));
            }
        recs.add(rec);
        }

    /**
        Returns <code>true</code> if <code>obj</code> is a
        <code>IsofRecord</code> and has the same values.
     */
    public boolean equals(Object obj)
        {
        if (obj == this)
            {
            return true;
            }
        if (!(obj instanceof IsofRecord))
            {
            return false;
            }
        IsofRecord rec = (IsofRecord)obj;
        boolean valsEqual = false;
        Vector vals = rec.d_values;
        if (vals.size() == d_values.size())
            {
            valsEqual = true;
            for (int i = 0; i < vals.size(); i++)
                {
                UnitDouble ud1 = (UnitDouble)vals.elementAt(i);
                UnitDouble ud2 = (UnitDouble)d_values.elementAt(i);
                // A null element on either side makes the records unequal.
                if (ud1 == null || ud2 == null)
                    {
                    valsEqual = false;
                    continue;
                    }
                else if (ud1.getUnit() == ud2.getUnit()
                    && ud1.getValue(ud1.getUnit()) ==
                        ud2.getValue(ud2.getUnit()))
                    {
                    valsEqual = valsEqual && true;
                    continue;
                    }
                else
                    {
                    valsEqual = false;
                    }
                }
            }
        // If the valsEqual is true here, then this is true
        valsEqual =
            valsEqual
                && rec.d_gasPhaseQuantity.equals(d_gasPhaseQuantity)
                && (d_dtsam == null
                    ? rec.d_dtsam == null
                    : d_dtsam.equals(rec.d_dtsam));
        return valsEqual;
        }

    /**
     * The quantity unit is worked out again here because it is not taken from the stream.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
        {
        stream.defaultReadObject();
        Unit unit = null;
        if (d_gasPhaseQuantity.equals("TEMPERATURE"))
            {
            unit = FdsSISystem.getInstance().getTempUnit();
            }
        else if (d_gasPhaseQuantity.equals("HRRPUV"))
            {
            unit = FdsSISystem.getInstance().getHRRPUVUnit();
            }
	else if (d_gasPhaseQuantity.equals("DENSITY"))
            {
            unit = FdsSISystem.getInstance().getDensityUnit();
            }
	else if (d_gasPhaseQuantity.equals("MIXTURE_FRACTION"))
            {
            unit = FdsSISystem.getInstance().getMixFracUnit();
            }
        // Older data stores plain Doubles; wrap them with the quantity unit
        for (int m = 0; m < d_values.size(); m++)
            {
            // Entries already stored as UnitDouble are left unchanged; only Double entries are
            // wrapped.
            if (d_values.get(m) instanceof Double)
                {
                UnitDouble d;

                d = new UnitDouble(((Double)d_values.get(
                    m)).doubleValue(), unit);

                d_values.set(m, d);
                }
            }
        }

    /**
        Returns "Isosurface"
     */
    public String getTypeDescription()
        {
        return "Isosurface";
        }

    /**
        Returns a deep copy of this.
     */
    public Object clone()
        {
        // Vector.clone copies only the vector, so the original and the copy share the same
        // UnitDouble elements.
        Vector values = (Vector)d_values.clone();
        String quan = d_gasPhaseQuantity;
        UnitDouble dtsam = d_dtsam == null ? null : (UnitDouble)d_dtsam.clone();
        return new IsofRecord(values, quan, dtsam);
        }
    }
