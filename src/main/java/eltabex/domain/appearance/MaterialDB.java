/*
 * MaterialDB is a Composite of Materials that marks each one as local or permanent. Local
 * materials belong to the current model and are added through add(IPyroObject). Permanent ones are
 * loaded from the textures folder under the database directory and are backed by an XML file
 * there. d_materials holds that flag, so additions and removals must go through add(Material,
 * boolean) and remove(Material, boolean) to stay in step with the Composite. scan reloads
 * permanent materials from disk, and importToDB copies a local material's images and properties
 * into the folder and reclassifies it as permanent. Serialization writes local materials plus
 * permanent ones in use by the domain, and every material read back becomes local.
 */
package eltabex.domain.appearance;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.gui.materialdlg.IMaterialDB;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theTimer;

/**
 * Represents a Material Database.
 */
public class MaterialDB extends Composite<Material> implements IMaterialDB {

  static final long serialVersionUID = 68132489912485147L;
  private static final Logger LOGGER = Logger.getLogger(MaterialDB.class.getName());
  public static final int FS_OPTIONS = 3;
  public static final String TEX_DIR_NAME = "textures"; //$NON-NLS-1$
  /**
   * Extension for texture property files.
   */
  private static final String INFO_EXTN = "xml"; //$NON-NLS-1$

  private enum Version {
    VERSION_0000;

    public static Version curr() {
      return values()[values().length - 1];
    }
  }

  /**
   * Root directory of this material database.
   */
  private transient File d_dbDir;
  /**
   * Maps all currently loaded textures to their corresponding table entries.
   */
  private transient Map<Material, Entry> d_materials;


  /**
   * Constructor.
   */
  public MaterialDB() {
    this(null);
  }

  /**
   * Constructor.
   */
  public MaterialDB(File dbDir) {
    super(Intl.intl("Appearances"), Material.class);
    d_dbDir = dbDir;
    d_materials = new LinkedIdentityHashMap<>();
  }

  /**
   * Sets the material database folder.
   */
  public void setDBDir(File dbDir) {
    d_dbDir = dbDir;
  }

  /**
   * Gets the current material database folder.
   */
  public File getDBDir() {
    return d_dbDir;
  }

  /**
   * Replaces the contents of this material db with a "merger" of this db and
   * the given one.
   *
   * @param db the new db to set.
   */
  public void loadFrom(MaterialDB db) {
    // remove local materials of this db
    reset();
    // reset has already dropped only the local materials, so permanent ones remain; an empty db
    // therefore leaves just those.
    if (db.flatten().isEmpty()) return; // if it is empty, nop
    // index existing materials by content to prevent adding of redundant items.
    Map<HashMaterial, Material> matSet = new HashMap<>();
    // The remaining permanent materials are indexed by a content-based key so that incoming
    // duplicates can be matched against them.
    for (Material mat : flatten()) {
      matSet.put(new HashMaterial(mat), mat);
    }

    // merge the two sets
    for (Material mat : db.flatten()) {
      // Permanent materials of db are not carried over.
      if (!db.isLocal(mat)) continue; // only materials local to db
      HashMaterial hmat = new HashMaterial(mat);
      Material existing = matSet.get(hmat);
      if (existing != null) {
        // On a content match, the incoming instance replaces the existing one and stays permanent.
        // Neither call deletes files, so the existing XML file is kept.
        remove(existing, false);
        add(mat, false);
      } else {
        // Without a match, the incoming material becomes local to this database.
        add(mat, true);
      }
    }
  }

  protected void removeLocal() {
    // Materials are collected first so that removal does not run while flatten's result is being
    // iterated.
    List<Material> toRemove = new ArrayList<>();
    for (Material mat : flatten()) {
      if (isLocal(mat)) {toRemove.add(mat);}
    }
    for (Material mat : toRemove) {
      remove(mat, false);
    }
  }

  @Override
  protected boolean getSerializeMembersEnabled() {
    // Composite's own member serialization is off; writeObject writes the material list instead.
    return false;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(Version.curr().ordinal());
    // Without a domain, only local materials are written.
    Set<Material> inUseAppearances = Collections.emptySet();
    if (getDomain() != null) {
      PyroMod domain = getDomain();
      inUseAppearances = domain.getInUseAppearances();
    }
    List<Material> toWrite = new ArrayList<>();
    for (Material mat : flatten()) {
      if (isLocal(mat) || inUseAppearances.contains(mat)) {
        toWrite.add(mat);
      }
    }
    out.writeObject(toWrite);
  }

  @SuppressWarnings("unchecked")
	// justification: using Generic Properties
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.readInt(); // version
    // Transient fields have no value after deserialization, so the map must exist before add is
    // called below.
    d_materials = new LinkedIdentityHashMap<>();
    Collection<Material> materials = (Collection<Material>) in.readObject();
    for (Material tex : materials) {
      // add(IPyroObject) marks each material local, including ones that were permanent when
      // written.
      add(tex);
    }
  }

  public File getTexDir() {
    if (d_dbDir == null) {
      return null;
    }
    File texDir = new File(d_dbDir, TEX_DIR_NAME);
    // A plain file named like the textures folder is deleted and replaced by a directory.
    if (!texDir.isDirectory()) {
      if (texDir.exists()) {
        texDir.delete();
      }
      texDir.mkdir();
    }
    return texDir;
  }

  public FilenameFilter getPropFilenameFilter() {
    final ExampleFileFilter fileFilter = new ExampleFileFilter(INFO_EXTN);
    return new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
        File file = new File(dir, name);
        // Accepts only regular files with the xml extension.
        return (file.isFile() && fileFilter.accept(file));
      }
    };
  }

  public void scan() {
    scanDir(getTexDir());
  }

  private void scanDir(File texDir) {
    System.out.printf("Scanning materials...");
    System.out.flush();
    theTimer timer = new theTimer();
    // Every tracked material, local or permanent, is dropped without deleting files. The keys are
    // copied because each removal changes the map.
    removeAll(new ArrayList<>(d_materials.keySet()), false);
    File[] matFiles = texDir.listFiles(getPropFilenameFilter());
    // listFiles returns null when the path is not a directory or cannot be read.
    if (matFiles == null) return;
    for (File matFile : matFiles) {
      try {
        Material mat = loadDBMat(matFile);
        add(mat, false);
      } catch (Throwable t) {
        // A failing file is logged and skipped, and scanning continues.
        TeciLogging.log(LOGGER, t);
      }
    }
    System.out.printf("done (%g sec)%n", timer.curr());
  }

  protected Material loadDBMat(File infoFile) throws IOException {
    // A missing file yields null instead of an exception.
    if (!infoFile.exists()) return null;
    return Material.load(infoFile.getParentFile(), infoFile.getName());
  }

  protected void saveDBMat(Material mat) throws IOException {
    // ** always** save texture files inside the DB folder
    final File file = getDBPropsFile(mat);
    mat.save(file.getParentFile(), file.getName());
  }

  public static IImage cacheImage(IImage img) {
    return img.cacheImage();
  }

  public void updateFile(Material tex) throws IOException {
    // Only permanent materials have an XML file to update; local ones are ignored.
    if (isPermanent(tex)) {
      saveDBMat(tex);
    }
  }

  public boolean isLocal(Material tex) {
    Entry entry = d_materials.get(tex);
    return (entry != null && entry.local);
  }

  public boolean isPermanent(Material tex) {
    Entry entry = d_materials.get(tex);
    return (entry != null && !entry.local);
  }

  private File getDBPropsFile(Material mat) {
    // Resolves to dbDir/textures/name.xml, for example "brick" gives textures/brick.xml, so
    // renaming a material changes which file is targeted.
    return getPropsFile(d_dbDir, TEX_DIR_NAME, mat.getName());
  }

  private static File getPropsFile(File dir, String texDir, String matName) {
    dir = new File(dir, texDir);
    return new File(dir, matName + "." + INFO_EXTN);
  }

  @Override
  public boolean add(IPyroObject tex) {
    if (!(tex instanceof Material)) {
      return false;
    }
    return add((Material) tex, true);
  }

  protected boolean add(Material tex, boolean local) {
    boolean result = super.add(tex);
    // The flag is recorded only when the Composite accepted the material.
    if (result) {
      // Note:  current implementation does not expect duplicate additions...
      d_materials.put(tex, new Entry(local));
    }
    return result;
  }

  public boolean importToDB(Material mat) throws Exception {
    // Only local materials are imported; permanent ones return false untouched.
    if (!isLocal(mat)) return false;
    List<IImage> images = mat.getImages();
    // collect the new images first so that they are applied in a single call
    List<IImage> newImages = new ArrayList<>(images.size());
    for (IImage img : images) {
      boolean saveImg = true;
      File srcFile = new File(img.getFilename());
      File dest = new File(getTexDir(), srcFile.getName());
      if (dest.exists()) {
        IImage existingImg = loadImage(dest.getAbsolutePath());
        // An identical image already at the destination is reused without copying; a different one
        // forces a new name such as tex_1.png.
        if (existingImg.makeHashable().equals(img)) {
          saveImg = false;
        } else {
          dest = findNewFilename(dest);
        }
      }
      if (saveImg) {
        System.out.print("Copying image to db: \"" + dest.getName() + "\"...");
        int saveOptions = 1;
        if (!img.save(dest.getAbsolutePath(), saveOptions)) {
          throw new IOException(String.format(Intl.intl("Could not save image to %s."), dest.getAbsolutePath()));
        }
        System.out.println("done");
      }
      // Each image is reloaded from the database folder, so the material ends up pointing into the
      // textures directory.
      newImages.add(loadImage(dest.getAbsolutePath()));
    }
    mat.setImages(newImages);
    File propsFile = getDBPropsFile(mat);
    if (propsFile.exists()) {
      // On a name clash the material is renamed to the free base name; with brick.xml present it
      // becomes brick_1.
      propsFile = findNewFilename(propsFile);
      mat.setName(FilenameManager.splitFilename(propsFile.getName())[0]);
    }
    saveDBMat(mat); // save a copy to ensure that it has a matching xml file
    // Removing without deleting files and re-adding with local false flips the entry to permanent
    // after the XML file has been saved.
    remove(mat, false); // remove the local entry from this Composite
    add(mat, false); // add back as a database entry
    return true;
  }

  public static IImage loadImage(String path) {
    return ImageManager.getImage(path, 3, 0);
  }

  /**
   * A numeric _N suffix is stripped and counting starts at N, so brick_1.xml is followed by
   * brick_2.xml if it exists. A file that does not exist is returned unchanged. A name beginning
   * with an underscore keeps the whole base name.
   */
  private static File findNewFilename(File file) {
    File dir = file.getParentFile();
    String[] name = FilenameManager.splitFilename(file.getName());
    String testName;
    int lu = name[0].lastIndexOf('_');
    int id = 1;
    if (lu > 0) {
      String idStr = name[0].substring(lu + 1);
      try {
        id = Integer.parseInt(idStr);
        name[0] = name[0].substring(0, lu);
      } catch (NumberFormatException e) {/* ignore */}
    }
    while (file.exists()) {
      testName = name[0] + "_" + Integer.toString(id++) + "." + name[1];
      file = new File(dir, testName);
    }
    return file;
  }

  @Override
  public boolean remove(IPyroObject obj) {
    if (!(obj instanceof Material)) {
      return false;
    }
    Material mat = ((Material) obj);
    // The public path deletes the XML file of a permanent material.
    return remove(mat, true);
  }

  public boolean remove(Material tex, boolean deleteFiles) {
    // Updates are paused during removal and resumed in finally, on early returns too.
    pauseUpdates();
    try {
      if (!super.remove(tex)) {
        return false;
      }
      Entry te = d_materials.remove(tex);
      if (te == null) {
        // The Composite has already removed the material, so success is reported even without an
        // entry.
        return true;
      }
      // Only the properties file of a permanent material is deleted; its images stay in the
      // textures folder.
      if (!te.local && deleteFiles) {
        File propsFile = getDBPropsFile(tex);
        List<File> files = new ArrayList<>();
        files.add(propsFile);
        for (File file : files) {
          file.delete();
        }
      }
      // NOTE: deletion failures are ignored => return true
      return true;
    } finally {
      resumeUpdates();
    }
  }

  public void removeAll(Collection<? extends Material> materials, boolean deleteFiles) {
    for (Material tex : materials) {
      remove(tex, deleteFiles);
    }
  }

  public void reset() {
    // Only local materials are dropped; permanent ones stay loaded.
    removeLocal();
  }

  /**
   * Flag kept per tracked material. local is true for materials added through add(IPyroObject),
   * deserialization, or unmatched merges in loadFrom.
   */
  private static class Entry {

    public boolean local; // whether it's local

    public Entry(boolean local) {
      this.local = local;
    }
  }
}
