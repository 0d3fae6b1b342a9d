package eltabex.legacy_2006_2.legacy.v17;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import eltabex.io.IOUtil;
import eltabex.legacy_2006_2.thunderheadeng.scene3d.nativebuffered.Image;

public class TextureDB implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String TEX_DIR_NAME = "textures";

	private Map<String,TextureInfo> d_texmap = new HashMap<String,TextureInfo>();

	private Map<String,Image> d_nativeImageMap = new HashMap<String,Image>();
	
	public TextureDB( File dbDir ) {
		File texDir = new File( dbDir, TEX_DIR_NAME );
		// A plain file with the directory's name is deleted, so the textures directory can be
		// created in its place.
		if ( !texDir.isDirectory() ) {
			if ( texDir.exists()) texDir.delete();
			texDir.mkdir();
		}
		refresh( dbDir );
	}

	/**
	 * Writes nothing, so a stream written by this class cannot be read back by readObject, which
	 * expects a count followed by entries.
	 */
	@Deprecated
	private void writeObject(ObjectOutputStream out) throws IOException {
	}

	/**
	 * Expects an int count followed by that many TextureInfo objects. Entries are keyed by their
	 * own filename and pass through the same origin rule as put. The native image map is not
	 * restored and stays null after deserialization.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{		
		d_texmap = new HashMap<String, TextureInfo>();
		 int sz = in.readInt();
		 for (int i = 0; i < sz; ++i) {
		 TextureInfo texinfo = (TextureInfo)in.readObject();
		 put(texinfo.getFileName(), texinfo);
		 }
	}
	
	public Set<String> keys() {
		return d_texmap.keySet();
	}

	public TextureInfo get(String texname) {
		return d_texmap.get(texname);
	}

	/**
     * Store a texture into the texture DB without persisting to disk. Note that
     * this only overwrites entries with origins of an equal or higher value.
     * <p>
     * Returns whether or not the given TextureInfo was accepted. Rejection means
     * another TextureInfo exists with a higher "origin".
     * 
     * @param texname
     * @param texinfo
     */
    public boolean put(String texname, TextureInfo texinfo) {
        TextureInfo old = d_texmap.get(texname);
        // An equal origin replaces the old entry, so a later load with the same origin wins. An
        // entry with a null image is reported as accepted but is not stored.
        if (old == null || old.getOrigin() <= texinfo.getOrigin()) {
            if (texinfo.getImage() != null) {
                d_texmap.put(texname, texinfo);
            }
            return true;
        }
        return false;
	}

	public boolean containsKey(String texname) {		
		return d_texmap.containsKey(texname);
	}

  /**
   * Refresh the texture DB from physical disk.
   */

    public void refresh(final File dbDir) {        
        loadDefaults(dbDir);
    }
	
    public Runnable loader( final File dbDir ) {
        return new Runnable() {
            public void run() {
                loadDefaults(dbDir);            
            }            
        };                
    }
	
	/**
	 * Copy the given file into this TextureDB.
	 * @param src
	 * @throws IOException
	 */
	public void copyIn(File dbDir, File src) throws IOException {		
        File texdir = new File(dbDir, TEX_DIR_NAME);
		String destName = src.getName();
		if ( !destName.toLowerCase().endsWith("jpg") ) destName = destName + ".jpg";
		File dest = new File(texdir, destName); 
		BufferedImage orig = ImageIO.read( src );
		BufferedImage compat = makeSafe( orig );
		// Always written as JPEG; a name not ending in "jpg" gets a ".jpg" suffix. A file with
		// the same name in the directory is overwritten.
		if ( !ImageIO.write( compat, "jpg", dest ) ) {
			throw new IOException( "No JPEG writer accepted image " + src.getName() );
		}
		TextureInfo tex = new TextureInfo( dest.getName(), compat, 0 );
		put( tex.getFileName(), tex );
	}    
    
    public void loadDefaults(final File dbDir) {
        File texdir = new File(dbDir, TEX_DIR_NAME);

        FilenameFilter jpgFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Matches any name ending in "jpg", case-insensitively; ".jpeg" files are skipped.
                return name.toLowerCase().endsWith("jpg");
            }
        };

        List<File> texFn = IOUtil.listFiles(texdir, jpgFilter);
        for (int i = 0; i < texFn.size(); ++i) {
            try {
                TextureInfo tex = createFromFile( texFn.get(i), 0 );
                put(tex.getFileName(), tex);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
                
    }

	/**
	 * Redraws the given image into a fresh BufferedImage of the same size and type.
	 */
	public static BufferedImage makeSafe(BufferedImage img) {
		// A source whose type is TYPE_CUSTOM (0) is rejected by the BufferedImage constructor. A
		// null result from ImageIO.read causes an exception here.
		BufferedImage compat = new BufferedImage( 
		        img.getWidth(), 
		        img.getHeight(),
		        img.getType()
		);

		Graphics2D g2d = compat.createGraphics();
		g2d.drawImage( img, null, 0,0 );
		g2d.dispose();
		return compat;
	}
	
    private TextureInfo createFromFile(File f, int origin) throws IOException {        
        BufferedImage img = ImageIO.read(f);
        BufferedImage compat = makeSafe( img );        
                                
        return new TextureInfo(f.getName(), compat, origin);
    }
}
