package com.callera.ui;

import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.ImportCandidate;
import com.callera.model.SortOrder;
import com.callera.ui.common.Theme;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

/** Test helper: starts the FX toolkit once, runs code on its thread and waits for the UI. */
public final class Fx {

    private static boolean started;

    private Fx() {}

    /** Starts the toolkit on first use; later calls do nothing. */
    public static synchronized void start() {
        if (!started) {
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /** Runs {@code work} on the FX thread and returns its result. */
    public static <T> T call(Callable<T> work) {
        if (Platform.isFxApplicationThread()) {
            try {
                return work.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    public static void run(Runnable work) {
        call(() -> {
            work.run();
            return null;
        });
    }

    /** Waits, checking on the FX thread, until {@code condition} holds; fails after 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Shows {@code root} in a new 1200×800 window with the dark theme, as the app does. */
    public static Stage show(Region root) {
        return call(() -> {
            Stage stage = new Stage();
            Scene scene = new Scene(root, 1200, 800);
            Theme.apply(scene, Theme.DARK);
            stage.setScene(scene);
            stage.show();
            return stage;
        });
    }

    /** Presses {@code code} with the event aimed at {@code target}, as {@link #click} does. */
    public static void key(Node target, KeyCode code) {
        Platform.runLater(() -> target.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code,
                false, false, false, false)));
        run(() -> { });
    }

    /** A primary-button press with the given click count, as a click or double-click starts. */
    public static void press(Node target, int clicks) {
        press(target, clicks, false);
    }

    /** As {@link #press(Node, int)}, with Shift held or not. */
    public static void press(Node target, int clicks, boolean shift) {
        run(() -> target.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 5, 5, 5, 5,
                MouseButton.PRIMARY, clicks, shift, false, false, false, true, false, false,
                false, false, false, null)));
    }

    /** The button under {@code root} whose text or tooltip is {@code name}. */
    public static ButtonBase button(Node root, String name) {
        return call(() -> root.lookupAll(".button").stream()
                .map(ButtonBase.class::cast)
                .filter(b -> name.equals(b.getText())
                        || b.getTooltip() != null && name.equals(b.getTooltip().getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + name)));
    }

    /**
     * Clicks {@code button}. A modal dialog it opens stays open: its nested event loop lets this
     * return, and {@link #answer} deals with it.
     */
    public static void click(ButtonBase button) {
        Platform.runLater(button::fire);
        run(() -> { });
    }

    /**
     * Waits for the newest open dialog with a button labelled {@code answer}, lets {@code fill}
     * work on it and presses that button.
     */
    public static void answer(String answer, Consumer<DialogPane> fill) {
        DialogPane pane = dialog(answer);
        Window window = call(() -> pane.getScene().getWindow());
        run(() -> {
            fill.accept(pane);
            pane.getButtonTypes().stream().filter(t -> t.getText().equals(answer)).findFirst()
                    .map(t -> (ButtonBase) pane.lookupButton(t)).orElseThrow().fire();
        });
        waitUntil("the dialog closes", () -> !window.isShowing());
    }

    /** Waits for the newest open dialog that has a button labelled {@code button}. */
    public static DialogPane dialog(String button) {
        DialogPane[] pane = new DialogPane[1];
        waitUntil("a dialog with " + button, () -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane p
                        && p.getButtonTypes().stream().anyMatch(t -> t.getText().equals(button))) {
                    pane[0] = p;
                }
            }
            return pane[0] != null;
        });
        return pane[0];
    }

    /** The first node matching {@code selector} in the form row labelled {@code label}. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T in(Node root, String label, String selector) {
        return call(() -> (T) root.lookupAll(".form-row").stream()
                .filter(row -> ((Label) row.lookup(".form-label")).getText().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no row " + label))
                .lookupAll(selector).iterator().next());
    }

    /** Writes a blank PNG for each name, each of its own width so no two match, and imports them. */
    public static void importPictures(LibraryService library, Path dir, String... names) {
        Path[] files = new Path[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = dir.resolve(names[i]);
            try {
                ImageIO.write(new BufferedImage(10 + i, 10, BufferedImage.TYPE_INT_RGB), "png", files[i].toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        importFiles(library, files);
    }

    /** The library's image imported under {@code name}. */
    public static ImageRecord image(LibraryService library, String name) {
        return library.images().query(new Filter.All(), SortOrder.NAME, null).stream()
                .filter(r -> r.originalName().equals(name)).findFirst().orElseThrow();
    }

    /** Imports {@code files} into the library as the import screen would, with no tags. */
    public static void importFiles(LibraryService library, Path... files) {
        List<ImportCandidate> candidates = new ArrayList<>();
        for (Path file : files) {
            ImportCandidate candidate = new ImportCandidate(file);
            candidate.applyProbe(library.importService().probe(file, library.images()));
            candidates.add(candidate);
        }
        library.importService().importBatch(candidates, Set.of(), false, library.images(), null, i -> {});
    }
}
