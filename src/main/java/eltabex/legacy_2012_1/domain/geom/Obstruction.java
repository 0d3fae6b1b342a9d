/*
 * Represents an obstruction as face geometry plus either one surface for all faces or one surface
 * per face, with a texture origin, an optional bulk density and option bits kept in the low seven
 * flag bits. Display goes through getDisplayGeom. It uses a rasterized display when FDSUtil
 * supplies one. Otherwise constructBaseGeom builds per-face props from surfaces and colors, and
 * may subtract nearby IHole geometry with boolean model operations. Setters call changedEvt only
 * when a value actually changes. Replacing a surface dependency is done by an undoable task that
 * rewrites only the slots holding the old surface.
 */
package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.GeomUtil;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.PredefSurf;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.rasterization.FaceProps;
import eltabex.legacy_2012_1.domain.rasterization.IFDSObjProps;
import eltabex.legacy_2012_1.domain.rasterization.IFragGenerator;
import eltabex.legacy_2012_1.domain.rasterization.ObstFragGenerator;
import eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.geom.IGeomSource;
import eltabex.legacy_2012_1.geom.IPyroDisplayProps;
import eltabex.legacy_2012_1.geom.TexCoordGenerator;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.BooleanOp;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.EdgeUse;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.Face;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.FaceLoop;
import eltabex.legacy_2012_1.thunderheadeng.geometry.nmt.Model;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PolyUtil;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.FlattenedProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPropsSrc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.UniformProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.util.LWArray;
import eltabex.legacy_2012_1.util.Util;

public class Obstruction extends AFDSObject implements IObstruction
{
    static final long serialVersionUID = 1L;

    private static final int DEF_FLAGS = -2147483556;

    /**
     * Finalized geometry expected to hold only faces; getNumPrims(1) on it is the face count used
     * to size per-face surfaces and props.
     */
    private IGeom d_geom;
    /** Surface or Surface[]. */
    private Object d_surfaces;
    /**
     * Never null after construction, since setTextureOrigin calls equals on the current value.
     */
    private TexOrigin d_texOrigin;
    private UnitDouble d_bulkDensity;

    public Obstruction(String name, IGeom geom, Surface[] surfs)
    {
        super(name);

        d_geom = Geometry.finalize(geom, true);
        d_surfaces = LWArray.newArray(surfs);
        d_texOrigin = TexOrigin.defaultWorld();
        d_bulkDensity = null;

        // 92 masks to bits 4, 8, 16 and 64, so new obstructions start with option 4 (hole cutting
        // in constructBaseGeom) on, and options 1 (thickening) and 32 (outline display) off.
        setOptions(92, true);
    }

    @Override
    public Object clone()
    {
        // The superclass clone is shallow, so the clone would otherwise keep this object's
        // surfaces field reference; geometry and texture origin stay shared.
        Obstruction clone = (Obstruction)super.clone();

        // Clone this array, but do it in a much simplier way then what
        // might be necessary when cloning in general.

        Surface[] surfs = getSurfaces();
        clone.d_surfaces = LWArray.newArray(surfs);

        return clone;
    }

    @Override
    public UnitDouble getBulkDensity()
    {
        return d_bulkDensity;
    }

    @Override
    public void setBulkDensity(UnitDouble dens)
    {
        // Setting an equal density is a no-op and fires no change event.
        if (theUtil.equal(dens, d_bulkDensity))
            return;

        d_bulkDensity = dens;

        changedEvt();
    }

    private static int filterOptions(int options)
    {
        // Keeps only the low seven bits, so options never touch flags above 0x40; for example 0x85
        // becomes 0x05.
        return options & 0x7f;
    }

    @Override
    public void setOptions(int options, boolean set)
    {
        options = filterOptions(options);

        setFlags(options, set);
    }

    @Override
    public boolean getOptions(int options)
    {
        options = filterOptions(options);
        
        return testFlags(options);
    }

    @Override
    public int getSetOptions()
    {
        // Reports only the option bits among all set flags, hiding any higher flags the superclass
        // keeps.
        return filterOptions(super.getSetFlags());
    }

    @Override
    public TexOrigin getTextureOrigin()
    {
        return d_texOrigin;
    }

    @Override
    public void setTextureOrigin(TexOrigin origin)
    {
        if (d_texOrigin.equals(origin))
            return;

        d_texOrigin = origin;

        changedEvt();
    }

    @Override
    public int getNumFaces()
    {
        return getGeom().getNumPrims(1);
    }

    @Override
    public IFDSObjProps getFragGenerator()
    {
        return new FragGen();
    }

    /**
     * Reads the obstruction's current surfaces and colors on every call rather than capturing
     * them, so it reflects later edits.
     */
    private class FragGen implements IFDSObjProps
    {
        public FragGen()
        {
        }

        @Override
        public IFragGenerator getFragGenerator(
            RasterizationOptions rastOptions)
        {
            return new ObstFragGenerator(Obstruction.this, rastOptions);
        }

        @Override
        public FaceProps getFace(int ix)
        {
            Surface[] surfs = getSurfaces();
            // A single surface applies to every face; otherwise ix indexes the per-face array.
            Surface surf = (surfs.length > 1 ? surfs[ix] : surfs[0]);

            Color[] colors = getColors();
            // Colors follow the same rule: one color is shared by every face, otherwise ix picks
            // the face's own color.
            Color color = (colors.length == 1 ? colors[0] : colors[ix]);

            return new FaceProps(surf, color);
        }

        @Override
        public boolean thickenEnabled()
        {
            // Option bit 1 controls whether rasterization may thicken this obstruction.
            return getOptions(1);
        }
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
    {
        // Display props from other sources are treated as absent, which lets hole cutting run by
        // default in constructBaseGeom.
        IPyroDisplayProps pyroProps = (drawProps instanceof IPyroDisplayProps
            ? (IPyroDisplayProps)drawProps : null);

        DisplayGeom disp = FDSUtil.getRastDisplay(
            pyroProps, this, getTextureOrigin());

        // A rasterized view takes precedence, and in that case the outline option is not applied.
        if (disp != null)
            return disp;

        //
        // OK ... time to display this normally.
        //

        disp = constructBaseGeom(pyroProps);

        // Option 32 turns the finished geometry, holes included, into an outline.
        if (getOptions(32))
        {
            disp = GeomUtil.convertToOutline(disp);
        }

        return disp;
    }

    private DisplayGeom constructBaseGeom(IPyroDisplayProps drawProps)
    {
        IPropsSrc obstProps = getDisplayProps();
        ITexCoordGenerator texGen =
            new TexCoordGenerator(d_geom, d_texOrigin);
        PyroMod domain = getDomain();

        // Holes are cut only when the obstruction belongs to a domain, option 4 is set, and the
        // caller either gives no display props or asks for cut holes.
        if (domain != null
            && getOptions(4)
            && (drawProps == null || drawProps.getCutHoles()))
        {
            Collection<? extends IGeomSource> nearGeom =
                domain.getGeomProx().getNearObjs(this);

            if (!nearGeom.isEmpty())
            {
                List<IGeom> obstGeoms = eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil
                    .flatten(d_geom);

                IPrimProps holeProps;

                // With uniform obstruction props, hole faces reuse them. Otherwise hole faces get
                // the domain's INERT surface with no color and no culling.
                if (obstProps instanceof UniformProps)
                {
                    holeProps = obstProps.get(0);
                }
                else
                {
                    Surface inert = domain.getSurfaceMgr()
                        .get(PredefSurf.INERT.name());

                    holeProps = new IPrimProps.Face(null, inert, false);
                }

                List<IGeom> holeGeoms = new ArrayList<IGeom>(nearGeom.size());

                // Only nearby objects that are IHole contribute geometry; group geometry is
                // flattened so each hole piece is subtracted separately.
                for (IGeomSource geom : nearGeom)
                {
                    if (geom instanceof IHole)
                    {
                        eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil
                            .flatten(((IHole)geom).getGeom(), holeGeoms);
                    }
                }

                DisplayGeom dispGeom = subtractHoles(
                    texGen, obstGeoms, obstProps, holeGeoms, holeProps);

                if (dispGeom != null)
                    return dispGeom;
            }
        }

        // Plain path: the whole geometry with one prop per face, or a single uniform prop.
        return new DisplayGeom(d_geom, texGen, obstProps);
    }

    private static void toModels(IGeom geom, Map<IPrimProps, Integer> propIdMap,
        IPropsSrc props, int propOffset, List<Pair<Model, Boolean>> models)
    {
        if (geom instanceof GeomGroup)
        {
            GeomGroup group = (GeomGroup)geom;
            for (IGeom child : group.children)
            {
                toModels(child, propIdMap, props, propOffset, models);

                propOffset += child.getNumPrims(1);
            }
        }
        else
        {
            Model model = toModel(geom, propIdMap, props, propOffset);
            models.add(new Pair<Model, Boolean>(model, !geom.isShell()));
        }
    }

    /**
     * Converts one geometry into a Model whose faces are tagged with a group id per distinct prop.
     * Prop i of this geometry is read at propOffset + i.
     */
    private static Model toModel(IGeom geom, Map<IPrimProps, Integer> propIdMap,
        IPropsSrc props, int propOffset)
    {
        Model model = new Model();

        List<IFace> faces = eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil
            .explode(geom, IFace.class);

        for(int i = 0; i < faces.size(); i++)
        {
            IFace face = faces.get(i);
            IPrimProps prop = props.get(propOffset + i);
            Integer id = propIdMap.get(prop);

            // Ids are assigned densely in order of first appearance and shared through propIdMap.
            // For example, props A, B, A get ids 0, 1, 0, so ids later index a props array of size
            // propIdMap.size().
            if (id == null)
            {
                id = propIdMap.size();
                propIdMap.put(prop, id);
            }

            // A face may split into several polygons, and each one carries the face's group id and
            // its own plane.
            List<IPolygon> polys = GeomUtil.toPolys(face, 0.1, true);
            for (IPolygon poly : polys)
            {
                Point3d[] polyPoints = PolyUtil.getAllVerts(poly, false);
                model.addPolygonFace(id, PolyUtil.getPlane(poly), polyPoints);
            }
        }

        return model;
    }

    /**
     * Processes each flattened obstruction piece separately. resultGeoms and resultProps grow in
     * step with one prop per face, so the returned DisplayGeom pairs them by index.
     */
    private static DisplayGeom subtractHoles(ITexCoordGenerator texGen,
        List<IGeom> obstGeoms, IPropsSrc obstProps,
        List<IGeom> holeGeoms, IPrimProps holeProps)
    {
        List<IPrimProps> resultProps = new ArrayList<IPrimProps>();
        List<IGeom> resultGeoms = new ArrayList<IGeom>();

        int propOffset = 0;

        for (IGeom obstGeom : obstGeoms)
        {
            subtractHoles(obstGeom, holeGeoms, obstProps, propOffset,
                holeProps, resultGeoms, resultProps);

            // Advances through obstProps by face count. For example, pieces with 6 and 4 faces
            // read props from offsets 0 and 6.
            propOffset += obstGeom.getNumPrims(1);
        }

        IGeom resultGeom = new GeomGroup(resultGeoms);

        return new DisplayGeom(resultGeom, texGen,
            resultProps.toArray(new IPrimProps[resultProps.size()]));
    }

    private static void subtractHoles(IGeom obstGeom, List<IGeom> holeGeoms,
        IPropsSrc obstProps, int obstPropOffset, IPrimProps holeProps,
        List<IGeom> resultGeoms, List<IPrimProps> resultProps)
    {
        // The map is local to one obstruction piece; its hole faces share one id because holeProps
        // is wrapped as uniform props at offset 0.
        Map<IPrimProps, Integer> propIdMap = new HashMap<IPrimProps, Integer>();

        boolean modified = false;

        Model obstModel = null;

        AABox obstbb = obstGeom.getBoundingBox(new AABox());

        for (IGeom holeGeom : holeGeoms)
        {
            Containment contains = obstbb.test(holeGeom.getBoundingBox(
                new AABox()));
            // A bounding-box test skips holes that cannot touch the piece, so the model is built
            // lazily and only when some hole overlaps.
            if (contains == Containment.OUTSIDE)
                continue;

            if (obstModel == null)
            {
                obstModel = toModel(obstGeom, propIdMap, obstProps,
                    obstPropOffset);
            }

            // Treated as a solid only if it is not a shell and has at least four faces, the fewest
            // a closed polyhedron can have.
            boolean obstSolid = (!obstGeom.isShell()
                && obstModel.getFaces().size() >= 4);

            Model holeModel = toModel(holeGeom, propIdMap,
                new UniformProps(holeProps), 0);

            boolean holeSolid = (!holeGeom.isShell()
                && holeModel.getFaces().size() >= 4);

            Model newModel = BooleanOp.subtract(
                obstModel, obstSolid, holeModel, holeSolid);

            // Adopts a changed result and refreshes the bounding box, so later holes are tested
            // against the already-cut shape.
            if (newModel != obstModel && newModel != null)
            {
                obstModel = newModel;
                obstbb = obstModel.getBoundingBox();
                modified = true;
            }
        }

        if (modified)
        {
            assert(obstModel != null);

            // Builds the id-to-prop lookup by inverting propIdMap; dense ids guarantee every slot
            // is filled.
            IPrimProps[] props = new IPrimProps[propIdMap.size()];
            for (Map.Entry<IPrimProps, Integer> entry : propIdMap.entrySet())
            {
                IPrimProps prop = entry.getKey();

                if (prop.getCullFace())
                {
                    /*
                     * Even if this prop is a "cull geom", that would have been
                     * a property of the original input obstruction geometry ...
                     * not the modified version that came out of the boolean
                     * ops (which will no longer necessarily be a cull-geom).
                     */

                    prop = new IPrimProps.Face(
                        prop.getColor(), prop.getMaterial(), false);
                }

                props[entry.getValue()] = prop;
            }

            for (Face face : obstModel.getFaces())
            {
                // Each edge loop of a result face becomes one vertex array, taking each edge use's
                // first vertex in loop order.
                Point3d[][] verts = new Point3d[face.edgeLoops.size()][];

                for (int i = 0; i < face.edgeLoops.size(); i++)
                {
                    FaceLoop loop = face.edgeLoops.get(i);

                    Point3d[] loopVerts = new Point3d[loop.edges.size()];

                    for (int j = 0; j < loop.edges.size(); j++)
                    {
                        EdgeUse eu = loop.edges.get(j);
                        loopVerts[j] = eu.v1().loc;
                    }

                    verts[i] = loopVerts;
                }

                // The face's first group id selects its prop, so each result face comes out as a
                // separate polygon with its own prop.
                int groupid = face.groups[0];
                IPrimProps prop = props[groupid];

                resultProps.add(prop);
                resultGeoms.add(PolyUtil.newPoly(verts));
            }
        }
        else
        {
            // With no effective subtraction, the piece is kept as is and its original slice of
            // props is copied.
            resultGeoms.add(obstGeom);

            int numFaces = obstGeom.getNumPrims(1);
            for (int i = 0; i < numFaces; i++)
            {
                resultProps.add(obstProps.get(i + obstPropOffset));
            }
        }
    }

    @Override
    public IGeom getGeom()
    {
        return d_geom;
    }

    @Override
    public void setGeom(IGeom geom, boolean optimizeGeom)
    {
        // The geometry is finalized before the identity check, so the comparison is made against
        // the finalized result.
        geom = Geometry.finalize(geom, optimizeGeom);

        if (d_geom == geom)
            return;

        assert(geom.getNumPrims(6) == 0)
            : "Geometry assigned to an obstruction should contain only faces.";

        d_geom = geom;

        changedEvt();
    }

    @Override
    public void setSurfaces(Surface[] surfs)
    {
        // Requires either one surface for all faces or exactly one per face of the current
        // geometry.
        assert(surfs.length == 1 || surfs.length == d_geom.getNumPrims(1));
        
        d_surfaces = LWArray.newArray(surfs);

        changedEvt();
    }

    @Override
    public Surface[] getSurfaces()
    {
        //
        // Note that this method can return an array that doesn't match the
        // number of faces in our geometry (if only one surface as been
        // specified).
        //

        return LWArray.toArray(d_surfaces, Surface.class);
    }

    public IPropsSrc getDisplayProps()
    {
        Surface[] surfs = getSurfaces();
        Color[] colors = getColors();

        //
        // Do we raytrace the inside of this obstruction or just the outside?
        //

        boolean cullGeom = GeomUtil.isCullGeom(d_geom);

        // One surface and one color give a single shared prop regardless of face count.
        if (surfs.length == 1 && colors.length == 1)
        {
            IPrimProps prop = new IPrimProps.Face(colors[0], surfs[0],
                cullGeom);
            return new UniformProps(prop);
        }

        //
        // OK, it's somewhere in the middle of uniform properties and unique
        // properties for each face, so we have to do our own flattening.
        //

        int numProps = Math.max(surfs.length, colors.length);
        IPrimProps[] props = new IPrimProps[numProps];

        for (int i = 0; i < numProps; i++)
        {
            Surface surf = (surfs.length == 1 ? surfs[0] : surfs[i]);
            Color color = (colors.length == 1 ? colors[0] : colors[i]);

            props[i] = new IPrimProps.Face(color, surf, cullGeom);
        }

        return new FlattenedProps(props);
    }

    /**
     * Flags surfaces by name, so any surface named OPEN, MIRROR or HVAC is filtered, not just the
     * predefined instances.
     */
    private static final IObjectFilter<Surface> s_surfFilter =
        new IObjectFilter<Surface>()
        {
            @Override
            public boolean shouldFilter(Surface surf)
            {
                return (surf.getName().equals(PredefSurf.OPEN.name())
                    || surf.getName().equals(PredefSurf.MIRROR.name())
                    || surf.getName().equals(PredefSurf.HVAC.name()));
            }
        };

    @Override
    public IObjectFilter<Surface> getSurfFilter()
    {
        return s_surfFilter;
    }

    /**
     * Return an IObjectFilter used to disallow certain special surface
     * objects.
     * @return the filter that tells whether a given special surface object
     * should be filtered.
     */
    public static IObjectFilter<Surface> getSurfaceFilter()
    {
        return s_surfFilter;
    }

    @Override
    public void takeDepSnapshot(DepList deps)
    {
        super.takeDepSnapshot(deps);

        Surface[] surfs = getSurfaces();
        // Registers every assigned surface as a required dependency of this obstruction.
        deps.add(DLink.REQUIRED, surfs);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old,
        Set<T> objs)
    {
        // When a surface is being replaced, only other surfaces remain valid candidates.
        if (old instanceof Surface)
            Util.removeAllNotOfType(objs, Surface.class);
        else
            super.removeInvalidReplacements(old, objs);
    }

    @Override
    public Task taskReplaceDep(final IPyroObject old,
        final IPyroObject replacement)
    {
        if (!(old instanceof Surface))
            return super.taskReplaceDep(old, replacement);

        return new AUndoableTask()
        {
            /**
             * Indices of the surfaces that are going to replaced, or null if
             * we don't know them yet.
             */
            private int[] d_ixes = null;

            @Override
            public void undo()
            {
                setCurrentSurface((Surface)old);
                d_ixes = null; // Can't be sure this array won't change.
            }

            @Override
            public void run()
            {
                // We might come here multiple times (due to redo).  We just
                // need to make sure to compute the array of indices only the
                // first time.

                if (d_ixes == null)
                {
                    // Records indices by identity against the current array, so only slots holding
                    // the old surface are rewritten. With no match, the array is empty and
                    // setSurfaces still runs with unchanged contents.
                    ArrayList<Integer> ixes = new ArrayList<Integer>();
                    Surface[] surfs = getSurfaces();
                    for (int i = 0; i < surfs.length; i++)
                    {
                        if (surfs[i] == old)
                            ixes.add(i);
                    }

                    d_ixes = theUtil.toIntArray(ixes);
                }

                setCurrentSurface((Surface)replacement);
            }

            private void setCurrentSurface(Surface surf)
            {
                Surface[] surfs = getSurfaces();

                // Works on a copy, then installs it through setSurfaces, so the change event and
                // the length assertion both apply.
                Surface[] newSurfs = surfs.clone();
                for (int i = 0; i < d_ixes.length; i++)
                {
                    newSurfs[d_ixes[i]] = surf;
                }

                setSurfaces(newSurfs);
            }
        };
    }
}
