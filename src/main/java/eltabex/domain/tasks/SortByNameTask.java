/*
 * Reorders a target's children by giving Util.sort to ChangeOrderTask as its reordering function.
 */
package eltabex.domain.tasks;

import eltabex.domain.IPyroObject;
import eltabex.util.Util;

public class SortByNameTask extends ChangeOrderTask {
    public SortByNameTask(IPyroObject target) {
        super(target, children -> Util.sort(children));
    }
}
