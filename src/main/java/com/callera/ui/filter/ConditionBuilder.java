/*
 * Edits a filter as a tree of AND/OR groups whose leaves are condition rows. Each row's and, or
 * and remove actions locate the row in the tree, insert a sibling or wrap it in a new bracket, or
 * delete it and tidy the tree, and every change ends in `render`, which rebuilds all labels and
 * group boxes around the same row nodes. `load` turns a Filter into this tree and, when any part
 * cannot be shown as a row, keeps the whole filter as one raw chip instead. `buildFilter` turns
 * the tree back into a Filter and ANDs in that raw filter. User edits run the change callback;
 * `load` does not.
 */
package com.callera.ui.filter;

import com.callera.filter.Condition;
import com.callera.filter.Filter;
import com.callera.filter.FilterNormalizer;
import com.callera.filter.FilterSummary;
import com.callera.library.LibraryService;
import com.callera.model.Tag;
import com.callera.ui.common.Motion;
import com.callera.ui.components.Chip;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Visual condition editor: collects rows as Where/And/Or brackets and builds
 * a {@link Filter} from them.
 */
public class ConditionBuilder extends VBox {

    private final LibraryService library;
    /**
     * Replaced wholesale by clear, load and tidy, so no other object should hold a reference to
     * it.
     */
    private Group root = new Group(false);
    private final VBox treeBox = new VBox();
    private final HBox rawBox = new HBox(8);
    /**
     * A loaded filter that has no row form; it is kept as it stands and combined with the rows by
     * AND.
     */
    private Filter rawFilter;
    private boolean expanded = true;
    private Runnable onChange = () -> {};

    /**
     * Children are ConditionRow or Group instances only; `or` picks the combinator and is mutable
     * because a group with one child may adopt either.
     */
    private static final class Group {
        boolean or;
        final List<Object> children = new ArrayList<>();
        Group(boolean or) { this.or = or; }
    }

    public ConditionBuilder(LibraryService library) {
        this.library = library;
        getStyleClass().add("condition-builder");
        setSpacing(10);
        rawBox.setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(rawBox, treeBox);
        render();
    }

    public void setOnChange(Runnable onChange) { this.onChange = onChange; }
    public boolean isEmpty() { return root.children.isEmpty() && rawFilter == null; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; Motion.setShown(this, expanded && !isEmpty()); }

    /**
     * A raw filter counts as one condition however many it contains.
     */
    public int conditionCount() { return countRows(root) + (rawFilter == null ? 0 : 1); }
    private static int countRows(Group group) {
        int count = 0;
        for (Object child : group.children) count += child instanceof Group nested ? countRows(nested) : 1;
        return count;
    }

    public void addCondition() { addCondition(true); }

    public void addCondition(boolean focus) {
        ConditionRow row = newRow();
        // Appending must AND with everything already there. Example: root OR[a, b] becomes
        // AND[OR[a, b], new] by moving a and b into a bracket first.
        if (root.or && root.children.size() > 1) {
            Group previous = new Group(true);
            previous.children.addAll(root.children);
            root.children.clear();
            root.children.add(previous);
        }
        // With no child or a single one there is nothing to combine yet, so the root is reset to
        // AND before appending.
        if (root.children.size() <= 1) root.or = false;
        root.children.add(row);
        render();
        // Focus comes after render so the row is already in the scene.
        if (focus) row.focus();
        onChange.run();
    }

    public void clear() {
        root = new Group(false);
        setRaw(null);
        render();
        onChange.run();
    }

    public void load(Filter filter) {
        root = new Group(false);
        setRaw(null);
        Filter normalized = FilterNormalizer.normalize(filter);
        // A filter that normalizes to All needs no rows.
        if (!(normalized instanceof Filter.All)) {
            Object node = toNode(normalized);
            // The original, not the normalized filter, is kept raw, so nothing of it is rewritten.
            if (node == null) setRaw(filter);
            else if (node instanceof Group group) root = group;
            else root.children.add(node);
        }
        render();
    }

    private Object toNode(Filter f) {
        // Only And and Or become groups; every other filter must parse as a single condition row.
        List<Filter> children = switch (f) {
            case Filter.And(var c) -> c;
            case Filter.Or(var c) -> c;
            default -> null;
        };
        if (children == null) {
            return Condition.parse(f).map(spec -> {
                ConditionRow row = newRow();
                row.load(spec);
                return row;
            }).orElse(null);
        }
        Group group = new Group(f instanceof Filter.Or);
        for (Filter child : children) {
            Object node = toNode(child);
            // One unparseable descendant aborts the whole conversion, so a partial tree is never
            // shown.
            if (node == null) return null;
            group.children.add(node);
        }
        return group;
    }

    public Filter buildFilter() {
        // With no usable rows the tree yields All. Example: raw R with rows present gives And[R,
        // rows]; with no rows, R alone.
        Filter built = build(root).orElse(new Filter.All());
        if (rawFilter == null) return built;
        return built instanceof Filter.All ? rawFilter
                : new Filter.And(List.of(rawFilter, built));
    }

    private static Optional<Filter> build(Object node) {
        if (node instanceof ConditionRow row) return row.buildFilter();
        Group group = (Group) node;
        List<Filter> parts = new ArrayList<>();
        for (Object child : group.children) build(child).ifPresent(parts::add);
        if (parts.isEmpty()) return Optional.empty();
        // Groups that build to nothing are dropped, and a single part is returned without a
        // wrapper.
        if (parts.size() == 1) return Optional.of(parts.get(0));
        return Optional.of(group.or ? new Filter.Or(parts) : new Filter.And(parts));
    }

    private ConditionRow newRow() {
        // The lambda reads the field at call time, so a callback set later also reaches rows
        // created earlier.
        return new ConditionRow(library, () -> onChange.run(), new ConditionRow.Actions() {
            @Override public void and(ConditionRow source) { insertNextTo(source, false); }
            @Override public void or(ConditionRow source) { insertNextTo(source, true); }
            @Override public void remove(ConditionRow source) {
                ParentSlot slot = find(root, source);
                if (slot == null) return;
                // Removing can leave empty or one-child brackets, which tidy then collapses.
                slot.group.children.remove(slot.index);
                tidy(root);
                render();
                onChange.run();
            }
        });
    }

    private void insertNextTo(ConditionRow source, boolean or) {
        ParentSlot slot = find(root, source);
        if (slot == null) return;
        Group group = slot.group;
        ConditionRow row = newRow();
        // A lone child lets the group take whichever combinator is asked for.
        if (group.children.size() == 1) group.or = or;
        if (group.or == or) group.children.add(slot.index + 1, row);
        else {
            Group bracket = new Group(or);
            bracket.children.add(source);
            bracket.children.add(row);
            group.children.set(slot.index, bracket);
        }
        render();
        row.focus();
        onChange.run();
    }

    private record ParentSlot(Group group, int index) {}

    /**
     * Depth-first search by identity; returns the group holding the row and its index, or null if
     * absent.
     */
    private static ParentSlot find(Group group, ConditionRow row) {
        for (int i = 0; i < group.children.size(); i++) {
            Object child = group.children.get(i);
            if (child == row) return new ParentSlot(group, i);
            if (child instanceof Group nested) {
                ParentSlot found = find(nested, row);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Drops empty brackets, unwraps one-child brackets, and merges brackets whose combinator
     * matches their parent's. Example: AND[a, OR[b]] becomes AND[a, b].
     */
    private void tidy(Group group) {
        List<Object> tidied = new ArrayList<>();
        for (Object child : group.children) {
            if (child instanceof Group nested) {
                tidy(nested);
                if (nested.children.isEmpty()) continue;
                if (nested.children.size() == 1) child = nested.children.get(0);
                // An unwrapped bracket is merged as well when its combinator matches.
                if (child instanceof Group inner && inner.or == group.or) {
                    tidied.addAll(inner.children);
                    continue;
                }
            }
            tidied.add(child);
        }
        group.children.clear();
        group.children.addAll(tidied);
        // A root holding only one bracket is replaced by that bracket, so the outermost level is
        // never a needless wrapper.
        if (group == root && root.children.size() == 1 && root.children.get(0) instanceof Group only)
            root = only;
    }

    private void render() {
        // The whole tree is rebuilt each time; the existing row nodes are reattached, which keeps
        // their entered values.
        Motion.animateHeightChange(this, () -> {
            treeBox.getChildren().setAll(renderGroup(root));
            boolean hasRows = !root.children.isEmpty();
            treeBox.setVisible(hasRows); treeBox.setManaged(hasRows);
            rawBox.setVisible(rawFilter != null); rawBox.setManaged(rawFilter != null);
        });
        Motion.setShown(this, expanded && !isEmpty());
    }

    private VBox renderGroup(Group group) {
        VBox box = new VBox(6);
        for (int i = 0; i < group.children.size(); i++) {
            Object child = group.children.get(i);
            // The first entry reads Where and later ones show their group's combinator.
            Label lead = new Label(i == 0 ? "Where" : (group.or ? "or" : "and"));
            lead.getStyleClass().add("condition-lead");
            Node content;
            if (child instanceof Group nested) {
                VBox nestedBox = renderGroup(nested);
                nestedBox.getStyleClass().add("condition-group");
                content = nestedBox;
                lead.setAlignment(Pos.TOP_LEFT);
                lead.getStyleClass().add("condition-lead-group");
            } else content = (ConditionRow) child;
            HBox.setHgrow(content, Priority.ALWAYS);
            HBox slot = new HBox(0, lead, content);
            slot.setAlignment(child instanceof Group ? Pos.TOP_LEFT : Pos.CENTER_LEFT);
            box.getChildren().add(slot);
        }
        return box;
    }

    private void setRaw(Filter filter) {
        rawFilter = filter;
        rawBox.getChildren().clear();
        if (filter == null) return;
        // Tag ids in the summary are shown by name, with "?" for a tag the library no longer has.
        String text = FilterSummary.describe(filter, id -> library.tags().get(id).map(Tag::name).orElse("?"));
        // Dismissing the chip discards the raw filter and counts as a user change.
        rawBox.getChildren().addAll(new Chip(text, () -> { setRaw(null); render(); onChange.run(); }).neutral(),
                hint("This filter can't be shown as rows. Kept as is."));
    }

    private static Label hint(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("hint-label");
        label.setWrapText(true);
        return label;
    }
}
