/*
 * Shows the library's tags as an expandable tree and lets the user edit them in place. Each edit
 * (create, rename, delete, merge, re-parent by drag or menu, color, description, group and
 * pick-one flags) calls the library's tag service and then rebuilds the whole tree from a fresh
 * tag list. The view keeps no tag state beyond what the last rebuild put in the TreeView. Each row
 * cell builds its own context menu in updateItem and its row content in content, which also asks
 * the service for image counts. Where a call can reject a change with IllegalStateException, its
 * message is shown in an error dialog.
 */
package com.callera.ui.tags;

import com.callera.library.LibraryService;
import com.callera.model.Tag;
import com.callera.model.TagColor;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.Refreshable;
import com.callera.ui.common.Sounds;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.Card;
import com.callera.ui.components.EmptyState;
import com.callera.ui.components.Icon;
import com.callera.ui.components.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The Tag Manager page: the full tag tree, with drag-to-re-parent and the context menu.
 *
 * <p>Dropping tag A onto tag B re-parents A under B.
 */
public class TagManagerView extends Page implements Refreshable {

    /**
     * Source of every tag shown and target of every edit made on this page.
     */
    private final LibraryService library;
    /**
     * Its root item is replaced wholesale on every refresh, so items are never patched in place.
     */
    private final TreeView<Tag> treeView = new TreeView<>();
    /**
     * Stacked over the tree and shown only when there are no top-level tags.
     */
    private final EmptyState emptyState =
            new EmptyState("No tags yet", "Organize references, e.g. figure \u203a hands.");

    public TagManagerView(LibraryService library) {
        super("Tags");
        this.library = library;
        getStyleClass().add("tag-manager-view");
        setSubtitle("Drag to re-parent. Right-click to rename, merge, color, describe, or set group and pick-one options.");
        setActions(AppButton.primary("New tag", () -> createChild(null)).icon("plus"));

        treeView.setShowRoot(false);
        GuideTreeCell.install(treeView);
        treeView.setCellFactory(tv -> new TagTreeCell());

        StackPane treeStack = new StackPane(treeView, emptyState);
        VBox.setVgrow(treeStack, Priority.ALWAYS);
        setBody(new Card().flush().add(treeStack));
        // Fills the tree before the page is first displayed.
        refresh();
    }

    @Override
    public void onShown() {
        // The tree is only a snapshot from the last refresh, so it is rebuilt each time the page
        // is shown.
        refresh();
    }

    /**
     * Groups tags by parent id in one pass, then builds subtrees from the parentless tags. For
     * example, A(id 1, no parent), B(parent 1) and C(parent 1) give byParent {1: [B, C]} and roots
     * [A], so A shows with children B and C. A tag is reached only through the parent chain
     * leading up from a root.
     */
    private void refresh() {
        List<Tag> all = library.tags().listAll();
        Map<Integer, List<Tag>> byParent = all.stream()
                .filter(t -> t.parentId() != null)
                .collect(Collectors.groupingBy(Tag::parentId));
        List<Tag> roots = all.stream().filter(t -> t.parentId() == null).toList();

        // The root item carries no tag and is hidden by setShowRoot(false), so its children appear
        // as the top level.
        TreeItem<Tag> hiddenRoot = new TreeItem<>();
        for (Tag root : roots) {
            hiddenRoot.getChildren().add(buildNode(root, byParent));
        }
        hiddenRoot.setExpanded(true);
        treeView.setRoot(hiddenRoot);
        // Keyed to roots rather than all tags, because only roots start a visible branch.
        emptyState.setVisible(roots.isEmpty());
    }

    private TreeItem<Tag> buildNode(Tag tag, Map<Integer, List<Tag>> byParent) {
        TreeItem<Tag> item = new TreeItem<>(tag);
        // Every node is expanded, because a rebuild creates fresh items that have no memory of
        // earlier expansion.
        item.setExpanded(true);
        // Leaf tags have no key in byParent, so the default empty list ends the recursion there.
        for (Tag child : byParent.getOrDefault(tag.id(), List.of())) {
            item.getChildren().add(buildNode(child, byParent));
        }
        return item;
    }

    /**
     * A null parent creates a top-level tag; otherwise the new tag is created under parent's id.
     */
    private void createChild(Tag parent) {
        Dialogs.prompt("New tag", parent == null ? "Tag name" : "Child of \"" + parent.name() + "\"", "")
                .ifPresent(name -> {
                    try {
                        library.tags().create(name, parent == null ? null : parent.id());
                        refresh();
                    } catch (IllegalStateException ex) {
                        Dialogs.error("Could not create tag", ex.getMessage());
                    }
                });
    }

    private void rename(Tag tag) {
        Dialogs.prompt("Rename tag", "New name", tag.name()).ifPresent(name -> {
            try {
                library.tags().rename(tag.id(), name);
                refresh();
            } catch (IllegalStateException ex) {
                Dialogs.error("Could not rename tag", ex.getMessage());
            }
        });
    }

    private void delete(Tag tag) {
        // Counted before the dialog so the warning can say how many images lose the tag. For
        // example, 3 adds " 3 image(s) lose this tag."; 0 omits that sentence.
        int directCount = library.tags().countDirect(tag.id());
        String message = "Delete \"" + tag.name() + "\"? Its children move up a level."
                + (directCount > 0 ? " " + directCount + " image(s) lose this tag." : "");
        if (Dialogs.confirmDanger("Delete tag", message, "Delete")) {
            // Runs only after the user confirms the danger dialog.
            library.tags().deleteReassignChildren(tag.id());
            refresh();
        }
    }

    private void mergeInto(Tag source) {
        // The source tag is left out so a tag cannot be merged into itself.
        List<Tag> candidates = library.tags().listAll().stream()
                .filter(t -> t.id() != source.id()).toList();
        if (candidates.isEmpty()) {
            Dialogs.error("Merge tag", "No other tags to merge into.");
            return;
        }
        // Offered by full path, as tags are named elsewhere, since names repeat under other
        // parents. The chosen path maps back to its tag by position.
        List<String> paths = candidates.stream().map(t -> library.tags().fullPath(t.id())).toList();
        // The first candidate's path is preselected.
        ChoiceDialog<String> dialog = new ChoiceDialog<>(paths.get(0), paths);
        dialog.setTitle("Merge tag");
        dialog.setHeaderText(null);
        dialog.setContentText("Merge \"" + source.name() + "\" into:");
        Dialogs.prepare(dialog);
        dialog.showAndWait().ifPresent(path -> {
            // paths and candidates are built from the same list in the same order, so the chosen
            // path's index picks its tag.
            library.tags().merge(source.id(), candidates.get(paths.indexOf(path)).id());
            refresh();
        });
    }

    /** Edit the tag's free-text note. */
    private void editDescription(Tag tag) {
        // A missing description opens as an empty text area.
        TextArea area = new TextArea(tag.description() == null ? "" : tag.description());
        area.setWrapText(true);
        area.setPrefRowCount(4);
        area.setPrefColumnCount(36);
        area.setPromptText("What belongs under this tag, or what to look for in its images");

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Describe \"" + tag.name() + "\"");
        Label heading = new Label("Description for \"" + tag.name() + "\"");
        heading.getStyleClass().add("dialog-title");
        dialog.getDialogPane().setContent(new VBox(10, heading, area));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        Dialogs.prepare(dialog);
        // Queued so the focus request runs once the dialog is on screen, after showAndWait has
        // started.
        Platform.runLater(area::requestFocus);

        // Closing the dialog without a button counts as cancel, so only OK saves.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        // Saves the text exactly as typed, including an empty string.
        library.tags().setDescription(tag.id(), area.getText());
        refresh();
    }

    /** A menu of the fixed color set, plus "None" to clear. */
    private Menu colorMenu(Tag tag) {
        Menu menu = new Menu("Color");
        // The toggle group keeps exactly one of None and the colors checked.
        ToggleGroup group = new ToggleGroup();
        // The stored color string is turned back into a TagColor; a null result selects None.
        TagColor current = TagColor.parse(tag.color());

        RadioMenuItem none = new RadioMenuItem("None");
        none.setToggleGroup(group);
        none.setSelected(current == null);
        none.setOnAction(e -> {
            library.tags().setColor(tag.id(), null);
            refresh();
        });
        menu.getItems().add(none);

        for (TagColor color : TagColor.values()) {
            Region swatch = new Region();
            swatch.getStyleClass().addAll("tag-swatch", color.styleClass());
            RadioMenuItem item = new RadioMenuItem(color.label(), swatch);
            item.setToggleGroup(group);
            item.setSelected(color == current);
            item.setOnAction(e -> {
                // Stores the enum constant's name, the string that TagColor.parse reads on the
                // next build.
                library.tags().setColor(tag.id(), color.name());
                refresh();
            });
            menu.getItems().add(item);
        }
        return menu;
    }

    /** A small setting flag shown on a tag row. */
    private static Label flag(String text, String tooltip) {
        Label label = new Label(text);
        label.getStyleClass().add("tag-flag");
        label.setTooltip(new Tooltip(tooltip));
        // The right margin spaces consecutive flags in the row's HBox.
        HBox.setMargin(label, new Insets(0, 8, 0, 0));
        return label;
    }

    /** A tree cell showing a tag's name with color, image count, and flags. */
    private class TagTreeCell extends GuideTreeCell<Tag> {

        TagTreeCell() {
            // Carries the dragged tag's id as plain text; empty rows start no drag.
            setOnDragDetected(e -> {
                if (getItem() == null) { return; }
                Dragboard db = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.putString(String.valueOf(getItem().id()));
                db.setContent(content);
                e.consume();
            });
            setOnDragOver(e -> {
                // Accepts any text drag over a non-empty row; whether the move is valid is decided
                // at drop time.
                if (getItem() != null && e.getDragboard().hasString()) {
                    e.acceptTransferModes(TransferMode.MOVE);
                }
                e.consume();
            });
            setOnDragDropped(e -> {
                if (getItem() == null) {
                    e.setDropCompleted(false);
                    e.consume();
                    return;
                }
                try {
                    // Text that is not a number, such as a string dragged in from elsewhere,
                    // raises NumberFormatException, which the error dialog below shows.
                    int draggedId = Integer.parseInt(e.getDragboard().getString());
                    // Makes the dragged tag a child of the tag on the row under the pointer.
                    library.tags().reparent(draggedId, getItem().id());
                    Sounds.play(Sounds.Sound.DROP);
                    TagManagerView.this.refresh();
                    e.setDropCompleted(true);
                } catch (IllegalStateException | NumberFormatException ex) {
                    Dialogs.error("Could not move tag", ex.getMessage());
                    e.setDropCompleted(false);
                }
                e.consume();
            });
        }

        @Override
        protected void updateItem(Tag tag, boolean empty) {
            super.updateItem(tag, empty);
            // Cells are reused, so an emptied row must drop the menu built for its previous tag.
            if (empty || tag == null) {
                setContextMenu(null);
                return;
            }

            // Built anew on each update so every action captures the tag this row now shows.
            ContextMenu menu = new ContextMenu();
            MenuItem addChild = new MenuItem("New child tag\u2026", new Icon("plus", 14));
            addChild.setOnAction(e -> createChild(tag));
            MenuItem renameItem = new MenuItem("Rename\u2026", new Icon("pencil", 14));
            renameItem.setOnAction(e -> rename(tag));
            MenuItem deleteItem = new MenuItem("Delete", new Icon("trash", 14));
            deleteItem.setOnAction(e -> delete(tag));
            MenuItem mergeItem = new MenuItem("Merge into\u2026");
            mergeItem.setOnAction(e -> mergeInto(tag));
            MenuItem moveToRoot = new MenuItem("Move to top level", new Icon("arrow-up", 14));
            moveToRoot.setOnAction(e -> {
                try {
                    // A null parent id moves the tag to the top level.
                    library.tags().reparent(tag.id(), null);
                    TagManagerView.this.refresh();
                } catch (IllegalStateException ex) {
                    Dialogs.error("Could not move tag", ex.getMessage());
                }
            });
            CheckMenuItem groupOnly = new CheckMenuItem("Group only (not applied to images)");
            groupOnly.setSelected(tag.groupOnly());
            groupOnly.setOnAction(e -> {
                // By the time the action fires the item's checked state has already toggled, so
                // isSelected is the new value.
                library.tags().setGroupOnly(tag.id(), groupOnly.isSelected());
                refresh();
            });
            CheckMenuItem exclusive = new CheckMenuItem("Only one child per image");
            exclusive.setSelected(tag.exclusiveChildren());
            exclusive.setOnAction(e -> {
                library.tags().setExclusiveChildren(tag.id(), exclusive.isSelected());
                refresh();
            });

            MenuItem describe = new MenuItem(
                    tag.description() == null ? "Add description\u2026" : "Edit description\u2026");
            describe.setOnAction(e -> editDescription(tag));

            menu.getItems().addAll(addChild, renameItem, moveToRoot, mergeItem, deleteItem,
                    new SeparatorMenuItem(), colorMenu(tag), describe,
                    new SeparatorMenuItem(), groupOnly, exclusive);
            setContextMenu(menu);
        }

        @Override
        protected List<Node> content(Tag tag) {
            Label name = new Label(tag.name());
            name.getStyleClass().add("tree-tag-name");
            TagColor color = TagColor.parse(tag.color());
            if (color != null) { // prepend a color dot graphic when a color is set
                Region dot = new Region();
                dot.getStyleClass().addAll("tag-swatch", color.styleClass());
                name.setGraphic(dot);
                name.setGraphicTextGap(8);
            }
            int direct = library.tags().countDirect(tag.id());
            int total = library.tags().countIncludingDescendants(tag.id());
            // For example, direct 1 and total 4 give "1 image · 4 with sub-tags"; direct 2 and
            // total 2 give just "2 images".
            Label counts = new Label(direct + (direct == 1 ? " image" : " images")
                    + (total != direct ? " \u00b7 " + total + " with sub-tags" : ""));
            counts.getStyleClass().add("hint-label");
            HBox.setMargin(name, new Insets(0, 12, 0, 6));

            List<Node> nodes = new ArrayList<>(List.of(name));
            if (tag.groupOnly()) {
                nodes.add(flag("group", "Organizes its children; not applied to images itself."));
            }
            if (tag.exclusiveChildren()) {
                nodes.add(flag("pick one", "An image can have only one of its children."));
            }
            nodes.add(counts);
            if (tag.description() != null) {
                // Collapses runs of whitespace, newlines included, so a multi-line description
                // fits on one row; the tooltip on the name keeps the full text.
                Label description = new Label("\u00b7  " + tag.description().replaceAll("\\s+", " "));
                description.getStyleClass().addAll("hint-label", "tree-tag-description");
                description.setMinWidth(0); // let it shrink when space runs out
                HBox.setMargin(description, new Insets(0, 0, 0, 10));
                nodes.add(description);
                Tooltip.install(name, new Tooltip(tag.description()));
            }
            return nodes;
        }
    }
}
