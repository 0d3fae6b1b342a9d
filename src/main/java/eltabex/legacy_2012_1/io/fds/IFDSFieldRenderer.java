/*
 * Contract for writing one FDS parameter name and value.
 */
package eltabex.legacy_2012_1.io.fds;

import java.io.PrintWriter;

public interface IFDSFieldRenderer {
    void render(PrintWriter out, String paramName, String paramValue);
}
