package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;
import java.util.Stack;

import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;

/**
* A material used by surfaces and 3D objects.
*/
public class Material extends NamedPyroObject {

   /**
    * Default constructor.
    * @param name Name.
    */
   public Material(String name) {
      // A new material defaults to solid pyrolysis with no reactions, so it has no residues and
      // never invokes the mixture fraction.
      this(name, new SolidPyrolysis(), new ThermalProps());
   }
   
   /**
    * General constructor.
    * @param name Name.
    * @param py Pyrolysis information.
    * @param tp Thermal props.
    */
   public Material(String name, IPyrolysis py, ThermalProps tp) {
      super(name);
      d_pyrolysis = py;
      d_thermalProps = tp;
      d_fyi = "";
      d_customFDSProps = new CustomFDSProps();
   }
   
   /**
    * Streams written before the custom properties field existed leave it null; restoring an empty
    * set keeps the never-null rule.
    */
   private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException
   { 
      s.defaultReadObject();
      if (d_customFDSProps == null)
         d_customFDSProps = new CustomFDSProps();
   }

   public boolean equals(Object o) {
      if (!(o instanceof Material)) {
         return false;
      }
      Material mat = (Material)o;
      return
         super.equals(o) &&
         d_thermalProps.equals(mat.d_thermalProps) &&
         d_pyrolysis.equals(mat.d_pyrolysis) &&
         d_customFDSProps.equals(mat.d_customFDSProps);
   }

   /** Returns custom FDS properties. Never null. */
   public CustomFDSProps getCustomFDSProps() {
      return d_customFDSProps;
   }

   /** Sets custom FDS properties. Never null. */
   public void setCustomFDSProps(CustomFDSProps props) {
      d_customFDSProps = props;
      changedEvt();
   }

   /** Returns whether this material is a liquid. */
   public boolean isLiquid() {
      return d_pyrolysis instanceof LiquidPyrolysis;
   }

   /** Returns whether this material is a solid. */
   public boolean isSolid() {
      return d_pyrolysis instanceof SolidPyrolysis;
   }

   /**
    * Returns whether the given material is a valid residue for another.
    * @param src Source material.
    */
   public boolean isValidResidue(Material src) {
      // A material is rejected as a residue when the source already appears in this material's
      // residue closure, which includes this material itself. If this material's residues form a
      // cycle, getResidues returns null and this call throws.
      return !getResidues().contains(src);
   }

   /**
    * Returns true as soon as any reaction produces fuel. With no reactions, or with every fuel
    * fraction zero or below, it returns false.
    */
   public boolean invokesMixFrac() {
      for (Reaction reac : d_pyrolysis.getReactions()) {
         if (reac.d_byproducts.d_nuFuel > 0) {
            return true;
         }
      }
      return false;
   }

   /** FYI information. Never null. */
   public String getFYI() {
      return d_fyi;
   }

   /** Sets the FYI. */
   public void setFYI(String fyi) {
      d_fyi = fyi;
      changedEvt();
   }

   /**
    * Returns whether this material and all its decendants have well 
    * defined residues. Returns true if it does.
    */
   public boolean hasValidResidues() {
      // A null residue set means some chain of residues loops back on itself.
      return getResidues() != null;
   }

   /** 
    * Returns all residues of this material.
    * @return Residues or null if the residues form a cycle.
    */
   public Set<Material> getResidues() {
      return getResidues(this);
   }
   
   /**
    * This is a depth-first walk over residue materials that compares by identity, so two equal but
    * distinct materials count separately. Only a residue that leads back to a material on the
    * current path is a cycle; a material reached along two separate branches is not. For example,
    * if A yields B and C, and both B and C yield D, the result is {A, B, C, D}.
    */
   private static Set<Material> getResidues(Material mat) {
      Set<Material> closed = new IdentityHashSet<Material>();
      Set<Material> path = new IdentityHashSet<Material>();
      Stack<Material> open = new Stack<Material>();
      open.push(mat);
      while (!open.isEmpty()) {
         Material mtest = open.peek();
         if (!closed.add(mtest)) {
            // all residues of mtest are done
            open.pop();
            path.remove(mtest);
            continue;
         }
         path.add(mtest);
         for (Reaction reac : mtest.d_pyrolysis.getReactions()) {
            Material residue = reac.d_byproducts.getResidue();
            if (residue == null) {
               // no residue
               continue;
            }
            if (path.contains(residue)) {
               // cycle detected
               return null;
            }
            if (!closed.contains(residue)) {
               open.push(residue);
            }
         }
      }
      // The returned set always contains the starting material itself.
      return closed;
   }

   /** Returns pyrolysis information. Never null. */
   public IPyrolysis getPyrolysis() {
      return d_pyrolysis;
   }

   /** Sets pyrolysis information. Never null. */
   public void setPyrolysis(IPyrolysis py) {
      d_pyrolysis = py;
      changedEvt();
   }

   /** Returns thermal props. Never null. */
   public ThermalProps getThermalProps() {
      return d_thermalProps;
   }

   /** Sets thermal props. Never null. */
   public void setThermalProps(ThermalProps tp) {
      d_thermalProps = tp;
      changedEvt();
   }

   /** Fired when the FYI for a material changes. */
   public static final Object EVT_FYI = new Object();

   /** Thermal properties. Never null. */
   private ThermalProps d_thermalProps;

   /** Pyrolysis information. Never null. */
   private IPyrolysis d_pyrolysis;

   /** FYI information. Never null. */
   private String d_fyi;

   /** Custom FDS Properties. Never null. */
   private CustomFDSProps d_customFDSProps;

   static final long serialVersionUID = 1;
}
