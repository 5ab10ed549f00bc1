/*
 * Stages incoming image files in a table, probes each one in the background, lets the user review
 * and tag them, and imports the included rows as one batch. Files, folders, links, clipboard
 * contents and in-memory pictures all end in stage, which adds a row, raises the probing count and
 * starts a probe. finishProbe lowers the count and, once it reaches zero, marks copies within the
 * batch. The Import button stays disabled while a probe is out, while an import runs, or when no
 * row is included. runImport first settles rows already in the library through resolveDuplicates,
 * then runs the batch with a new cancel flag, shows progress, and keeps only the rows that failed.
 */
package com.callera.ui.imports;

import com.callera.config.AppConfig;
import com.callera.config.ConfigStore;
import com.callera.library.ImportService;
import com.callera.library.IncomingImages;
import com.callera.library.LibraryService;
import com.callera.model.DuplicateAction;
import com.callera.model.ImageRecord;
import com.callera.model.ImportCandidate;
import com.callera.model.ImportStatus;
import com.callera.model.Tag;
import com.callera.ui.common.AsyncTask;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.Refreshable;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.EmptyState;
import com.callera.ui.components.FormRow;
import com.callera.ui.components.Page;
import com.callera.ui.components.Spacer;
import com.callera.ui.tags.TagPicker;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * Brings images into the library: files, folders, links and pasted or dropped pictures are
 * staged in a table, probed, reviewed, tagged, and then imported in one batch.
 */
public class ImportView extends Page implements Refreshable {

    private final LibraryService library;
    private final AppConfig config;
    private final StagingTable table;
    /**
     * Whether it is enabled is decided in updateImportButton alone.
     */
    private final AppButton importButton = AppButton.primary("Import", this::runImport).icon("import");
    private final Label batchTagsLabel = new Label();
    private final CheckBox moveFiles = new CheckBox("Move files instead of copying");
    private final HBox progressRow;
    private final ProgressBar progress = new ProgressBar(0);

    /** Tags given to every file of the next import. */
    private Set<Integer> batchTags = Set.of();
    /** Staged files whose probe hasn't come back yet; importing waits for them. */
    private int probing;
    /**
     * True from the start of runImport until endImport runs, keeping the Import button disabled.
     */
    private boolean importing;
    /**
     * Replaced for each import; the Cancel button sets whichever flag is current when it is
     * clicked.
     */
    private AtomicBoolean cancel = new AtomicBoolean();

    public ImportView(LibraryService library, ConfigStore configStore, AppConfig config) {
        super("Import");
        this.library = library;
        this.config = config;
        getStyleClass().add("import-view");
        setSubtitle("Drop files, folders or images from a browser anywhere in the window, "
                + "paste with Ctrl+V, or add them here.");
        setActions(
                AppButton.secondary("Add files…", this::addFiles).icon("plus"),
                AppButton.secondary("Add folder…", this::addFolder).icon("plus"),
                AppButton.secondary("From link…", () -> Dialogs.prompt("Import from a link",
                        "Image address", "").ifPresent(this::stageLink)),
                importButton);

        // Rows show tag ids by name, and an id with no matching tag shows "?".
        table = new StagingTable(id -> library.tags().get(id).map(Tag::name).orElse("?"));
        table.setPlaceholder(new EmptyState("Nothing to import yet",
                "Drop images or folders onto the window, paste with Ctrl+V, or use Add files…, "
                        + "Add folder… or From link… above. You can check the list before importing."));
        table.setOnMouseClicked(e -> {
            // A double-click on a selected row opens the preview at that row.
            if (e.getClickCount() == 2 && table.getSelectionModel().getSelectedItem() != null) {
                preview();
            }
        });
        // Any change to the staged list, whether adding, removing or clearing, re-evaluates the
        // Import button.
        table.candidates().addListener((ListChangeListener<ImportCandidate>) c -> updateImportButton());
        VBox.setVgrow(table, Priority.ALWAYS);

        CheckBox skipDuplicates = new CheckBox("Skip files already in the library without asking");
        skipDuplicates.setSelected(config.skipDuplicatesOnImport);
        skipDuplicates.setOnAction(e -> {
            // Each option is written into the shared config and saved right away; tryRun reports a
            // failed save under the given title.
            config.skipDuplicatesOnImport = skipDuplicates.isSelected();
            Dialogs.tryRun(() -> configStore.save(config), "Could not save the settings");
        });
        CheckBox linkInNotes = new CheckBox("Also put an image's link in its notes");
        linkInNotes.setSelected(config.linkInNotes);
        linkInNotes.setOnAction(e -> {
            config.linkInNotes = linkInNotes.isSelected();
            Dialogs.tryRun(() -> configStore.save(config), "Could not save the settings");
        });

        Slider thumbSize = new Slider(StagingTable.MIN_THUMB_SIZE, StagingTable.MAX_THUMB_SIZE,
                StagingTable.DEFAULT_THUMB_SIZE);
        // The slider's value is cut to an int before the table's thumbnails are resized.
        thumbSize.valueProperty().addListener((o, was, now) -> table.setThumbnailSize(now.intValue()));
        updateBatchTagsLabel();

        // Hidden and unmanaged until an import starts.
        progressRow = new HBox(12, new Label("Importing…"), progress,
                AppButton.secondary("Cancel", () -> cancel.set(true)));
        progressRow.setAlignment(Pos.CENTER_LEFT);
        progressRow.setVisible(false);
        progressRow.setManaged(false);

        HBox listTools = new HBox(8,
                AppButton.ghost("Preview", this::preview),
                AppButton.ghost("Tags for selected…", this::editSelectedTags).icon("tag"),
                AppButton.ghost("Clear list", () -> table.candidates().clear()),
                new Spacer(), new Label("Thumbnails"), thumbSize);
        listTools.setAlignment(Pos.CENTER_LEFT);

        VBox body = new VBox(12,
                new FormRow("Tags for the whole import", batchTagsLabel,
                        AppButton.secondary("Choose…", this::chooseBatchTags).icon("tag")),
                new FormRow("Options", skipDuplicates, linkInNotes, moveFiles),
                listTools, table, progressRow);
        setBody(body);
        updateImportButton();
    }

    /** Keeps the staged list; refreshes the tag names, which may have changed elsewhere. */
    @Override
    public void onShown() {
        // Redrawing the rows resolves the tag names again.
        table.refresh();
        updateBatchTagsLabel();
    }

    // ── Staging ─────────────────────────────────────────────────────────────

    /** Stages files as given and the supported images inside folders, walked recursively. */
    public void stagePaths(List<Path> paths) {
        // The folder walk runs off the FX thread; the files it finds are staged one by one back on
        // the FX thread.
        AsyncTask.runIo(() -> {
            List<Path> files = new ArrayList<>();
            for (Path path : paths) {
                if (Files.isDirectory(path)) {
                    try (Stream<Path> walk = Files.walk(path)) {
                        // Only regular files of a supported type are taken from folders, sorted by
                        // path so the rows come in a steady order. Paths given directly are staged
                        // without this check and left for the probe to judge.
                        walk.filter(Files::isRegularFile).filter(ImportService::isSupported)
                                .sorted().forEach(files::add);
                    } catch (IOException e) {
                        // Wrapped so the exception can leave the lambda; messageOf unwraps it
                        // again for the dialog.
                        throw new UncheckedIOException(e);
                    }
                } else {
                    files.add(path);
                }
            }
            return files;
        }, files -> files.forEach(this::stage),
                err -> Dialogs.error("Could not read the folder", messageOf(err)));
    }

    /** Downloads (or decodes a data: link) and stages the image; the link becomes its credit. */
    public void stageLink(String link) {
        AsyncTask.runIo(() -> {
            try {
                return IncomingImages.download(link);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, file -> {
            // stage returns the new row, so the credit and the notes can be set on it here.
            ImportCandidate candidate = stage(file);
            // A data: link names no place the image came from.
            if (!link.strip().toLowerCase(Locale.ROOT).startsWith("data:")) {
                candidate.setCredit(link.strip());
                if (config.linkInNotes) {
                    candidate.setNotes(link.strip());
                }
            }
        }, err -> Dialogs.error("Could not import the link", messageOf(err)));
    }

    /** Saves a dropped or pasted picture as a PNG and stages it. */
    public void stageImage(Image image, String baseName) {
        // The picture is turned into a bitmap on the calling thread, and only the bitmap is handed
        // to the background task.
        var bitmap = SwingFXUtils.fromFXImage(image, null);
        AsyncTask.runIo(() -> {
            try {
                return IncomingImages.savePng(bitmap, baseName);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, this::stage, err -> Dialogs.error("Could not import the image", messageOf(err)));
    }

    /** Stages what the clipboard holds: files, else an image link, else image data. */
    public void stageClipboard() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        // Files win over a URL, a URL over a text link, and a link over raw image data; a
        // clipboard with none of these stages nothing.
        if (clipboard.hasFiles()) {
            stagePaths(clipboard.getFiles().stream().map(File::toPath).toList());
        } else if (clipboard.hasUrl() && IncomingImages.isImageLink(clipboard.getUrl())) {
            stageLink(clipboard.getUrl());
        } else if (clipboard.hasString() && IncomingImages.isImageLink(clipboard.getString())) {
            stageLink(clipboard.getString());
        } else if (clipboard.hasImage()) {
            stageImage(clipboard.getImage(), null);
        }
    }

    /** Adds a row for the file and probes it off the FX thread. */
    private ImportCandidate stage(Path file) {
        ImportCandidate candidate = new ImportCandidate(file);
        table.candidates().add(candidate);
        // Raised before the probe starts; success and failure each lower it once, in finishProbe.
        probing++;
        updateImportButton();
        AsyncTask.runDb(() -> library.importService().probe(file, library.images()), outcome -> {
            candidate.applyProbe(outcome);
            finishProbe();
        }, err -> {
            // A failed probe leaves the row in the list, marked unreadable with the reason.
            candidate.setStatus(ImportStatus.UNREADABLE, messageOf(err));
            finishProbe();
        });
        return candidate;
    }

    private void finishProbe() {
        probing--;
        // Copies within the batch can only be told apart once every hash is known.
        if (probing == 0) {
            // If three files are staged together, the batch check runs once, when the third probe
            // returns; staging another file later runs it again when that probe finishes.
            library.importService().markBatchDuplicates(table.candidates());
        }
        // Dimensions and size are plain fields, so the rows are redrawn to show them.
        table.refresh();
        updateImportButton();
    }

    private void updateImportButton() {
        // For example, two rows with one still probing keep the button disabled until that probe
        // returns and at least one row is included.
        importButton.setDisable(importing || probing > 0
                || table.candidates().stream().noneMatch(ImportCandidate::isIncluded));
    }

    private void addFiles() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Add images");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Images",
                        "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp", "*.webp"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        // Null when the dialog is closed without choosing anything.
        List<File> files = chooser.showOpenMultipleDialog(getScene().getWindow());
        if (files != null) {
            stagePaths(files.stream().map(File::toPath).toList());
        }
    }

    private void addFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Add a folder of images");
        File folder = chooser.showDialog(getScene().getWindow());
        if (folder != null) {
            stagePaths(List.of(folder.toPath()));
        }
    }

    // ── Reviewing and tagging ───────────────────────────────────────────────

    private void preview() {
        if (table.candidates().isEmpty()) {
            return;
        }
        // With no row selected the index is -1, so the preview starts at the first row.
        int start = Math.max(0, table.getSelectionModel().getSelectedIndex());
        PreviewDialog.show(table.candidates(), start,
                shown -> table.getSelectionModel().clearAndSelect(table.candidates().indexOf(shown)),
                this::editFileTags);
    }

    private void editFileTags(ImportCandidate candidate) {
        pickTags(List.of(candidate));
    }

    private void editSelectedTags() {
        // Copied so that later changes to the selection do not affect the picked rows.
        pickTags(List.copyOf(table.getSelectionModel().getSelectedItems()));
    }

    /** Sets the files' own tags, starting from those of the first. */
    private void pickTags(List<ImportCandidate> candidates) {
        if (candidates.isEmpty()) {
            return;
        }
        // The picker starts from the first file's tags, and its result replaces each file's tags
        // rather than adding to them: files holding {1} and {2}, when {3} is picked, both end up
        // with {3}.
        TagPicker.pickMany(library, Set.copyOf(candidates.get(0).tagOverrides())).ifPresent(ids -> {
            for (ImportCandidate c : candidates) {
                c.tagOverrides().clear();
                c.tagOverrides().addAll(ids);
            }
            table.refresh();
        });
    }

    private void chooseBatchTags() {
        TagPicker.pickMany(library, batchTags).ifPresent(ids -> {
            batchTags = Set.copyOf(ids);
            updateBatchTagsLabel();
        });
    }

    private void updateBatchTagsLabel() {
        // Ids whose tag no longer exists are left out, and the names are sorted; an empty result
        // shows "None".
        String names = batchTags.stream().map(id -> library.tags().get(id).map(Tag::name).orElse(null))
                .filter(name -> name != null).sorted().collect(Collectors.joining(", "));
        batchTagsLabel.setText(names.isEmpty() ? "None" : names);
    }

    // ── Importing ───────────────────────────────────────────────────────────

    private void runImport() {
        // A snapshot of the rows; the removal afterwards checks against it, so rows staged during
        // the import stay.
        List<ImportCandidate> batch = List.copyOf(table.candidates());
        // The duplicate decisions come before any change to the UI, so a cancel here leaves the
        // view untouched.
        if (!resolveDuplicates(batch)) {
            return;
        }
        importing = true;
        cancel = new AtomicBoolean();
        // The task holds this local reference, so later replacement of the cancel field does not
        // reach a running import.
        AtomicBoolean cancelFlag = cancel;
        progress.setProgress(0);
        progressRow.setVisible(true);
        progressRow.setManaged(true);
        updateImportButton();
        // Read on the FX thread before the background work begins.
        boolean move = moveFiles.isSelected();
        AsyncTask.runDb(() -> library.importService().importBatch(batch, batchTags, move,
                        library.images(), cancelFlag,
                        i -> Platform.runLater(() -> progress.setProgress((i + 1.0) / batch.size()))),
                result -> {
                    // The progress row and the button are reset before any dialog, on every
                    // outcome.
                    endImport();
                    if (result.cancelled()) {
                        Dialogs.info("Import cancelled", "Nothing was imported.");
                        return;
                    }
                    // Failed rows stay, marked, so they can be tried again; the rest are done.
                    result.failures().forEach(ImportCandidate::markFailed);
                    // Failures are keyed by row; a row is removed only if it was part of this
                    // batch and is not among them.
                    table.candidates().removeIf(c -> batch.contains(c) && !result.failures().containsKey(c));
                    Dialogs.info("Import finished", summary(result));
                },
                err -> {
                    endImport();
                    Dialogs.error("Import failed", messageOf(err));
                });
    }

    private void endImport() {
        importing = false;
        progressRow.setVisible(false);
        progressRow.setManaged(false);
        updateImportButton();
    }

    /**
     * Decides what happens to each included file already in the library. False when the user
     * cancels, which cancels the import.
     */
    private boolean resolveDuplicates(List<ImportCandidate> batch) {
        // Only included rows that the probe found already in the library are asked about.
        List<ImportCandidate> duplicates = batch.stream()
                .filter(c -> c.isIncluded() && c.getStatus() == ImportStatus.ALREADY_IN_LIBRARY).toList();
        DuplicateAction forRest = null;
        for (int i = 0; i < duplicates.size(); i++) {
            ImportCandidate candidate = duplicates.get(i);
            // With the skip option on, every duplicate is skipped without asking; after an "apply
            // to the rest" choice, each remaining duplicate gets that action.
            if (forRest != null || config.skipDuplicatesOnImport) {
                candidate.setDuplicateAction(forRest != null ? forRest : DuplicateAction.SKIP);
                continue;
            }
            // The stored image is looked up again so the dialog can show it next to the new file.
            Optional<ImageRecord> existing = library.images().findByHash(candidate.getHash());
            if (existing.isEmpty()) {
                continue;   // gone since the probe; the import skips it
            }
            Optional<DuplicateDialog.Choice> choice =
                    DuplicateDialog.ask(library, candidate, existing.get(), duplicates.size() - i - 1);
            if (choice.isEmpty()) {
                // Closing the dialog without a choice stops the whole import; actions already set
                // on earlier rows stay set.
                return false;
            }
            candidate.setDuplicateAction(choice.get().action());
            if (choice.get().applyToRest()) {
                forRest = choice.get().action();
            }
        }
        return true;
    }

    /**
     * For example, 3 imported and 1 skipped gives "3 imported, 1 skipped."; all zeros give
     * "Nothing was imported."
     */
    private static String summary(ImportService.ImportResult result) {
        List<String> parts = new ArrayList<>();
        if (result.imported() > 0) parts.add(result.imported() + " imported");
        if (result.updated() > 0) parts.add(result.updated() + " updated");
        if (result.overwritten() > 0) parts.add(result.overwritten() + " overwritten");
        if (result.skipped() > 0) parts.add(result.skipped() + " skipped");
        if (result.failed() > 0) parts.add(result.failed() + " failed (still listed, with the reason)");
        return parts.isEmpty() ? "Nothing was imported." : String.join(", ", parts) + ".";
    }

    /** The message of the exception behind a background failure. */
    private static String messageOf(Throwable error) {
        // An IO failure wrapped in UncheckedIOException is reported with the message of the
        // IOException inside it.
        Throwable cause = error instanceof UncheckedIOException && error.getCause() != null
                ? error.getCause() : error;
        return cause.getMessage();
    }
}
