package eltabex.domain.evac;

import eltabex.domain.INamed;

/** Interface for all objects in the evac folder. */
public interface IEvacObj extends INamed {
}
