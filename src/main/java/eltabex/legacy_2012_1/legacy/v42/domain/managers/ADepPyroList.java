/*
 * Adds nothing to APyroList but narrows the element type to named objects.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.managers;

import eltabex.legacy_2012_1.domain.INamed;

/**
 * 名前付きオブジェクトに対する配列マネージャ
 */
public abstract class ADepPyroList<T extends INamed> extends APyroList<T>
{

    private static final long serialVersionUID = -6808078685594870101L;
}
