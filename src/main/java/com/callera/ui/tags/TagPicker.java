/*
 * A JavaFX panel that shows the library's tags as a tree built from their parent ids. The user
 * picks tags either by single row selection or, in multi-select mode, with independent checkboxes.
 * `refresh` rebuilds the whole tree from `library.tags().listAll()`. `getSelectedTagIds` and
 * `selectTagIds` read and restore the choice, so callers that rebuild must capture the choice
 * first and reapply it. An optional row creates a tag under the selected node, and the toolbar
 * fades the tree while collapsing or expanding every node. `pickOne` and `pickMany` wrap a picker
 * in a dialog and return its result through `showAndWait`.
 */
package com.callera.ui.tags;

import com.callera.library.LibraryService;
import com.callera.model.Tag;
import com.callera.model.TagColor;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.Motion;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.Card;
import com.callera.ui.components.Spacer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class TagPicker extends VBox {

    private final LibraryService library;
    private final boolean multiSelect;
    private final TreeView<Tag> treeView = new TreeView<>();
    private final TextField newTagField = new TextField();
    private final AppButton collapseToggle = AppButton.ghost("Collapse all", null).small();
    /**
     * Matches the toggle's label. `refresh` sets it back to false because rebuilt nodes always
     * start expanded.
     */
    private boolean collapsed = false;

    public TagPicker(LibraryService library, boolean multiSelect) {
        this(library, multiSelect, true);
    }

    /**
     * Cell factory, toolbar, tree card and the optional create row are set up before `refresh`, so
     * the first tree is built with every control already in place. When `allowCreate` is false
     * there is no create row and `newTagField` is never shown.
     */
    public TagPicker(LibraryService library, boolean multiSelect, boolean allowCreate) {
        this.library = library;
        this.multiSelect = multiSelect;
        setSpacing(12);
        setPrefWidth(460);

        treeView.setShowRoot(false);
        GuideTreeCell.install(treeView);
        if (multiSelect) {
            treeView.setCellFactory(tv -> new CheckCell());
        } else {
            treeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            treeView.setCellFactory(tv -> new GuideTreeCell<>() {
                @Override protected List<Node> content(Tag tag) { return nameAndFlags(tag); }
            });
        }
        treeView.setPrefHeight(380);

        collapseToggle.setOnAction(e -> toggleCollapse());
        var heading = new Label(multiSelect ? "Check all that apply" : "Pick a tag");
        heading.getStyleClass().add("muted-label");
        var treeToolbar = new HBox(8, heading, new Spacer(), collapseToggle);
        treeToolbar.setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(treeToolbar, new Card().flush().add(treeView));

        if (allowCreate) {
            newTagField.setPromptText("New tag (under selection)");
            newTagField.setOnAction(e -> createTagUnderSelection());
            HBox.setHgrow(newTagField, Priority.ALWAYS);
            var addRow = new HBox(8, newTagField,
                    AppButton.secondary("Add", this::createTagUnderSelection).icon("plus"));
            getChildren().add(addRow);
        }
        refresh();
    }

    /** The tag name as a label, with its colour swatch (if any) and description tooltip. */
    private static Label nameLabel(Tag tag) {
        var name = new Label(tag.name());
        name.getStyleClass().add("tree-tag-name");
        HBox.setMargin(name, new Insets(0, 0, 0, 6));
        // A null result from `TagColor.parse` leaves the label without a swatch.
        var col = TagColor.parse(tag.color());
        if (col != null) {
            var swatch = new Region();
            swatch.getStyleClass().addAll("tag-swatch", col.styleClass());
            name.setGraphic(swatch);
            name.setGraphicTextGap(8);
        }
        if (tag.description() != null) name.setTooltip(new Tooltip(tag.description()));
        return name;
    }

    /** Name label plus a "pick one" flag for exclusive groups. */
    private static List<Node> nameAndFlags(Tag tag) {
        // Tags without exclusive children get only the label; exclusive groups also get a "pick
        // one" badge after it.
        if (!tag.exclusiveChildren()) return List.of(nameLabel(tag));
        var flag = new Label("pick one");
        flag.getStyleClass().add("tag-flag");
        HBox.setMargin(flag, new Insets(0, 0, 0, 10));
        return List.of(nameLabel(tag), flag);
    }

    /**
     * Groups non-root tags by `parentId` and starts recursion from tags with a null parent. A tag
     * is only reached through its parent chain. For example, with A(id 1, no parent), B(id 2,
     * parent 1) and C(id 3, parent 9), the tree shows A with child B and never shows C. Any
     * previous selection or checks are lost, so callers reapply them.
     */
    public void refresh() {
        List<Tag> all = library.tags().listAll();
        Map<Integer, List<Tag>> byParent = all.stream()
                .filter(t -> t.parentId() != null)
                .collect(Collectors.groupingBy(Tag::parentId));
        List<Tag> roots = all.stream().filter(t -> t.parentId() == null).toList();

        // The root is hidden and carries no tag. In multi mode it is still a `CheckBoxTreeItem`,
        // which the null-value checks in the walkers skip.
        TreeItem<Tag> root = multiSelect ? new CheckBoxTreeItem<>() : new TreeItem<>();
        for (Tag r : roots) {
            root.getChildren().add(buildNode(r, null, byParent));
        }
        treeView.setRoot(root);
        collapsed = false;
        collapseToggle.setText("Collapse all");
    }

    private TreeItem<Tag> buildNode(Tag tag, Tag parent, Map<Integer, List<Tag>> byParent) {
        TreeItem<Tag> item;
        if (multiSelect) {
            var ci = new CheckBoxTreeItem<>(tag);
            // Independent items do not propagate checks: checking a parent leaves its children
            // unchanged and vice versa.
            ci.setIndependent(true);
            // "One of" (exclusive) children: selecting one deselects its siblings.
            if (parent != null && parent.exclusiveChildren()) {
                // Only fires on becoming checked. Unchecking a sibling triggers that sibling's
                // listener with false, so nothing cascades further.
                ci.selectedProperty().addListener((obs, was, is) -> {
                    if (is && ci.getParent() != null) {
                        for (TreeItem<Tag> sib : ci.getParent().getChildren()) {
                            if (sib != ci && sib instanceof CheckBoxTreeItem<Tag> other) {
                                other.setSelected(false);
                            }
                        }
                    }
                });
            }
            item = ci;
        } else {
            item = new TreeItem<>(tag);
        }
        item.setExpanded(true);
        for (Tag child : byParent.getOrDefault(tag.id(), List.of())) {
            item.getChildren().add(buildNode(child, tag, byParent));
        }
        return item;
    }

    /**
     * `collapsed` flips inside `applyCollapse` before `Motion.enter` runs, so the tree slides in
     * from -6 after collapsing and from 6 after expanding.
     */
    private void toggleCollapse() {
        // Fade out, then collapse or expand everything and animate the tree back in.
        var out = new FadeTransition(Duration.millis(90), treeView);
        out.setToValue(0.0);
        out.setOnFinished(e -> {
            applyCollapse();
            Motion.enter(treeView, collapsed ? -6 : 6, 200);
        });
        out.play();
    }

    private void applyCollapse() {
        collapsed = !collapsed;
        collapseToggle.setText(collapsed ? "Expand all" : "Collapse all");
        var root = treeView.getRoot();
        // The hidden root is left as is; only its descendants are collapsed or expanded.
        if (root == null) return;
        for (TreeItem<Tag> child : root.getChildren()) {
            setAllExpanded(child, !collapsed);
        }
    }

    private void setAllExpanded(TreeItem<Tag> node, boolean expanded) {
        if (node == null) return;
        node.setExpanded(expanded);
        for (TreeItem<Tag> c : node.getChildren()) setAllExpanded(c, expanded);
    }

    /**
     * A blank or whitespace-only name does nothing. The parent is the highlighted row, not a
     * checked box. With no row selected the new tag is created at top level.
     */
    private void createTagUnderSelection() {
        String name = newTagField.getText() == null ? "" : newTagField.getText().trim();
        if (name.isEmpty()) return;
        Integer parentId = null;
        TreeItem<Tag> selected = treeView.getSelectionModel().getSelectedItem();
        if (selected != null && selected.getValue() != null) {
            parentId = selected.getValue().id();
        }
        try {
            // `clear` runs only after `create` succeeds, so on an `IllegalStateException` the
            // typed name stays in the field while the error dialog shows.
            int newId = library.tags().create(name, parentId);
            newTagField.clear();
            // Ids are captured before `refresh` discards the old items. In multi mode the current
            // checks are kept and the new tag is added. In single mode only the new id is kept, so
            // selection moves to the new tag.
            var keep = multiSelect ? new HashSet<>(getSelectedTagIds()) : new HashSet<Integer>();
            keep.add(newId);
            refresh();
            selectTagIds(keep);   // keep checked/selected tags and reveal the new one
        } catch (IllegalStateException ex) {
            Dialogs.error("Could not create tag", ex.getMessage());
        }
    }

    /**
     * Multi mode reports checked boxes and ignores row highlighting; single mode reports the
     * selected row. Each call builds a new set, empty when nothing is chosen.
     */
    public Set<Integer> getSelectedTagIds() {
        if (multiSelect) {
            Set<Integer> ids = new HashSet<>();
            collectChecked(treeView.getRoot(), ids);
            return ids;
        }
        Set<Integer> ids = new HashSet<>();
        for (TreeItem<Tag> item : treeView.getSelectionModel().getSelectedItems()) {
            if (item != null && item.getValue() != null) ids.add(item.getValue().id());
        }
        return ids;
    }

    private void collectChecked(TreeItem<Tag> node, Set<Integer> ids) {
        if (node == null) return;
        if (node instanceof CheckBoxTreeItem<Tag> ci) {
            if (ci.isSelected() && node.getValue() != null) ids.add(node.getValue().id());
        }
        for (TreeItem<Tag> c : node.getChildren()) collectChecked(c, ids);
    }

    /**
     * Replaces the choice rather than adding to it: in multi mode every tag item not in `tagIds`
     * is unchecked. Ids with no node in the tree are ignored. Matched nodes have every ancestor
     * expanded, even after a collapse all.
     */
    public void selectTagIds(Set<Integer> tagIds) {
        // Remember matched nodes so we can expand paths to them afterwards.
        List<TreeItem<Tag>> toExpand = new ArrayList<>();
        if (multiSelect) {
            applyCheckedRecursive(treeView.getRoot(), tagIds, toExpand);
        } else {
            treeView.getSelectionModel().clearSelection();
            selectRecursive(treeView.getRoot(), tagIds, toExpand);
        }
        // Auto-expand ancestors of selected nodes so they're visible.
        for (TreeItem<Tag> item : toExpand) {
            for (TreeItem<Tag> p = item.getParent(); p != null; p = p.getParent()) {
                p.setExpanded(true);
            }
        }
    }

    private void applyCheckedRecursive(TreeItem<Tag> node, Set<Integer> tagIds,
                                       List<TreeItem<Tag>> toExpand) {
        if (node == null) return;
        if (node instanceof CheckBoxTreeItem<Tag> ci && node.getValue() != null) {
            boolean shouldBeChecked = tagIds.contains(node.getValue().id());
            // Use setSelected to trigger listeners and updates
            ci.setSelected(shouldBeChecked);
            if (shouldBeChecked) toExpand.add(node);
        }
        for (TreeItem<Tag> c : node.getChildren()) applyCheckedRecursive(c, tagIds, toExpand);
    }

    private void selectRecursive(TreeItem<Tag> node, Set<Integer> tagIds,
                                 List<TreeItem<Tag>> toExpand) {
        if (node == null) return;
        if (node.getValue() != null && tagIds.contains(node.getValue().id())) {
            // Single mode selects in depth-first order, so with several matching ids the last one
            // visited normally ends up selected.
            treeView.getSelectionModel().select(node);
            toExpand.add(node);
        }
        for (TreeItem<Tag> c : node.getChildren()) selectRecursive(c, tagIds, toExpand);
    }

    /** Dialog helper for choosing a single tag. */
    public static Optional<Tag> pickOne(LibraryService library) {
        var picker = new TagPicker(library, false, false);
        var dialog = new Dialog<Tag>();
        dialog.setTitle("Choose a tag");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(picker);
        Dialogs.prepare(dialog);
        dialog.setResultConverter(bt -> {
            if (bt != ButtonType.OK) return null;
            Set<Integer> selected = picker.getSelectedTagIds();
            if (selected.isEmpty()) return null;
            return library.tags().get(selected.iterator().next()).orElse(null);
        });
        return dialog.showAndWait();
    }

    /** Dialog helper for choosing multiple tags. */
    public static Optional<Set<Integer>> pickMany(LibraryService library) {
        return pickMany(library, Set.of());
    }

    /** As {@link #pickMany(LibraryService)} but starting with {@code preselected} already checked. */
    public static Optional<Set<Integer>> pickMany(LibraryService library, Set<Integer> preselected) {
        var picker = new TagPicker(library, true);
        picker.selectTagIds(preselected);
        var dialog = new Dialog<Set<Integer>>();
        dialog.setTitle("Choose tags");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(picker);
        Dialogs.prepare(dialog);
        dialog.setResultConverter(bt -> bt == ButtonType.OK ? picker.getSelectedTagIds() : null);
        return dialog.showAndWait();
    }

    /**
     * Tree cell with a checkbox bound to its item. Group-only rows show no checkbox.
     */
    private static class CheckCell extends GuideTreeCell<Tag> {
        /**
         * Null on group-only rows, which have no checkbox; `isInside` then always answers false.
         */
        private CheckBox checkBox;
        /**
         * The item whose selected property the checkbox is bound to. While it is null, row clicks
         * are ignored.
         */
        private CheckBoxTreeItem<Tag> boundItem;

        CheckCell() {
            // Click anywhere on a selectable row to toggle it;
            // the chevron and the checkbox itself are left to work as normal.
            setOnMouseClicked(e -> {
                if (e.getButton() != MouseButton.PRIMARY || boundItem == null) return;
                Node target = e.getPickResult().getIntersectedNode();
                if (isChevron(target)) return;
                if (isInside(target, checkBox)) return; // checkbox handles itself
                if (boundItem.getValue().groupOnly()) return;
                boundItem.setSelected(!boundItem.isSelected());
            });
        }

        @Override
        protected void updateItem(Tag item, boolean empty) {
            // Cells are reused for other items, so the binding to the previous item is dropped
            // first. Otherwise the checkbox would keep changing the old item's state.
            unbind();
            super.updateItem(item, empty); // content() re-binds for the new item
        }

        @Override
        protected List<Node> content(Tag tag) {
            // Also unbinds here so that repeated `content` calls for one item never leave a stale
            // binding behind.
            unbind();
            if (tag.groupOnly()) {
                checkBox = null;
                if (getTreeItem() instanceof CheckBoxTreeItem<Tag> ci) boundItem = ci;
                var nodes = new ArrayList<Node>(nameAndFlags(tag));
                // The first node is always the name label from `nameAndFlags`.
                nodes.get(0).getStyleClass().add("tree-tag-group");
                return nodes;
            }
            checkBox = new CheckBox();
            if (getTreeItem() instanceof CheckBoxTreeItem<Tag> ci) {
                boundItem = ci;
                // The binding works both ways, so `setSelected` calls from `selectTagIds` or the
                // exclusive listener also update the visible box.
                checkBox.selectedProperty().bindBidirectional(ci.selectedProperty());
            }
            HBox.setMargin(checkBox, new Insets(0, 0, 0, 4));
            var nodes = new ArrayList<Node>(List.of(checkBox));
            nodes.addAll(nameAndFlags(tag));
            return nodes;
        }

        private void unbind() {
            if (checkBox != null && boundItem != null) {
                checkBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
            }
            // The checkbox reference stays, but with `boundItem` null the click handler does
            // nothing until `content` binds again.
            boundItem = null;
        }

        /**
         * Walks up the parent chain from the clicked node. It returns false for a null node or a
         * null container.
         */
        private static boolean isInside(Node node, Node container) {
            for (Node n = node; n != null && container != null; n = n.getParent()) {
                if (n == container) return true;
            }
            return false;
        }
    }
}
