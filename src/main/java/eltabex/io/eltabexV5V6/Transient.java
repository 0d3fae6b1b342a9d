/*
 * Each nested class passes the fixed name "Transient" to its parent constructor, giving a named
 * material or surface object that can be created with no arguments.
 */
package eltabex.io.eltabexV5V6;

//----------------------------------------------------------------------------

/***************************************************************
 * Transient placeholder material and surface that should be
 * replaced by a real material or surface.
 * ***************************************************************/
public class Transient
{
    public static class Material extends eltabex.domain.boundcond.mat.Material
    {
        /**
         * Fixed serial version, so serialized instances stay readable.
         */
        private static final long serialVersionUID = -7127517739029024026L;

        public Material()
        {
            super("Transient");
        }
    }

    public static class Surface extends eltabex.domain.boundcond.surf.Surface
    {
        private static final long serialVersionUID = -2128464707664200230L;
        public Surface()
        {
            super("Transient");
        }
    }
}

//----------------------------------------------------------------------------
