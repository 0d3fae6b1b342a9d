/*
 * Keeps a TextureDB of textures and their default sizes, optionally backed by a "textures" folder
 * under a database directory. Construction and init scan that folder: each image file becomes a
 * texture, and its width, height and unit come from a sibling ".xml" properties file, which is
 * written with defaults when it is absent or unreadable. addToDB copies a new image into the
 * folder and gives it an aspect-preserving size with the longer side at one meter. setTextureDB
 * adopts another DB after merging in the textures found on disk and saving that DB's images the
 * folder lacks; with no directory everything stays in memory and nothing is written.
 */
package eltabex.legacy_2012_1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.filechooser.FileFilter;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.io.IOUtil;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.io.ExampleFileFilter;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class TextureDBMgr {
    private static final String TEX_DIR_NAME = "textures";
    private static final String INFO_EXTN = ".xml";

    private File d_dbDir;
    private TextureDB d_db;

    /**
     * With no directory getTexDir returns null, so the DB starts empty and no files are read or
     * written.
     */
    public TextureDBMgr() {
        this(null);
    }

    public TextureDBMgr(File dbDir) {
        d_dbDir = dbDir;
        init();
    }

    /**
     * Replaces d_db with a fresh DB holding only what is on disk; setTextureDB relies on this to
     * compare the incoming DB against the folder rather than against earlier in-memory changes.
     */
    private void init() {
        d_db = new TextureDB();

        final File texDir = getTexDir();
        if (texDir != null) {
            scanDir(texDir);
        }
    }

    public TextureDB getDatabase() {
        return d_db;
    }

    public FileFilter[] getFileFilters() {
        return new FileFilter[] {
            new ExampleFileFilter(new String[] { "bmp", "gif", "jpg", "jpeg", "png" }, "All Supported Formats"),
            new ExampleFileFilter(new String[] { "bmp" }, "Windows Bitmap"),
            new ExampleFileFilter(new String[] { "gif" }, "Graphics Interchange Format"),
            new ExampleFileFilter(new String[] { "jpg", "jpeg" }, "JPEG File Interchange Format"),
            new ExampleFileFilter(new String[] { "png" }, "Portable Network Graphics") };
    }

    /**
     * Returns early for the same instance, since reloading would otherwise discard it for the disk
     * state.
     */
    public void setTextureDB(TextureDB db) {
        if (db == d_db) {
            return;
        }

        init();

        // Copied before the first loop adds our names to db, so the second loop visits only the
        // names db held on entry.
        final ArrayList<String> dbNames = new ArrayList<String>(db.names());

        // ensure the new DB has all of our textures
        for (String name : d_db.names()) {
            Texture otherTex = db.getTexture(name);
            TextureInfo otherTi = db.getDefaultInfo(name);
            if (otherTex == null) {
                db.setTexture(name, d_db.getTexture(name));
            }
            if (otherTi == null) {
                db.setDefaultInfo(name, d_db.getDefaultInfo(name));
            }
        }

        for (String name : dbNames) {
            final Texture thisTex = d_db.getTexture(name);
            Texture otherTex = db.getTexture(name);
            TextureInfo otherTi = db.getDefaultInfo(name);
            assert (otherTex != null);

            if (otherTi == null) {
                otherTi = new TextureInfo(name);
                db.setDefaultInfo(name, otherTi);
            }

            final File dbDir = getTexDir();

            // we need to save this texture
            if (dbDir != null && thisTex == null) {
                // The texture exists only in the incoming DB, so its image is written into the
                // folder, reloaded uncached from that copy and its info file written; if saving
                // fails, db keeps its own texture and no info file is written.
                final File dest = new File(dbDir, name);

                // write out file
                if (otherTex.getImage().save(dest.getAbsolutePath())) {
                    // reload uncached from the saved file
                    Image newimg = Image.loadUncached(dest.getAbsolutePath());
                    Texture newTex = new Texture(name, newimg);
                    db.setTexture(name, newTex);

                    // set defaults
                    store(dbDir, name, otherTi);
                }
            }
            // else make our texture match
            else if (thisTex != null && (!thisTex.getImage().isCached()
                    && otherTex.getImage().isCached() && sudoCompare(thisTex.getImage(), otherTex.getImage()))
                    || thisTex != null && !otherTex.isValid()) {
                // Because && binds tighter than ||, this runs when we hold a texture and either
                // our uncached copy matches their cached one by approximate size, or their texture
                // is not valid; db then uses the disk-backed texture.
                db.setTexture(name, thisTex);
            }
        }

        // From here on changes go to the caller's DB object.
        d_db = db;
    }

    // Images in different states can be considered roughly equivalent if they are the same size.
    private static boolean sudoCompare(Image image1, Image image2) {
        // Two images whose sizes both fail to read count as equal, since each gives 0.
        return (size(image1) == size(image2));
    }

    // Approximate image size: buffer capacity if cached, otherwise the file size (0 on failure).
    private static long size(Image image) {
        if (image.isCached())
            return image.getBuffer().capacity();

        final File file = new File(image.getFilename());

        // Any failure, such as a missing file, yields 0; try-with-resources closes the stream
        // either way.
        try (FileInputStream stream = new FileInputStream(file)) {
            return stream.getChannel().size();
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * Null when no database directory was given; each call checks again, and a plain file in the
     * way is deleted so a directory of that name can be created.
     */
    public File getTexDir() {
        if (d_dbDir == null) {
            return null;
        }

        final File texDir = new File(d_dbDir, TEX_DIR_NAME);
        if (!texDir.isDirectory()) {
            if (texDir.exists()) {
                texDir.delete();
            }
            texDir.mkdir();
        }

        return texDir;
    }

    /**
     * Updates memory first, then writes the ".xml" file only when a texture folder exists.
     */
    public void setDefaultInfo(String texname, TextureInfo defaultInfo) {
        d_db.setDefaultInfo(texname, defaultInfo);

        final File dbdir = getTexDir();
        if (dbdir != null) {
            store(dbdir, texname);
        }
    }

    /**
     * Matches on the bare file name, so files with the same name in different directories count as
     * the same texture.
     */
    public boolean contains(File src) {
        final String destName = src.getName();
        return d_db.names().contains(destName);
    }

    /**
     * A name already in the DB returns its stored info without loading the file again. When a
     * folder exists the source is loaded, saved there and reloaded uncached from the copy; if
     * loading or saving fails it falls back to the source file uncached.
     */
    public TextureInfo addToDB(File src) throws IOException {
        final String destName = src.getName();

        // check if we already have it in the DB
        if (d_db.names().contains(destName)) {
            return d_db.getDefaultInfo(destName);
        }

        final File texDir = getTexDir();
        Image img;
        if (texDir != null) {
            final File dest = new File(getTexDir(), destName);

            final Image tempimg = Image.load(src.getAbsolutePath());

            // write a copy into the texture directory
            if (tempimg != null && tempimg.save(dest.getAbsolutePath())) {
                // load back uncached
                img = Image.loadUncached(dest.getAbsolutePath());
            } else {
                img = Image.loadUncached(src.getAbsolutePath());
            }
        } else {
            img = Image.loadUncached(src.getAbsolutePath());
        }

        final int pixelWidth = img.getWidth();
        final int pixelHeight = img.getHeight();

        UnitDouble width;
        UnitDouble height;

        // The longer side becomes one meter and the other keeps the ratio, e.g. 800x400 pixels
        // gives width 1.0 m and height 0.5 m; the double cast keeps 400/800 from truncating to 0.
        if (pixelWidth > pixelHeight) {
            width = new UnitDouble(1.0, SI.METER);
            height = new UnitDouble(pixelHeight / (double) pixelWidth, SI.METER);
        } else if (pixelHeight > pixelWidth) {
            height = new UnitDouble(1.0, SI.METER);
            width = new UnitDouble(pixelWidth / (double) pixelHeight, SI.METER);
        } else {
            width = new UnitDouble(1.0, SI.METER);
            height = new UnitDouble(1.0, SI.METER);
        }

        final TextureInfo texInfo = new TextureInfo(destName, width, height);
        final Texture tex = new Texture(destName, img);

        // save in database
        d_db.setTexture(destName, tex);
        // The texture is stored first so the info written to disk belongs to a name already in the
        // DB.
        setDefaultInfo(destName, texInfo);

        return texInfo;
    }

    /**
     * Appends the extension to the full texture name, so "brick.png" maps to "brick.png.xml", the
     * same name scanDir looks for.
     */
    private static File getPropsFile(File texDir, String texName) {
        final String fileName = texName + INFO_EXTN;
        return new File(texDir, fileName);
    }

    private void store(File texDir, String texName) {
        final TextureInfo info = d_db.getDefaultInfo(texName);
        store(texDir, texName, info);
    }

    /**
     * Both sizes are written in the width's unit; setLenUnit throws IllegalArgumentException for
     * any unit but meter or foot, before the file is opened, while an IOException only prints
     * "failed" and a stack trace.
     */
    private static void store(File texDir, String texName, TextureInfo info) {
        System.out.print("storing defaults for \"" + texName + "\"...");

        final TexturePrefs prefs = new TexturePrefs();
        final UnitDouble tWid = info.getWidth();
        final UnitDouble tHt = info.getHeight();
        final Unit unit = tWid.getUnit();

        prefs.setLenUnit(tWid.getUnit());
        prefs.setProperty(TexturePrefs.KEY_WID, Double.toString(tWid.getValue(unit)));
        prefs.setProperty(TexturePrefs.KEY_HT, Double.toString(tHt.getValue(unit)));

        try {
            final File file = getPropsFile(texDir, texName);
            final FileOutputStream fos = new FileOutputStream(file);
            prefs.storeToXML(fos, texName);
            fos.close();
            System.out.println("done");
        } catch (final IOException e) {
            System.out.println("failed");
            e.printStackTrace();
        }
    }

    public FilenameFilter getFilenameFilter() {
        final FileFilter[] filters = getFileFilters();
        // Accepts a name when any of the supported-format filters accepts the file built from the
        // directory and that name.
        return new FilenameFilter() {

            public boolean accept(File dir, String name) {
                final File file = new File(dir, name);
                for (FileFilter filter : filters) {
                    if (filter.accept(file)) {
                        return true;
                    }
                }
                return false;
            }

        };
    }

    /**
     * Loads every matching image uncached; a readable info file adds the texture and its stored
     * size without rewriting the file, and a missing or unreadable one leads to a default info
     * written back through setDefaultInfo.
     */
    private void scanDir(File texDir) {
        final List<File> texFn = IOUtil.listFiles(texDir, getFilenameFilter());
        final String[] names = new String[texFn.size()];

        for (int i = 0; i < texFn.size(); i++) {
            final String texFile = texFn.get(i).getAbsolutePath();
            names[i] = texFn.get(i).getName();

            // create the texture
            final String texID = texFn.get(i).getName();
            final Texture tex = new Texture(texID, Image.loadUncached(texFile));

            // load up properties if they exist
            final File infoFile = new File(texDir, names[i] + INFO_EXTN);
            if (infoFile.exists()) {
                TexturePrefs prefs = new TexturePrefs();
                try {
                    final FileInputStream fis = new FileInputStream(infoFile);
                    prefs.loadFromXML(fis);
                } catch (IOException e) {
                    e.printStackTrace();
                    prefs = null;
                }

                if (prefs != null) {
                    final TextureInfo texInfo = new TextureInfo(texID);
                    // A missing or unknown length_unit code gives a null unit here.
                    final Unit lenU = prefs.getLenUnit();
                    final double wid = prefs.getDouble(TexturePrefs.KEY_WID, 1.0);
                    final double ht = prefs.getDouble(TexturePrefs.KEY_HT, 1.0);

                    texInfo.setWidth(new UnitDouble(wid, lenU));
                    texInfo.setHeight(new UnitDouble(ht, lenU));

                    // add to the DB
                    d_db.setTexture(texID, tex);
                    d_db.setDefaultInfo(texID, texInfo);
                }
            }

            // create default info if none was loaded
            if (!d_db.names().contains(texID)) {
                final TextureInfo texInfo = new TextureInfo(texID);

                d_db.setTexture(texID, tex);
                setDefaultInfo(texID, texInfo);
            }

        }

    }

    /**
     * Properties saved as XML under the keys width, height and length_unit, where the unit is
     * stored as the integer code 0 for meters or 1 for feet.
     */
    private static class TexturePrefs extends Properties {
        private static final long serialVersionUID = 3381148438110254373L;

        public static final int UNIT_METERS = 0;
        public static final int UNIT_FEET = 1;

        private static final String KEY_WID = "width";
        private static final String KEY_HT = "height";
        private static final String KEY_UNITS = "length_unit";

        /**
         * Returns defVal only when the key is absent, e.g. a file without "width" yields 1.0 from
         * scanDir; a present value is parsed with Double.parseDouble.
         */
        public double getDouble(String key, double defVal) {
            final String prop = getProperty(key);
            if (prop != null) {
                return Double.parseDouble(getProperty(key));
            }

            return defVal;
        }

        public void setLenUnit(Unit unit) {
            final Unit meter = SI.METER;
            final Unit foot = NonSI.FOOT;

            if (meter.equals(unit)) {
                setProperty(KEY_UNITS, Integer.toString(UNIT_METERS));
            } else if (foot.equals(unit)) {
                setProperty(KEY_UNITS, Integer.toString(UNIT_FEET));
            } else
                throw new IllegalArgumentException(unit.toString());
        }

        /**
         * Returns null when the key is absent or holds a code other than the two defined.
         */
        public Unit getLenUnit() {
            final String prop = getProperty(KEY_UNITS);
            if (prop != null && prop.equals(Integer.toString(UNIT_METERS))) {
                return SI.METER;
            } else if (prop != null && prop.equals(Integer.toString(UNIT_FEET))) {
                return NonSI.FOOT;
            }

            return null;
        }
    } // TexturePrefs
}
