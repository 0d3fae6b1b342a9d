/*
 * Render properties that copy a base set through imprint and then ask the user before answering
 * two questions. On the first expandBoundaryHoles call it asks whether to expand holes touching a
 * mesh boundary and stores the answer. getLinkPyroGeom warns once when linking is off.
 */
package eltabex.gui;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.io.fds.FDSRenderProps;

@SuppressWarnings("serial")
public class PromptingFDSRenderProps extends FDSRenderProps
{
    private final PyroMod d_model;
    private boolean d_expandPrompted;
    private boolean d_linkPyroGeomPrompted;
    
    public PromptingFDSRenderProps(
       PyroMod model, FDSRenderProps baseProps
    ) {
        imprint(baseProps);
        d_model            = model;
        d_expandPrompted   = false;
        d_linkPyroGeomPrompted = false;
    }
    
    @Override
    public boolean expandBoundaryHoles()
    {
        // Asks only on the first call for each instance; the answer is stored through the setter,
        // so later calls return it without asking. Closing the dialog without choosing counts as
        // No.
        if (!d_expandPrompted)
        {
            String msg = Intl.intl(
                "EltaBex has detected a hole touching a mesh boundary, which\n" +
                "may cause cutting problems in FDS.  Would you like to slightly\n" + 
                "expand these types of holes?"
            );
            int result = JOptionPane.showConfirmDialog(
                EltaBex.getApp().getActiveFrame(), msg,
                Intl.intl("Expand Boundary Holes?"),
                JOptionPane.YES_NO_OPTION
            );
            boolean exand = (result == JOptionPane.YES_OPTION);
            super.setExpandBoundaryHoles(exand);
            d_expandPrompted = true;
        }
        
        return super.expandBoundaryHoles();
    }
    
    @Override
    public boolean getLinkPyroGeom()
    {
        boolean linked = super.getLinkPyroGeom();
        
        // The warning appears only when linking is off. When the first call returns true the flag
        // stays false, so a later false result still warns once.
        if (!d_linkPyroGeomPrompted && !linked)
        {
            JOptionPane.showMessageDialog(
                EltaBex.getApp().getActiveFrame(),
                Intl.intl(
                    "The additional records section contains OBST, VENT, and/or HOLE records.\n" +
                    "These objects will not appear in the EltaBex Geometry file and will prevent\n" +
                    "the geometry file from containing activation logic."
                ),
                Intl.intl("Geometry in Additional Records"),
                JOptionPane.WARNING_MESSAGE
            );
            
            d_linkPyroGeomPrompted = true;
        }
        
        return linked;
    }
}
