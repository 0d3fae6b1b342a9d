/*
 * Lists cloud simulation jobs as one row per job, with a search field that hides rows whose job
 * name fails its filter. Each row links to the job's web view, shows its status, and offers a
 * download button. The button is enabled only for completed or stopped jobs. Pressing it looks up
 * the results and the download metadata on a background pool, then opens the returned URL in the
 * desktop browser. Errors found along the way are reported in one error dialog.
 */
package eltabex.gui;

import static eltabex.Intl.intl;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ForkJoinPool;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

import org.apache.http.HttpException;
import org.json.simple.JSONObject;

import eltabex.gui.actions.CloudFDSUtil;

import thunderheadeng.gui.HTMLLabel;
import thunderheadeng.gui.SearchField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;

public class CloudFDSJobsDlg extends guiDialog {
    /**
     * The list width is shared by the dialog size, each row's maximum size and the search field.
     */
    private static final int TABLE_WIDTH = 400;
    private static final int TABLE_HEIGHT = 500;

    public static class CloudFDSJob {
        public static final String FDS_EXT = ".fds_";

        public final String name;
        public final String folder;
        public final CloudFDSUtil.FDS_FEA_STATUS status;
        public final String viewURL;
        public final long id;

        public CloudFDSJob(String folder, long id, CloudFDSUtil.FDS_FEA_STATUS status) {
            // The display name drops everything from the last FDS_EXT on; for example, folder
            // "office.fds_7" with id 42 gives "office (42)". If the marker is missing or at index
            // 0, the whole folder string is kept.
            int extensionIndex = folder.lastIndexOf(FDS_EXT);
            String modelName = folder;
            if (extensionIndex > 0) {
                modelName = folder.substring(0, extensionIndex);
            }
            this.name = String.format("%s (%d)", modelName, id);
            this.status = status;
            this.id = id;
            this.folder = folder;
            // The web view link is built from the provider URI and the numeric job id.
            this.viewURL = String.format("%s/en/simulation/view/%d", CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA.URI, id);
        }
    }

    private static class CloudFDSJobPanel extends guiPanel {
        public final HTMLLabel nameLbl; 
        public final guiLabel statusLbl;
        public final JButton downloadBtn;

        public final CloudFDSJob job;

        public CloudFDSJobPanel(CloudFDSJob j) {
            job = j;
            this.nameLbl = new HTMLLabel(String.format("<a href=%s/>%s</a>", job.viewURL, job.name));
            this.statusLbl = new guiLabel(job.status.name());
            this.downloadBtn = new JButton(intl("Download..."));

            statusLbl.setOpaque(true);
            // Results can only be downloaded once a job is COMPLETED or STOPPED; rows in any other
            // status keep the button disabled.
            downloadBtn.setEnabled(job.status == CloudFDSUtil.FDS_FEA_STATUS.COMPLETED 
                    || job.status == CloudFDSUtil.FDS_FEA_STATUS.STOPPED);

            downloadBtn.addActionListener(l -> {
                // The HTTP lookups run on the common ForkJoinPool, so the dialog stays responsive
                // while they wait on the network.
                ForkJoinPool.commonPool().execute(() -> {
                    getWaitCursorMgr().beginWaitCursor();
                    downloadBtn.setEnabled(false);
                    try {
                        JSONObject result = CloudFDSUtil.getSimulationResults(job.folder);
                        // A null response is turned into an exception so it reaches the same error
                        // dialog as the other failures.
                        if (result == null) throw new NullPointerException();

                        JSONObject error = (JSONObject) result.get("error");
                        if (error != null) {
                            // json-simple parses JSON integers as Long, so the code and id casts
                            // use Long. An error object is raised as "code - message".
                            long code = (Long) error.get("code");
                            String message = (String) error.get("message");
                            throw new HttpException(code + " - " + message);
                        }

                        // The simulation id from the results response is used to look up the
                        // download metadata, whose url is then opened in the default browser.
                        long id = (Long) result.get("id");
                        JSONObject download = CloudFDSUtil.getDownloadMetadata(id);
                        String url = (String) download.get("url");
                        Desktop.getDesktop().browse(URI.create(url));
                    } catch (Exception e) {
                        guiUtil.showError(this, intl("Error While Downloading Results"), 
                                intl("An error occured while downloading results for " + job.name + "."), e);
                    } finally {
                        // The wait cursor is cleared and the button re-enabled whether or not the
                        // download succeeded.
                        getWaitCursorMgr().endWaitCursor();
                        downloadBtn.setEnabled(true);
                    }
                });
            });

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(nameLbl);
            add(Box.createRigidArea(new Dimension(10, 0)));
            add(statusLbl);
            add(Box.createRigidArea(new Dimension(10, 0)));
            add(downloadBtn);

            setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
            // Capping the row height stops the vertical BoxLayout from stretching a few rows to
            // fill the scroll pane.
            setMaximumSize(new Dimension(TABLE_WIDTH, 25));
        }

        public CloudFDSJob getJob() { return job; }
    }

    public CloudFDSJobsDlg(JFrame owner, ArrayList<CloudFDSJob> jobs) {
        super(owner, intl("Cloud FDS Jobs"), 1);

        guiPanel panel = getDialogPane();
        guiPanel listPanel = new guiPanel();
        JScrollPane scrollPane = new JScrollPane(listPanel);
        SearchField<Component> searchField = new SearchField<>(
                () -> Arrays.stream(listPanel.getComponents()), c -> ((CloudFDSJobPanel)c).getJob().name);
        searchField.addObserver((o, e) -> {
            for (Component c: listPanel.getComponents()) {
                // Filtering hides rows rather than removing them, so clearing the search shows
                // every job again.
                c.setVisible(searchField.getFilter().test(c));
            }
        });
        
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        searchField.setMaximumSize(new Dimension(TABLE_WIDTH, 25));
        searchField.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        
        for (CloudFDSJob job: jobs) {
            listPanel.add(new CloudFDSJobPanel(job));
        }

        panel.add(searchField);
        panel.add(scrollPane);

        setSize(TABLE_WIDTH, TABLE_HEIGHT);
        // Deferred until pending layout work has run, so the list opens scrolled to its first job.
        EventQueue.invokeLater(() -> scrollPane.getVerticalScrollBar().setValue(0));
    }
}
