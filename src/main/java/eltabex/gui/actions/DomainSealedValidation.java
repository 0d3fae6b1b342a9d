/*
 * Checks before a simulation run whether the model has any ambient pressure connection: an enabled
 * vent whose surface is a static OPEN, PERIODIC or PERIODIC_FLOW_ONLY type, or an enabled ambient
 * HVAC node. validateModel reports the whole model as the one issue when neither exists, and
 * getPrompt builds the dialog that explains it.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacNode;

public class DomainSealedValidation extends ARunFDSValidation {
    /**
     * Shared filter so that both scans in validateModel visit only enabled objects; disabled vents
     * or nodes never count as openings.
     */
    private static Predicate<IPyroObject> ENABLED = obj -> obj.isEnabled();
    
    public DomainSealedValidation(EltaBex app, PyroMod mod) {
        super(app, mod);
    }
    
    @Override
    public Collection<IPyroObject> validateModel() {
        // The first qualifying vent ends the scan with an empty result, so the HVAC loop runs only
        // when no vent opens the domain.
        for(Vent v : d_pyroMod.getObstructions().flatten(Vent.class, ENABLED)) {
            Surface surf = v.getSurface();
            if(isOpenSurfDesc(surf.getSurfDesc()))
                return Collections.emptyList();
        }
        
        //any enabled ambient HVAC node counts as an ambient connection
        for(HvacNode h : d_pyroMod.getObstructions().flatten(HvacNode.class, ENABLED))
            if(h.isEnabled() && h.getNodeType() == HvacNode.NodeType.AMBIENT)
                return Collections.emptyList();
        
        // Neither scan found a connection, so the model itself is returned as the single flagged
        // object.
        return Arrays.asList(d_pyroMod);
    }
    
    /**
     * Only static predefined surface descriptions can qualify; any other ISurfDesc implementation,
     * or null, yields false.
     */
    private static boolean isOpenSurfDesc(ISurfDesc surfDesc) {
        if(surfDesc instanceof SurfDescStatic) {
            PredefSurf type = ((SurfDescStatic)surfDesc).getPredefType();
            if(PredefSurf.OPEN == type) return true;
            if(PredefSurf.PERIODIC == type) return true;
            if(PredefSurf.PERIODIC_FLOW_ONLY == type) return true;
        }
        
        return false;
    }

    @Override
    public Prompt getPrompt(Window owner, int issueSize) {
        String instructions = Intl.intl(
        "This model is not connected to an ambient pressure boundary condition. \n" +
        "The default mesh boundary is a solid wall and, without access to an \n" +
        "exterior opening, simulations may fail due to numerical instability. \n\n" +
        "Add OPEN vents or ambient HVAC nodes to resolve this issue.\n\n" +
        "Click OK to abort simulation and return to EltaBex.");

        ARunFDSValidation.Prompt p = new ARunFDSValidation.Prompt(owner, instructions);
        // Relabels the Prompt button selected by the value 8 so that it reads Ignore.
        p.overrideButtonDesc(8, Intl.intl("Ignore"));
        return p;
    }

    @Override
    public String getValidationDescription() {
        return Intl.intl("Domain Sealed Validation");
    }
    
}
