package eltabex.legacy_2006_2;

import java.awt.image.BufferedImage;
import java.io.File;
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

import eltabex.legacy_2006_2.domain.Texture;
import eltabex.legacy_2006_2.domain.TextureInfo;

/**
 * Simple texture database for EltaBex. Tracks the loaded texture
 * images by name, along with the default texture information
 * (mappings, size, etc.) for each texture.
 */
public class TextureDB implements Serializable {
 private static final long serialVersionUID = 1L;
 private static final int VERSION = 1;
	   
 /** Map for Strings to default texture info (mappings, size, etc.) */
 private Map<String, TextureInfo> d_defaults = new HashMap<String, TextureInfo>();
	
 /** Map for strings to pre-loaded image files */
 private Map<String, Texture> d_textures = new HashMap<String, Texture>();

 /**
  * Writes what readObject reads: a version number, then the id and image of each texture.
  */
 private void writeObject( ObjectOutputStream oos ) throws IOException {
  oos.writeInt( VERSION );
  List<TextureData> inUse = new ArrayList<TextureData>();
  for( Texture tex: d_textures.values() )
   inUse.add( new TextureData( tex.getImageID(), tex.getImage() ) );
  oos.writeObject( inUse );
 }

 @SuppressWarnings( "unchecked" )
 private void readObject( ObjectInputStream ois ) throws IOException, ClassNotFoundException {
  // Both maps are rebuilt because the serialized form carries only texture ids and images; default
  // texture info is not restored and starts empty.
  this.d_textures = new HashMap<String, Texture>();
  this.d_defaults = new HashMap<String, TextureInfo>();

  // The version number is read and thrown away; the list that follows is always read the same way.
  ois.readInt();	// version
  List<TextureData> inUse = (List<TextureData>)ois.readObject();
  for( TextureData td: inUse ) {
      // Textures are re-added by id, so if an id appears twice, the later entry replaces the
      // earlier one.
      addToDB( td.id, td.img );
  }
 }
	
 /**
  * Convert a legacy texture database
  * @param oldDB old DB object that should be converted to the new format
  * @return database in the new format
  */
 public static TextureDB fromLegacy( eltabex.legacy_2006_2.legacy.v17.TextureDB oldDB ) {
  TextureDB db = new TextureDB();
  
  for ( String texName: oldDB.keys() ) {
   // db is freshly created and its defaults map is never filled in this loop, so this check passes
   // for every legacy name.
   if ( !db.d_defaults.containsKey( texName ) ) {
    System.out.println( "importing legacy texture " + texName + "..." );
    eltabex.legacy_2006_2.legacy.v17.TextureInfo oldTi = oldDB.get( texName );
    String fn = oldTi.getFileName();
    BufferedImage img = oldTi.getImage();
    // The new entry is keyed by the legacy file name and not by the legacy key, and no default
    // info is recorded for it.
    db.addToDB( fn, img );
   }
  }
  
  return db;
 }
 
 /**
  * Add a known texture name to the db
  * @param texID unique Texture ID name
  * @param img image file to save to database
  */
 public void addToDB( String texID, BufferedImage img ) {
	 // Adding an image under an existing id replaces the earlier texture; the default info for
	 // that id is left unchanged.
	 Texture tex = new Texture( texID, img );
     d_textures.put( texID, tex );
 }
 
 /**
  * Add an image file to the db, keyed by its file name.
  * @param file	image File to add to db
  * @return default texture info for added file, or <code>null</code> if the image could not be read
  */
 public TextureInfo addToDB( File file ) {
  try {
	BufferedImage img = ImageIO.read(file);
	// ImageIO.read returns null for files in a format it cannot read, and such files are not
	// added.
	if (img == null) {
		return null;
	}
    // The texture and its default info are both keyed by the bare file name, so two files with the
    // same name in different folders overwrite each other.
    d_textures.put( file.getName(), new Texture(file.getName(), img) );
    TextureInfo ti = new TextureInfo( file.getName() );
    d_defaults.put( file.getName(), ti );
    return ti;
  } 
  catch ( IOException ioe ) {
    return null;
  }
 }
	
 /**
  * Get all texture names
  * @return Set of texture names
  */
 public Set<String> names() {
  // This is the map's live key view, so it changes when textures are added.
  return d_textures.keySet();
 }

 /**
  * Get the texture that has been bound to a particular name
  * @param id	name of the texture
  * @return	texture that corresponds to the name
  */
 public Texture getTexture( String id ) {
	return d_textures.get( id );
 }
	
 /**
  * Set default information for an FDS texture (named)
  * @param texname	name of texture to set
  * @param defaultInfo	texture info for that texture
  */
 public void setDefaultInfo( String texname, TextureInfo defaultInfo ) {
  d_defaults.put( texname, defaultInfo );
 }
	
 /**
  * Return default information for an FDS texture, so that
  * all 'default' mapping, size, etc. data can be retrieved.
  * @param texname	texture name who'se default data should be retrieved
  * @return	default texture information for supplied name; otherwise <code>null</code>
  */
 public TextureInfo getDefaultInfo( String texname ) {
  return d_defaults.get( texname );
 }
	
 /**
  * Serialized texture id and image data
  */
 private static class TextureData implements Serializable {
  static final long serialVersionUID = 8878324277380607853L;
  private static final int VERSION = 1;
  
  public String id;
  public BufferedImage img;
  
  public TextureData( String id, BufferedImage img ) {
	this.id = id;
	this.img = img;
  }
  
  private void writeObject( ObjectOutputStream oos ) throws IOException {
    oos.writeInt( VERSION );
    oos.writeObject( this.id );
    if ( this.img != null ) {
      // Images are written as JPEG, so a round trip loses quality and any alpha channel.
      ImageIO.write( this.img, "jpg", oos );
    }
    else {
      // A null image is written as a null object, but readObject always reads image bytes with
      // ImageIO, so the write and read formats are not symmetric for null.
      oos.writeObject( null );
    }
  }
  
  private void readObject( ObjectInputStream ois ) throws IOException, ClassNotFoundException {
    ois.readInt();	// version
    this.id = (String)ois.readObject();
    this.img = ImageIO.read( ois );
  }
 }
}
