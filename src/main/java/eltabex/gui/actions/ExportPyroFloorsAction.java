/*
 * Exports the floor list as a one-line UTF-8 JSON file. The file holds a version number and one
 * object per floor with its name, elevation, slab thickness and wall height in meters, its clip
 * color and, when present, its background image transform, file name and opacity. The constructor
 * gives the shared save-dialog flow a writer that wraps IOException to fit BiConsumer, and
 * writeFloorsFile can also be called directly.
 */
package eltabex.gui.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Optional;

import javax.vecmath.Matrix4d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.ModelImage;
import eltabex.io.IOUtil;

public class ExportPyroFloorsAction extends ExportMetaAction {
    private static final long serialVersionUID = 1L;
    
    public static final String EXT = "pyrofloors";
    
    public static enum Version {
        V00;
        
        /**
         * Returns the last declared constant, so appending a constant after V00 makes it current
         * and changes the written version from 0 to that constant's ordinal.
         */
        public static Version curr() {
            Version[] versions = values();
            return versions[versions.length-1];
        }
    }

    public ExportPyroFloorsAction() {
        super(
            Intl.intl("EltaBex Floors..."),
            Intl.intl("Exports Floor Data for 3D Results"),
            Intl.intl("Results Floor Files"),
            EXT,
            (app,file)->{
                try {
                    writeFloorsFile(file, app.getMediator().getFloorManager());
                }catch(IOException e) {
                    // BiConsumer cannot throw checked exceptions; the wrapped exception is caught
                    // and shown by ExportMetaAction.writeFile.
                    throw new RuntimeException(e);
                }
            });
    }

    @SuppressWarnings("unchecked")
    public static void writeFloorsFile(File floorsFile, FloorManager floors) throws IOException {
        try(PrintWriter fWrite = IOUtil.newPrintWriterUTF8(floorsFile)) {
            JSONObject obj = new JSONObject();
            obj.put("version", Version.curr().ordinal());//version num
            obj.put("floors", toJSONArray(floors));
            fWrite.println(obj.toJSONString());
        }catch(IOException e) {
            throw e;
        }
    }
    
    @SuppressWarnings("unchecked")
    private static JSONArray toJSONArray(FloorManager floors) {
        JSONArray objects = new JSONArray();
        for(Floor floor : floors.flatten())
            toJSON(floor)
                .ifPresent(jsonView->objects.add(jsonView));
        
        return objects;    
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Optional<JSONObject> toJSON(Floor floor) {
        // Every length is read through get with meters, so the file always holds metric values.
        Unit lu = SI.METER;
        JSONObject obj = new JSONObject();
        
        obj.put("name", floor.getName());
        obj.put("elevation", floor.getElevation().get(lu));
        obj.put("slabThickness", floor.getSlabThickness().get(lu));
        obj.put("wallHeight", floor.getWallHeight().get(lu));
        obj.put("color", toArray(floor.getClipColor()));
        
        ModelImage image = floor.getBgImage();
        // Floors without a background image omit the image key rather than writing null.
        if(image != null)
            obj.put("image", toJSON(image));
        
        return Optional.of(obj);
    }
    
    @SuppressWarnings("unchecked")
    private static JSONObject toJSON(ModelImage image) {
        JSONObject jimage = new JSONObject();
        
        // The image transform is written as the 16 row-major values produced by the inherited
        // toArray.
        Matrix4d xform = image.getLWTransform().toMatrix(false);
        jimage.put("xform", toArray(xform));
        jimage.put("fn", image.getImage().getFilename());
        jimage.put("opacity", image.getOpacity());
        
        return jimage;
    }
}
