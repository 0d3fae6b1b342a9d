package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

//
//   A scene that acts as a window that all layered scenes can be
//   rendered in.
//
//
public class RenderWindow extends ConcreteRenderSurface
{
    private static final long serialVersionUID = 3143271052495260201L;

    /**
     * Capability values are bit flags and can be combined with OR.
     */
    public static final int CAP_FAST_DEPTH_READS = 1;
    public static final int CAP_FAST_COLOR_READS = 2;

    public static final int CAP_FAST_VERTEX_BUFFERS = 4;
    public static final int CAP_FAST_SHADERS = 8;

    public static final int ALL_CAPS = CAP_FAST_DEPTH_READS | CAP_FAST_COLOR_READS |
        CAP_FAST_VERTEX_BUFFERS | CAP_FAST_SHADERS;

    private static final int method_getPrimaryDisplayAdapterInfo = 0;


    private IRenderSurface d_sharingSurface = null;
    

    public RenderWindow()
    {
        this(null);
    }
    
    public Class resolveNativeClass() {
        return RenderWindow.class;
    }

    public RenderWindow(IRenderSurface sharingSurface)
    {
        d_sharingSurface = sharingSurface;
    }
    
    public IRenderSurface getSharingSurface() {
        return d_sharingSurface;
    }

    /**
     * Set what surface should be used to share resources with
     * the context associated with this window.  This method only
     * has an effect before the native surface is created.
     */
    public void setSharingSurface(IRenderSurface sharingSurf) {
        d_sharingSurface = sharingSurf;
    }
	 
	 
    /**
     * Structure with results of querying primary adapter info.
     */
    public static class DeviceInfo
    {
        public final String name;
        public final String desc;
        public final String id;
        public final String key;

        public DeviceInfo(String name, String desc, String id, String key)
        {
            this.name = name;
            this.desc = desc;
            this.id = id;
            this.key = key;
        }
    }
    
    
    /**
     * Return a descriptor of the primary display device info.
     */
    public static DeviceInfo getPrimaryDisplayAdapterInfo()
    {
    	  // The write buffer is held until all four strings are read, so no other native call can
    	  // interleave with the reply.
    	  Native.manager.lockWriteBuffer();
    	  
        Native.manager.execStaticMethod(RenderWindow.class, 
           method_getPrimaryDisplayAdapterInfo);
        Native.manager.flush();
        
        // Java evaluates arguments left to right, so the strings are read in the order name, desc,
        // id, key.
        DeviceInfo di = new DeviceInfo(Native.manager.readString(),
            Native.manager.readString(), Native.manager.readString(),
            Native.manager.readString());
        
        Native.manager.unlockWriteBuffer();
        
        return di;
    }

    /**
     * Return the capabilities supported by the primary display adapter for
     * all the specified capabilities.
     *
     * @param tests mask of capabilities to query
     */
    public static int testCapabilities(int tests)
    {
        int result = 0;

        final DeviceInfo di = getPrimaryDisplayAdapterInfo();

        String desc = di.desc.toLowerCase();
        // The lower-cased description is split on non-word characters into whole-word tokens.
        Set<String> tokens = new HashSet<String>(Arrays.asList(desc.split("\\W")));

        // Adapters of this vendor report every requested capability.
        if (tokens.contains("nvidia")) {
            result = tests;
        } else if (tokens.contains("ati")) {
            // Adapters of this vendor report every requested capability except fast depth reads.
            // Any other adapter reports none.
            result = tests & ~CAP_FAST_DEPTH_READS;
        }

        return result;
    }

}
