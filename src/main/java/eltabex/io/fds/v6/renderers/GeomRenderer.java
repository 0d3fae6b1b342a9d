/*
 * Writes obstructions as FDS 6 GEOM records, with MOVE records for their transforms, and hands
 * obstructions that can't be written this way to an ObstructionRenderer for rasterization. The
 * per-object render walks an obstruction's geometry node tree. It builds nested GEOM records whose
 * leaves carry VERTS, FACES and SURF_ID lists, and it slices the surface and color lists by
 * primitive count at each level. Records, their parent/child links and their MOVE records are
 * gathered in the RenderInfo held in d_ri. Once a collection render has gathered them, it merges
 * single-parent component-only records into their parent, writes each remaining record followed by
 * its MOVE, and rasterizes last. d_ri is replaced at the start and end of every collection render,
 * so names and records never carry over between calls.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.IdentityXform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.objs.transform.TranslateXform;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public
class GeomRenderer extends AFDS6Renderer implements IObstructionRenderer
  {
    /**
     * Passed to the name map as the length limit whenever a GEOM ID is generated.
     */
    public final static int MAX_ID_LENGTH = 30;

    /**
     * Renderer for everything sent to rasterization; it also supplies getObstIxes.
     */
    private final ObstructionRenderer d_obstRend;

    /**
     * State for one collection render. The constructor doesn't set it, so it stays null until the
     * collection render first runs.
     */
    private RenderInfo d_ri;

    public GeomRenderer(FDSRasterization raster, PinConnectionRenderer pinRenderer)
      { d_obstRend = new ObstructionRenderer(raster, pinRenderer); }

    @Override
    public Map<IObstruction, List<Integer>> getObstIxes()
      { return d_obstRend.getObstIxes(); }

    /**
     * A record counts as transformed as soon as it holds a MOVE_ID key, whatever its value.
     */
    private static boolean hasTransform(FDSRenderRecord rec)
      { return rec.contains("MOVE_ID"); }

    @Override
    public
    boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs)
      {
        // Fresh state is created before super.render, so records built by per-object rendering
        // during that call belong to this pass only.
        d_ri = new RenderInfo();
        boolean result = super.render(props, objs);
        RenderInfo ri = d_ri;
        // Assigned only when the current entry has a move record, so it may still hold an earlier
        // entry's move. It is only used when the current record has one.
        FDSRenderRecord recMove = null;

        // Multi-line output applies only to the GEOM and MOVE records written here; the finally
        // block restores the previous settings even if rendering throws.
        props.props().pushProps();
        props.props().setRenderMultiLine(true);
        try
          {
            // An explicit iterator is used so that a merged child can be removed from the map
            // while it is being walked.
            Iterator<Map.Entry<FDSRenderRecord, RecordInfo>> entryit = ri.records.entrySet().iterator();
            while(entryit.hasNext())
              {
                Map.Entry<FDSRenderRecord, RecordInfo> entry = entryit.next();

                FDSRenderRecord record = entry.getKey();

                // This is for the case where there is a single renderable and component only record

                if(ri.recordswithMove.get(record) != null)
                   recMove = ri.recordswithMove.get(record);
                RecordInfo recinfo = entry.getValue();

                // Only component-only records that have exactly one parent, which references no
                // other record, are merged into that parent; all others are emitted on their own.
                if(!recinfo.compOnly || recinfo.referencedBy.size() != 1
                    || ri.records.get(recinfo.referencedBy.get(0)).referencing.size() != 1)
                  continue;

                // If the component and the parent have transforms then 
                // we can't combine the two and they need to render seperate yet

                if(hasTransform(record) && hasTransform(recinfo.referencedBy.get(0)))
                  continue;

                // Combine the properties of recinfo into its parent

                entryit.remove();
                // Merge step: the parent takes over the child's children and drops its own
                // GEOM_IDS. It copies only the child keys it lacks, so the parent keeps its own ID
                // and gains the child's VERTS, FACES and SURF_ID. For example, a root that wraps a
                // single leaf is written once, with the root's ID and the leaf's geometry, and the
                // leaf is never written.
                FDSRenderRecord parent = recinfo.referencedBy.get(0);
                RecordInfo parentInfo = ri.records.get(parent);
                parentInfo.referencing = recinfo.referencing;

                parent.setValue("GEOM_IDS", null);
                for(Map.Entry<String, Object> pentry : record.getProperties().entrySet())
                  { if(!parent.contains(pentry.getKey()) ) parent.setValue(pentry.getKey(), pentry.getValue()); }

                // The child's move record is re-keyed to the parent, so it is still written right
                // after the merged parent.
                if(ri.recordswithMove.get(record) != null)
                  {
                    ri.recordswithMove.remove(record);
                    ri.recordswithMove.put(parent, recMove);
                  }
              }

            for(Map.Entry<FDSRenderRecord, RecordInfo> entry : ri.records.entrySet())
              {
                FDSRenderRecord rec =  entry.getKey();
                RecordInfo recinfo = entry.getValue();
                // Only the per-object root record has compOnly false; every other record is
                // written as component-only.
                rec.setValue("COMPONENT_ONLY", recinfo.compOnly, false);
                props.render(rec, recinfo.obst);

                // This is for the case where there are multiple GEOM record for a component and there is a move to render
                
                recMove = ri.recordswithMove.get(rec); 
                // A MOVE is always written immediately after the GEOM record it belongs to.
                if(recMove != null)
                  {
                    props.render(recMove, recinfo.obst);
                  }
              }
          }
        finally { props.props().popProps(); }

        // Rasterization runs after all GEOM output; the call returns true if either stage rendered
        // something.
        result |= d_obstRend.render(props, ri.toRasterize);
        // Replacing the state drops the references to this pass's records and geometry.
        d_ri = new RenderInfo();
        return result;
      }

    @Override
    @SneakyThrows
    protected
    boolean render(IFDSRecordRenderer props, IPyroObject obj)
      {
        // Only obstructions are expected here; any other object fails this cast.
        IObstruction obst = (IObstruction) obj;

        // The whole object is rasterized when GEOM output is disabled or its input pin has
        // connections, and it still counts as rendered.
        if(!obst.getOptions(IObstruction.OPTION_WRITEGEOM) || !obst.getInputPin().getConnections().isEmpty())
          {
            d_ri.toRasterize.add(obst);
            return true;
          }

        RenderInfo ri = d_ri;
        String geomName = obst.getName();
        String name = nextName(geomName);
        int nfaces = obst.getNumFaces();

        // The surface and color lists go through matchPrimCount with the face count. The node
        // builder slices them by primitive counts, so they must cover every primitive.
        Pair<FDSRenderRecord, RasterizeGeom> result = constructGeomRecords(obst, obst.getGeom(),
            Arrays.asList(GeomUtil.matchPrimCount(obst.getSurfaces(), Surface.class, false, nfaces)),
            Arrays.asList(GeomUtil.matchPrimCount(obst.getColors(), Color.class, false, nfaces)));

        FDSRenderRecord rec = result.v1;
        RasterizeGeom rasterGeom = result.v2;
        // A raster result with no geometry is treated the same as no raster result.
        if(rasterGeom != null && rasterGeom.isEmpty())
          { rasterGeom = null; }
        // False is returned only when neither a GEOM record nor raster geometry was produced.
        if(rec == null && rasterGeom == null)
          { return false; }

        if(rec != null)
          {
            // The tree's top record is wrapped in a named root. newRec creates records as
            // component-only, so the root is flagged false to be written as a full object; the
            // record it wraps may later merge into it.
            FDSRenderRecord root = newRec(name, null, obst, Collections.singletonList(rec));
            rec = root;
            ri.records.get(rec).compOnly = false;
          }

        if(rasterGeom != null)
          {
            // Without any GEOM record, the original obstruction is rasterized as it is.
            if(rec == null)
              { ri.toRasterize.add(obst); }
            else
              {
                // Otherwise a clone carries only the raster parts. Each part is moved by its
                // accumulated transform and grouped into one node, with the part surfaces and
                // colors attached.
                IObstruction obstClone = (IObstruction) obst.clone();
                List<IGeom> geoms = new ArrayList<IGeom>(rasterGeom.geoms.size());
                for(Pair<TransformInfo, IGeom> geom : rasterGeom.geoms)
                  { geoms.add(geom.v2.transform(geom.v1 , 0)); }
                obstClone.setGeom(GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(geoms)));
                obstClone.setSurfaces(GeomUtil.optimize(theUtil.toArray(rasterGeom.surfs, Surface.class)));
                obstClone.setColors(GeomUtil.optimize(theUtil.toArray(rasterGeom.colors, Color.class)));
                ri.toRasterize.add(obstClone);
              }
          }

        return true;
      }

    /**
     * GEOM transform parameters in FDS terms. The defaults are the identity: unit scale, zero
     * axis, zero-degree rotation and zero offset in metres.
     */
    private static
    class FDSTransform
      {
        private final static UnitDouble ZERO = new UnitDouble(0.0, SI.METER);

        public Double[] scale = new Double[] { 1.0, 1.0, 1.0 };
        public Double[] gaxis = new Double[] { 0.0, 0.0, 0.0 };
        public UnitDouble grotate = new UnitDouble(0.0, NonSI.DEGREE_ANGLE);
        public UnitDouble[] xyz = new UnitDouble[] { ZERO, ZERO, ZERO };
      }

    /**
     * Receives one triangle with its surface and winding.
     */
    private
    interface IFaceConsumer
      { public void add(Point3d p1, Point3d p2, Point3d p3, Surface surface, boolean counterClockwise); }

    // expected order is scale, rotate, translate
    private static
    int addXform(FDSTransform transform, ITransform xform, int i)
      {
        // i is the last stage reached: 0 none, 1 scale, 2 rotate, 3 translate. A stage throws if a
        // later one was already seen, so each component may appear at most once and only in that
        // order. Identities leave i as it is. For example, scale then rotate gives 0→1→2, while
        // translate then scale gives 3 and then throws.
        if(xform instanceof IdentityXform)
          { return i; }
        if(xform instanceof ScaleXform)
          {
            if(i > 0)
              { throw new RuntimeException(); }
            ScaleXform s = (ScaleXform) xform;
            transform.scale = new Double[] { s.x, s.y, s.z };
            return 1;
          }
        if(xform instanceof RotateXform)
          {
            if(i > 1)
              { throw new RuntimeException(); }
            RotateXform r = (RotateXform) xform;
            AxisAngle4d aa = r.getAxisAngle();
            Vector3d axis = new Vector3d(aa.x, aa.y, aa.z);
            // The axis is normalized and the angle is stored negated, in radians.
            Util3D.safeNormalize(axis, 0);
            transform.gaxis = new Double[] { axis.x, axis.y, axis.z };
            transform.grotate = new UnitDouble(-aa.angle, SI.RADIAN);

            return 2;
          }
        if(xform instanceof TranslateXform)
          {
            if(i > 2)
              { throw new RuntimeException(); }
            TranslateXform t = (TranslateXform) xform;
            // Offsets are tagged with Geometry.LU as their unit.
            transform.xyz = new UnitDouble[] { new UnitDouble(t.x, Geometry.LU), new UnitDouble(t.y, Geometry.LU), new UnitDouble(t.z, Geometry.LU) };
            return 3;
          }
        if(xform instanceof MatrixXform)
          {
            MatrixXform m = (MatrixXform) xform;
            final AxisAngle4d[] rotate = new AxisAngle4d[] {null};
            final Vector3d[] offset = new Vector3d[] {null};
            final Vector3d[] scale = new Vector3d[] {null};
            final Integer[] dcount = new Integer[] {0};
            // The matrix is decomposed with a 1e-9 tolerance; each callback stores its part and
            // counts the call.
            thunderheadeng.geometry.objs.GeomUtil.decompose(m.xform, 1.0e-9,
              (translation) -> {
                dcount[0]++;
                offset[0] = translation;
              }, (rotation) -> {
                dcount[0]++;
                rotate[0] = rotation;
              }, (scaling) -> {
                dcount[0]++;
                scale[0] = scaling;
              });
            // Exactly three callbacks in total are required, otherwise the transform is rejected.
            if(dcount[0] != 3)
              { throw new RuntimeException(); }

            // The parts are fed back in scale, rotate, translate order, continuing the stage
            // counter of the enclosing sequence.
            i = addXform(transform, TransformUtil.scale(scale[0].x, scale[0].y, scale[0].z), i);
            i = addXform(transform, TransformUtil.rotate(rotate[0]),                         i);
            i = addXform(transform, TransformUtil.translate(offset[0].x, offset[0].y, offset[0].z),     i);
            return i;
          }
        // Any other transform type is unsupported; the exception is caught in getFDSTransform.
        throw new RuntimeException();
      }

    /**
     * One shared instance is returned for every identity transform.
     */
    private final static FDSTransform FDS_IDENTITY = new FDSTransform();
    private static
    FDSTransform getFDSTransform(TransformInfo ti)
      {
        if(ti.isIdentity())
          { return FDS_IDENTITY; }

        try
          {
            FDSTransform transform = new FDSTransform();
            final Integer[] iter = new Integer[] {0};
            // The stage counter lives in an array so the lambda can update it across calls in
            // first-to-last order.
            TransformUtil.iterateFirstToLast(ti.xform.optimize(), (xform) -> { iter[0] = addXform(transform, xform, iter[0]); });
            return transform;
          }
        catch(Throwable t)
          {
            // a matrix that can't be decomposed is not supported
            if(ti.xform instanceof MatrixXform)
              { System.err.println("Non-standard transform"); return null; }
            // decompose into FDS transform objects and try again
            Matrix4d mat = ti.xform.toMatrix(false);
            // On failure, a non-matrix transform is collapsed into a single matrix and retried
            // through the decomposition branch. If a matrix itself fails, null is returned.
            return getFDSTransform(new MatrixXform(mat).getInfo());
          }
      }

    private
    Pair<FDSRenderRecord, RasterizeGeom> constructGeomRecords(IObstruction obst, IGeomNode node, List<Surface> surfs, List<Color> colors)
      {
        // fdsxform is used only to test whether the local transform can be expressed in FDS terms.
        // The MOVE written below uses the raw matrix mat instead.
        node = node.flatten(2);

        // Collapse a uniform surface list to one entry
        List<Surface> oSurfList = optimizeSurfList(surfs);

        FDSTransform fdsxform = getFDSTransform(node.getLocalTransform().getInfo());
        Matrix4d mat = node.getLocalTransform().getInfo().xform.toMatrix(false);   

        if(fdsxform == null) // non-standard transforms are flattened into the geometry
          {
            node = node.flatten();
            fdsxform = FDS_IDENTITY;
            mat.setIdentity();
          }

        // render children

        List<FDSRenderRecord> childRecs = new ArrayList<FDSRenderRecord>();
        // Child raster results are concatenated onto this node's local transform as they are
        // added.
        RasterizeGeom childRG = new RasterizeGeom(node.getLocalTransform().getInfo());

        IGeom lgeom = node.getLocalGeom();
        IElemSource<Elements.Orient> lorients = node.getLocalElements().get(Elements.ORIENT);

        // The node's own geometry takes the first nprims entries of the surface and color lists,
        // and children take consecutive slices after it. For example, 4 local primitives and
        // children with 2 and 3 give the slices 0–4, 4–6 and 6–9.
        int nprims = lgeom.getNumPrims(7);
        Pair<FDSRenderRecord, RasterizeGeom> localGeomRec = constructGeomRecords(obst, lgeom, lorients, surfs.subList(0, nprims), colors.subList(0, nprims));
        if(localGeomRec.v1 != null)
          { childRecs.add(localGeomRec.v1); }
        if(localGeomRec.v2 != null)
          { childRG.add(localGeomRec.v2); }

        int propOffset = nprims;
        for(IGeomNode child : node.getChildren())
          {
            int nChildPrims = child.getNumPrims(7);

            Pair<FDSRenderRecord, RasterizeGeom> rec = constructGeomRecords(obst, child,
              surfs.subList(propOffset, propOffset + nChildPrims),
              colors.subList(propOffset, propOffset + nChildPrims));
            if(rec.v1 != null)
              { childRecs.add(rec.v1); }
            if(rec.v2 != null)
              { childRG.add(rec.v2); }

            propOffset += nChildPrims;
          }

        FDSRenderRecord rec = null;
        FDSRenderRecord recMove = null;

        // create a parent GEOM record, with a MOVE record for its transform
        if(!childRecs.isEmpty())
          {
            // A single child record under an identity transform is reused directly, with an ID
            // assigned if it lacks one, and no wrapper or MOVE is created.
            if(childRecs.size() == 1 && node.getLocalTransform().isIdentity())
              {
                generateName(obst, childRecs.get(0));
                rec = childRecs.get(0);
              }
            else
              {
                String geomName = obst.getName();
                // A MOVE name exists only when the obstruction has a name. Without one, no move
                // record is created and MOVE_ID is set to null.
                String moveName = null;
                if(geomName != null)
                  { moveName = d_ri.nameMap.generateName("MOVE", geomName + "_MOVE"); }

                String obstName = nextName(geomName);
                rec = newRec(obstName, moveName, obst, childRecs);
                recMove = d_ri.recordswithMove.get(rec);                                        

                rec.setValue("ID", obstName);                
                rec.setValue("MOVE_ID", moveName);

                if(recMove != null)
                  {
                    recMove.setValue("ID", moveName);
                    // T34 takes the 3x3 part column by column (m00, m10, m20, then m01…, then
                    // m02…) and ends with the translation column m03, m13, m23.
                    ArrayList<Double> matrixValue = new ArrayList<Double>();
                    matrixValue.add(mat.m00);
                    matrixValue.add(mat.m10);
                    matrixValue.add(mat.m20);
                    matrixValue.add(mat.m01);
                    matrixValue.add(mat.m11);
                    matrixValue.add(mat.m21);
                    matrixValue.add(mat.m02);
                    matrixValue.add(mat.m12);
                    matrixValue.add(mat.m22);
                    matrixValue.add(mat.m03);
                    matrixValue.add(mat.m13);
                    matrixValue.add(mat.m23);

                    recMove.setValue("T34", matrixValue, false); 
                  }
              }
          }

        // The result is recorded under the node together with its collapsed surface list.
        d_ri.geomNodeRecords.put(new Pair<IGeomNode, List<Surface>>(node,
          oSurfList), new Pair<FDSRenderRecord, RasterizeGeom>(rec, childRG));
        return new Pair<FDSRenderRecord, RasterizeGeom>(rec, childRG);
      }

    private
    String nextName(String baseName)
      { return d_ri.nameMap.generateName("GEOM", baseName, MAX_ID_LENGTH); }

    private
    String generateName(IObstruction obst, FDSRenderRecord rec)
      {
        String name = rec.getString("ID");
        if(name == null)
          {
            name = nextName(obst.getName() + "_part");
            rec.setValue("ID", name);
          }
        return name;
      }

    private
    List<String> generateNames(IObstruction obst, Collection<FDSRenderRecord> records)
      {
        List<String> names = new ArrayList<>();
        for(FDSRenderRecord rec : records)
          { names.add(generateName(obst, rec)); }
        return names;
      }

    private
    Pair<FDSRenderRecord, RasterizeGeom> constructGeomRecords(IObstruction obst, IGeom geom,
      IElemSource<Elements.Orient> orients, List<Surface> surfList, List<Color> colorList)
      {
        // Geometries with no primitives produce neither a record nor raster geometry, and nothing
        // is recorded for them.
        int nprims = geom.getNumPrims(7);
        if(nprims == 0)
          { return new Pair<FDSRenderRecord, RasterizeGeom>(null, null); }

        // Collapse a uniform surface list to one entry
        List<Surface> oSurfList = optimizeSurfList(surfList);

        FDSRenderRecord rec = null;

        // Handle a GeomGroup independently.
        if(geom instanceof GeomGroup)
          {
            GeomGroup group = (GeomGroup) geom;
            // Groups recurse into each child with consecutive slices of the orientations, surfaces
            // and colors. Any child records are wrapped in one unnamed GEOM record.
            RasterizeGeom rg = new RasterizeGeom(TransformUtil.IDENTITY_INFO);

            List<FDSRenderRecord> childRecs = new ArrayList<FDSRenderRecord>();
            int poffset = 0;
            for(IGeom child : group.children)
              {
                int pcount = child.getNumPrims(7);
                Pair<FDSRenderRecord, RasterizeGeom> childRec =
                  constructGeomRecords(obst, child, orients.subset(poffset, pcount),
                    surfList.subList(poffset, poffset + pcount), colorList.subList(poffset, poffset + pcount));
                if(childRec.v1 != null)
                  { childRecs.add(childRec.v1); }
                if(childRec.v2 != null)
                  { rg.add(childRec.v2); }
                poffset += pcount;
              }

            // Generate the record
            if(!childRecs.isEmpty())
              { rec = newRec(null, null, obst, childRecs); }

            // Save the record
            d_ri.geomRecords.put(new Pair<IGeom, List<Surface>>(geom, oSurfList), new Pair<FDSRenderRecord, RasterizeGeom>(rec, rg));
            return new Pair<FDSRenderRecord, RasterizeGeom>(rec, rg);
          }

        Iterator<Surface> surfit = surfList.iterator();

        // Surface names map to 1-based indexes in order of first use. The SURF_ID list is built
        // from this map's keys, so those indexes are positions in SURF_ID.
        final Map<String, Integer> surfs = new LinkedIdentityHashMap<String, Integer>();
        // Equal points share one 1-based vertex index, so a vertex used by several triangles is
        // written only once.
        final Map<Point3d, Integer> verts = new LinkedHashMap<Point3d, Integer>();
        final List<Integer> faces = new ArrayList<Integer>();

        // Define a lambda to add a polygon to the above lists.
        IFaceConsumer addFace = (p1, p2, p3, surface, counterClockwise) -> {
            int i1 = indexOf(verts, p1);
            int i2 = indexOf(verts, p2);
            int i3 = indexOf(verts, p3);

            // Ensure the triangle isn't degenerate.
            if(i1 == i2 || i1 == i3 || i2 == i3)
              {
                // A triangle with two coinciding corners is dropped, but its corners stay in the
                // vertex list.
                return;
              }

            // Add face to facelist.
            if(counterClockwise)
              {
                // Each face is four integers: three vertex indexes, reversed when clockwise, then
                // a surface index. For example, a first counter-clockwise triangle a,b,c on "WALL"
                // gives 1,2,3,1; a clockwise one gives 3,2,1,1.
                faces.add(i1); faces.add(i2); faces.add(i3);
              }
            else 
              {
                faces.add(i3); faces.add(i2); faces.add(i1);
              }
            // Default surfaces are written by their default-surface name rather than getName.
            String surfName = surface.getName();
            if(surface instanceof DefaultSurface)
              { surfName = ((DefaultSurface)surface).getDefaultSurfaceName(); }
            faces.add(indexOf(surfs, surfName));   // 1-based index
          };



        // Add each polygon in geom to the facelist.
        int primIx = 0;
        // surfit and primIx advance for every primitive, points and lines included, so each
        // primitive keeps its own surface and orientation entry.
        for(IPrimitive prim : thunderheadeng.geometry.objs.GeomUtil.explodeToTypes(geom, 7))
          {
            Surface surf = surfit.next();

            // Skip points and lines.
            if(!(prim instanceof IFace))
              { ++primIx; continue; }

            // Get the prim out.
            IFace face = (IFace) prim;
            boolean ccw = orients.getPrimElement(primIx).isCCW();

            // ***********************
            // Special case: triangles
            // ***********************
            if(face instanceof Triangle)
              {
                Triangle tri = (Triangle) prim;
                addFace.add(tri.p1, tri.p2, tri.p3, surf, ccw);
              }
            // *******************************
            // General case: general primitive
            // *******************************
            else
              {
                // Non-triangle faces are triangulated with 0.1; each index triple becomes one face
                // with the primitive's surface and winding.
                Mesh triMesh = face.triangulate(0.1);
                Point3d[] mverts = triMesh.vertices;
                int[] mtris = triMesh.indices;
                for(int m = 0; m < triMesh.indices.length; m += 3)
                  {
                    addFace.add(mverts[mtris[m + 0]], mverts[mtris[m + 1]], mverts[mtris[m + 2]], surf, ccw);
                  }
              }
            ++primIx;
          }

        // A geometry whose faces were all skipped or degenerate yields no record, and null results
        // are recorded for it.
        if(faces.isEmpty())
          {
            d_ri.geomRecords.put(new Pair<IGeom, List<Surface>>(geom,
              oSurfList), new Pair<FDSRenderRecord, RasterizeGeom>(null, null));
            return new Pair<FDSRenderRecord, RasterizeGeom>(null, null);
          }

        // Generate the record
        if(rec == null)
          { rec = newRec(null, null, obst, Collections.emptyList()); }

        // Fill in the surfaces
        fillSurfRecords(surfs, rec);

        // Fill in the verts.
        List<Double> vertcomps = new ArrayList<Double>(verts.size() * 3);
        // VERTS is flattened as x, y, z per vertex in first-use order, matching the 1-based
        // indexes used in FACES.
        for(Point3d p : verts.keySet())
          {
            vertcomps.add(p.x);
            vertcomps.add(p.y);
            vertcomps.add(p.z);
          }
        rec.setValue("VERTS", vertcomps);

        // Add the face indices.
        rec.setValue("FACES", faces);

        // Leaf geometry is always written to GEOM, so no raster part is returned for it.
        d_ri.geomRecords.put(new Pair<IGeom, List<Surface>>(geom,
          oSurfList), new Pair<FDSRenderRecord, RasterizeGeom>(rec, null));
        return new Pair<FDSRenderRecord, RasterizeGeom>(rec, null);
      }

    private
    FDSRenderRecord newRec(String name, String moveName, IObstruction obst, List<FDSRenderRecord> children)
      {
        // A MOVE record is always created but is registered only when a move name is given.
        FDSRenderRecord rec = FDS6Const.newRenderRecord("GEOM");
        FDSRenderRecord recMove = FDS6Const.newRenderRecord("MOVE");

        // The record is registered before its children are linked. Each child must already have
        // been created by newRec in this pass, because its RecordInfo is looked up below.
        d_ri.records.put(rec, new RecordInfo(obst, children));
        if(name != null)
          { rec.setValue("ID", name); }
        if(moveName != null)
          {
            d_ri.recordswithMove.put(rec, recMove);
            recMove.setValue("ID", moveName); 
          }
        // GEOM_IDS lists the children's IDs, giving an ID to any child that lacks one.
        if(!children.isEmpty())
          { rec.setValue("GEOM_IDS", generateNames(obst, children)); }

        // Each child records this record as a parent; the merge step relies on these back-links.
        for(FDSRenderRecord child : children)
          {
            RecordInfo childinfo = d_ri.records.get(child);
            childinfo.referencedBy.add(rec);
          }

        return rec;
      }

    private static
    List<Surface> optimizeSurfList(List<Surface> surfs)
      {
        // The collapsed list is used only in map keys. For example, [A, A, A] becomes [A], a mixed
        // list is kept as it is, and an empty list stays empty.
        if(surfs.isEmpty())
          { return Collections.emptyList(); }
        if(theUtil.isUniform(surfs))
          { return Collections.singletonList(surfs.iterator().next()); }
        return surfs;
      }

    private static
    <T> int indexOf(Map<T, Integer> verts, T p)
      {
        // Indexes are 1-based: a new key gets the current size plus one, so the first three new
        // keys get 1, 2 and 3.
        Integer ix = verts.get(p);
        if(ix == null)
          {
            ix = verts.size() + 1;
            verts.put(p, ix);
          }
        return ix;
      }

    private static
    class RasterizeGeom
      {
        /**
         * Pieces to rasterize, each with the transform accumulated so far; isEmpty checks only
         * this list.
         */
        public final List<Pair<TransformInfo, IGeom>> geoms;
        public final List<Surface> surfs;
        public final List<Color> colors;
        /**
         * Transform prepended to every piece taken in by the one-argument add.
         */
        public TransformInfo defti;

        public
        RasterizeGeom(TransformInfo defti)
          {
            geoms = new ArrayList<Pair<TransformInfo, IGeom>>();
            surfs = new ArrayList<Surface>();
            colors = new ArrayList<Color>();
            this.defti = defti;
          }

        public
        RasterizeGeom(int nprims, TransformInfo defti)
          {
            geoms = new ArrayList<Pair<TransformInfo, IGeom>>();
            surfs = new ArrayList<Surface>(nprims);
            colors = new ArrayList<Color>(nprims);
            this.defti = defti;
          }

        public boolean isEmpty()
          { return geoms.isEmpty(); }

        public void add(RasterizeGeom rg)
          { add(defti, rg); }

        /**
         * Pieces are copied with ti concatenated in front of their own transform, while surfaces
         * and colors are appended unchanged.
         */
        public void add(TransformInfo ti, RasterizeGeom rg)
          {
            for(Pair<TransformInfo, IGeom> geom : rg.geoms)
              { geoms.add(new Pair<TransformInfo, IGeom>(ti.concatenate(geom.v1.xform), geom.v2)); }
            surfs.addAll(rg.surfs);
            colors.addAll(rg.colors);
          }
      }

    private static
    class RenderInfo
      {
        /**
         * Generates the GEOM and MOVE IDs for this pass.
         */
        public final FDSNameMap nameMap;
        /**
         * Obstructions or clones passed to the ObstructionRenderer at the end of the pass.
         */
        public final List<IObstruction> toRasterize;
        /**
         * Results of the leaf and group builder, keyed by geometry and collapsed surface list.
         */
        public final Map<Pair<IGeom, List<Surface>>, Pair<FDSRenderRecord, RasterizeGeom>> geomRecords;
        public final Map<Pair<IGeomNode, List<Surface>>, Pair<FDSRenderRecord, RasterizeGeom>> geomNodeRecords;
        /**
         * Every GEOM record of the pass with its links; iteration order here is the order records
         * are merged and written.
         */
        public final Map<FDSRenderRecord, RecordInfo> records;
        // parent to move record
        public final Map<FDSRenderRecord, FDSRenderRecord> recordswithMove;

        {
          nameMap = new FDSNameMap();
          toRasterize = new ArrayList<IObstruction>();
          geomRecords = new HashMap<Pair<IGeom, List<Surface>>, Pair<FDSRenderRecord, RasterizeGeom>>();
          geomNodeRecords = new HashMap<Pair<IGeomNode, List<Surface>>, Pair<FDSRenderRecord, RasterizeGeom>>();
          records = new LinkedIdentityHashMap<FDSRenderRecord, RecordInfo>();
          recordswithMove = new HashMap<FDSRenderRecord, FDSRenderRecord>();
        }
      }

    private static
    class RecordInfo
      {
        /**
         * Starts true; only the per-object root is set false, and only component-only records can
         * be merged into a parent.
         */
        public boolean compOnly;
        public final IObstruction obst;
        /**
         * Child records; replaced by the child's own children when a child merges into this
         * record.
         */
        public List<FDSRenderRecord> referencing;
        /**
         * Parents that list this record in GEOM_IDS; merging requires exactly one.
         */
        public final List<FDSRenderRecord> referencedBy;

        {
          compOnly = true;
          referencedBy = new ArrayList<FDSRenderRecord>();
        }

        public RecordInfo(IObstruction obst, List<FDSRenderRecord> referencing)
          {
            this.obst = obst;
            this.referencing = referencing;
          }
      }

    /**
     * SURF_ID takes the map's keys in order, so the surface indexes written in FACES point into
     * this list.
     */
    protected static
    void fillSurfRecords(Map<String, Integer> surfs, FDSRenderRecord rec)
      { rec.setValue("SURF_ID", new ArrayList<String>(surfs.keySet())); }
  }
