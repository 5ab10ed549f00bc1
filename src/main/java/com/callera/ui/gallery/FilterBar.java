package com.callera.ui.gallery;

import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.ui.common.Motion;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.Icon;
import com.callera.ui.filter.ConditionBuilder;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * A filter row that expands into the condition builder ({@link ConditionBuilder}).
 *
 * <p>On top of what the builder produces it adds an optional name search that is
 * <em>and</em>ed with the conditions, and the change signal views listen to.
 */
public class FilterBar extends VBox {

    /**
     * This also decides whether the search text enters the filter, not just whether the field
     * shows.
     */
    private final boolean showNameSearch;

    private final TextField nameSearch = new TextField();
    private final ConditionBuilder conditions;
    private final AppButton clearButton;
    private final ToggleButton filterToggle =
            AppButton.withIcon(AppButton.toggle("Filter", AppButton.Variant.SECONDARY), "filter");
    private final FlowPane topRow = new FlowPane(12, 10);
    private boolean openByDefault;
    /**
     * A no-op default lets fireChange run before any listener is set.
     */
    private Consumer<Filter> onChange = f -> {};

    public FilterBar(LibraryService library) {
        this(library, true);
    }

    /** {@code showNameSearch=false} hides the name search and leaves it out of the filter. */
    public FilterBar(LibraryService library, boolean showNameSearch) {
        this.showNameSearch = showNameSearch;
        getStyleClass().add("filter-bar");
        setSpacing(12);

        conditions = new ConditionBuilder(library);
        // The conditions start collapsed; hidden conditions still apply.
        conditions.setExpanded(false);
        // Every builder change refreshes the controls and re-emits the combined filter.
        conditions.setOnChange(this::fireChange);

        filterToggle.setTooltip(new Tooltip("Show or hide the conditions; hidden ones still apply"));
        filterToggle.setOnAction(e -> {
            // A user opening the toggle gets focus in the new empty condition.
            if (filterToggle.isSelected()) openConditions(true);
            else conditions.setExpanded(false);
        });

        nameSearch.setPromptText("Search names, credit, notes");
        nameSearch.setPrefWidth(280);
        nameSearch.setMinWidth(160);
        // Every keystroke emits a new filter.
        nameSearch.textProperty().addListener((o, old, v) -> fireChange());

        clearButton = AppButton.ghost("Clear", conditions::clear).small();
        clearButton.setTooltip(new Tooltip("Remove every condition"));

        topRow.setAlignment(Pos.CENTER_LEFT);
        if (showNameSearch) {
            Icon searchIcon = new Icon("search", 15);
            searchIcon.setMouseTransparent(true);
            nameSearch.getStyleClass().add("search-field");
            StackPane search = new StackPane(nameSearch, searchIcon);
            StackPane.setAlignment(searchIcon, Pos.CENTER_LEFT);
            StackPane.setMargin(searchIcon, new Insets(0, 0, 0, 14));
            topRow.getChildren().add(search);
        }
        // Filter toggle and Clear; Clear only shows while there are conditions.
        topRow.getChildren().addAll(filterToggle, clearButton);
        // Sets Clear's visibility and the toggle text before anything listens.
        updateFilterControls();
        getChildren().addAll(topRow, conditions);
    }

    /**
     * Whether the conditions open right away and again on every {@link #loadFilter}.
     */
    public void setOpenByDefault(boolean open) {
        openByDefault = open;
        // This is a programmatic open, so it doesn't take focus.
        if (open) openConditions(false);
    }

    private void openConditions(boolean focus) {
        filterToggle.setSelected(true);
        conditions.setExpanded(true);
        // An opened builder is never shown empty. It gets one blank condition to edit.
        if (conditions.isEmpty()) conditions.addCondition(focus);
    }

    public void addToTopRowStart(Node... nodes) {
        // Index 0 puts the nodes before the search field.
        topRow.getChildren().addAll(0, List.of(nodes));
    }

    public void addToTopRow(Node... nodes) {
        topRow.getChildren().addAll(nodes);
    }

    public void setOnChange(Consumer<Filter> onChange) {
        this.onChange = onChange;
    }

    private void fireChange() {
        updateFilterControls();
        onChange.accept(buildFilter());
    }

    /**
     * Shows Clear only while there are conditions, collapses the builder once it is empty,
     * and puts the condition count on the Filter toggle.
     */
    private void updateFilterControls() {
        boolean empty = conditions.isEmpty();
        Motion.setShown(clearButton, !empty);
        // Keeps the toggle and the builder in sync once the last condition is removed.
        if (empty && filterToggle.isSelected()) {
            filterToggle.setSelected(false);
            conditions.setExpanded(false);
        }
        int count = conditions.conditionCount();
        // For example, 3 conditions shows "Filter · 3".
        filterToggle.setText(count == 0 ? "Filter" : "Filter · " + count);
    }

    /** Programmatically set the filter. */
    public void loadFilter(Filter filter) {
        // Clearing the search can fire an intermediate change. The fireChange at the end reports
        // the loaded filter.
        nameSearch.setText("");
        conditions.load(filter);
        // Runs after load, so a blank condition is added only if the loaded filter had none.
        if (openByDefault) openConditions(false);
        fireChange();
    }

    /** The conditions' filter, ANDed with the name search when it has text. */
    public Filter buildFilter() {
        Filter built = conditions.buildFilter();
        // Hidden search text is ignored. The trim makes whitespace-only text count as no search.
        String search = showNameSearch ? nameSearch.getText().trim() : "";
        if (search.isEmpty()) return built;
        // The search matches a name, credit or note containing the text.
        Filter searchClause = new Filter.Or(List.of(
                new Filter.NamePredicate(Filter.TextMatch.CONTAINS, search),
                new Filter.DetailPredicate(Filter.DetailField.CREDIT, search),
                new Filter.DetailPredicate(Filter.DetailField.NOTES, search)));
        // When the conditions match everything, the search clause stands alone without an And
        // wrapper.
        return built instanceof Filter.All ? searchClause : new Filter.And(List.of(searchClause, built));
    }
}
