package com.callera.ui.imports;

import com.callera.model.ImportCandidate;
import com.callera.model.ImportStatus;
import com.callera.ui.common.ImageLoader;
import com.callera.ui.components.AppButton;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

/**
 * The import staging list. Thumbnails load asynchronously per row and are
 * cached per candidate, so the table stays responsive while images decode.
 */
public class StagingTable extends TableView<ImportCandidate> {

    /** Default thumbnail size. */
    public static final int DEFAULT_THUMB_SIZE = 56;

    public static final int MIN_THUMB_SIZE = 40;
    public static final int MAX_THUMB_SIZE = 200;

    /**
     * The extractor makes changes to included, status or reason fire list updates. That refreshes
     * the status column and re-runs syncHeader through the listener added after the columns.
     */
    private final ObservableList<ImportCandidate> candidates = FXCollections.observableArrayList(
            c -> new Observable[]{
                    c.includedProperty(), c.statusProperty(), c.reasonProperty()});

    private final TableColumn<ImportCandidate, ImportCandidate> thumbCol;
    private final CheckBox headerCheckBox = new CheckBox();
    private boolean syncingHeader;

    /** Last row a checkbox was clicked in; the shift-click range endpoint. */
    private int checkAnchor = -1;

    /** Cached per candidate: the image plus the decode size it was rendered
     *  at, so a resize refetches only when it outgrows the cache. */
    private record Thumb(Image image, int decodedSize) {}
    /**
     * Keyed by identity rather than equals(), so two equal candidates still get separate entries.
     */
    private final Map<ImportCandidate, Thumb> thumbnails = new IdentityHashMap<>();
    private final Set<ImportCandidate> loading =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** The ImageView currently showing each candidate's thumbnail; the finished
     *  load can land after its cell has been recycled to another row. */
    private final Map<ImportCandidate, ImageView> shownIn =
            new IdentityHashMap<>();

    private int thumbSize = DEFAULT_THUMB_SIZE;

    private static final int DECODE_STEP = 64;

    public StagingTable(Function<Integer, String> tagName) {
        setItems(candidates);
        // Thumbnail plus 12 px of padding, for example 68 px rows at the default size of 56.
        setFixedCellSize(thumbSize + 12);
        setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // "Include" column with a header checkbox toggling every include box.
        TableColumn<ImportCandidate, ImportCandidate> includeCol = new TableColumn<>("");
        headerCheckBox.setOnAction(e -> {
            if (syncingHeader) return;
            // Checks every includable row unless all of them are already checked, so a partly
            // checked list becomes fully checked.
            setIncluded(candidates, !allIncludableChecked());
        });
        headerCheckBox.setTooltip(new Tooltip("Toggle all"));
        includeCol.setGraphic(headerCheckBox);
        includeCol.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue()));
        includeCol.setCellFactory(col -> new TableCell<>() {
            // one CheckBox per cell, rebound as the cell is recycled.
            private final CheckBox checkBox = new CheckBox();
            private ImportCandidate bound;
            {
                checkBox.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                    int index = getIndex();
                    // JavaFX arms a button only on a press without Shift, so a shift-click leaves
                    // the box as it was: the range takes the value the box would toggle to. The
                    // anchor may point past the end after rows were removed. In that case, or
                    // when clicking the anchor row itself, the range is this row alone.
                    if (e.isShiftDown()) {
                        int anchor = checkAnchor >= 0 && checkAnchor < getItems().size()
                                ? checkAnchor : index;
                        int from = Math.min(anchor, index);
                        int to = Math.max(anchor, index);
                        setIncluded(List.copyOf(getItems().subList(from, to + 1)),
                                !checkBox.isSelected());
                    }
                    // Every click, including a shift-click, becomes the next anchor.
                    checkAnchor = index;
                });
            }
            @Override protected void updateItem(ImportCandidate c, boolean empty) {
                super.updateItem(c, empty);
                // Without unbinding, a recycled cell's checkbox would stay tied to its previous
                // candidate and toggle both rows.
                if (bound != null) {
                    checkBox.selectedProperty().unbindBidirectional(bound.includedProperty());
                    bound = null;
                }
                if (empty || c == null) { setGraphic(null); return; }
                // Non-includable rows still show their box, but it is disabled.
                checkBox.setDisable(!c.isIncludable());
                checkBox.selectedProperty().bindBidirectional(c.includedProperty());
                bound = c;
                setGraphic(checkBox);
            }
        });
        includeCol.setPrefWidth(76);
        includeCol.setSortable(false);

        // thumbnails are cached per candidate, since the table recycles cells.
        thumbCol = new TableColumn<>("");
        thumbCol.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue()));
        thumbCol.setCellFactory(col -> new TableCell<>() {
            private final ImageView imageView = new ImageView();
            private ImportCandidate shown;
            @Override protected void updateItem(ImportCandidate c, boolean empty) {
                super.updateItem(c, empty);
                // The mapping is dropped only if it still points at this view. Another cell may
                // already have taken over this candidate.
                if (shown != null && shownIn.get(shown) == imageView) shownIn.remove(shown);
                shown = null;
                if (empty || c == null) { setGraphic(null); return; }
                shown = c;
                shownIn.put(c, imageView);
                imageView.setFitWidth(thumbSize);
                imageView.setFitHeight(thumbSize);
                imageView.setPreserveRatio(true);
                Thumb cached = thumbnails.get(c);
                imageView.setImage(cached == null ? null : cached.image());
                // A reload is needed when nothing is cached, or when the cached decode is smaller
                // than the current display size.
                if (cached == null || cached.decodedSize() < thumbSize) loadThumbnail(c);
                setGraphic(imageView);
            }
        });
        thumbCol.setPrefWidth(thumbSize + 20);
        candidates.addListener((ListChangeListener<ImportCandidate>) ch -> {
            // Removing a row drops its cache entry and its in-flight marker. A decode that later
            // finishes for it is discarded in finishThumbnail.
            while (ch.next()) ch.getRemoved().forEach(c -> {
                thumbnails.remove(c);
                loading.remove(c);
            });
        });
        thumbCol.setSortable(false);

        TableColumn<ImportCandidate, String> nameCol = new TableColumn<>("File");
        nameCol.setCellValueFactory(cd -> new ReadOnlyStringWrapper(cd.getValue().fileName()));
        nameCol.setPrefWidth(260);

        TableColumn<ImportCandidate, String> dimCol = new TableColumn<>("Dimensions");
        dimCol.setCellValueFactory(cd -> new ReadOnlyStringWrapper(cd.getValue().dimensionsText()));

        TableColumn<ImportCandidate, String> sizeCol = new TableColumn<>("Size");
        sizeCol.setCellValueFactory(cd -> new ReadOnlyStringWrapper(
                humanSize(cd.getValue().getByteSize())));

        TableColumn<ImportCandidate, String> tagsCol = new TableColumn<>("Tags");
        tagsCol.setCellValueFactory(cd -> new ReadOnlyStringWrapper(
                cd.getValue().tagOverrides().stream().map(tagName)
                        .collect(Collectors.joining(", "))));
        tagsCol.setPrefWidth(220);
        tagsCol.setSortable(false);

        TableColumn<ImportCandidate, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(cd -> {
            ImportCandidate c = cd.getValue();
            String text = statusLabel(c.getStatus());
            String reason = c.reasonProperty().get();
            return new ReadOnlyStringWrapper(
                    reason == null || reason.isBlank() ? text : text + " (" + reason + ")");
        });
        statusCol.setPrefWidth(260);

        TableColumn<ImportCandidate, ImportCandidate> removeCol = new TableColumn<>("");
        removeCol.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue()));
        removeCol.setCellFactory(col -> new TableCell<>() {
            private final AppButton removeButton = AppButton.icon("close", "Remove", null);
            @Override protected void updateItem(ImportCandidate c, boolean empty) {
                super.updateItem(c, empty);
                if (empty || c == null) { setGraphic(null); return; }
                // The handler is reassigned on every update so a recycled button removes its
                // current row, not an earlier one.
                removeButton.setOnAction(e -> candidates.remove(c));
                setGraphic(removeButton);
            }
        });
        removeCol.setSortable(false);

        getColumns().addAll(List.of(includeCol, thumbCol, nameCol, dimCol, sizeCol, tagsCol, statusCol, removeCol));

        candidates.addListener((ListChangeListener<ImportCandidate>) ch -> syncHeader());
        syncHeader();

        // space includes/excludes the selection, not the focused row.
        addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // With an empty selection, space keeps its default table behaviour.
            if (e.getCode() == KeyCode.SPACE && !getSelectionModel().isEmpty()) {
                List<ImportCandidate> selected = List.copyOf(getSelectionModel().getSelectedItems());
                // any unchecked includable row means "check them all".
                boolean anyUnchecked = selected.stream()
                        .anyMatch(c -> c.isIncludable() && !c.isIncluded());
                // If every selected includable row is already checked, they all get unchecked.
                setIncluded(selected, anyUnchecked);
                e.consume();
            }
        });
    }

    /** Resizes the thumbnails, clamped to the min/max size; the table is refreshed. */
    public void setThumbnailSize(int size) {
        // Out-of-range sizes are clamped, for example 300 becomes 200 and 10 becomes 40.
        size = Math.max(MIN_THUMB_SIZE, Math.min(MAX_THUMB_SIZE, size));
        if (size == thumbSize) return;
        thumbSize = size;
        setFixedCellSize(thumbSize + 12);
        thumbCol.setPrefWidth(thumbSize + 20);
        // Refreshing re-runs updateItem, so cells pick up the new fit size and reload any
        // thumbnail the cache no longer covers.
        refresh();
    }

    public int thumbnailSize() {
        return thumbSize;
    }

    private void loadThumbnail(ImportCandidate candidate) {
        if (!loading.add(candidate)) return; // one decode per candidate in flight
        // round the decode size up to a multiple of DECODE_STEP so small
        // resizes can reuse the cached image.
        int decodeSize = ((thumbSize + DECODE_STEP - 1) / DECODE_STEP) * DECODE_STEP;
        ImageLoader.load(candidate.sourcePath(), decodeSize, decodeSize, image -> {
            if (image == null) { finishThumbnail(candidate, null, decodeSize); return; }
            // An image that is already complete is published right away, because the progress
            // listener would never fire for it.
            if (image.getProgress() >= 1) { finishThumbnail(candidate, image, decodeSize); return; }
            // still loading: publish once it completes.
            image.progressProperty().addListener((o, was, now) -> {
                if (now.doubleValue() >= 1) finishThumbnail(candidate, image, decodeSize);
            });
        });
    }

    private void finishThumbnail(ImportCandidate candidate, Image image,
                                 int decodeSize) {
        if (!loading.remove(candidate)) return; // row removed mid-flight
        // a failed decode is cached at the largest size, so resizing never retries it.
        Image usable = image == null || image.isError() ? null : image;
        thumbnails.put(candidate, new Thumb(usable,
                usable == null ? MAX_THUMB_SIZE : decodeSize));
        ImageView view = shownIn.get(candidate);
        // A failed decode leaves whatever the view currently shows.
        if (view != null && usable != null) view.setImage(usable);
    }

    /** Sets inclusion for the given rows; non-includable rows are left alone. */
    public void setIncluded(List<ImportCandidate> rows, boolean included) {
        for (ImportCandidate c : rows) {
            if (c.isIncludable()) c.includedProperty().set(included);
        }
    }

    private boolean allIncludableChecked() {
        return candidates.stream()
                .filter(ImportCandidate::isIncludable)
                .allMatch(ImportCandidate::isIncluded);
    }

    /** Re-derives the header checkbox; guarded so it doesn't feed back into {@link #setIncluded}. */
    private void syncHeader() {
        long includable = candidates.stream().filter(ImportCandidate::isIncludable).count();
        long checked = candidates.stream()
                .filter(c -> c.isIncludable() && c.isIncluded()).count();
        syncingHeader = true;
        headerCheckBox.setDisable(includable == 0);
        // Partly checked shows as indeterminate, for example 2 of 5. With no includable rows the
        // box is disabled and unchecked.
        headerCheckBox.setIndeterminate(checked > 0 && checked < includable);
        headerCheckBox.setSelected(includable > 0 && checked == includable);
        syncingHeader = false;
    }

    public ObservableList<ImportCandidate> candidates() { return candidates; }

    private static String statusLabel(ImportStatus status) {
        // No default branch, so adding an ImportStatus constant breaks compilation until it gets a
        // label here.
        return switch (status) {
            case NEW -> "New";
            case ALREADY_IN_LIBRARY -> "Already in library";
            case DUPLICATE_IN_BATCH -> "Duplicate in batch";
            case UNREADABLE -> "Unreadable";
        };
    }

    private static String humanSize(long bytes) {
        // Zero or negative sizes show as blank.
        if (bytes <= 0) return "";
        if (bytes < 1024) return bytes + " B";
        // For example, 1536 bytes gives "1.5 KB". The decimal separator follows the default
        // locale.
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }
}
