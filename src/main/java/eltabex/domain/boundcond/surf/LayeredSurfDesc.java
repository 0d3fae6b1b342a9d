package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.io.EltaBexObjectInputStream;
import eltabex.util.Util;

import thunderheadeng.util.theUtil;

/** Defines a surface with thermal layers, such as walls with insulation. */
public class LayeredSurfDesc extends AOutFlowSurfDesc {
	static final long serialVersionUID = 1L;
	public final TempRegulation d_temperature;
	/** The reaction of this surface.*/
	public final Fuel.IReaction d_iReac;
	public final SurfComposition d_surfComp;
	/** Describes the species injected into the domain from this surface type.  Can be null.*/
	public final SpecInjList d_specInj;
	/** Whether this surface burns away.*/
	public final boolean d_burnAway;
	/** Slip model of this surface.*/
	@Deprecated
	public final ISlip d_slip;
	/** Defines the geometry of this surface.  Always {@link Geometry#FLAT}.*/
	@Deprecated
	public final Geometry d_geom; 
	/** Leak path of this surface.  Can be null.*/
	public final ZonePath d_leakPath;
	public final HeatTransfer3D d_ht3d;
	
	public static enum Geometry {
		FLAT,
		CYLINDRICAL, 		
		SPHERICAL
	}

	/** Constructs a new {@link LayeredSurfDesc} with all default parameters. */
	public LayeredSurfDesc() {
		this(IGeometry.DEFAULT, new Fuel.MaterialReac(), new SurfComposition(), null, null, false, null, TempRegulation.defaultCalcTempTR(), null);
	}

	/** Constructs a new {@link LayeredSurfDesc} with the specified parameters and no slip model.
	 * @param geom the geometry of this surface
	 * @param iReac the reaction of this surface
	 * @param specInj species injection to use, or null
	 * @param partInj particle injection to use, or null
	 * @param burnAway whether this surface burns away
	 * @param leakPath the leak path, or null
	 * @param tempReg specifies the thermal boundary condition for this surface.
	 */
	public LayeredSurfDesc(IGeometry geom, Fuel.IReaction iReac, SurfComposition surfComp, SpecInjList specInj, ParticleInjection partInj, 
								boolean burnAway, ZonePath leakPath, TempRegulation tempReg) {
		// No slip model
		this(geom, null, iReac, surfComp, specInj, partInj, burnAway, leakPath, tempReg, null);
	}
	/** Constructs a new {@link LayeredSurfDesc} with the specified parameters and no slip model.
	 * @param geom the geometry of this surface
	 * @param iReac the reaction of this surface
	 * @param specInj species injection to use, or null
	 * @param partInj particle injection to use, or null
	 * @param burnAway whether this surface burns away
	 * @param leakPath the leak path, or null
	 * @param tempReg specifies the thermal boundary condition for this surface.
	 * @param ht3d the 3D heat transfer model to use 
	 */
	public LayeredSurfDesc(IGeometry geom, Fuel.IReaction iReac, SurfComposition surfComp, SpecInjList specInj, ParticleInjection partInj, 
			boolean burnAway, ZonePath leakPath, TempRegulation tempReg, HeatTransfer3D ht3d) {
		// No slip model
		this(geom, null, iReac, surfComp, specInj, partInj, burnAway, leakPath, tempReg, ht3d);
	}

	/** Constructs a new {@link LayeredSurfDesc} with the specified parameters.
	 * @param geom the geometry of this surface
	 * @param slip the slip model
	 * @param iReac the reaction of this surface
	 * @param specInj species injection to use, or null
	 * @param partInj particle injection to use, or null
	 * @param burnAway whether this surface burns away
	 * @param leakPath the leak path, or null
	 * @param tempReg specifies the thermal boundary condition for this surface.
	 */
	public LayeredSurfDesc(IGeometry geom, ISlip slip, Fuel.IReaction iReac, SurfComposition surfComp, SpecInjList specInj, ParticleInjection partInj, 
								 boolean burnAway, ZonePath leakPath, TempRegulation tempReg) {
	    this(geom, slip, iReac, surfComp, specInj, partInj, burnAway, leakPath, tempReg, null);
	}

    /** Constructs a new {@link LayeredSurfDesc} with the specified parameters.
     * @param geom the geometry of this surface
     * @param slip the slip model
     * @param iReac the reaction of this surface
     * @param specInj species injection to use, or null
     * @param partInj particle injection to use, or null
     * @param burnAway whether this surface burns away
     * @param leakPath the leak path, or null
     * @param tempReg specifies the thermal boundary condition for this surface.
     * @param ht3d the 3D heat transfer model to use 
     */
    public LayeredSurfDesc(IGeometry geom, ISlip slip, Fuel.IReaction iReac, SurfComposition surfComp, SpecInjList specInj, ParticleInjection partInj, 
                           boolean burnAway, ZonePath leakPath, TempRegulation tempReg, HeatTransfer3D ht3d) {
		super(partInj, geom);
        d_specInj = specInj;
		d_iReac = iReac;
		d_surfComp = surfComp;
		d_burnAway = burnAway;
		d_leakPath = leakPath;
		d_temperature = tempReg;
		d_slip = slip;
		// The constructors' geom argument goes to the superclass as d_geometry; this legacy field
		// is always FLAT.
		d_geom = Geometry.FLAT;
		d_ht3d = ht3d;
	}

	@Override public int hashCode() {
		int hash = 7;
		hash = 31 * hash + super.hashCode();
		// The deprecated d_slip is part of neither hashCode nor equals.
		hash = 31 * hash + theUtil.hashCode(d_geom);
		hash = 31 * hash + theUtil.hashCode(d_iReac);
		hash = 31 * hash + theUtil.hashCode(d_surfComp);
		hash = 31 * hash + theUtil.hashCode(d_specInj);
		hash = 31 * hash + theUtil.hashCode(d_burnAway);
		hash = 31 * hash + theUtil.hashCode(d_leakPath);
		hash = 31 * hash + theUtil.hashCode(d_temperature);
		hash = 31 * hash + theUtil.hashCode(d_ht3d);
		return hash;
	}

	@Override public boolean equals(Object obj) {
		if (!(obj instanceof LayeredSurfDesc)) return false;
		LayeredSurfDesc lsd = (LayeredSurfDesc) obj;
		// The reaction, composition and temperature are compared without null checks, so they must
		// be non-null; the species injection, leak path and ht3d may be null.
		return super.equals(obj) && d_geom.equals(lsd.d_geom)
			&& d_iReac.equals(lsd.d_iReac)
			&& d_surfComp.equals(lsd.d_surfComp)
			&& theUtil.equal(d_specInj, lsd.d_specInj)
			&& d_burnAway == lsd.d_burnAway
			&& theUtil.equal(d_leakPath, lsd.d_leakPath)
			&& d_temperature.equals(lsd.d_temperature)
			&& theUtil.equal(d_ht3d, lsd.d_ht3d);
	}

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Files before version 38 have no slip model
        if (EltaBexObjectInputStream.getVersion(in) < 38) {
            try {
                Util.assignFinalField(this, "d_slip", ISlip.DEFAULT);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        // Older files may have no temperature regulation
        if (d_temperature == null) {
			try {
                Util.assignFinalField(this, "d_temperature", TempRegulation.newDefault());
            } catch (Exception e) {
                throw new IOException(e);
            }
		}
		// Older files may have no geometry
        if (d_geometry == null) {
			try {
                Util.assignFinalField(this, "d_geometry", IGeometry.DEFAULT);
            } catch (Exception e) {
                throw new IOException(e);
            }
		}
		// Before version 70, a fixed temperature regulation is converted to a calculated one with the same thermal properties
		if (EltaBexObjectInputStream.getVersion(in) < 70 && d_temperature.isFixedTempTR()) {
			TempRegulation tr = TempRegulation.newCalcTempTR(
					d_temperature.d_thermalBCs.d_emissivity, 
					d_temperature.d_htCoef, d_temperature.d_logarithmic);
			try {
				Util.assignFinalField(this, "d_temperature", tr);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
    }
}
