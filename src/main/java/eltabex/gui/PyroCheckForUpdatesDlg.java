/*
 * Builds the update-check dialog on the main frame with the splash icon and a version supplier
 * from the license manager. When the user skips a version, the callback stores two preferences:
 * that updates are skipped, and which version was skipped.
 */
package eltabex.gui;

import java.util.concurrent.CompletableFuture;

import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexLM;

import thunderheadeng.util.VersionUtil;

public class PyroCheckForUpdatesDlg extends VersionUtil.CheckForUpdatesDlg
{
    private static final long serialVersionUID = 7623903220813997016L;

    public PyroCheckForUpdatesDlg(
        EltaBex app,
        boolean isCheckOnStart,
        CompletableFuture<? extends VersionUtil.IVersionSource> versionSource
    ) {
        super(
            app.getMainFrame(), 
            versionSource,
            isCheckOnStart,
            PyroGuiUtil.loadEltaBexIcon("PyroSplash2.jpg"),
            VersionUtil.getVersionSupplier(EltaBexLM.getInstance()),
            "2023.3.1206",
            skipVersion -> {
               // Both preferences are written together so the skip flag never exists without the
               // version it refers to.
               EltaBex.setPref(PyroPrefs.SKIP_UPDATE, true, false);
               EltaBex.setPref(PyroPrefs.SKIP_UPDATE_VERSION, skipVersion, false);
            }
        );
    }
}
