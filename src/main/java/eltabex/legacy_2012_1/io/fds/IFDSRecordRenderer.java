package eltabex.legacy_2012_1.io.fds;

import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * Renders Pyro objects into Pyro FDS records.  It is expected that
 * rendering an object means adding a single line of text (and possibly
 * a set of data such as a smokeview view or colors that are not
 * represented on a single line of FDS).
 */
public interface IFDSRecordRenderer {
    /**
     * Returns the user settings used to render FDS data.
     * 
     * @return the properties for the renderer
     */
    FDSRenderProps props();
    
    
    /**
     * Renders an object to the FDS file as a single record with the
     * specified record type using additional fields of
     * <code>rec</code> (note that the record type is automatically
     * added to the record fields).
     * 
     * @param rec the fields to render as an FDS record with the given
     *   record type
     * @param obj the object that will be saved in the FDS file 
     *   associated with this record
     */
    void render(FDSRenderRecord rec, IPyroObject obj);
    
    
    /**
     * Renders an empty line to the FDS model.
     */
    void renderEmptyLine();
}
