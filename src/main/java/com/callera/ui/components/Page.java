package com.callera.ui.components;

import com.callera.ui.common.SmoothScroll;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** The shared page scaffold: title, description, page-level actions, body. */
public class Page extends BorderPane {

    /** Outer gutter around the body, matching the header's horizontal padding. */
    public static final double GUTTER = 40;

    /** Readable width ceiling for page columns. */
    private static final double READABLE_WIDTH = 960;

    private final Label title = new Label();
    private final Label subtitle = new Label();
    private final HBox actions = new HBox(10);

    public Page(String titleText) {
        getStyleClass().add("page");

        title.setText(titleText);
        title.getStyleClass().add("page-title");
        subtitle.getStyleClass().add("page-subtitle");
        subtitle.setWrapText(true);
        // Null or blank text hides the subtitle, and it takes no space because it is unmanaged.
        setSubtitle(null);

        VBox titles = new VBox(4, title, subtitle);
        actions.setAlignment(Pos.CENTER_RIGHT);
        HBox header = new HBox(16, titles, new Spacer(), actions);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("page-header");
        // The horizontal padding equals GUTTER so the header lines up with the body's side
        // margins.
        header.setPadding(new Insets(36, GUTTER, 24, GUTTER));
        setTop(header);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setSubtitle(String text) {
        boolean visible = text != null && !text.isBlank();
        subtitle.setText(visible ? text : "");
        subtitle.setVisible(visible);
        subtitle.setManaged(visible);
    }

    public void setActions(Node... nodes) {
        // This replaces any earlier actions; calling it with no nodes clears them.
        actions.getChildren().setAll(nodes);
    }

    public void setBody(Node body) {
        // There is no top margin, since the header's 24px bottom padding already separates it from
        // the body.
        BorderPane.setMargin(body, new Insets(0, GUTTER, GUTTER, GUTTER));
        setCenter(body);
    }

    /**
     * Installs a vertically scrolling body column capped at the readable width.
     * The returned column is the append point.
     */
    public VBox setScrollingBody(Node... sections) {
        return setScrollingBody(true, sections);
    }

    /**
     * As above, with the 960px cap applied only when {@code capWidth} is set.
     */
    public VBox setScrollingBody(boolean capWidth, Node... sections) {
        VBox column = new VBox(20, sections);
        // The cap includes the column's padding: at 960, the content gets 880 after two 40px
        // gutters.
        column.setMaxWidth(capWidth ? READABLE_WIDTH : Double.MAX_VALUE);
        // Padding rather than a margin keeps the gutters inside the scrolled content.
        column.setPadding(new Insets(0, GUTTER, GUTTER, GUTTER));
        ScrollPane scroll = new ScrollPane(column);
        // The column tracks the viewport width, so there is no horizontal scrolling.
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("page-scroll");
        SmoothScroll.install(scroll, 2);
        setCenter(scroll);
        return column;
    }
}
