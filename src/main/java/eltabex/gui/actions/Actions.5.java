package eltabex.gui.actions;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.WriteProtect;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.tasks.RasterizeTask;
import eltabex.domain.tasks.SelectByBIMTypeTask;
import eltabex.domain.tasks.SelectByColorTask;
import eltabex.domain.tasks.SelectReferencingObjTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.devices.HeatLinkModelManagerDlg;
import eltabex.gui.devices.SprayModelManagerDlg;
import eltabex.gui.devices.SprinklerLinkModelManagerDlg;
import eltabex.gui.geom.ModelObjectDialog;
import eltabex.gui.geom.RasterizationPropsDlg;
import eltabex.io.PyroDataContainer;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiSimpleError;
import thunderheadeng.util.Events;
import thunderheadeng.util.Task;
import thunderheadeng.util.TaskManager;
import thunderheadeng.util.TypeFilter;

public class Actions
{

    //
    // Data Members
    //

    public static DataFlavor PYRO_DATA_FLAVOR = new DataFlavor(PyroDataContainer.class,"Mixed EltaBex Data");

    //
    // Inner Classes
    //

    private static abstract class AModelObjAction extends guiAction
    {
        private static final long serialVersionUID = 4665029373358628882L;
        private TypeFilter<IModelObj> d_filter;

        public AModelObjAction( String name,
                                String shortDesc,
                                Class<? extends IModelObj>... types)
        {
            super(name);
            putValue(Action.SHORT_DESCRIPTION, shortDesc);
            // With no types given, as in SelectByBIMTypeAction, the filter is built from an empty
            // array.
            d_filter = new TypeFilter<>(types);
        }

        /**
         * Returns the flattened selection limited to the types given to the constructor.
         */
        protected Collection<IModelObj> getSelObjs()
        {
            return EltaBex.getApp().getMediator().getSelectionModel().flatten(IModelObj.class, d_filter);
        }
    }

    // Spray Model Manager
    
    public static void	editSprayModel(SprayModel	init	)	{
        EltaBex  pySim = (EltaBex)Application.getApp();
        PyroMod  pyMod = pySim.getMediator();
        SprayModelManagerDlg	mm	= new	SprayModelManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getSprayModels(),init);
        mm.doModal();
    }

    private static class SprinklerLinkModelManagerAction extends guiAction
    {

        private static final long serialVersionUID = -6297257725709429957L;

        public SprinklerLinkModelManagerAction()
        {
            super(Intl.intl("Edit Sprinkler Link Models")+"...");
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            editSprinklerLinkModels(null);
        }
    }

    /**
     * Opens the modal sprinkler link model manager. The menu action passes null for init.
     */
    public static void editSprinklerLinkModels(SprinklerLinkModel init)
    {
        EltaBex  pySim = (EltaBex)Application.getApp();
        PyroMod  pyMod = pySim.getMediator();
        SprinklerLinkModelManagerDlg	mm	= new	SprinklerLinkModelManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getSprinklerLinkModels(),init);
        mm.doModal();
    }

    private static class HeatLinkModelManagerAction extends guiAction
    {

        private static final long serialVersionUID = -4139995227218552645L;

        public HeatLinkModelManagerAction()
        {
            super(Intl.intl("Edit Heat Detector Models")+"...");
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            editHeatLinkModels(null);
        }
    }

    /**
     * Opens the modal heat detector model manager. The menu action passes null for init.
     */
    public static void editHeatLinkModels(HeatLinkModel init)
    {
        EltaBex  pySim = (EltaBex)Application.getApp();
        PyroMod  pyMod = pySim.getMediator();
        HeatLinkModelManagerDlg	mm	= new	HeatLinkModelManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getHeatLinkModels(),init);
        mm.doModal();
    }

    private static class SelectRefObjectsAction extends guiAction
    {
        private static final long serialVersionUID = 8621399013459559802L;

        public SelectRefObjectsAction()
        {
            super(Intl.intl("Select Referencing Objects"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Select all referencing objects"));
        }

        public void updateEnabled( PyroMod mediator
                                 , Events  events
                                 , boolean selChanged
                                 )
        {
            // Enablement is recomputed only when the selection changed. Other events leave the
            // state as it was.
            if ( selChanged )
            {
                setEnabled(!mediator.getSelectionModel().flatten(IPyroObject.class).isEmpty());
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            // getSelected is used here rather than flatten, so the task receives the selected
            // objects themselves.
            Collection<IPyroObject> selObjs = mediator.getSelectionModel().getSelected(IPyroObject.class);
            Task tsk = new SelectReferencingObjTask(mediator, selObjs);
            // This task runs directly, not through the TaskManager, so no undo entry is recorded
            // for it.
            tsk.run();
        }
    }

    private static class SelectByBIMTypeAction extends AModelObjAction
    {
        private static final long serialVersionUID = 1L;

        public SelectByBIMTypeAction()
        {
            super( Intl.intl("Select By BIM Type")
                 , Intl.intl("Select All Visible Objects With the Same BIM Type")
                 );
        }

        @Override
        public void updateEnabled()
        {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            setEnabled(!pyMod.getSelectionModel().flatten(IModelObj.class).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            // The selection is copied into a new list before it is handed to the task.
            Collection<IPyroObject> selObjs = new ArrayList<>(pyMod.getSelectionModel().getSelected(IPyroObject.class));
                    
            Task task = new SelectByBIMTypeTask(pyMod, selObjs);
            // Running through the TaskManager makes the selection change undoable under this
            // label.
            pyMod.getTaskManager().exec(task, Intl.intl("Select by BIM Type"));
        }
    }

    private static class SelectByColorAction extends AModelObjAction
    {
        private static final long serialVersionUID = 3466837901925077037L;

        public SelectByColorAction()
        {
            super( Intl.intl("Select by Color")
                 , Intl.intl("Select All Visible Objects with the Same Color")
                 , AFDSObject.class
                 );
        }

        @Override
        public void updateEnabled()
        {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            // Enablement checks FDSObject, but the action collects AFDSObject. The two sets can
            // differ.
            setEnabled(!pyMod.getSelectionModel().flatten(FDSObject.class).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            PyroMod mediator = EltaBex.getApp().getMediator();
            Collection<AFDSObject> selObjs = mediator.getSelectionModel().getSelected(AFDSObject.class);
                    
            Task tsk = new SelectByColorTask(mediator, selObjs);
            mediator.getTaskManager().exec(tsk,Intl.intl("Select by Color"));
        }
    }

    /**
     * Picks the composite new model objects are inserted into. It uses the common parent of the
     * current selection when that parent is under the obstructions root, and otherwise uses the
     * root itself.
     */
    protected static ModelComposite getModelInsertLoc()
    {
        PyroMod mediator = EltaBex.getApp().getMediator();
        Collection<IPyroObject> sel = mediator.getSelectionModel().getSelected(IPyroObject.class);
        if ( ! sel.isEmpty() )
        {
            // Hierarchy.isDescendent decides whether the common parent sits under the obstruction
            // tree. The cast to ModelComposite relies on that check passing.
            IPyroObject parent = Hierarchy.getCommonParent(sel);
            if ( Hierarchy.isDescendent(mediator.getObstructions(),parent) )
            {
                return (ModelComposite)parent;
            }
        }
        // The fallback is the obstruction root. This covers an empty selection and a common parent
        // outside the obstruction tree.
        return mediator.getObstructions();
    }

    private static class AddWallAction extends AddModelObjAction<Obstruction>
    {
        private static final long serialVersionUID = -4722144147954253932L;

        public AddWallAction()
        {
            super( Intl.intl("New Obstruction")+"..."
                 , Intl.intl("New Obstruction")
                 , PyroGuiUtil.loadEltaBexIcon("newblock16_2.gif")
                 ,( mediator ) ->
                    {
                        // The default obstruction is a unit box from the origin to (1,1,1).
                        AABoxGeom defGeom = new AABoxGeom( new Point3d(0,0,0)
                                                         , new Point3d(1,1,1)
                                                         );
                        // The surface array has a single entry, the model's default surface.
                        return new Obstruction( Intl.intl("Obstruction")
                                              , GeomNodeUtil.newNode(defGeom)
                                              , new Surface[]{mediator.getDefaultSurface()}
                                              );
                    }
                 );
        }
    }

    private static class AddSlabAction extends AddModelObjAction<Obstruction>
    {
        private static final long serialVersionUID = 647205419302082191L;

        public AddSlabAction()
        {
            super( Intl.intl("New Slab")+"..."
                 , Intl.intl("New Slab")
                 , PyroGuiUtil.loadEltaBexIcon("new_triangle.png")
                 , (mediator) ->
                    {
                        IGeom defGeom = new ExtrudedPoly( new Quad( new Point3d(0,0,0)
                                                                  , new Point3d(1,0,0)
                                                                  , new Point3d(1,1,0)
                                                                  , new Point3d(0,1,0)
                                                                  )
                                                        , new Vector3d(0,0,-.2)
                                                        );
                        return new Obstruction( Intl.intl("Slab")
                                              , GeomNodeUtil.newNode(defGeom)
                                              , new Surface[]{mediator.getDefaultSurface()}
                                              );
                    }
                 );
        }
    }

    private static class AddVentAction extends AddModelObjAction<Vent>
    {
        private static final long serialVersionUID = 2560652193221572890L;

        public AddVentAction()
        {
            super( Intl.intl("New Vent")+"..."
                 , Intl.intl("New Vent")
                 , PyroGuiUtil.loadEltaBexIcon("newvent16.gif")
                 , (mediator) -> new Vent( mediator.getNames(Vent.class).generateName()
                                         , mediator.getDefaultSurface()
                                         , new AARectangle()
                                         )
                 );
        }
    }

    private static class AddHoleAction extends AddModelObjAction<Hole>
    {
        private static final long serialVersionUID = -4133691410946173213L;

        public AddHoleAction()
        {
            super( Intl.intl("New Hole")+"..."
                 , Intl.intl("New Hole")
                 , PyroGuiUtil.loadEltaBexIcon("newhole16.gif")
                 , (mod) ->  {
                        AABoxGeom geom = new AABoxGeom( new Point3d(0,0,0), new Point3d(1,1,1) ); 
                        return new Hole( Intl.intl("Hole"), GeomNodeUtil.newNode(geom) );
                    }
                 );
        }
    }

    /**
     * Shared base for particle-cloud actions. Subclasses supply only the title, the icon and the
     * geometry.
     */
    private static class AAddPartCloudAction extends AddModelObjAction<PartCloud>
    {
        private static final long serialVersionUID = 1125160956409643531L;

        public AAddPartCloudAction( String title, Icon icon, Supplier<IGeom> geomSupplier )
        {
            super( title + "..."
                 , title
                 , icon
                 , (mod) -> { IGeom defGeom = geomSupplier.get();
                              return new PartCloud(Intl.intl("Particle Cloud"), getDefaultParticle(mod), defGeom);
                            }
                 );
        }

        private static Particle getDefaultParticle(PyroMod mod)
        {
            ParticleList parts = mod.getPartList();
            Particle defPart = parts.get(ParticleList.WATER);
            // Prefers the WATER particle. If it is absent, falls back to the first particle in
            // flattened order.
            if ( defPart == null && ! parts.flatten().isEmpty() )
            {
                defPart = (Particle)parts.flatten().iterator().next();
            }
            // This returns null when the particle list is empty, so a PartCloud may be built
            // without a particle.
            return defPart;
        }
    }

    private static class AddPartCloudAction extends AAddPartCloudAction
    {

        private static final long serialVersionUID = 6485134319840189877L;

        public AddPartCloudAction()
        {
            super( Intl.intl("New Particle Cloud")
                 , PyroGuiUtil.loadEltaBexIcon("newpartCloud16.gif")
                 , () ->  new AABoxGeom( new Point3d(0,0,0), new Point3d(1,1,1) )
                 );
        }
    }

    private static class AddPartLocationAction extends AAddPartCloudAction
    {

        private static final long serialVersionUID = -3300751757155564813L;

        public AddPartLocationAction()
        {
            super( Intl.intl("New Particle Location")
                 , PyroGuiUtil.createNewObjIcon("single_part16.gif")
                 , () -> new Point(new Point3d(0,0,0))
                 );
        }
    }

    private static class AddInitRegionAction extends AddModelObjAction<InitRegion>
    {
        private static final long serialVersionUID = -8850048267472473386L;

        public AddInitRegionAction()
        {
            super( Intl.intl("New Init Region")+"..."
                 , Intl.intl("New Init Region")
                 , PyroGuiUtil.createNewObjIcon("init16.png")
                 , (mod) ->  {
                              AABoxGeom defGeom =
                                new AABoxGeom( new Point3d(0, 0, 0), new Point3d(1, 1, 1) );
                              return new InitRegion(Intl.intl("Init Region"), defGeom);
                            }
                 );
        }
    }
    
    private static class AddHvacNodeAction extends AddModelObjAction<HvacNode>
    {
        private static final long serialVersionUID = -4893294826997045376L;

        public AddHvacNodeAction()
        {
            super( Intl.intl("New HVAC Node...")
                 , Intl.intl("New HVAC Node")
                 , PyroGuiUtil.createNewObjIcon("hvac_node16.png")
                 , (mod) ->  {
                              return new HvacNode( mod.getNames(HvacNode.class).generateName()
                                                 );
                            }
                 );
        }
    }
    
    private static class AddHvacDuctAction extends AddModelObjAction<HvacDuct>
    {
        private static final long serialVersionUID = 3024479750424912479L;

        public AddHvacDuctAction()
        {
            super( Intl.intl("New HVAC Duct...")
                 , Intl.intl("New HVAC Duct")
                 , PyroGuiUtil.createNewObjIcon("hvac_duct16.png")
                 , (mod) ->  {
                              return new HvacDuct( mod.getNames(HvacDuct.class).generateName()
                                                 );
                            }
                 );
        }
    }

    private static class AddModelObjAction<T extends IModelObj> extends guiAction
    {
        private static final long serialVersionUID = -620358460530122662L;
        private final Function<PyroMod,T> d_factory;

        public AddModelObjAction( String title, String desc, String pyroIcon, Function<PyroMod,T> factory )
        {
            // This overload turns the icon name into a new-object icon before delegating.
            this( title, desc, PyroGuiUtil.createNewObjIcon(pyroIcon), factory );
        }

        public AddModelObjAction( String title, String desc, Icon icon, Function<PyroMod,T> factory )
        {
            super( title, icon );
            putValue(Action.SHORT_DESCRIPTION, desc);
            d_factory = factory;
        }

        @Override
        public void actionPerformed(@SuppressWarnings("unused") ActionEvent e )
        {
            EltaBex app = EltaBex.getApp();
            // The factory runs once per invocation, so each click builds a fresh object. The
            // singleton collection is shared by the dialog and saveValues, so both see the same
            // instance.
            Collection<T>  objs = Collections.singleton(d_factory.apply(app.getMediator()));
            ModelObjectDialog    dlg  = new ModelObjectDialog ( app.getActiveFrame()
                                                              , app.getMediator()
                                                              , objs
                                                              , getModelInsertLoc()
                                                              , 0
                                                              );
            // Only a dialog result of 1 commits the new object. Any other result discards it, and
            // nothing is added to the model.
            if ( dlg.doModal() == 1 )
            {
                dlg.saveValues(objs);
            }
        }
    }

    private static class RasterizeObjectsAction extends guiAction
    {
        private static final long serialVersionUID = 8380453107532657945L;
        private static final ImageIcon ICON = null;

        public RasterizeObjectsAction()
        {
            super(Intl.intl("Convert to Blocks")+"...", ICON);
        }

        @Override
        public void updateEnabled()
        {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            setEnabled(!pyMod.getSelectionModel().flatten(FDSObject.class).isEmpty());
        }

        @Override
        public void actionPerformed( @SuppressWarnings("unused")ActionEvent e )
        {
            PyroMod pyMod = ((EltaBex)Application.getApp()).getMediator();
            // Rasterization needs at least one grid. Without one, the action reports an error and
            // stops before any dialog opens.
            if ( pyMod.getGridManager().flatten().isEmpty() )
            {
                EltaBex.getApp().error(new guiSimpleError(Intl.intl("There are currently no grids to rasterize the selected objects against.")));
                return;
            }
            RasterizationPropsDlg dlg = new RasterizationPropsDlg();
            // The dialog starts from the model's stored rasterization options.
            dlg.load(pyMod.getRasterizations().getRastOptions());
            // Any dialog result other than 1 cancels, and nothing is run.
            if ( dlg.doModal() != 1 )
            {
                return;
            }
            RasterizationOptions props = dlg.save();
            // The selection is read after the dialog closes, so it reflects the state at
            // confirmation time.
            Collection<FDSObject> objs = pyMod.getSelectionModel().flatten(FDSObject.class);
            Task tsk = new RasterizeTask(pyMod, objs, props);
            pyMod.getTaskManager().exec(tsk, Intl.intl("Convert to Blocks"));
        }
    }

    private static class ProtectAction extends guiAction
    {
        private static final long serialVersionUID = -7803068167094385248L;
        public static final ImageIcon ICON = null;

        public ProtectAction()
        {
            super(Intl.intl("Write Protection..."), ICON);
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Prevent changes to the model."));
        }

        @Override
        public void actionPerformed( @SuppressWarnings("unused") ActionEvent e )
        {
            EltaBex app = EltaBex.getApp();
            PyroMod mod = app.getMediator();
            // This action toggles: it removes protection when the model is protected and adds
            // protection otherwise.
            if ( mod.isWriteProtected() )
            {
                // The remove dialog is told whether a password must be checked before removal.
                boolean checkPassword = WriteProtect.isPasswordProtected(mod);
                WriteProtect.RemoveProtectionDlg dlg = new WriteProtect.RemoveProtectionDlg(app.getMainFrame(), checkPassword);
                if ( dlg.doModal() == 1 )
                {
                    WriteProtect.removeProtection(mod);
                    // EVT_CHANGED is fired after the protection state changes so that listeners
                    // refresh.
                    mod.getEvents().changed(mod, PyroMod.EVT_CHANGED);
                }
            }
            else
            {
                WriteProtect.AddProtectionDlg dlg = new WriteProtect.AddProtectionDlg(app.getMainFrame());
                if ( dlg.doModal() == 1 )
                {
                    // A null password means protection is added without a password. A password is
                    // passed only when the dialog's password option is set.
                    String strPass = null;
                    if(dlg.getPasswordProtection())
                    {
                        strPass = dlg.getPassword();
                    }
                    WriteProtect.addProtection(mod, strPass);
                    mod.getEvents().changed(mod, PyroMod.EVT_CHANGED);
                }
            }
        }
    }

    private static class CrashAction extends guiAction
    {

        private static final long serialVersionUID = 1519871291030549471L;

        public CrashAction()
        {
            // Every invocation throws a RuntimeException.
            super("x_x", e -> {throw new RuntimeException();});
        }
        
    }

    private static class UndoAction extends guiAction
    {

        private static final long serialVersionUID = -2894482227587354644L;
        public static final ImageIcon ICON = createIcon("thunderheadeng/gui/graphics/Undo16.gif");
        
        public UndoAction()
        {
            super(Intl.intl("Undo"), ICON);
            putValue(Action.ACCELERATOR_KEY, Accelerators.UNDO);
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Undo"));
        }
        
        @Override
        public void actionPerformed( @SuppressWarnings("unused") ActionEvent e )
        {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            mediator.getTaskManager().undo();
        }
        
        /**
         * Refreshes the enabled state, the name and the tooltip from the task manager's undo
         * state. Call it whenever the undo stack changes.
         */
        public void update( TaskManager mgr )
        {
            setEnabled(mgr.canUndo());
            String desc = mgr.describeUndo();
            // The label becomes the manager's description of the next undo, replacing the initial
            // "Undo" text.
            setName(desc);
            putValue(Action.SHORT_DESCRIPTION, desc);
        }
    }

    private static class RedoAction extends guiAction
    {
        private static final long serialVersionUID = -6347326337464097037L;
        private static final ImageIcon ICON = createIcon("thunderheadeng/gui/graphics/Redo16.gif");
            
        public RedoAction()
        {
            super(Intl.intl("Redo"), ICON);
            putValue(Action.ACCELERATOR_KEY, Accelerators.REDO);
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Redo"));
        }
        
        @Override
        public void actionPerformed( @SuppressWarnings("unused") ActionEvent e )
        {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            mediator.getTaskManager().redo();
        }
        
        /**
         * Mirrors UndoAction.update for the redo stack.
         */
        public void update( TaskManager mgr )
        {
            setEnabled(mgr.canRedo());
            String desc = mgr.describeRedo();
            setName(desc);
            putValue(Action.SHORT_DESCRIPTION, desc);
        }
    }
    
    private static class CopyAction extends guiAction
    {
        private static final long serialVersionUID = -7907213396355322043L;
        private static final ImageIcon ICON = createIcon("thunderheadeng/gui/graphics/Copy16.gif");
        public CopyAction()
        {
            super(Intl.intl("Copy"), ICON);
            putValue(Action.ACCELERATOR_KEY, Accelerators.COPY);
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Copy"));
        }

        @Override
        public void actionPerformed( @SuppressWarnings("unused") ActionEvent e )
        {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            // Copies the selection to the system clipboard using the EltaBex data flavor, the same
            // flavor a paste must request.
            doCopy( mediator
                  , Toolkit.getDefaultToolkit().getSystemClipboard()
                  , PYRO_DATA_FLAVOR
                  );
        }
    }


}
