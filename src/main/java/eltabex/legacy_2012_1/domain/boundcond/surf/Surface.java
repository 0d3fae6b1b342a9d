/*
 * Named domain object for a boundary surface: display color, optional texture, surface
 * description, a free-text FYI note and custom FDS properties, plus the IMaterial view used for 3D
 * rendering. Setters raise change events, tagged EVT_COLOR, EVT_TEXTURE or EVT_FYI for those
 * properties and untagged for the description and properties. Textures are looked up through the
 * owning domain's texture database, so getDiffuse and getIcon give no texture while the surface
 * has no domain. The icon is cached in a transient field and cleared whenever the texture changes.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.SkipDep;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IMaterial;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class Surface extends NamedPyroObject implements IMaterial  {
	static final long serialVersionUID = 1L;
	/**
	 * Objects used only by identity as event tags passed to changedEvt.
	 */
	public static final Object	EVT_TEXTURE	= new Object();
	public static final Object	EVT_COLOR	= new Object();
	public static final Object	EVT_FYI		= new Object();

	private Color		d_color;
	private TextureInfo d_texinfo;
	/**
	 * Transient, so the icon is not serialized; after deserialization it is null and getIcon
	 * rebuilds it.
	 */
	@SkipDep
	private transient Icon	d_icon = null;
	
	private ISurfDesc 	d_surfDesc = null;
	
	private String d_fyi;
	
	private CustomFDSProps	d_customFDSProps;
	
	public Surface() { this( Intl.intl("DEFAULT") ); }
	/**
	 * Default color is RGB 255/204/102 with no texture; the next constructor adds an Inert surface
	 * description.
	 */
	public Surface(String name) { this( name, new Color(255,204,102), null ); }
	public Surface(String name, Color color, TextureInfo texInfo ) { this(name, color, texInfo, new SurfDescStatic.Inert()); }
	public Surface(String name, Color color, TextureInfo texInfo, ISurfDesc desc ) {
		super(name);
		d_color  = color;
		d_texinfo = texInfo;
		d_surfDesc = desc;
		d_fyi = "";
		d_customFDSProps = new CustomFDSProps();
	}
	
	// When deserializing an instance of a Surface, the customFDSProps member might be null.
	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		// Fields are read first; the null check afterwards gives older serialized surfaces a props
		// object, so equals and getCustomFDSProps never see null.
		in.defaultReadObject();
		
		if ( d_customFDSProps == null ) {
			d_customFDSProps = new CustomFDSProps();
		}
	}
	
	public boolean equals( Object obj ) {
		if ( obj == this ) return true;
		if ( !(obj instanceof Surface) ) return false;
		Surface s = (Surface)obj;
		return super.equals( obj ) 
			&& d_color.equals( s.d_color )
			&& theUtil.equal( d_texinfo, s.d_texinfo ) 
			&& d_surfDesc.equals( s.d_surfDesc )
			&& d_customFDSProps.equals( s.d_customFDSProps );
	}
		
	public Color getColor() { return d_color; }
	public void setColor( Color col ) {
		// d_color must be non-null here. Setting an equal color raises no event.
		if ( d_color.equals( col ) ) return; // don't bother with extra work
		d_color = col;
		changedEvt( EVT_COLOR );
	}
	
	public CustomFDSProps getCustomFDSProps() {
		return d_customFDSProps;
	}
	public void setCustomFDSProps( CustomFDSProps props ) {
		d_customFDSProps = props;
		changedEvt();
	}
	
	// -------------------------------------------------------------------------
	// IMaterial
	
	public Pair<Color, Image>	getDiffuse() {
			
		Image img = null;
		if ( d_texinfo != null && getDomain() != null ) {
			Texture tex = TextureInfo.getTexture( d_texinfo, getDomain().getTextureDB() );
			img = tex != null ? tex.getImage() : null;
		}
		
		return new Pair<Color, Image>( d_color, img ); 
	}
	
	public Pair<Color, Image>	getSpecular() {
		// no texture for now
		return new Pair<Color, Image>( Color.WHITE, null ); 
	}
	
	public Image				getNormal() {
		return null;
	}
	
	// -------------------------------------------------------------------------
	// Surface Parameters
	
	public void			setSurfDesc( ISurfDesc desc ) {
		d_surfDesc = desc;
		changedEvt();
		
	}
	public ISurfDesc				getSurfDesc() { return d_surfDesc; }
	public TextureInfo	getTextureInfo() { return d_texinfo; }
	public void			setTexture( TextureInfo texinfo ) {
		// Compares by reference, so a distinct but equal TextureInfo still counts as a change and
		// raises the event.
		if ( d_texinfo == texinfo ) return;
		d_texinfo = texinfo;
		// Clearing the cache makes the next getIcon build from the new texture.
		invalidateIcon();
		changedEvt( EVT_TEXTURE );
	}

	// -------------------------------------------------------------------------
	// FYI
	
	public String		getFYI() { return d_fyi; }
	public void			setFYI( String fyi ) {
		 d_fyi = fyi;
		 changedEvt( EVT_FYI );
	}

	// -------------------------------------------------------------------------
	// Draw Icon
	
	private void		invalidateIcon() { d_icon = null; }
	public Icon			getIcon(int width, int height) {
		// width and height are used only when the icon is built. A later call with another size
		// returns the cached icon at its first size.
		if ( d_icon == null ) {
			TextureInfo ti = getTextureInfo();
			// A null result is cached here, but with no texture or no domain the next call just
			// checks again.
			if ( ti == null || getDomain() == null )
				d_icon = null;
			else {
				Texture tex = TextureInfo.getTexture( ti, getDomain().getTextureDB() );
	
				assert tex != null;
	
				BufferedImage fullimage = tex.getBufferedImage();
				// Returns null without caching, so the next call tries again.
				if ( fullimage == null )
					return null;
				else {
					BufferedImage iconImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
					Graphics2D g2d = iconImage.createGraphics();
					AffineTransform xform = new AffineTransform();
					// Leaves a 1-pixel margin. For a 34x34 icon and a 64x64 texture, the scale is
					// (34-2)/64 = 0.5, so the texture covers pixels 1 to 33.
					xform.translate( 1, 1 );
					xform.scale( (double)(width-2) / fullimage.getWidth(), (double)(height-2) / fullimage.getHeight() );
					g2d.setRenderingHint( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );
					g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
					// Alpha 0, so the margin stays fully transparent.
					g2d.setColor( new Color(0,0,0,0) );
					g2d.fillRect( 0, 0, width, height );
					g2d.drawImage( fullimage, xform, new ImageObserver() {
									public boolean imageUpdate(java.awt.Image img,
															   int infoflags,
															   int x,
															   int y,
															   int width,
															   int height) {
				
										return true;
									}
								   });
	
					g2d.dispose();
					d_icon = new ImageIcon( iconImage );
				}
			}
		}
		return d_icon;
	}
	
	public boolean isPredefined() {
		
		// Matches the name against every PredefSurf constant name, so any surface with such a name
		// counts as predefined.
		for ( PredefSurf surf : PredefSurf.values() )
			if ( surf.name().equals( getName() ) )
				return true;
		
		return false;
	}
	
	public String toString() {
		return "Surface: " + getName() + " (" + d_fyi + ")";
	}
	@Override
	public boolean invokesMixFrac() {
		// Delegates to the surface description, which must be non-null.
		return d_surfDesc.invokesMixFrac();
	}

}
