package eltabex.domain.boundcond.surf;

import java.io.Serializable;

/**
 * The description of what a surface does (burner, blower, layered solid ...). Descriptions are
 * immutable values that compare by content.
 */
public interface ISurfDesc extends Serializable {
}
