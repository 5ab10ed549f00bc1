package com.callera.ui.gallery;

import com.callera.filter.Filter;
import com.callera.filter.FilterCodec;
import com.callera.library.LibraryService;
import com.callera.model.SavedView;
import com.callera.ui.common.AsyncTask;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.Motion;
import com.callera.ui.common.Sounds;
import com.callera.ui.components.AppButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * The library's saved views: each view is a saved set of images (a {@link Filter}),
 * picked from a dropdown. Choosing one loads its filter into the {@link FilterBar}; edit the
 * filters afterwards and a "Modified" badge appears, offering to update the view
 * or save as a new one. Selecting "All images" clears the filters.
 */
public class SavedViewBar extends HBox {

    /**
     * The first combo entry, standing for no saved view: load() finds no view by this name and
     * falls back to an unrestricted Filter.All.
     */
    private static final String ALL_IMAGES = "All images";
    /**
     * Settings key holding the default view's id as text; a missing or blank value means "All
     * images" is the default.
     */
    private static final String DEFAULT_VIEW_KEY = "gallery_default_view";

    private final LibraryService library;
    private final FilterBar filterBar;
    private final ComboBox<String> choice = new ComboBox<>();
    private final Label modifiedLabel = new Label("Modified");
    private final AppButton updateButton = AppButton.secondary("Update view", this::updateSelected)
            .small().icon("bookmark");
    private final AppButton renameButton = AppButton.icon("pencil", "Rename view", this::renameSelected);
    private final AppButton deleteButton = AppButton.icon("trash", "Delete view", this::deleteSelected);
    private final Label defaultLabel = new Label("Default");
    private final AppButton defaultButton = AppButton.icon("home",
            "Make default: open the Gallery on this view", this::makeDefault);

    /** The listed views, as last loaded (built-ins are merged in by {@link #allViews()}). */
    private List<SavedView> views = List.of();
    /** Whether the built-in views are listed at all (the Settings toggle). */
    private boolean showBuiltIns = true;
    /** Set once a load has completed; {@link #refresh()} does nothing before that. */
    private boolean listed;

    /** The view chosen as the Gallery's default entry point, or null for "All images". */
    private Integer defaultViewId;
    /** The encoded filter the current selection was loaded with; drives the badge. */
    private String baseline;
    /** True while reloading the combo, so programmatic changes don't load. */
    private boolean suppressLoad;

    public SavedViewBar(LibraryService library, FilterBar filterBar) {
        this.library = library;
        this.filterBar = filterBar;
        getStyleClass().add("saved-view-bar");
        setSpacing(6);
        setAlignment(Pos.CENTER_LEFT);

        Label title = new Label("View");
        title.getStyleClass().add("muted-label");

        choice.setMinWidth(220);
        // The cell factory is installed again by refreshCells() whenever the default changes, so
        // the "Default" tags follow defaultViewId.
        refreshCells();
        // The closed combo shows only the name, without the row's "Default" tag.
        choice.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                setText(empty ? null : name);
            }
        });
        // Repopulating the items in reload() also fires this listener, so suppressLoad stops those
        // changes from overwriting the user's current filter.
        choice.getSelectionModel().selectedItemProperty().addListener((obs, prev, name) -> {
            if (!suppressLoad && name != null) load(name);
        });

        modifiedLabel.getStyleClass().add("hint-label");
        defaultLabel.getStyleClass().add("hint-label");
        defaultLabel.setTooltip(new Tooltip("The Gallery opens on this view"));
        modifiedLabel.setTooltip(new Tooltip(
                "The filter differs from the saved view. Update it, or save a new one."));
        updateButton.setTooltip(new Tooltip("Save the current filter into this view"));

        getChildren().addAll(title, choice, defaultLabel, modifiedLabel, updateButton, renameButton, deleteButton,
                defaultButton,
                AppButton.icon("bookmark", "Save the current filter as a new view", this::saveAsNew));

        // Only this first load opens the default view; later reloads keep whatever is selected.
        reload(null, true);
    }

    /** Reload the view list, keeping the current selection; called after a library mutation. */
    public void refresh() {
        // Before the first listing arrives there is nothing to keep, and the constructor's reload
        // already handles opening the default.
        if (listed) reload(choice.getValue());
    }

    /**
     * Called whenever the user edits the filter (the current built filter) to recompute the
     * "Modified" badge and the Update button against the selected view's saved filter.
     */
    public void filterChanged(Filter current) {
        // With "All images" selected the badge never shows. Encoded strings are compared against
        // the filter as the bar rebuilt it, not against the saved filter itself.
        boolean modified = selected().isPresent() && !FilterCodec.encode(current).equals(baseline);
        Motion.setShown(modifiedLabel, modified);
        // Built-in views can't be written back, so only user views offer Update.
        Motion.setShown(updateButton, modified && !isBuiltIn(selected()));
    }

    /** Re-render the dropdown rows from current state (re-evaluates the "Default" tags). */
    private void refreshCells() {
        // Setting a fresh factory makes the combo rebuild its rows, which re-evaluates isDefault()
        // for each of them.
        choice.setCellFactory(list -> new ViewCell());
    }

    /** Whether {@code viewName} is the user's default view (or "All images" with none set). */
    private boolean isDefault(String viewName) {
        if (ALL_IMAGES.equals(viewName)) return defaultViewId == null;
        return allViews().stream().anyMatch(v-> v.name().equals(viewName) && Objects.equals(v.id(), defaultViewId));
    }

    private Optional<SavedView> selected() {
        String name = choice.getValue();
        // Lookup is by name, and the first match wins. Built-ins come first in allViews(), so a
        // user view sharing a built-in's name resolves to the built-in.
        return allViews().stream().filter(v-> v.name().equals(name)).findFirst();
    }

    /**
     * Built-ins first (when shown), then the user's saved views: one list backing both the
     * dropdown and {@link #selected()}.
     */
    private List<SavedView> allViews() {
        // Builds a fresh list on each call, so adding the user views never touches BUILT_INS or
        // the loaded list.
        List<SavedView> all = new ArrayList<>(showBuiltIns ? SavedView.BUILT_INS : List.of());
        all.addAll(views);
        return all;
    }

    /** Built-ins have no row behind them, so rename/delete are hidden for them. */
    private static boolean isBuiltIn(Optional<SavedView> view) {
        return view.map(SavedView::isBuiltIn).orElse(false);
    }

    /** Load the named view's filter into the {@link FilterBar} and reset the baseline. */
    private void load(String name) {
        // Reads the current selection rather than the argument. "All images", or a name that
        // matches nothing, loads Filter.All.
        Filter filter = selected().map(SavedView::filter).orElse(new Filter.All());
        filterBar.loadFilter(filter);
        // The baseline is taken from the bar's rebuilt filter, so a filter that the bar normalises
        // on load doesn't show as Modified straight away.
        baseline = FilterCodec.encode(filterBar.buildFilter());
        syncButtons();
    }

    private void reload(String selectName) {
        reload(selectName, false);
    }

    private void reload(String selectName, boolean openDefault) {
        AsyncTask.runDb(
                ()-> new Listing(library.savedViews().listAll(),
                        library.settings().get(DEFAULT_VIEW_KEY).filter(s-> !s.isBlank())
                                .map(Integer::valueOf).orElse(null),
                        SavedView.builtInsShown(library.settings()
                                .get(SavedView.BUILT_INS_SETTING).orElse(null))),
                listing -> {
                    views = listing.views();
                    showBuiltIns = listing.showBuiltIns();
                    listed = true;
                    // A stored id that is no longer listed (the view was deleted, or built-ins are
                    // now hidden) is dropped to null, so "All images" acts as the default.
                    defaultViewId = allViews().stream()
                            .anyMatch(v -> Objects.equals(v.id(), listing.defaultViewId()))
                            ? listing.defaultViewId() : null;
                    // Opening the Gallery selects the default view; otherwise keep the requested name.
                    String name = selectName;
                    if (openDefault) {
                        name = allViews().stream()
                                .filter(v-> defaultViewId != null && v.id() == defaultViewId)
                                .map(SavedView::name).findFirst().orElse(null);
                    }
                    // Keep the listener from loading filters while the items are replaced and
                    // reselected.
                    suppressLoad = true;
                    choice.getItems().setAll(ALL_IMAGES);
                    allViews().forEach(v->{
                        // Names are the combo's keys, so a later view with an already-listed name
                        // gets no row of its own.
                        if (!choice.getItems().contains(v.name())) choice.getItems().add(v.name());
                    });
                    choice.getSelectionModel()
                            .select(name != null && choice.getItems().contains(name) ? name : ALL_IMAGES);
                    suppressLoad = false;
                    refreshCells();
                    // Only the opening load applies a filter. On a refresh, or when the default is
                    // "All images", the bar keeps its current filter and only the buttons and
                    // badge are synced.
                    if (openDefault && selected().isPresent()) {
                        load(choice.getValue()); // applies the filter and syncs the buttons
                    } else {
                        syncButtons();
                    }
                },
                err -> Dialogs.error("Could not load views", err.getMessage()));
    }

    /**
     * Reconcile the Rename/Delete and Default buttons with the current selection: only user views
     * can be renamed or deleted, and the default view is marked while any other offers to become it.
     */
    private void syncButtons() {
        boolean hasView = selected().isPresent() && !isBuiltIn(selected());
        // "All images" has a null id, so it counts as default whenever no default view is set.
        boolean isDefault = Objects.equals(selected().map(SavedView::id).orElse(null), defaultViewId);
        Motion.setShown(renameButton, hasView);
        Motion.setShown(deleteButton, hasView);
        Motion.setShown(defaultLabel, selected().isPresent() && isDefault);
        // The Default button hides whenever the selection already is the default, including "All
        // images" when none is set.
        Motion.setShown(defaultButton, !isDefault);
        filterChanged(filterBar.buildFilter());
    }

    private void makeDefault() {
        // With "All images" selected the id is null; it is stored as an empty string, which
        // reload() reads back as no default.
        Integer id = selected().map(SavedView::id).orElse(null);
        AsyncTask.runDb(
                ()-> library.settings().set(DEFAULT_VIEW_KEY, id == null ? "" : String.valueOf(id)),
                ()-> {
                    defaultViewId = id;
                    refreshCells();
                    syncButtons();
                },
                err -> Dialogs.error("Could not set the default view", err.getMessage()));
    }

    private void saveAsNew() {
        // The current name is suggested only for stored user views (positive id); built-ins and
        // "All images" suggest "My view".
        String suggested = selected().filter(v-> v.id() > 0).map(SavedView::name).orElse("My view");
        Dialogs.prompt("Save view", "View name", suggested).ifPresent(name-> {
            Filter filter = filterBar.buildFilter();
            AsyncTask.runDb(
                    ()-> library.savedViews().create(name, filter),
                    id -> {
                        Sounds.play(Sounds.Sound.CONFIRM);
                        // reload() doesn't call load(), so the baseline has to be set here or the
                        // newly saved view would show as Modified.
                        baseline = FilterCodec.encode(filter);
                        reload(name);
                    },
                    err -> Dialogs.error("Could not save view", err.getMessage()));
        });
    }

    /** Save the current filter back into the selected view. */
    private void updateSelected() {
        // Only stored views (positive id) can be updated; built-ins and "All images" do nothing.
        selected().filter(v-> v.id() > 0).ifPresent(view-> {
            Filter filter = filterBar.buildFilter();
            AsyncTask.runDb(
                    ()-> library.savedViews().updateFilter(view.id(), filter),
                    ()-> {
                        // Same reason as in saveAsNew(): reload() won't reset the baseline, so the
                        // badge would otherwise stay on after saving.
                        baseline = FilterCodec.encode(filter);
                        reload(view.name());
                    },
                    err -> Dialogs.error("Could not update view", err.getMessage()));
        });
    }

    private void renameSelected() {
        selected().filter(v-> v.id() > 0).ifPresent(view->
                Dialogs.prompt("Rename view", "View name", view.name()).ifPresent(name->
                        AsyncTask.runDb(
                                ()-> library.savedViews().rename(view.id(), name),
                                ()-> reload(name),
                                err -> Dialogs.error("Could not rename view", err.getMessage()))));
    }

    private void deleteSelected() {
        selected().filter(v-> v.id() > 0).ifPresent(view-> {
            if (!Dialogs.confirmDanger("Delete view",
                    "Delete view \"" + view.name() + "\"? Presets using it will have no images for that segment.",
                    "Delete")) return;
            // The delete and the clearing of the default setting run in one background task, and
            // reload(null) then falls back to "All images".
            AsyncTask.runDb(
                    ()-> {
                        library.savedViews().delete(view.id());
                        // Dropping the default would leave a dangling id; fall back to "All images".
                        if (Objects.equals(view.id(), defaultViewId)) {
                            library.settings().set(DEFAULT_VIEW_KEY, "");
                        }
                    },
                    ()-> reload(null),
                    err -> Dialogs.error("Could not delete view", err.getMessage()));
        });
    }

    /** A dropdown row showing the view name, with a "Default" tag on the user's default view. */
    private class ViewCell extends ListCell<String> {
        private final Label name = new Label();
        private final Label tag = new Label("Default");
        private final HBox row = new HBox(10, name, tag);

        ViewCell() {
            tag.getStyleClass().add("hint-label");
            row.setAlignment(Pos.CENTER_LEFT);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // The name is drawn by the graphic's label, so the cell's own text stays empty.
            setText(null);
            if (empty || item == null) {
                setGraphic(null);
                return;
            }
            name.setText(item);
            tag.setVisible(isDefault(item));
            // A hidden tag must also be unmanaged, so it takes no space in the row.
            tag.setManaged(tag.isVisible());
            setGraphic(row);
        }
    }

    /** A fresh listing read off the UI thread: the views, the default id, and the built-ins switch. */
    private record Listing(List<SavedView> views, Integer defaultViewId, boolean showBuiltIns) {}
}
