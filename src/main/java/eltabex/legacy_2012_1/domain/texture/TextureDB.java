package eltabex.legacy_2012_1.domain.texture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.thunderheadeng.gui.IDomainObject;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;

/**
 * A database containing the textures of a model.
 */
public class TextureDB implements IDomainObject<PyroMod>, Serializable {

    /** The serialization version */
    private static final long serialVersionUID = 1L;

    /** My domain. */
    private PyroMod d_domain;

    /** Default texture scaling values. */
    private Map<String, TextureInfo> d_defaults = new HashMap<String, TextureInfo>();
    
    /** Textures themselves */
    private Map<String, Texture> d_textures = new HashMap<String, Texture>();

    /**
     * Set the domain that this object belongs to.
     */
    public void setDomain(PyroMod domain) {
        d_domain = domain;
    }

    /**
     * Get the domain that this object belongs to.
     */
    public PyroMod getDomain() {
        return d_domain;
    }

    /**
     * Save this object to a stream.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {

        // Get textures and default info that are used inside the model
        List<Texture> inUse = new ArrayList<Texture>();
        List<TextureInfo> tis = new ArrayList<TextureInfo>();
        // With no domain set, empty lists are written, so every texture and default is dropped
        // from the saved stream.
        if(d_domain != null) {
            for (Texture tex : d_textures.values()) {
                if(tex.usedIn(d_domain)) {
                    inUse.add(tex);
                    // This can add null if a texture in use has no default info. The list then
                    // keeps the same order and length as inUse.
                    tis.add(d_defaults.get(tex.getImageID()));
                }
            }
        }
        
        // Write the textures out as lists
        int version = 2;
        // Version 2 streams hold the Texture list and then the TextureInfo list. readObject reads
        // them in that order.
        oos.writeInt(version);
        oos.writeObject(inUse);
        oos.writeObject(tis);
    }

    /**
     * Load this object from a stream.
     */
    @SuppressWarnings("deprecation")    // use of TextureData
    private void readObject(ObjectInputStream ois) throws IOException,
        ClassNotFoundException {

        // Load the textures from the stream
        int version = ois.readInt();
        // The maps are rebuilt here because custom deserialization skips the field initializers,
        // which would otherwise leave them null.
        d_textures = new HashMap<String, Texture>();
        d_defaults = new HashMap<String, TextureInfo>();
        if(version < 2)
        {
            // Streams before version 2 hold only TextureData entries and carry no default info, so
            // d_defaults stays empty.
            List<TextureData> inUse = (List<TextureData>) ois.readObject();
            for (TextureData td : inUse)
            {
                // Convert the BufferedImage to an image
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Each legacy image is re-encoded as JPEG bytes so Image.load can build the image.
                // Any entry that fails to encode or load is skipped without notice.
                if (ImageIO.write(td.img, "jpg", os))
                {
                    Image newImg = Image.load(td.id, os.toByteArray());
                    if (newImg != null)
                        d_textures.put(td.id, new Texture(td.id, newImg));
                }
            }
        }
        else
        {
            List<Texture> inUse = (List<Texture>) ois.readObject();
            for(Texture tex : inUse)
                d_textures.put(tex.getImageID(), tex);
            List<TextureInfo> tis = (List<TextureInfo>) ois.readObject();
            for (TextureInfo ti: tis)
                if (ti != null)
                    d_defaults.put(ti.getTexID(), ti);
        }
    }

    /**
     * @return all the names of the textures in this DB (one entry for each texture).
     */
    public Set<String> names() {
        // This returns the map's live key view, so removals through it change the DB.
        return d_textures.keySet();
    }

    /**
     * @param id the id of a texture.
     * @return the texture with this ID in this DB.
     */
    public Texture getTexture(String id) {
        return d_textures.get(id);
    }

    /**
     * Sets the texture with this ID in this DB.
     * @param id the ID of the texture.
     * @param tex the texture to add.
     */
    public void setTexture(String id, Texture tex) {
        d_textures.put(id, tex);
    }

    /**
     * Removes the texture with this ID from this DB.
     * @param id the ID of the texture.
     */
    public void removeTexture(String id) {
        d_textures.remove(id);
    }
    
    /**
     * Set default values for a given texture
     */
    public void setDefaultInfo(String texname, TextureInfo defaultInfo)
    {
        d_defaults.put(texname, defaultInfo);
    }

    /**
     * Get default values for a given texture
     */
    public TextureInfo getDefaultInfo(String texname)
    {
        return d_defaults.get(texname);
    }

    /**
     * Remove default values for a given texture
     */
    public void removeDefaultInfo(String texname)
    {
        d_defaults.remove(texname);
    }

    /**
     * Private class for storing the id and image of a texture.
     */
    @Deprecated
    private static class TextureData implements Serializable {
        /** The version for serialization. */
        static final long serialVersionUID = 6282794853364214105L;
        private static final int VERSION = 1;

        /** The id and image. */
        public String  id;
        public BufferedImage img;

        /**
         * Constructor.
         */
        public TextureData(String id, BufferedImage img) {
            this.id = id;
            this.img = img;
        }

        /**
         * Writes out this object to a stream.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException {
            // Field order is version, id, then image. readObject must read them in this same
            // order.
            oos.writeInt(VERSION);
            oos.writeObject(id);
            // write the image as a jpg image
            if(img != null)
                ImageIO.write(img, "jpg", oos);
            else
                oos.writeObject(null);
        }

        /**
         * Reads this object from a stream.
         */
        private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {

            // Version
            ois.readInt();
            this.id = (String) ois.readObject();
            // The version number is read but ignored. A null image was written as a null object,
            // not as image data.
            this.img = ImageIO.read(ois);
        }
    }
}
