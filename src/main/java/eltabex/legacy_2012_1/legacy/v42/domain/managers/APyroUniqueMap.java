/*
 * An APyroMap whose keys are strings, with no fields or behavior of its own.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.managers;

import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * 文字列をキーとするMapマネージャ
 */
public abstract class APyroUniqueMap<T extends IPyroObject> extends APyroMap<String, T>
{

    static final long serialVersionUID = 1L;
}
