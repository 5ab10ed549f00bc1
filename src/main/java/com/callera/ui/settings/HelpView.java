package com.callera.ui.settings;

import com.callera.AppVersion;
import com.callera.ui.common.Shortcuts;
import com.callera.ui.components.Card;
import com.callera.ui.components.ColumnFlow;
import com.callera.ui.components.Page;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.application.HostServices;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The Help page: how things work, the full {@link Shortcuts} reference, the running version,
 * and credits for the assets the app uses. Links open through {@link HostServices}.
 */
public class HelpView extends Page {

    private final HostServices hostServices;

    public HelpView(HostServices hostServices) {
        super("Help");
        this.hostServices = hostServices;
        getStyleClass().add("help-view");
        setSubtitle("How Gecko works, every shortcut, the version, and where its parts came from.");
        setScrollingBody(false,
                section("Getting started",
                        topic("The loop", "Import images, tag them in the Gallery or Tags, then start a session from Practice or a Home preset. Save a session you like as a preset to start it in one click."),
                        buildReferenceLinks()),
                section("Your library",
                        topic("Importing", "Drop files, folders, or images from a browser anywhere, paste with Ctrl+V, or use From link. PNG, JPEG, GIF, BMP, and WebP. Images from a link get it as their credit. An image already in the library can update its tags, overwrite them, or be skipped."),
                        topic("Tags and filters", "Tags nest, and a tag matches its sub-tags unless \"incl. sub-tags\" is off. Filter opens the conditions, which combine with And or Or; hide them again and they still apply. In Tags, right-click a tag to make it group only (holds sub-tags, never on an image) or pick one (an image gets at most one of its sub-tags)."),
                        topic("Views", "Save a Gallery filter as a view. Practice can draw from a view, and edits to it carry over. Make one the default to open the Gallery on it."),
                        topic("Credit and notes", "Open an image to add a credit and notes. Search and the Credit and Notes conditions match them, and practice shows them under the tags."),
                        topic("Keeping it in git", "The library folder can be a git repo. Git tracks the images and the meta folder: tags, credits, notes, favorites, playlists, views, and presets, as small text files. gecko.db stays out: it's rebuilt from meta, and holds what's yours on each machine (practice history, seen counts, layout and sort). Practicing never leaves anything to commit."),
                        topic("Two machines", "Pull and push whenever you like; Gecko reads a pull when you come back to its window. Edits to different images, tags, or views merge on their own, and a tag made on both machines becomes one. Changing the same thing on both gives a git conflict: Gecko lists any file it can't read, so fix it there and it picks it up."),
                        topic("Moving an older repo", "A library from before meta existed is moved over the first time it opens, with the old database kept as gecko.db.before-meta. Then run git rm --cached gecko.db once, commit meta, and push. On other machines, update Gecko before pulling that commit. The pull removes their gecko.db; to keep a machine's practice history, copy it aside first and put it back after."),
                        topic("Missing files", "Settings \u203a Library \u203a Check library finds images whose files are gone and puts them back from a folder you pick, matching by content.")),
                section("Practice",
                        topic("Study aids", "Grayscale, blur, a grid, flips and rotation, invert, brightness and contrast, and a 2\u20135 tone value study. None of it changes the original."),
                        topic("While you draw", "+30s adds time, restart starts the timer over, the pin keeps the window on top, and Hide controls leaves just the image and a small timer."),
                        topic("Sounds and countdown", "Ticks for a pose's last 3 seconds and chimes between images. Settings switches them, and adds a get-ready countdown."),
                        topic("After a session", "A review grid to star or tag the keepers. If Gecko closes mid-session, Home offers to resume it."),
                        topic("Untimed study", "The Gallery viewer works without a timer: F11 goes full screen and Z hides everything but the image.")),
                buildShortcutList(),
                buildCredits());
    }

    /** One help topic: a small lead-in heading over a wrapped explanation. */
    private VBox topic(String heading, String body) {
        Label headingLabel = new Label(heading);
        headingLabel.getStyleClass().add("help-topic");

        Label bodyLabel = new Label(body);
        bodyLabel.getStyleClass().add("body-text");
        bodyLabel.setWrapText(true);

        return new VBox(6, headingLabel, bodyLabel);
    }

    /** A help card with its topics laid out in columns. */
    private Card section(String heading, Node... topics) {
        return new Card(heading).add(new ColumnFlow(340, 3, topics).gaps(32, 20));
    }

    private VBox buildReferenceLinks() {
        VBox box = topic("Don't have images?",
                "These free timed-practice sites supply their own reference photos.");
        // Labeled links in insertion order, wrapping as a row.
        Map<String, String> sites = new LinkedHashMap<>();
        sites.put("Line of Action", "https://line-of-action.com/practice-tools/app/figure-drawing");
        sites.put("Quickposes", "https://quickposes.com/en/gestures/timed");
        sites.put("SketchDaily", "https://www.sketchdaily.net/en");
        FlowPane links = new FlowPane(4, 0);
        sites.forEach((label, url) -> links.getChildren().add(hyperlinkTo(label, url)));
        box.getChildren().add(links);
        return box;
    }

    private Card buildCredits() {
        return new Card("About", "GeckoSketch " + AppVersion.display() + ".")
                .add(new ColumnFlow(340, 3,
                        credit("Sound effects: \"UI SFX Vol.1 - Lite\" by sfxmaker42, Minimal theme. Royalty-free.",
                                "sfxmaker42.example", "https://sfxmaker42.example/ui-sfx-vol-1-lite"),
                        credit("Color palette: Gruvbox by Dana Holt, MIT.",
                                "github.com/morhetz/gruvbox", "https://github.com/morhetz/gruvbox"),
                        credit("Typeface: Inter by Sam Rivers, SIL Open Font License.",
                                "rsms.me/inter", "https://rsms.me/inter/"))
                        .gaps(32, 12));
    }

    /** A wrapped attribution line with its link underneath. */
    private VBox credit(String text, String linkLabel, String url) {
        Label label = new Label(text);
        label.getStyleClass().add("body-text");
        label.setWrapText(true);

        Hyperlink link = hyperlinkTo(linkLabel, url);
        link.setPadding(new Insets(0));
        return new VBox(2, label, link);
    }

    private Hyperlink hyperlinkTo(String label, String url) {
        Hyperlink link = new Hyperlink(label);
        link.setOnAction(e -> hostServices.showDocument(url));
        return link;
    }

    /** Every shortcut in the app, from {@link Shortcuts}. */
    private Card buildShortcutList() {
        ColumnFlow grid = new ColumnFlow(300, 4).gaps(24, 10).columnsFirst();
        // Rebindable actions first, then the fixed table. Action keys are "<keys>\0<action name>"
        // so actions sharing a key combination stay separate; only the part before \0 is shown.
        Map<String, String> entries = new LinkedHashMap<>();
        for (Shortcuts.Action shortcut : Shortcuts.Action.values()) {
            String label = shortcut.scope == Shortcuts.Scope.PRACTICE
                    ? shortcut.label + " (practice)" : shortcut.label;
            entries.put(Shortcuts.describe(shortcut) + "\u0000" + shortcut.name(), label);
        }
        Shortcuts.FIXED.forEach(entries::put);
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            HBox keys = new HBox(6);
            keys.setAlignment(Pos.CENTER_LEFT);
            // One key cap per alternative binding.
            for (String key : entry.getKey().split("\0")[0].split(" / ")) {
                Label cap = new Label(key);
                cap.getStyleClass().add("kbd");
                keys.getChildren().add(cap);
            }
            keys.setMinWidth(110);
            keys.setPrefWidth(110);

            Label action = new Label(entry.getValue());
            action.getStyleClass().add("body-text");
            action.setWrapText(true);

            HBox row = new HBox(12, keys, action);
            row.setAlignment(Pos.CENTER_LEFT);
            grid.getChildren().add(row);
        }
        return new Card("Shortcuts", "In practice and the Gallery viewer. "
                + "Change them in Settings \u203a Keyboard shortcuts.").add(grid);
    }

}
