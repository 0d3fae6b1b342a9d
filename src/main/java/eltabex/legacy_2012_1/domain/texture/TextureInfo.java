package eltabex.legacy_2012_1.domain.texture;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * This class stores information about how a texture (image) should be applied
 * to the surface of the model.
 */
public class TextureInfo implements Serializable {
    /** Serialization Version */
    private static final long serialVersionUID = 1L;
    /** The width of one tile in UnitDouble model coordinates. */
    private UnitDouble        d_wid;
    /** The height of one tile in UnitDouble model coordinates. */
    private UnitDouble        d_ht;
    /** The unique id of the texture this info belongs to. */
    private final String      d_texID;

    /**
     * Directly sets all view properties.
     */
    public TextureInfo(String texID, UnitDouble wid, UnitDouble ht) {
        this.d_texID = texID;
        this.d_wid = wid;
        this.d_ht = ht;
    }

    public TextureInfo(String tex) {
        // A texture defaults to one 1 m by 1 m tile.
        this(tex, new UnitDouble(1.0, SI.METER), new UnitDouble(1.0, SI.METER));
    }

    /**
     * Copy constructor.
     */
    public TextureInfo(TextureInfo ti) {
        // The width and height objects are shared with the source, not copied.
        this(ti.d_texID, ti.d_wid, ti.d_ht);
    }

    public String getTexID() {
        return d_texID;
    }

    /**
     * @return the texture with this data's ID in the given DB.
     */
    public static Texture getTexture(TextureInfo ti, TextureDB db) {
        // Returns null if the DB holds no texture under this info's ID.
        return db.getTexture(ti.getTexID());
    }

    /**
     * @return the width
     */
    public UnitDouble getWidth() {
        return d_wid;
    }

    /**
     * @param wid
     *            the width to set
     */
    public void setWidth(UnitDouble wid) {
        this.d_wid = wid;
    }

    /**
     * @return the height
     */
    public UnitDouble getHeight() {
        return d_ht;
    }

    /**
     * @param ht
     *            the height to set
     */
    public void setHeight(UnitDouble ht) {
        this.d_ht = ht;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextureInfo))
            return false;
        TextureInfo ti = (TextureInfo) o;

        // All three fields may be null; two nulls count as equal. hashCode uses the texture ID
        // only, so equal instances always hash alike.
        return ((d_wid == null) ? (ti.d_wid == null) : d_wid
                .equals(ti.d_wid))
                && ((d_ht == null) ? (ti.d_ht == null) : d_ht.equals(ti.d_ht))
                && ((d_texID == null) ? (ti.d_texID == null) : d_texID
                        .equals(ti.d_texID));
    }

    @Override
    public int hashCode() {
        return (d_texID == null) ? 0 : d_texID.hashCode();
    }
}
