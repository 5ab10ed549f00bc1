package com.callera.model;

import com.callera.library.ImportService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * One file selected for import, carrying the user's per-item decisions. Status, reason
 * and the included flag are JavaFX properties so UI controls can bind to them.
 */
public class ImportCandidate {

    private final Path sourcePath;
    private final SimpleObjectProperty<ImportStatus> status =
            new SimpleObjectProperty<>();
    private final SimpleStringProperty reason = new SimpleStringProperty("");
    /**
     * Starts true, but every setStatus resets it, so after a probe only NEW items stay included.
     */
    private final SimpleBooleanProperty included = new SimpleBooleanProperty(true);

    private String hash;
    private int width;
    private int height;
    private long byteSize;

    // Per-item tag overrides.
    private final List<Integer> tagOverrides = new ArrayList<>();

    /**
     * UPDATE applies until a caller picks another action.
     */
    private DuplicateAction duplicateAction = DuplicateAction.UPDATE;

    private String credit;
    private String notes;

    public ImportCandidate(Path sourcePath) {
        this.sourcePath = sourcePath;
        // Set directly rather than through setStatus, so included stays true and reason stays "".
        this.status.set(ImportStatus.NEW);
    }

    public Path sourcePath() { return sourcePath; }

    public String fileName() { return sourcePath.getFileName().toString(); }

    public SimpleObjectProperty<ImportStatus> statusProperty() { return status; }

    public SimpleStringProperty reasonProperty() { return reason; }

    public SimpleBooleanProperty includedProperty() { return included; }

    public boolean isIncluded() { return included.get(); }

    /** True when the file is new or already in the library. */
    public boolean isIncludable() {
        // DUPLICATE_IN_BATCH and UNREADABLE are never includable. ALREADY_IN_LIBRARY is includable
        // but starts excluded.
        return getStatus() == ImportStatus.NEW || getStatus() == ImportStatus.ALREADY_IN_LIBRARY;
    }

    // Plain accessors mirroring the properties, so non-UI code can use ordinary
    // getters rather than reaching into the JavaFX property API.
    public ImportStatus getStatus() { return status.get(); }

    /** Set the status, its reason, and whether the item starts included in the import. */
    public void setStatus(ImportStatus newStatus, String resultReason) {
        status.set(newStatus);
        reason.set(resultReason == null ? "" : resultReason);
        // Calling this again discards any user toggle of the included flag.
        included.set(newStatus == ImportStatus.NEW);
    }

    /** Record that this item failed mid-import. */
    public void markFailed(String reasonText) {
        // Only the reason changes; status and included are left as they were.
        reason.set("Import failed: " + (reasonText == null ? "unknown error" : reasonText));
    }

    /** Fold a completed probe outcome into this candidate — file identity and the
     *  resulting status go together, so callers describe the outcome, not the parts. */
    public void applyProbe(ImportService.ProbeOutcome outcome) {
        // Hash and dimensions are assigned before setStatus, so status listeners already see the
        // probed values.
        hash = outcome.hash();
        setDimensions(outcome.width(), outcome.height(), outcome.byteSize());
        setStatus(outcome.status(), outcome.reason());
    }

    public String getHash() { return hash; }

    public void setHash(String hash) { this.hash = hash; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public long getByteSize() { return byteSize; }

    public void setDimensions(int w, int h, long bytes) {
        this.width = w;
        this.height = h;
        this.byteSize = bytes;
    }

    public DuplicateAction getDuplicateAction() { return duplicateAction; }

    public void setDuplicateAction(DuplicateAction action) { this.duplicateAction = action; }

    /** Live (mutable) list of per-item tag overrides. */
    public List<Integer> tagOverrides() { return tagOverrides; }

    public String credit() { return credit; }

    public void setCredit(String credit) { this.credit = credit; }

    public String notes() { return notes; }

    public void setNotes(String notes) { this.notes = notes; }

    /** Dimensions rendered as "W x H", or blank if unknown. */
    public String dimensionsText() {
        // A width of 0 means not probed and gives blank. For example, 1920 and 1080 give "1920 x
        // 1080".
        return width > 0 ? width + " x " + height : "";
    }

}
