package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** 
 * General surface description, with air flow, heat release and species injection properties specified by the user.
 */
public class GeneralSurfDesc extends ConstantTempSurfDesc {
    static final long serialVersionUID = 1L;

    public final AirFlow d_airflow;
    public final HeatRelease d_heatRelease;
    /** Species injection info.  Can be null. */
    public final SpecInjList d_specInj;
    
    /** Creates a new {@link GeneralSurfDesc} object with all default parameters. */
    public GeneralSurfDesc() {
        this(TempRegulation.newDefault(), null, null, null, new AirFlow(), IGeometry.DEFAULT);
    }

    /** Constructs a new general surface description. 
     * @param specInj {@link SpecInjList} object specifying the species injection properties, or null.
     * @param heatrelease {@link HeatRelease} object specifying the combustion properties, or null for a zero heat release.*/
    public GeneralSurfDesc(TempRegulation tempReg, ParticleInjection partInj, SpecInjList specInj, HeatRelease heatrelease, AirFlow airflow, IGeometry geom) {
        super(tempReg, partInj, geom);
        if (heatrelease == null) {
            // A null heat release is replaced by an HRR type of zero with the default time
            // function and a zero extinction coefficient, so d_heatRelease is never null after
            // construction.
            heatrelease = new HeatRelease( new HeatRelease.HRRType( new UnitDouble(0.0, SIUS.unit(UnitSystem.HRRPUA)), TimeFunction.newDefault() ), new UnitDouble(0.0, SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT)));
        }
        d_heatRelease = heatrelease;
        // Species injection and air flow are stored as given; d_specInj may be null and equality
        // treats null-to-null as equal.
        d_specInj = specInj;
        d_airflow = airflow;
    }

    @Override public int hashCode() {
        int hash = 7;
        // The superclass hash comes first so that two descriptions differing only in inherited
        // temperature, particle or geometry settings still hash differently.
        hash = 31 * hash + super.hashCode();
        hash = 31 * hash + theUtil.hashCode(d_heatRelease);
        hash = 31 * hash + theUtil.hashCode(d_specInj);
        hash = 31 * hash + theUtil.hashCode(d_airflow);
        return hash;
    }

    @Override public boolean equals(Object obj) {
        // An instanceof check admits subclasses, so equality here is only symmetric while
        // subclasses add no fields of their own.
        if (!(obj instanceof GeneralSurfDesc)) return false;
        GeneralSurfDesc gsd = (GeneralSurfDesc) obj;
        return super.equals(obj)
            && theUtil.equal(d_heatRelease, gsd.d_heatRelease)
            && theUtil.equal(d_specInj, gsd.d_specInj)
            && theUtil.equal(d_airflow, gsd.d_airflow);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Default fields are read first so that d_geometry holds whatever the stream stored before
        // it is checked for null.
        in.defaultReadObject();
        // Older files may have no geometry
        if (d_geometry == null) {
			try {
                // The field is final, so it has to be assigned by reflection; a failure is
                // rethrown as an IOException so that deserialization stops.
                Util.assignFinalField(this, "d_geometry", IGeometry.DEFAULT);
            } catch (Exception e) {
                throw new IOException(e);
            }
		}
    }
}
