package eltabex.legacy_2012_1.legacy.v31.geom;

/**
 * Class representing a quadrangle.
 */
public class Quad extends Polygon
{
    static final long serialVersionUID = 1L;

}

// kate: indent-width 4;
