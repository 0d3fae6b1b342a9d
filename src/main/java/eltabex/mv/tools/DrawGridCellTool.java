/*
 * Previews and places axis-aligned blocks on grid cells under the cursor. The Func mouse handlers
 * call updateBlock, which gets a box from getBlockCoordsGeom and stores it in d_block. With an
 * orthographic camera that method picks a cell along the pick ray through pickGridCell. Otherwise
 * it picks along an axis taken from the snapped face's normal, then extrudes by HEIGHT toward the
 * side d_orient selects. The preview uses TEMP_BLOCK_ID, while blocks placed during one
 * left-button press-drag-release get ids 0, 1, 2 and so on and are held in d_blocksToAdd until the
 * release finishes the tool and clears them. d_coordsUsed stops a cell being placed twice in one
 * drag.
 */
package eltabex.mv.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.mv.ModelView;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.util.Rectifier;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.RayPointProx;
import thunderheadeng.scene3d.tools.AdvancedTool;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.scene3d.tools.IToggleListener;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;

/**
 * Tool to draw blocks on grid cells.
 *
 */
public class DrawGridCellTool extends ADrawTool
{

  /**
   * Selects which side of the picked cell the block grows toward; each constant carries the
   * localized label used as its menu action name.
   */
  private static enum Orient
  {
    TOWARD_CAMERA(Intl.intl("Extrude toward camera")),
    AWAYFROM_CAMERA(Intl.intl("Extrude away from camera")),
    ;

    /**
     * Returns the other constant, so repeated toggles alternate between the two orientations.
     */
    public Orient next()
    {
      switch (this) {
        case TOWARD_CAMERA:
          return AWAYFROM_CAMERA;
        case AWAYFROM_CAMERA:
          return TOWARD_CAMERA;
        default:
          return null;
      }
    }

    private Orient(String name)
    {
      this.name = name;
    }

    private final String name;
  }

  public DrawGridCellTool(ModelView mv, DrawProps toolProps)
  {
    super(mv, toolProps, new Func(), DrawProps.GeomSpace.S3D);
    // Toggling the already active tool switches d_orient to its other value and refreshes the
    // preview through setOrient.
    addToggleListener(new IToggleListener()
    {
      public void toolToggled(IAdvancedTool t)
      {
        // Cycle through d_orient options
        setOrient(d_orient.next());
      }
    });
    // The two FlipExtrusion actions form a mutually exclusive pair, so selecting one deselects the
    // other.
    setMenuBuilder(PyroToolHooks.Menu.TOOL_ACTIONS.key, (t, b) -> b.addMutuallyExclusive(
            new SelectableAction[] {
              new FlipExtrusion(Orient.AWAYFROM_CAMERA),
              new FlipExtrusion(Orient.TOWARD_CAMERA)
            }
    ));
  }

  @Override
  protected Pair<SnapMode, IIsectFilter> getSnapInfo()
  {
    // In orthographic views getBlockCoordsGeom works from the raw pick ray, so no snap is
    // requested; in perspective views the face snaps are read back through getP1().snaps to choose
    // the extrusion axis.
    if (getView().getCamera() instanceof OrthoCamera) {
      // No snapping in the orthographic projection view.
      return new Pair<>(SnapMode.NONE, null);
    }
    // Get snapping intersections to auto-orient.
    return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(
            new GeomType[] {GeomType.FACE}));
  }

  @Override
  public Point3d getAngledSnapBasis()
  {
    // No basis point is offered for angled snapping.
    return null;
  }

  protected class FlipExtrusion extends BooleanAction
  {
    private static final long serialVersionUID = 8125427830882845020L;
    private final Orient d_orient;

    public FlipExtrusion(Orient orient)
    {
      // Starts selected only when it matches the tool's orientation at the time the menu is built.
      super(orient.name, DrawGridCellTool.this.d_orient == orient);
      d_orient = orient;
    }

    @Override
    protected void stateChanged()
    {
      // Only the newly selected action acts; the one being deselected does nothing, so setOrient
      // runs once per switch.
      if (isSelected()) {
        setOrient(d_orient);
      }
    }
  }

  /**
   * Current preview box; updateBlock replaces it with a new object rather than changing it, so
   * references already stored in d_blocksToAdd keep their geometry.
   */
  private AABoxGeom d_block;

  /**
   * Last picked grid cell, if any.
   */
  private IPolygon d_gridCell;

  /**
   * Min corners of the blocks placed in the current drag; Point3d compares by coordinate values,
   * so addBlock skips a cell whose corner is already recorded. Cleared on mouse release.
   */
  private final Set<Point3d> d_coordsUsed = new HashSet<>();

  /**
   * Id of the preview geometry; negative so it cannot collide with the ids 0 to n-1 given to
   * placed blocks.
   */
  private static final int TEMP_BLOCK_ID = -1;

  /**
   * Blocks placed in the current press-drag; each block's list index is the id it was fired under,
   * which mouseReleased relies on to remove them.
   */
  private final List<AABoxGeom> d_blocksToAdd = new ArrayList<>();

  /**
   * Tracks whether the preview is registered, so showBlock and hideBlock fire only on a change.
   */
  private boolean d_blockVis = false;

  private void showBlock()
  {
    if (!d_blockVis) {
      fireUpdate(TEMP_BLOCK_ID, GeomNodeUtil.newNode(d_block), null);
      d_blockVis = true;
    }
  }

  private void hideBlock()
  {
    if (d_blockVis) {
      fireRemove(TEMP_BLOCK_ID);
      d_blockVis = false;
    }
  }

  private void updateBlock()
  {
    Pair<AABox, IPolygon> result = getBlockCoordsGeom();
    // When no box can be found, the previous block and cell are kept unchanged.
    if (result != null) {
      AABox box = result.v1;
      d_block = new AABoxGeom(box.getMin(), box.getMax());
      d_gridCell = result.v2;
      fireUpdate(TEMP_BLOCK_ID, GeomNodeUtil.newNode(d_block), null);
    }
  }

  /**
   * Direction of extrusion relative to the camera.
   */
  private Orient d_orient = Orient.TOWARD_CAMERA;

  @Override
  protected void initValueEditor(ValueEditor editor)
  {
  }

  @Override
  public void activate()
  {
    // Starts from a degenerate box at the origin and no cell, so the preview and addBlock have a
    // non-null block before the first mouse move.
    d_block = new AABoxGeom(
            new Point3d(0.0, 0.0, 0.0),
            new Point3d(0.0, 0.0, 0.0));
    d_gridCell = null;
    super.activate();
  }

  @Override
  public Class getGeomType()
  {
    return AABoxGeom.class;
  }

  /**
   * Placement is driven by the Func mouse handlers rather than by click history points.
   */
  @Override
  public void pointAdded(MouseHistory history, MouseHistory.Point p)
  {
    // Nothing
  }

  /**
   * Returns the candidate box plus the grid cell it came from (null when none was picked), or null
   * when the orthographic ray misses the view plane. LOCATION, HEIGHT and THICKNESS are read in
   * the model length unit on each call.
   */
  private Pair<AABox, IPolygon> getBlockCoordsGeom()
  {
    final Unit u = Geometry.LU;
    DrawProps props = getProps();
    double depthMin = props.get(DrawProps.LOCATION).getValue(u);
    double height = props.get(DrawProps.HEIGHT).getValue(u);
    double halfThickness = 0.5 * props.get(DrawProps.THICKNESS).getValue(u);
    CursorTool.Ray pickRay = getPickRay();
    if (getView().getCamera() instanceof OrthoCamera) {
      AABox bounds;
      IPolygon pickedCell = null;
      Vector3d extrudeDir;
      // Perform simple box picking since we're in orthographic view.
      IsectInfo cellIsect = pickGridCell(pickRay.begin, pickRay.dir);
      // A picked cell supplies both the box footprint and, through its normal, the extrusion axis.
      if (cellIsect != null) {
        assert cellIsect.getPrim != null;
        IPrimitive prim = cellIsect.getPrim.get();
        assert prim instanceof IPolygon;
        IPolygon poly = (IPolygon) prim;
        bounds = poly.getBoundingBox(new AABox());
        extrudeDir = poly.getNormal(true);
        pickedCell = poly;
      } else {
        // Extrude along the camera view vector.
        extrudeDir = new Vector3d(getView().getCamera().getViewVector());
        extrudeDir.normalize();
        // Plane through the origin, perpendicular to the view direction.
        Plane3d isectPlane = new Plane3d(extrudeDir.x, extrudeDir.y, extrudeDir.z, 0);
        // Find the intersection point for our ray.
        Point3d pisect = Inter3D.linePlaneIntersection(pickRay.begin, pickRay.dir,
                isectPlane, 1e-06);
        if (pisect == null) {
          return null;
        }
        // Without a cell the footprint is a cube of side THICKNESS centred on the hit point; its
        // extent along the extrusion axis is overwritten below.
        bounds = new AABox(pisect.x - halfThickness,
                pisect.y - halfThickness,
                pisect.z - halfThickness,
                pisect.x + halfThickness,
                pisect.y + halfThickness,
                pisect.z + halfThickness);
      }
      {
        Point3d min = bounds.getMin();
        Point3d max = bounds.getMax();
        // Along the axis closest to the extrusion direction, the box is replaced by the range
        // LOCATION to LOCATION + HEIGHT. For example, LOCATION 2 and HEIGHT 3 on z give min.z 2
        // and max.z 5, whatever the cell's own z.
        int closestAxis = Util.getClosestAxis(extrudeDir);
        convertPointFromDepth(min, depthMin, closestAxis);
        convertPointFromDepth(max, depthMin + height, closestAxis);
        Rectifier.rectify(min, max);
        return new Pair<>(new AABox(min, max), pickedCell);
      }
    }
    // Get objects intersections to auto-orient.
    IsectInfo objIsect = null;
    {
      Collection<IsectInfo> objIsects = getP1().snaps;
      if (!objIsects.isEmpty()) {
        // Only the first face snap is used for orientation.
        objIsect = objIsects.iterator().next();
      }
    }
    // Snapped reference point of the cursor.
    Point3d loc = getP1().referenceSnap;
    // Our rectangle will be 2-D perpendicular to the orientation axis.
    // We assumed the camera being perpendicular and the normal being axis-
    // aligned. Ensure that here.
    Vector3d projDir = new Vector3d(0.0,0.0,-1.0);
    // With a polygon snap, projDir becomes the positive unit vector of the axis closest to its
    // normal, ignoring the normal's sign; without one it stays -z.
    if (objIsect != null && objIsect.getPrim != null) {
      IPrimitive prim = objIsect.getPrim.get();
      if (prim instanceof IPolygon) {
        // Auto-orient. We use closest primary axis, just in case.
        Vector3d normal = ((IPolygon) prim).getNormal(true);
        int projAxis = Util3D.getClosestAxis(normal);
        switch (projAxis) {
          case 0: projDir = new Vector3d(1.0,0.0,0.0); break;
          case 1: projDir = new Vector3d(0.0,1.0,0.0); break;
          default: projDir = new Vector3d(0.0,0.0,1.0); break;
        }
      }
    }
    // Pick a cell from the grid.
    IsectInfo cellIsect = pickGridCell(loc, projDir);
    IPolygon pickedCell = null;
    {
      IPolygon cell;
      if (cellIsect != null && cellIsect.getPrim != null) {
        IPrimitive prim = cellIsect.getPrim.get();
        assert prim instanceof IPolygon;
        cell = (IPolygon) prim;
        pickedCell = cell;
        // The cell is already in the correct plane; move it to the reference point.
        final Point3d intersectPoint = cellIsect.isectPoint;
        // Shifts the cell by the vector from its hit point to loc, keeping its size; a hit at
        // (1,2,0) with loc (1.2,2.3,0) moves it by (0.2,0.3,0).
        Vector3d moveVec = Util3D.vector(intersectPoint, loc);
        ITransform xform = TransformUtil.translate(moveVec.x, moveVec.y, moveVec.z);
        cell = cell.transform(xform.getInfo(), 0);
      } else {
        Point3d p = loc;
        // Depending on the plane, construct a default polygon around the desired
        // location. (Set isCenter to false.)
        if (Math.abs(projDir.x) == 1.0) {
          cell = new AARectangle((byte) 0,
                  p.x,
                  p.y - halfThickness,
                  p.z - halfThickness,
                  p.y + halfThickness,
                  p.z + halfThickness,
                  false);
        } else if (Math.abs(projDir.y) == 1.0) {
          cell = new AARectangle((byte) 1,
                  p.y,
                  p.x - halfThickness,
                  p.z - halfThickness,
                  p.x + halfThickness,
                  p.z + halfThickness,
                  false);
        } else {
          cell = new AARectangle((byte) 2,
                  p.z,
                  p.x - halfThickness,
                  p.y - halfThickness,
                  p.x + halfThickness,
                  p.y + halfThickness,
                  false);
        }
      }
      // Extrude the grid cell using the above settings.
      Vector3d normal = cell.getNormal(true);
      Vector3d extrudeDir = Util3D.normalize(normal);
      // Flip as needed. Dot with ray will be smaller if the two vectors are in
      // opposite directions.
      double dot = extrudeDir.dot(pickRay.dir);
      // The direction is negated when a positive dot meets TOWARD_CAMERA or a negative dot meets
      // AWAYFROM_CAMERA; a dot of exactly 0 leaves it unchanged.
      if ((dot > 0.0 && d_orient == Orient.TOWARD_CAMERA) || (dot < 0.0 && d_orient == Orient.AWAYFROM_CAMERA)) {
        extrudeDir.negate();
      }
      // Scaled to length HEIGHT; the block is the bounding box of the cell swept along this
      // vector.
      extrudeDir.scale(height);
      ExtrudedPoly epoly = new ExtrudedPoly(cell, extrudeDir);
      return new Pair<>(epoly.getBoundingBox(new AABox()), pickedCell);
    }
  }

  /**
   * Overwrites one coordinate of point with depth: axis 0, 1 and 2 select x, y and z, and any
   * other value leaves point unchanged.
   */
  protected static void convertPointFromDepth(Point3d point, double depth, int axis)
  {
    switch (axis) {
      case 0:
        point.set(depth, point.y, point.z);
        break;
      case 1:
        point.set(point.x, depth, point.z);
        break;
      case 2:
        point.set(point.x, point.y, depth);
        break;
    }
  }

  protected void setOrient(Orient orient)
  {
    d_orient = orient;
    // Recomputes the preview so the new direction shows at once.
    updateBlock();
    repaintSurface();
  }

  /**
   * Returns the grid-cell face hit nearest along the ray, or null when no grid snapper is active
   * or nothing is hit.
   */
  protected IsectInfo pickGridCell(Point3d rayBegin, Vector3d rayDir)
  {
    IGridSnapper gridSnapper = ((ModelView) getModelView()).getCurrentSnapperObj();
    if (gridSnapper == null) {
      return null;
    }
    // The far end of the R-tree test segment comes from projecting rayBegin to screen, setting its
    // screen depth to 1.0 and mapping it back to world space.
    Point3d sc = getView().worldToScreen(rayBegin);
    sc.z = 1.0;
    Point3d p2 = getView().screenToWorld(sc);
    final List<IsectInfo> isects = new ArrayList<>();
    IIsectCollector isectsColl = new IIsectCollector()
    {
      @Override
      public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
              Supplier<Vector3d> getNormal, IPrimElements faceElements,
              IPrimProps props)
      {
        // Proximity is the hit's parameter along the ray, so sorting by prox orders hits by
        // distance along rayDir; hits at t 2 and t 5 yield the t 2 hit.
        double zDist = Util3D.tOnLine(rayBegin, rayDir, p);
        isects.add(new IsectInfo(GeomType.FACE, obj, p, getPrim, getNormal,
                faceElements, props, new RayPointProx(zDist, 0)));
      }

      @Override
      public void addNonFace(Object obj, Point3d p, GeomType type, int primIx,
              IPrimElements primElements)
      {
        // Only face hits are expected from pickCells.
        assert false;
      }

      @Override
      public void addInfinite(Object obj, Point3d p, GeomType type,
              IPrimitive prim)
      {
        assert false;
      }

      @Override
      public void validate() throws CancellationException
      {
        // Nothing
      }
    };
    gridSnapper.pickCells(isectsColl, rayBegin, rayDir,
            new LineSegRTreeTest(rayBegin, p2));
    if (isects.isEmpty()) {
      return null;
    }
    Collections.sort(isects, new Comparator<IsectInfo>()
    {
      @Override
      public int compare(IsectInfo o1, IsectInfo o2)
      {
        return o1.prox.compareTo(o2.prox);
      }

    });
    return isects.iterator().next();
  }

  /**
   * Records the preview block unless a block with the same min corner was already placed in this
   * drag. The key is the picked cell's min corner when a cell exists, else the block's, so
   * dragging within one cell adds it once.
   */
  private void addBlock()
  {
    AABox bounds = d_gridCell != null ?
            d_gridCell.getBoundingBox(new AABox()) :
            d_block.getBoundingBox(new AABox());
    Point3d min = bounds.getMin();
    if (d_coordsUsed.contains(min)) {
      return;
    }
    d_coordsUsed.add(min);
    AABoxGeom newBlock = d_block;
    // The id fired equals the index the block receives in d_blocksToAdd, so firing must come
    // before the add.
    fireUpdate(d_blocksToAdd.size(), GeomNodeUtil.newNode(newBlock), null);
    d_blocksToAdd.add(newBlock);
  }

  @Override
  protected String getStatusMessage()
  {
    // Recomputes the box rather than reading d_block, and shows an empty message when none is
    // found.
    Pair<AABox, IPolygon> result = getBlockCoordsGeom();
    return (result == null)
            ? ""
            : String.format(Intl.intl("Grid cell: %1$s -> %2$s [%3$s x %4$s x %5$s]"),
                    toString(result.v1.getMin()),
                    toString(result.v1.getMax()),
                    toString(result.v1.getWidth()),
                    toString(result.v1.getDepth()),
                    toString(result.v1.getHeight()));
  }

  /**
   * Drives the tool from mouse events; each handler runs the superclass behaviour first.
   */
  protected static class Func extends AdvancedTool.ToolFunc<DrawGridCellTool>
  {
    @Override
    public void mouseEntered(DrawGridCellTool tool, MouseEvent e)
    {
      super.mouseEntered(tool, e);
      tool.showBlock();
      tool.updateBlock();
      tool.repaintSurface();
    }

    @Override
    public void mouseExited(DrawGridCellTool tool, MouseEvent e)
    {
      super.mouseExited(tool, e);
      tool.hideBlock();
      tool.repaintSurface();
    }

    @Override
    public void mouseMoved(DrawGridCellTool tool, MouseEvent e)
    {
      super.mouseMoved(tool, e);
      tool.updateBlock();
      tool.repaintSurface();
    }

    @Override
    public void mousePressed(DrawGridCellTool tool, MouseEvent e)
    {
      super.mousePressed(tool, e);
      // Only the left button places blocks.
      if (e.getButton() != MouseEvent.BUTTON1) {
        return;
      }
      // Events stay consumed until release so the drag keeps placing blocks.
      tool.setConsumeEvents(true);
      // Place block at first location and init dragging. This avoids a delay
      // whenever mouse "stutters."
      tool.addBlock();
      tool.repaintSurface();
    }

    @Override
    public void mouseReleased(DrawGridCellTool tool, MouseEvent e)
    {
      super.mouseReleased(tool, e);
      if (e.getButton() != MouseEvent.BUTTON1) {
        return;
      }
      // Adds the release position too, then hides the preview while fireFinish(true) commits the
      // blocks and shows it again afterwards.
      tool.addBlock();
      tool.hideBlock();
      tool.fireFinish(true);
      // Temporarily show the "genuine" geometry.
      tool.showBlock();
      {
        // Removes the temporary ids 0 to n-1 and resets per-drag state, so the next press starts a
        // fresh set.
        for (int m = 0; m < tool.d_blocksToAdd.size(); m++) {
          tool.fireRemove(m);
        }
        tool.d_blocksToAdd.clear();
        tool.d_coordsUsed.clear();
      }
      tool.setConsumeEvents(false);
      tool.finish();
      // Do this regardless in order to remove temp blocks.
      tool.repaintSurface();
    }

    @Override
    public void mouseDragged(DrawGridCellTool tool, MouseEvent e)
    {
      super.mouseDragged(tool, e);
      // Hover moves only refresh the preview; blocks are added only during a left-button drag,
      // with the update first so the block added is at the new position.
      if (!tool.isDragging(MouseEvent.BUTTON1)) {
        return;
      }
      tool.updateBlock();
      tool.addBlock();
      tool.repaintSurface();
    }
  }
}
