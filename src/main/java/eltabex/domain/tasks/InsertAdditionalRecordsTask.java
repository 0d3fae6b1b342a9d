package eltabex.domain.tasks;

import eltabex.PyroMod;

import thunderheadeng.util.AUndoableTask;

/**
 * Appends FDS records that could not be turned into model objects (for example the unprocessed
 * records of pasted data) to the model's unprocessed records. Undo restores the previous text.
 */
public class InsertAdditionalRecordsTask extends AUndoableTask {
    private final PyroMod d_mediator;
    private final String d_records;
    private String d_oldRecords;

    public InsertAdditionalRecordsTask(PyroMod med, String records) {
        d_mediator = med;
        d_records = records;
    }

    @Override
    public void run() {
        // The old text is saved even when nothing is added, and undo makes the same test, so
        // undoing a no-op changes nothing.
        d_oldRecords = d_mediator.getUnprocessedRecords();
        // Nothing to add leaves the model untouched, so no change event is posted.
        if (d_records == null || d_records.trim().isEmpty())
            return;

        String oldRecords = (d_oldRecords == null) ? "" : d_oldRecords;
        // The added records start on a line of their own.
        String sep = (oldRecords.isEmpty() || oldRecords.endsWith("\n")) ? "" : "\n";
        d_mediator.setUnprocessedRecords(oldRecords + sep + d_records);
    }

    @Override
    public void undo() {
        if (d_records == null || d_records.trim().isEmpty())
            return;
        // Restores the exact previous text, null included.
        d_mediator.setUnprocessedRecords(d_oldRecords);
    }
}
