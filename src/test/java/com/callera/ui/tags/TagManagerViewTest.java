/*
 * Tests for the Tags screen. The first test builds a library in a temporary folder, shows a
 * TagManagerView, fires the "Merge into…" item from the "warm" row's context menu and answers the
 * dialog that opens. It checks the tags the dialog offers and that the image's tag is replaced.
 * The second test builds a GuideTreeCell by hand, without a stage, and counts the nodes in its
 * graphic.
 */
package com.callera.ui.tags;

import com.callera.library.LibraryService;
import com.callera.model.Tag;
import com.callera.ui.Fx;

import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The Tags screen, driven through its context menu as a user drives it. */
class TagManagerViewTest {

    @BeforeAll
    static void toolkit() {
        Fx.start();
    }

    @Test
    void mergeIntoOffersTagsByPathAndMovesTheImages(@TempDir Path dir) {
        try (LibraryService library = new LibraryService(dir.resolve("lib").toString())) {
            int mood = library.tags().create("mood", null);
            int warm = library.tags().create("warm", null);
            // "red" is created as a child of "color", so the dialog is expected to list it by its
            // path, "color / red".
            library.tags().create("red", library.tags().create("color", null));
            Fx.importPictures(library, dir, "a.png");
            int image = Fx.image(library, "a.png").id();
            library.images().addTags(image, List.of(warm));
            TagManagerView view = Fx.call(() -> new TagManagerView(library));
            Stage stage = Fx.show(view);

            MenuItem merge = Fx.call(() -> view.lookupAll(".tree-cell").stream()
                    .map(c -> (TreeCell<?>) c)
                    .filter(c -> c.getItem() instanceof Tag t && t.name().equals("warm"))
                    .findFirst().orElseThrow().getContextMenu().getItems().stream()
                    .filter(i -> "Merge into\u2026".equals(i.getText())).findFirst().orElseThrow());
            // Fired later on the FX thread, so this test thread stays free to answer the dialog
            // the item opens.
            Platform.runLater(merge::fire);
            Fx.answer("OK", pane -> {
                @SuppressWarnings("unchecked")
                ComboBox<String> choice = (ComboBox<String>) pane.lookup(".combo-box");
                // "warm", the tag being merged, is not among the expected choices.
                assertEquals(List.of("color", "mood", "color / red"), choice.getItems());
                choice.getSelectionModel().select("mood");
            });

            // After merging "warm" into "mood", the image's only tag should be "mood".
            assertEquals(List.of(mood), library.images().findById(image).orElseThrow().tagIds());
            Fx.run(stage::close);
        }
    }

    @Test
    void guideCellsDrawARowUnderAShownRoot() {
        int columns = Fx.call(() -> {
            TreeItem<String> root = new TreeItem<>("root");
            TreeItem<String> child = new TreeItem<>("child");
            root.getChildren().add(child);
            // Empty content, so the graphic should hold only guide nodes.
            GuideTreeCell<String> cell = new GuideTreeCell<>() {
                @Override protected List<Node> content(String item) { return List.of(); }
            };
            // The tree view comes before the item, since the cell depends on the root, which
            // TreeView shows by default.
            cell.updateTreeView(new TreeView<>(root));
            cell.updateTreeItem(child);
            cell.updateItem("child", false);
            return ((HBox) cell.getGraphic()).getChildren().size();
        });
        // One guide column for the level under the root, then the leaf's dot.
        assertEquals(2, columns);
    }
}
