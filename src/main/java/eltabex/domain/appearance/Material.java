/*
 * Material holds a name, an IMatAttrs with per-channel colors and textures, and the real-world
 * width and height that one texture map covers. Mutators replace the attributes or the size and
 * then fire changedEvt. There are two ways to persist it. Java serialization writes a version int,
 * the attributes, the width and the height, and readObject reads them back in that same order. XML
 * property files are written by save and read by load, and load runs through loadProps, which
 * first upgrades older versions. equals is identity, while pseudoEquals and pseudoHashCode compare
 * content.
 */
package eltabex.domain.appearance;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.NamedPyroObject;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * Represents a renderable material.
 *
 */
public class Material extends NamedPyroObject implements IAdvancedMaterial {

  private static final long serialVersionUID = 1L;
  /**
   * The default is the oldest version's ordinal. loadProps compares the stored value against
   * PropVersion ordinals, so reordering or removing enum constants changes which upgrades run.
   */
  private static final TypedProp<Integer> PROP_VERSION = new TypedProp<>(
      "version", PropVersion.VERSION_0000.ordinal());
  private static final TypedProp<String> PROP_MAT_NAME = new TypedProp<>(
      "name", String.class);
  private static final TypedProp<UnitDouble> PROP_WIDTH = new TypedProp<>(
      "width", new UnitDouble(1, SI.METER));
  private static final TypedProp<UnitDouble> PROP_HEIGHT = new TypedProp<>(
      "height", new UnitDouble(1, SI.METER));
  /**
   * Legacy length unit property; only read when upgrading old property files.
   */
  @Deprecated
  private static final TypedProp<String> PROP_UNITS = new TypedProp<>(
      "length_unit", SI.METER.toString());
  /**
   * Width of a texture map, in the units it represents (before repeating).
   */
  private UnitDouble d_width;

  /**
   * Height of a texture map, in the units it represents (before repeating).
   */
  private UnitDouble d_height;
  /**
   * setImages can only rewrite this when it is a MatAttrs; other IMatAttrs implementations are
   * left as they are.
   */
  private IMatAttrs d_material;

  /**
   * Creates an instance of this class with default dimensions of
   * 1m x 1m.
   *
   * @see #setWidth(UnitDouble)
   * @see #setHeight(UnitDouble)
   */
  public Material(String name, IMatAttrs mat) {
    this(name, mat, PROP_WIDTH.defVal, PROP_HEIGHT.defVal);
  }

  /**
   * Creates an instance of this class.
   *
   * @param width the width of a texture map.
   * @param height the height of a texture map.
   */
  public Material(String name, IMatAttrs mat, UnitDouble width, UnitDouble height) {
    super(name);
    d_material = mat;
    d_width = width;
    d_height = height;
  }

  /** <b>WARNING</b>:  straight pointer comparison.
   *
   * @return {@code true} if {@code obj == this}; else {@code false}
   */
  @Override
  public boolean equals(Object obj) {
    // Content comparison is kept separate, in pseudoEquals and pseudoHashCode.
    return (obj == this);
  }

  /**
   * @see NamedPyroObject#clone()
   */
  @Override
  public Material clone() {
    return (Material) super.clone();
  }

  public boolean pseudoEquals(Material mat) {
    // Same instance is enough. Otherwise the names must match, width and height must agree within
    // 1e-12, and the image-hashable forms of the attributes must be equal.
    return (mat == this)
           || ((mat != null) && getName().equals(mat.getName()))
           && d_width.epsilonEquals(mat.d_width, 1e-12) && d_height.epsilonEquals(mat.d_height, 1e-12)
           && MatUtil.makeImagesHashable(d_material).equals(MatUtil.makeImagesHashable(mat.d_material));
  }

  public int pseudoHashCode() {
    // Sums the hashes of the same four parts that pseudoEquals compares.
    return getName().hashCode() + d_width.hashCode() + d_height.hashCode() + MatUtil.makeImagesHashable(d_material).hashCode();
  }

  /**
   * Get textures maps (if any) for this material.
   */
  public List<IImage> getImages() {
    // Adds one image per textured channel, in MatChannel order. setImages depends on exactly this
    // order.
    List<IImage> images = new ArrayList<>();
    for (MatChannel chnl : MatChannel.values()) {
      Texture tex = d_material.getTexture(chnl);
      if (tex != null) {
        images.add(tex.image);
      }
    }
    return images;
  }

  /** Sets (or resets) the images in this material.
   *
   * @param images the new images for this material.
   * @throws IOException
   */
  public void setImages(List<? extends IImage> images) throws IOException {
    // An empty list or a non-MatAttrs material leaves the material unchanged and fires no change
    // event.
    if (images.isEmpty() || !(d_material instanceof MatAttrs)) {
      return;
    }
    // applyTexture results are chained on a local copy, and d_material is replaced only once,
    // after every channel is processed.
    MatAttrs dmat = (MatAttrs) d_material;
    int ix = 0;
    for (MatChannel chnl : MatChannel.values()) {
      Texture tex = d_material.getTexture(chnl);
      if (tex != null) {
        // Images are consumed in getImages order. For example, if only diffuse and specular are
        // textured, images[0] goes to diffuse and images[1] to specular. A list shorter than the
        // number of textured channels fails at get.
        IImage newImg = images.get(ix++);
        tex = tex.apply(newImg);
        dmat = dmat.applyTexture(chnl, tex);
      }
    }
    d_material = dmat;
    changedEvt();
  }

  public void setAttributes(IMatAttrs mat) {
    d_material = mat;
    changedEvt();
  }

  @Override
  public IMatAttrs getAttributes() {
    return d_material;
  }

  public UnitDouble getWidth() {
    return d_width;
  }

  protected void setWidth(UnitDouble width) {
    d_width = width;
    changedEvt();
  }

  public UnitDouble getHeight() {
    return d_height;
  }

  protected void setHeight(UnitDouble height) {
    d_height = height;
    changedEvt();
  }

  public void setSize(UnitDouble width, UnitDouble height) {
    // Unchanged sizes, compared with exact equals rather than epsilon, return without firing an
    // event.
    if (d_width.equals(width) && d_height.equals(height)) {
      return;
    }
    d_width = width;
    d_height = height;
    changedEvt();
  }

  /** Returns {@code true} if all images in this material are valid; false
   * if any are invalid.
   *
   * @see IImage#isValid()
   */
  public boolean isValid() {
    for (MatChannel chnl : MatChannel.values()) {
      Texture tex = d_material.getTexture(chnl);
      // Channels without a texture count as valid, so a material with no textures is always valid.
      if (tex != null && !tex.image.isValid()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Redraws the image into a same-sized TYPE_INT_RGB image, so any alpha channel is lost. A null
   * input is returned as null.
   */
  public static BufferedImage makeSafe(BufferedImage img) {
    if (img == null) {
      return null;
    }
    BufferedImage compat = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = compat.createGraphics();
    g2d.drawImage(img, null, 0, 0);
    g2d.dispose();
    return compat;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("[[Texture]");
    for (MatChannel chnl : MatChannel.values()) {
      // Unsupported channels are skipped entirely, even if they hold a color or texture.
      if (!MatUtil.isSupported(d_material, chnl)) {
        continue;
      }
      Color c = d_material.getColor(chnl);
      Texture tex = d_material.getTexture(chnl);
      sb.append(chnl.name());
      sb.append(": ");
      if (c != null) {
        sb.append("color=");
        sb.append(c.toString());
        sb.append(" ");
      }
      if (tex != null) {
        sb.append("tex=");
        // Only the last path component of the texture file is printed.
        sb.append(new File(tex.image.getFilename()).getName());
        sb.append(" ");
      }
    }
    sb.append("]");
    return sb.toString();
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    // readObject reads this number but ignores it.
    int version = 1;
    oos.writeInt(version);
    // The flag is set before d_material is written, because that write carries the textures, as
    // the next note says. Without an IPropertySet stream, only a message is printed and the write
    // continues.
    if (oos instanceof IPropertySet) {
      ((IPropertySet) oos).set(Texture.PROP_CACHE_IN_STREAM, true);
    } else {
      System.err.println("Texture not saved with material: ObjectOutputStream was not an IPropertySet.");
    }
    oos.writeObject(d_material); // saves the Texture(s), if any
    oos.writeObject(d_width);
    oos.writeObject(d_height);
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    // The fields must be read in exactly the order writeObject wrote them.
    ois.readInt(); // version
    d_material = (IMatAttrs) ois.readObject();
    d_width = (UnitDouble) ois.readObject();
    d_height = (UnitDouble) ois.readObject();
  }

  private enum PropVersion {
    VERSION_0000, VERSION_0001, VERSION_0002;

    /**
     * The last constant is the current version, so adding a constant makes it current.
     */
    public static PropVersion curr() {
      return values()[values().length - 1];
    }
  }

  /**
   * Image paths are stored relative to dir, and load resolves them against its own dir, so the
   * properties file and the images can move together.
   */
  public void save(File dir, String filename) throws IOException {
    TeciProps tp = new TeciProps();
    tp.set(PROP_MAT_NAME, getName());
    tp.set(PROP_VERSION, PropVersion.curr().ordinal());
    tp.set(PROP_WIDTH, getWidth());
    tp.set(PROP_HEIGHT, getHeight());
    getAttributes().save(tp, img -> {
      File file = new File(img.getFilename());
      return FilenameManager.getRelativeFilename(dir, file, false);
    });
    File f = new File(dir, filename);
    FileOutputStream fos = null;
    // Any failure while storing is rethrown as an IOException, and the stream is closed in finally
    // on every path.
    try {
      fos = new FileOutputStream(f);
      tp.storeToXML(fos, null);
    } catch (Throwable t) {
      if (t instanceof IOException) {
        throw (IOException) t;
      } else {
        throw new IOException(t);
      }
    } finally {
      if (fos != null) {
        fos.close();
      }
    }
  }

  public static Material load(File dir, String filename) throws IOException {
    File propsFile = new File(dir, filename);
    TeciProps tp = loadProps(propsFile);
    String name = tp.getString(PROP_MAT_NAME);
    // Falls back to the file's base name; "brick.xml" gives "brick".
    if (name == null) {
      name = FilenameManager.splitFilename(filename)[0];
    }
    UnitDouble width = tp.getUnitDouble(PROP_WIDTH);
    UnitDouble height = tp.getUnitDouble(PROP_HEIGHT);
    IMatAttrs matAttrs = IMatAttrs.load(tp, fn -> {
      File file = FilenameManager.resolveFile(dir, fn, false);
      // Uses the same ImageManager arguments as MaterialDB.loadImage.
      return ImageManager.getImage(file.getAbsolutePath(), 3, 0);
    });
    return new Material(name, matAttrs, width, height);
  }

  @SuppressWarnings("unchecked")
	// justification: using Generic Properties
  private static TeciProps loadProps(File infoFile) throws IOException {
    try (InputStream is = new FileInputStream(infoFile);) {
      TeciProps tp = new TeciProps();
      tp.loadFromXML(is);
      //
      // update old texture data versions to newer versions
      //
      int version = tp.getInt(PROP_VERSION);
      // A version-0 file is rewritten in place. The name comes from the file name, plain width and
      // height numbers in the legacy unit become UnitDoubles, the unit key is dropped, the diffuse
      // texture is set to the file's base name, and the diffuse color is set to white.
      if (version < PropVersion.VERSION_0001.ordinal()) {
        String name = FilenameManager.splitFilename(infoFile.getName())[0];
        tp.set(PROP_MAT_NAME, name);
        Unit lenUnit = getLenUnit(tp);
        // A missing key defaults to 1 m expressed in the legacy unit; with feet that is about
        // 3.28, giving 3.28 ft.
        double width = tp.getDouble(PROP_WIDTH.key, PROP_WIDTH.defVal.getValue(lenUnit));
        double height = tp.getDouble(PROP_HEIGHT.key, PROP_HEIGHT.defVal.getValue(lenUnit));
        tp.set(PROP_WIDTH, new UnitDouble(width, lenUnit));
        tp.set(PROP_HEIGHT, new UnitDouble(height, lenUnit));
        tp.remove(PROP_UNITS);
        // This writes the current version, but the check below still uses the local version read
        // earlier, so a version-0 file also receives the version-2 upgrade.
        tp.set(PROP_VERSION, PropVersion.curr().ordinal());
        String imgName = infoFile.getName();
        imgName = FilenameManager.splitFilename(imgName)[0];
        tp.set("diffuse.tex", imgName);
        IMatAttrs.DIFFUSE_COLOR.save(tp, i -> {return "";}, Color.WHITE);
      }
      // Runs for both version-0 and version-1 files and adds the default specular color.
      if (version < PropVersion.VERSION_0002.ordinal()) {
        IMatAttrs.SPECULAR_COLOR.save(tp, i -> "", IMatAttrs.SPECULAR_COLOR.defVal);
      }
      return tp;
    }
  }

  /**
   * A missing value or "0" gives meters, and "1" gives feet. Any other value is parsed as a unit
   * name and accepted only if it is compatible with meters; otherwise a message is printed and
   * meters are used.
   */
  private static Unit getLenUnit(TeciProps props) {
    String prop = props.getString(PROP_UNITS);
    if (prop == null) return SI.METER;
    int UNIT_METERS = 0;
    int UNIT_FEET = 1;
    if (prop.equals(Integer.toString(UNIT_METERS))) return SI.METER;
    if (prop.equals(Integer.toString(UNIT_FEET))) return NonSI.FOOT;
    try {
      Unit u = Unit.valueOf(prop);
      if (UnitDouble.areCompatible(u, SI.METER)) return u;
      String msg = String.format(Intl.intl("Incompatible unit: %s"), prop);
      System.err.println(msg);
    } catch (IllegalArgumentException e) {
      String txt = String.format(Intl.intl("Unrecognized unit: %s"), prop);
      System.err.println(txt);
    }
    return SI.METER;
  }

  @Override
  public IAdvancedMaterial clone_2() {
    // Delegates to clone, so the copy is a Material.
    return clone();
  }
}
