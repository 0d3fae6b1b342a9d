package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.domain.IPyroObject;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.IFDSFieldRenderer;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

/** Panel that shows the FDS records produced by rendering a set of
    objects.
*/
public class FDSRecordPreviewPanel extends guiPanel {
    private static final long serialVersionUID = -5113367942772205385L;
    
    private FDSRenderer d_render;
    private FDSRenderProps d_renderProps;
    private String d_oldText;
    private JTextPane d_textPane;
    private boolean d_invalid;
    private Map<String, List<FDSRenderRecord>> d_prevRecs = null;
    
    /** Flag requesting that this panel include all records needed by the
	objects it is displaying.  By default, this panel shows only
	records produced directly by those objects, not their dependencies.
    */
    public boolean d_renderDeps;
    
    private Predicate<FDSRenderRecord> d_recordFilter;
    
    public FDSRecordPreviewPanel(FDSRenderer render) {
        this(render, Filters.acceptAll());
    }
    
    /** Creates a record preview panel to display the rendering of
        objects, given a renderer to use for that rendering.
    */
    public FDSRecordPreviewPanel(FDSRenderer render, Predicate<FDSRenderRecord> recordFilter) {
        super(new BorderLayout());
        d_recordFilter = recordFilter;
        d_render = render;
        d_renderProps = d_render.getProps();
        
        d_textPane = new JTextPane();
        d_textPane.setEditable(false);
        d_textPane.setFont(d_textPane.getFont().deriveFont(10.5F));
	JScrollPane jsp = new JScrollPane(d_textPane);
        d_invalid = false;
        d_oldText = "";
        d_renderDeps = false;
        
        jsp.setBorder(BorderFactory.createEtchedBorder());
        jsp.setPreferredSize(new Dimension(10, 70));
        add(jsp, BorderLayout.CENTER);
    }
    
    /** Sets the new filter for FDS records, displaying only records to
	which the filter returns true.  Records rejected by the filter are
	also left out of difference tracking.
    */
    public void setRecordFilter(Predicate<FDSRenderRecord> filter) {
        d_recordFilter = filter;
    }
    
    /** Selects whether records of dependencies are shown too.
    */
    public void setRenderDeps(boolean flag) {
        d_renderDeps = flag;
    }

    /** Sets the single object to display the records for.
     * 
     * @param obj object to display
     * @param showDiff 
     *                <code>true</code> if difference tracking -- showing what
     *                changed between this object's last set and the current
     *                one -- should be activated for this set
     */
    public void setRecord(IPyroObject obj, boolean showDiff) {
        Collection<? extends IPyroObject> objs = (obj == null)
            ? Collections.emptyList()
            : Arrays.asList(obj);
        setRecord(objs, showDiff);
    }

    /** Sets objects whose records to display.
     * 
     * @param objs collection of objects to display
     * @param showDiff 
     *                <code>true</code> if difference tracking -- showing what
     *                changed between the last set and the current
     *                collection -- should be activated for this set
     */
    public void setRecord(Collection<? extends IPyroObject> objs, boolean showDiff) {
        // A fresh document is built on every call so that the shown one is only replaced once the
        // new text is complete; styles must be added to this document, not to the pane's current
        // one.
        StyledDocument textDoc = 
            (StyledDocument) d_textPane.getEditorKit().createDefaultDocument();
        
        final Style diffStyle = textDoc.addStyle("diff_style", null);
        StyleConstants.setBackground(diffStyle, new Color(0xF0, 0xD8, 0xA8));

        // A null collection clears the pane to an empty document but leaves the previous records
        // in place for the next diff.
        if (objs != null) {
            PrintWriter writer = new PrintWriter(new DocWriter(textDoc));
            FDSRecordCollector recCollector = new FDSRecordCollector(d_renderProps);
            // All dependencies are always rendered into the collector; the choice of which to show
            // is made afterwards.
            d_render.renderObjects(recCollector, objs, Collections.emptyMap());
            
            List<FDSRenderRecord> newRecs;
            if (d_renderDeps) {
                newRecs = recCollector.getRecords().stream()
                    .filter(d_recordFilter) // omit records that shouldn't be shown
                    .collect(Collectors.toList());
            }
            else {
                // Without dependencies, only records keyed by one of the given objects are kept,
                // plus records whose key is null. The contains call uses equals on the collection.
                newRecs = recCollector.getRecordMap()
                    .entrySet().stream()
                    .filter(kvPair -> objs.contains(kvPair.getKey()) || kvPair.getKey() == null)
                    .map(Map.Entry::getValue)
                    .<FDSRenderRecord>flatMap(list -> list.stream())
                    .filter(d_recordFilter) // omit records that shouldn't be shown
                    .collect(Collectors.toList());
            }

            // Groups records by type so the next call can find the single earlier record of the
            // same type, for example the one previous and one current record of a type, but not
            // two of them.
            Map<String, List<FDSRenderRecord>> newRecMap = new HashMap<>();
            for (FDSRenderRecord rec : newRecs) {
                List<FDSRenderRecord> recs = newRecMap.computeIfAbsent(rec.getType(),
                                                                       (t) -> new ArrayList<>());
                recs.add(rec);
            }

            // Identity keys keep two equal records apart, so each gets its own renderer; insertion
            // order keeps highlighting in record order.
            Map<FDSRenderRecord, IFDSFieldRenderer> renderers = new LinkedIdentityHashMap<>();
            if (showDiff && d_prevRecs != null) {
                for (Map.Entry<String, List<FDSRenderRecord>> newEntry : newRecMap.entrySet()) {
                    if (newEntry.getValue().size() != 1) {
                        // diffs are only shown for single records of a type
                        continue;
                    }
                    List<FDSRenderRecord> oldTypeRecs = d_prevRecs.get(newEntry.getKey());
                    if (oldTypeRecs == null || oldTypeRecs.size() != 1) {
                        // no single previous record of this type to compare with
                        continue;
                    }
                    
                    FDSRenderRecord newRec = newEntry.getValue().get(0);
                    FDSRenderRecord oldRec = oldTypeRecs.get(0);
                    FDSRecord.DiffResult diffResult = oldRec.diff(newRec);
                    // A field counts as changed if it is new in the current record or has a
                    // different value; fields present only in the old record are not highlighted
                    // because they are not written.
                    Set<String> changes = new HashSet<>(diffResult.additional);
                    changes.addAll(diffResult.different);
                    
                    renderers.put(newRec, new FieldRenderer(textDoc, changes));
                }
            }
            // The previous records are replaced even when showDiff is false, so the next diff
            // always compares against the last set.
            d_prevRecs = newRecMap;

            for (FDSRenderRecord rec : newRecs) {
                // Single-line output is forced just for this record and then restored, so the
                // shared props of the renderer are left as they were.
                d_renderProps.pushProps();
                d_renderProps.setRenderMultiLine(false);
                rec.renderRecord(writer, d_renderProps,
                                 renderers.getOrDefault(rec, DefaultFieldRenderer.INSTANCE));
                d_renderProps.popProps();
            }

            try {
                String newText = textDoc.getText(0, textDoc.getLength());
                // Unchanged text keeps the current document and its caret and scroll position;
                // highlighting is skipped too, since the same text was already shown.
                if (newText.equals(d_oldText)) {
                    return;
                }
                d_oldText = newText;
            }
            catch (BadLocationException ex) {
                // can't happen
            }

            d_textPane.setDocument(textDoc);

            for (FieldRenderer frenderer : theUtil.filter(renderers.values(), FieldRenderer.class)) {
                // A null entry means the changed field was never written, so there is no range to
                // highlight.
                for (final int[] diffs : frenderer.d_changeIxes.values()) {
                    if (diffs == null) {
                        continue;
                    }
                    
                    // Selecting the written range and applying the style with replace set to true
                    // gives the field the diff background.
                    d_textPane.setCaretPosition(diffs[0]);
                    d_textPane.moveCaretPosition(diffs[1]);
                    d_textPane.setCharacterAttributes(diffStyle, true);
                }
            }

            // Moves the caret back to the top so the view starts at the first record and no
            // selection remains.
            d_textPane.setCaretPosition(0);
        }            
        else {
            d_textPane.setDocument(textDoc);
            d_oldText = "";
        }
    }
    
    /** Field renderer that remembers where the changed fields were written. */
    private static class FieldRenderer implements IFDSFieldRenderer {
        private final Document d_doc;
        private Map<String, int[]> d_changeIxes;
        
        public FieldRenderer(Document doc, Set<String> changesToLookFor) {
            d_doc = doc;
            d_changeIxes = new HashMap<>(changesToLookFor.size());
            for (String str : changesToLookFor) {
                d_changeIxes.put(str, null);
            }
        }

        public void render(PrintWriter writer, String key, String renderString) {
            // Offsets are taken from the document length because DocWriter inserts at the end at
            // once; this relies on the PrintWriter not buffering the append.
            int begin = d_doc.getLength();
            writer.append(renderString);
            int end = d_doc.getLength();
            
            if (d_changeIxes.containsKey(key)) {
                d_changeIxes.put(key, new int[] { begin, end });
            }
        }
    }
    
    /** Writer decorator that writes to the given document. */
    private static class DocWriter extends Writer {
        private final Document d_doc;

        public DocWriter(Document doc) {
            d_doc = doc;
        }

        public int size() {
            return d_doc.getLength();
        }

        public void close() throws IOException {
            // nothing to do
        }

        public void flush() throws IOException {
            // nothing to do
        }

        public void write(char[] cbuf, int off, int len) 
            throws IOException {

            try {
                d_doc.insertString(d_doc.getLength(), new String(cbuf, off, len), null);
            }
            catch (BadLocationException ex) {
                // can't happen
            }
        }
    }
}
