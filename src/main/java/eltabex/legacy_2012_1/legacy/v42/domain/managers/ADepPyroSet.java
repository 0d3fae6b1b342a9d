/*
 * An APyroSet subtype that adds no fields or behavior of its own.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.managers;

import eltabex.legacy_2012_1.domain.IPyroObject;

public abstract class ADepPyroSet<T extends IPyroObject> extends APyroSet<T>
{

    static final long serialVersionUID = 1L;
    
}
