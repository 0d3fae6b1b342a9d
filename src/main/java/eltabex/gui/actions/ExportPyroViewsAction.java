/*
 * Exports the model's viewpoints as a one-line UTF-8 JSON array, with one object for each view
 * that has a camera state, a section box or both; views with neither are dropped. Camera state
 * becomes the loc, ref and up vectors, zoom and zoom location, near and far values and a field of
 * view, and a section box becomes the plane coefficients of its planar faces. As with floors, the
 * constructor wraps IOException so the writer fits ExportMetaAction's callback.
 */
package eltabex.gui.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Optional;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.io.IOUtil;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;

public class ExportPyroViewsAction extends ExportMetaAction {
    private static final long serialVersionUID = 1L;
    
    public static final String EXT = "views";

    public ExportPyroViewsAction() {
        super(
            Intl.intl("EltaBex Viewpoints..."),
            Intl.intl("Exports View Data for 3D Results"),
            Intl.intl("Results View Files"),
            EXT,
            (app,file)->{
                try {
                    writeViewsFile(file, app.getMediator().getViews());
                }catch(IOException e) {
                    throw new RuntimeException(e);
                }
            });
    }

    @SuppressWarnings("unchecked")
    public static void writeViewsFile(File viewsFile, ViewList views) throws IOException {
        try(PrintWriter fWrite = IOUtil.newPrintWriterUTF8(viewsFile)) {
            JSONArray objects = toJSONArray(views);
            fWrite.println(objects.toJSONString());
        }catch(IOException e) {
            throw e;
        }
    }
    
    @SuppressWarnings("unchecked")
    private static JSONArray toJSONArray(ViewList views) {
        JSONArray objects = new JSONArray();
        // Each view from flatten is added only when toJSON returns a value, so skipped views leave
        // no null entries in the array.
        for(View view : views.flatten())
            toJSON(view)
                .ifPresent(jsonView->objects.add(jsonView));
        
        return objects;    
    }
    
    @SuppressWarnings("unchecked")
    private static Optional<JSONObject> toJSON(View view) {
        JSONObject obj = new JSONObject();
        obj.put("type", "camera_view");//type of view
        obj.put("name", view.getName());
        
        CameraState cs = view.get(View.PROP_CAMERA);
        if(cs != null) {
            JSONObject state = toJSON(cs.getCameraRecord());
            obj.put("state", state);
        }
        
        SectionBox sb = view.get(View.PROP_SECTION_BOX);
        if(sb != null)
        {
            JSONArray sectionBox = toJSON(view.get(View.PROP_SECTION_BOX));
            obj.put("sectionBox", sectionBox);
        }
        
        // A view with neither property would hold only its type and name, so it is left out.
        if(cs == null && sb == null)
            return Optional.empty();
        
        return Optional.of(obj);
    }
    
    @SuppressWarnings("unchecked")
    private static JSONArray toJSON(SectionBox section) {
        JSONArray sbArray = new JSONArray();
        // The section geometry is flattened to local coordinates, then split into its planar
        // faces; each face adds one entry, in the order explode returns them.
        IGeom geom = section.getGeom().flatten().getLocalGeom();
        List<? extends IPlanarFace> faces = GeomUtil.explode(geom, IPlanarFace.class);
        for(IPlanarFace face : faces)
            sbArray.add(toJSON(face));
        return sbArray;
    }
    
    @SuppressWarnings("unchecked")
    private static JSONObject toJSON(IPlanarFace face) {
        JSONObject jsnode = new JSONObject();
        // Each face is reduced to the four coefficients of its plane, written as x, y, z and w.
        Plane3d p3d = face.getPlane(true);
        jsnode.put("x", p3d.x);
        jsnode.put("y", p3d.y);
        jsnode.put("z", p3d.z);
        jsnode.put("w", p3d.w);
        return jsnode;
    }
    
    @SuppressWarnings("unchecked")
    private static JSONObject toJSON(CameraRecord cr) {
        JSONObject jsnode = new JSONObject();
        // loc, ref, up and zoomLoc go through the inherited toArray helpers and become arrays of
        // their components.
        jsnode.put("loc", toArray(cr.loc));
        jsnode.put("ref", toArray(cr.ref));
        jsnode.put("up", toArray(cr.up));
        jsnode.put("zoom", cr.zoom);
        jsnode.put("zoomloc", toArray(cr.zoomLoc));
        jsnode.put("near", cr.near);
        jsnode.put("far", cr.far);
        
        // Only a perspective frustum supplies its own fov; any other frustum, or null, gets 45
        // degrees converted to radians, about 0.785.
        if(cr.frustum instanceof PerspectiveCamera.FrustumRecord) {
            PerspectiveCamera.FrustumRecord pfr = (PerspectiveCamera.FrustumRecord)cr.frustum;
            jsnode.put("fov", pfr.fov);
        }else {//assume perspective
            jsnode.put("fov", Math.toRadians(45));
        }
        
        return jsnode;
    }
}
