/*
 * Drives the Import screen in a real window, with a fresh library and a config file under one temp
 * folder. Tests stage folders, loose files, links and a pasted image through the view's staging
 * methods, then wait for every row to be probed. Some then import through the Import button and
 * the dialogs it opens, checking the library's records and files. The helpers write small test
 * images, read the staged rows and include boxes, and click through the OS with a Robot.
 */
package com.callera.ui.imports;

import com.callera.config.AppConfig;
import com.callera.config.ConfigStore;
import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.ImportCandidate;
import com.callera.model.ImportStatus;
import com.callera.model.SortOrder;
import com.callera.ui.Fx;
import com.callera.ui.tags.TagPicker;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Import screen, fed and driven as the app and a user feed and drive it. */
class ImportViewTest {

    /**
     * One temp folder per test holds the library, the config file and the source images.
     */
    @TempDir
    Path dir;
    private LibraryService library;
    private Stage stage;
    private ImportView view;

    @BeforeAll
    static void toolkit() {
        Fx.start();
    }

    @BeforeEach
    void showImport() {
        library = new LibraryService(dir.resolve("lib").toString());
        // The config is an empty AppConfig saved to a file of its own, so the tests never touch
        // the app's real config.
        view = Fx.call(() -> new ImportView(library, new ConfigStore(dir.resolve("config.json")),
                new AppConfig()));
        stage = Fx.show(view);
        Fx.run(view::onShown);
    }

    @AfterEach
    void close() {
        Fx.run(stage::close);
        library.close();
    }

    private static void picture(Path file, String format, int width) throws Exception {
        // Each image is 30 pixels high with one orange pixel at (1,1). Callers vary the width so
        // that files differ in content.
        BufferedImage image = new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff8800);
        // Parent folders are created so nested paths like deep/b.jpg can be written directly.
        Files.createDirectories(file.getParent());
        ImageIO.write(image, format, file.toFile());
    }

    /** The staged rows by file name, once every probe is back. */
    private Map<String, ImportCandidate> staged(int count) {
        StagingTable table = (StagingTable) view.lookup(".table-view");
        // A row is probed once it has a hash, or once it is marked UNREADABLE, which gets no hash.
        // Both the count and every row must be settled.
        Fx.waitUntil(count + " probed rows", () -> table.candidates().size() == count
                && table.candidates().stream().allMatch(c -> c.getHash() != null
                        || c.getStatus() == ImportStatus.UNREADABLE));
        // Rows are keyed by file name. Two rows with the same name would make toMap throw.
        return Fx.call(() -> table.candidates().stream()
                .collect(Collectors.toMap(ImportCandidate::fileName, Function.identity())));
    }

    @Test
    void aFolderIsStagedWithTheRightStatuses() throws Exception {
        Path folder = dir.resolve("in");
        picture(folder.resolve("a.png"), "png", 10);
        // b.jpg sits in a subfolder, so it must be found by walking the folder tree.
        picture(folder.resolve("deep/b.jpg"), "jpg", 11);
        picture(folder.resolve("c.gif"), "gif", 12);
        picture(folder.resolve("d.bmp"), "bmp", 13);
        try (InputStream in = getClass().getResourceAsStream("/sample.webp")) {
            Files.copy(in, folder.resolve("e.webp"));
        }
        // readme.txt is inside the folder, so it should be skipped, and it is not among the 8
        // rows.
        Files.writeString(folder.resolve("readme.txt"), "not staged from a folder");
        Files.writeString(folder.resolve("fake.png"), "not an image");
        // z-copy.png has the same bytes as a.png. a.png stays NEW and the copy is marked as a
        // duplicate within the batch.
        Files.copy(folder.resolve("a.png"), folder.resolve("z-copy.png"));
        // loose.txt is named directly, so it is staged as a row with a reason.
        Path loose = Files.writeString(dir.resolve("loose.txt"), "staged when given by name");

        Fx.run(() -> view.stagePaths(List.of(folder, loose)));

        // 8 rows: the five images, fake.png, z-copy.png and loose.txt.
        Map<String, ImportCandidate> rows = staged(8);
        for (String name : List.of("a.png", "b.jpg", "c.gif", "d.bmp", "e.webp")) {
            assertEquals(ImportStatus.NEW, rows.get(name).getStatus(), name);
        }
        assertEquals(ImportStatus.DUPLICATE_IN_BATCH, rows.get("z-copy.png").getStatus());
        assertEquals(ImportStatus.UNREADABLE, rows.get("fake.png").getStatus());
        // The unsupported file has its reason in the row, not as a failed probe.
        assertEquals("Unsupported format: .txt", rows.get("loose.txt").reasonProperty().get());
    }

    @Test
    void importingCopiesTheFilesWithTheBatchAndPerFileTags() throws Exception {
        int batchTag = library.tags().create("batch", null);
        int ownTag = library.tags().create("own", null);
        picture(dir.resolve("in/one.png"), "png", 10);
        picture(dir.resolve("in/two.png"), "png", 20);
        Fx.run(() -> view.stagePaths(List.of(dir.resolve("in"))));
        staged(2);

        // Choose… sets the tag applied to the whole batch.
        Fx.click(Fx.button(view, "Choose…"));
        Fx.answer("OK", pane -> ((TagPicker) pane.getContent()).selectTagIds(Set.of(batchTag)));
        // In the preview, T tags the file shown: the first one.
        Fx.click(Fx.button(view, "Preview"));
        // The preview dialog is found by its Close button, and T is pressed while it shows the
        // first file.
        Fx.key(Fx.dialog("Close"), KeyCode.T);
        Fx.answer("OK", pane -> ((TagPicker) pane.getContent()).selectTagIds(Set.of(ownTag)));
        // The tag picker closes first, then the preview itself is closed with its Close button.
        Fx.answer("Close", pane -> { });
        Fx.click(Fx.button(view, "Import"));
        // The OK dialog after Import reports the result, and the records are read only after it is
        // gone.
        Fx.answer("OK", pane -> { });

        List<ImageRecord> images = library.images().query(new Filter.All(), SortOrder.NAME, null);
        assertEquals(List.of("one.png", "two.png"), images.stream().map(ImageRecord::originalName).toList());
        // Sorted by name, one.png is first and carries both tags. two.png has only the batch tag.
        assertEquals(Set.of(batchTag, ownTag), Set.copyOf(images.get(0).tagIds()));
        assertEquals(List.of(batchTag), images.get(1).tagIds());
        for (ImageRecord image : images) {
            // The image file and the thumbnail are stored by content hash under the library
            // folder.
            assertTrue(Files.isRegularFile(library.ref().imagePath(image.hash(), "png")));
            assertTrue(Files.isRegularFile(library.ref().thumbPath(image.hash())));
        }
        library.flushMeta();
        // After flushMeta, each image has a JSON file under images/, in a subfolder named by the
        // first two characters of its hash.
        assertTrue(Files.isRegularFile(library.ref().metaDir()
                .resolve("images/" + images.get(0).hash().substring(0, 2) + "/" + images.get(0).hash() + ".json")));
    }

    @Test
    void aShiftClickOnAnIncludeBoxGivesTheRangeTheValueItTogglesTo() throws Exception {
        for (String name : List.of("1", "2", "3", "4", "5")) {
            // charAt(0) is the digit's character code, so the widths are 59 to 63 and no two files
            // match.
            picture(dir.resolve("in/" + name + ".png"), "png", 10 + name.charAt(0));
        }
        Fx.run(() -> view.stagePaths(List.of(dir.resolve("in"))));
        staged(5);
        StagingTable table = (StagingTable) view.lookup(".table-view");

        // Going by the expected list below, the header box clears every row first.
        realClick(table.lookup(".column-header .check-box"), false);
        realClick(includeBox(1), false);
        // The Shift-click on row 3 gives rows 1 to 3 the value row 3 toggles to. Here that is
        // true, so rows 2 to 4 in one-based counting end checked.
        realClick(includeBox(3), true);
        Fx.waitUntil("rows 2 to 4 checked", () -> included(table).equals(List.of(false, true, true, true, false)));

        // The second header click checks every row. The same two clicks then uncheck rows 1 to 3,
        // leaving only the first and last.
        realClick(table.lookup(".column-header .check-box"), false);
        realClick(includeBox(1), false);
        realClick(includeBox(3), true);
        Fx.waitUntil("rows 2 to 4 unchecked", () -> included(table).equals(List.of(true, false, false, false, true)));

        Fx.click(Fx.button(view, "Import"));
        Fx.answer("OK", pane -> { });
        // Only the included rows are imported: 1.png and 5.png.
        assertEquals(List.of("1.png", "5.png"), library.images().query(new Filter.All(), SortOrder.NAME, null)
                .stream().map(ImageRecord::originalName).toList());
    }

    private Node includeBox(int row) {
        // Rows are matched by TableRow index, since row cells can be reused in any order.
        return Fx.call(() -> view.lookupAll(".table-row-cell").stream()
                .filter(r -> ((TableRow<?>) r).getIndex() == row).findFirst().orElseThrow().lookup(".check-box"));
    }

    private static List<Boolean> included(StagingTable table) {
        return table.candidates().stream().map(ImportCandidate::isIncluded).toList();
    }

    /** Clicks the middle of {@code node} through the OS, with Shift held or not, and waits for it to land. */
    private static void realClick(Node node, boolean shift) {
        boolean[] clicked = new boolean[1];
        Fx.run(() -> {
            // The handler is added before the click, so a click landing late is still seen.
            node.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> clicked[0] = true);
            // The Robot sends real OS input, so the table's own mouse handling, Shift state
            // included, runs as it would for a user.
            Robot robot = new Robot();
            // The click point is the node's centre in screen coordinates.
            Bounds bounds = node.localToScreen(node.getBoundsInLocal());
            robot.mouseMove(bounds.getCenterX(), bounds.getCenterY());
            if (shift) robot.keyPress(KeyCode.SHIFT);
            robot.mouseClick(MouseButton.PRIMARY);
            if (shift) robot.keyRelease(KeyCode.SHIFT);
        });
        Fx.waitUntil("the click lands", () -> clicked[0]);
    }

    @Test
    void aFileAlreadyInTheLibraryOffersTheDuplicateChoices() throws Exception {
        Path file = dir.resolve("again.png");
        picture(file, "png", 10);
        // The file is already imported when it is staged, so the probe finds its hash in the
        // library.
        Fx.importFiles(library, file);
        Fx.run(() -> view.stagePaths(List.of(file)));
        ImportCandidate row = staged(1).get("again.png");
        assertEquals(ImportStatus.ALREADY_IN_LIBRARY, row.getStatus());

        // The row is included by hand so that Import has it to work on.
        Fx.run(() -> row.includedProperty().set(true));
        Fx.click(Fx.button(view, "Import"));
        // The choice dialog must offer these four buttons in this order, and Skip is pressed.
        Fx.answer("Skip", pane -> assertEquals(List.of("Update", "Overwrite", "Skip", "Cancel"),
                pane.getButtonTypes().stream().map(t -> t.getText()).toList()));
        // The result dialog reports the file as skipped.
        Fx.answer("OK", pane -> assertTrue(((Label) pane.lookup(".dialog-message")).getText()
                .contains("1 skipped")));
    }

    @Test
    void linksAreDownloadedWithTheirCreditAndAWebPageIsRefused() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB), "png", png);
        // The server is bound to loopback on port 0, so the OS picks a free port and the URL is
        // built from the real address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/page", exchange -> {
            byte[] html = "<html>a page</html>".getBytes(StandardCharsets.UTF_8);
            // The page is declared as HTML, and the view must refuse it from that.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        server.createContext("/photo.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
            Fx.run(() -> view.stageLink(base + "/page"));
            // The refusal comes as a dialog, and no row is staged for the page.
            Fx.answer("OK", pane -> assertTrue(((Label) pane.lookup(".dialog-message")).getText()
                    .startsWith("That link is a web page, not an image.")));

            Fx.run(() -> view.stageLink(base + "/photo.png"));
            ByteArrayOutputStream other = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(7, 7, BufferedImage.TYPE_INT_RGB), "png", other);
            // A data: link carries a PNG encoded as base64 inline, with no server.
            Fx.run(() -> view.stageLink("data:image/png;base64,"
                    + Base64.getEncoder().encodeToString(other.toByteArray())));
            // Two rows: the downloaded photo and the data: image. The refused page is not among
            // them.
            Map<String, ImportCandidate> rows = staged(2);
            // A downloaded file's credit is the URL it came from.
            assertEquals(base + "/photo.png", rows.get("photo.png").credit());
            // The data: image is staged under the name dropped-image.png and has no credit.
            assertNull(rows.get("dropped-image.png").credit(), "a data: link is no credit");
            assertEquals(ImportStatus.NEW, rows.get("dropped-image.png").getStatus());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave its port
            // open.
            server.stop(0);
        }
    }

    @Test
    void aPastedPictureIsStagedAsAPng() {
        // The image is passed with the name "pasted", and the row is expected under "pasted.png".
        Fx.run(() -> view.stageImage(new WritableImage(12, 8), "pasted"));
        ImportCandidate row = staged(1).get("pasted.png");
        assertEquals(ImportStatus.NEW, row.getStatus());
        // The row's width is the pasted image's width of 12, so the image was written out in full.
        assertEquals(12, row.getWidth());
    }
}
