/*
 * Loads an SVG file from the classpath by name, pulls out its viewBox, path data, fill rule,
 * stroke widths and translate offsets with regular expressions, and caches the parsed result per
 * name so each file is read and parsed once. Every Icon builds fresh SVGPath nodes from the cached
 * specs, tags stroked paths as lines and the rest as shapes for the stylesheet, then scales and
 * centers them into a fixed square. A missing file, or one without a viewBox, throws on first use.
 */
package com.callera.ui.components;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Group;
import javafx.scene.layout.Region;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

/**
 * An SVG icon loaded from the classpath ({@code /icons/<name>.svg}) and rendered
 * as JavaFX vector paths. Parsed icons are cached by name.
 */
public class Icon extends Region {

    /**
     * A null strokeWidth marks a filled path; a value marks a stroked path.
     */
    private record PathSpec(String d, boolean evenOdd, Double strokeWidth) {}

    /**
     * The viewBox origin and size, the path specs, and the summed translate offsets.
     */
    private record Parsed(
            double minX, double minY, double width, double height,
            List<PathSpec> paths, double translateX, double translateY) {
    }

    private static final Map<String, Parsed> CACHE = new ConcurrentHashMap<>();

    private static final Pattern VIEW_BOX = Pattern.compile("viewBox=\"([^\"]+)\"");
    private static final Pattern PATH_TAG = Pattern.compile("<path\\b[^>]*>");
    private static final Pattern D_ATTR = Pattern.compile("\\sd=\"([^\"]+)\"");
    private static final Pattern STROKE_WIDTH = Pattern.compile("stroke-width=\"([\\d.]+)\"");
    private static final Pattern GROUP_EVEN_ODD = Pattern.compile("<g\\b[^>]*fill-rule=\"evenodd\"");
    private static final Pattern TRANSLATE = Pattern.compile("translate\\(([-\\d.]+)[,\\s]+([-\\d.]+)\\)");

    /** Creates an icon whose line and shape colours come from the stylesheet. */
    public Icon(String name, double size) {
        getStyleClass().addAll("icon", "icon-" + name);
        setMinSize(size, size);
        setPrefSize(size, size);
        setMaxSize(size, size);

        // computeIfAbsent parses only on the first request for a name; if parse throws, no entry
        // is stored and the next request tries again.
        Parsed svg = CACHE.computeIfAbsent(name, Icon::parse);

        // The SVG paths keep their original coordinates in a Group; one uniform
        // scale and centering translate fit the view box into the icon's size.
        Group shapes = new Group();
        for (PathSpec spec : svg.paths()) {
            SVGPath path = new SVGPath();
            path.setContent(spec.d());
            path.setFillRule(spec.evenOdd() ? FillRule.EVEN_ODD : FillRule.NON_ZERO);
            if (spec.strokeWidth() != null) {
                path.setStrokeWidth(spec.strokeWidth());
                path.setStrokeLineCap(StrokeLineCap.ROUND);
                path.setStrokeLineJoin(StrokeLineJoin.ROUND);
                path.getStyleClass().add("icon-line");
            } else {
                path.getStyleClass().add("icon-shape");
            }
            shapes.getChildren().add(path);
        }
        // The longer viewBox side fills the size and the shorter side is centered: a 24 x 20
        // viewBox at size 16 gives scale 16/24 = 0.667 and a vertical offset of (24 - 20) / 2 = 2
        // viewBox units, which is 1.33 px after scaling.
        double scale = size / Math.max(svg.width(), svg.height());
        shapes.getTransforms().addAll(
                new Scale(scale, scale, 0, 0),
                new Translate(
                        -svg.minX() + (Math.max(svg.width(), svg.height()) - svg.width()) / 2,
                        -svg.minY() + (Math.max(svg.width(), svg.height()) - svg.height()) / 2),
                new Translate(svg.translateX(), svg.translateY()));
        // Unmanaged, so the region's layout pass never moves or resizes the group; the transforms
        // alone place it.
        shapes.setManaged(false);
        getChildren().add(shapes);
    }

    private static Parsed parse(String name) {
        String svg;
        try (InputStream in = Icon.class.getResourceAsStream("/icons/" + name + ".svg")) {
            if (in == null) {
                throw new IllegalArgumentException("No icon named " + name);
            }
            svg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Matcher vb = VIEW_BOX.matcher(svg);
        if (!vb.find()) {
            throw new IllegalArgumentException("Icon " + name + " has no viewBox");
        }
        // Values may be separated by spaces or commas, as in "0 0 24 24" or "0,0,24,24"; fewer
        // than four values make the index lookups at the end fail.
        String[] box = vb.group(1).trim().split("[\\s,]+");
        // An even-odd rule on any g element applies to every path in the file, not only that
        // group's.
        boolean groupEvenOdd = GROUP_EVEN_ODD.matcher(svg).find();
        List<PathSpec> paths = new ArrayList<>();
        Matcher tag = PATH_TAG.matcher(svg);
        while (tag.find()) {
            String attrs = tag.group();
            Matcher d = D_ATTR.matcher(attrs);
            if (!d.find()) {
                continue;
            }
            Double strokeWidth = null;
            // A stroke attribute other than "none" marks the path as stroked; without a
            // stroke-width its width defaults to 1.0.
            if (attrs.contains("stroke=\"") && !attrs.contains("stroke=\"none\"")) {
                Matcher w = STROKE_WIDTH.matcher(attrs);
                strokeWidth = w.find() ? Double.parseDouble(w.group(1)) : 1.0;
            }
            boolean evenOdd = groupEvenOdd || attrs.contains("evenodd");
            paths.add(new PathSpec(d.group(1), evenOdd, strokeWidth));
        }
        // All translate() offsets in the file are summed into one.
        Matcher t = TRANSLATE.matcher(svg);
        double tx = 0, ty = 0;
        while (t.find()) {
            tx += Double.parseDouble(t.group(1));
            ty += Double.parseDouble(t.group(2));
        }
        // The viewBox values are read in SVG order: min-x, min-y, width, height.
        return new Parsed(Double.parseDouble(box[0]), Double.parseDouble(box[1]),
                Double.parseDouble(box[2]), Double.parseDouble(box[3]), paths, tx, ty);
    }
}
