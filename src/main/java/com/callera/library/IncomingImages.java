package com.callera.library;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Turns an "image link" arriving by drag and drop — an {@code http(s)} address or a
 * {@code data:} URI — into a local temporary file.
 *
 * <p>A link that serves an HTML page is rejected with a message telling the user to copy
 * the image itself. Everything here is blocking and should run off the JavaFX application
 * thread.</p>
 */
public final class IncomingImages {

    /** Extension per image content type; anything else is refused. */
    private static final Map<String, String> EXTENSIONS = Map.of(
            "image/png", "png",
            "image/jpeg", "jpg",
            "image/jpg", "jpg",
            "image/gif", "gif",
            "image/bmp", "bmp",
            "image/x-ms-bmp", "bmp",
            "image/webp", "webp");

    /** Largest download accepted. */
    private static final long MAX_BYTES = 100L * 1024 * 1024;

    /**
     * One client serves every download. NORMAL follows redirects except from https to http, and
     * response.uri() then holds the final address, which is where the file name and the fallback
     * extension come from.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /**
     * Created lazily under uniqueTarget's lock, and created again if the directory has
     * disappeared.
     */
    private static Path tempDir;

    private IncomingImages() {
    }

    /** True when the drag text is something this class can fetch or decode. */
    public static boolean isImageLink(String text) {
        if (text == null) {
            return false;
        }
        // Leading and trailing whitespace and letter case are ignored. A data URI only qualifies
        // with an image/ type, while download() accepts any data: text and rejects a non-image
        // type afterwards.
        String t = text.strip().toLowerCase(Locale.ROOT);
        return t.startsWith("http://") || t.startsWith("https://") || t.startsWith("data:image/");
    }

    /**
     * Downloads or decodes the link into a fresh temp file and returns it.
     *
     * @throws IOException with a user-readable message when the link is not (or not a
     *         fetchable) image
     */
    public static Path download(String link) throws IOException {
        String url = link.strip();
        // Data URIs are decoded locally and never reach URI.create or the network.
        if (url.toLowerCase(Locale.ROOT).startsWith("data:")) {
            return decodeDataUri(url);
        }
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(60))
                    .header("User-Agent", "Mozilla/5.0 (GeckoSketch art reference app)")
                    .header("Accept", "image/*")
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            // A malformed address or an unsupported scheme surfaces as IllegalArgumentException
            // here, so callers only have to handle IOException.
            throw new IOException("That doesn't look like a link: " + url);
        }
        HttpResponse<byte[]> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Download interrupted");
        }
        // Only 2xx succeeds. Redirects have already been followed, so any 3xx that reaches this
        // point is refused.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("The server answered " + response.statusCode() + " for " + url);
        }
        // For example, "image/PNG; charset=x" becomes "image/png". A missing header becomes "",
        // which is never a key in EXTENSIONS.
        String contentType = response.headers().firstValue("Content-Type").orElse("")
                .split(";")[0].strip().toLowerCase(Locale.ROOT);
        String ext = EXTENSIONS.get(contentType);
        if (ext == null && !contentType.startsWith("text/html")) {
            // Unknown or missing content type; fall back to the URL's own extension. A web page
            // stays refused even when its address ends in an image extension.
            ext = supportedExtension(pathOf(response.uri()));
        }
        if (ext == null) {
            throw new IOException(contentType.startsWith("text/html")
                    ? "That link is a web page, not an image. Right-click the image itself and copy its address."
                    : "Not an image Gecko can import (" + (contentType.isEmpty() ? "unknown type" : contentType) + ").");
        }
        byte[] body = response.body();
        // The length is checked once the whole body is in memory, and an oversized body is refused
        // before anything is written to disk.
        if (body.length > MAX_BYTES) {
            throw new IOException("The image is over 100 MB.");
        }
        // The name comes from the final URL path and the extension from the content type. A
        // "photo.jpeg" served as image/png is therefore saved as "photo.png".
        return write(baseName(pathOf(response.uri())), ext, body);
    }

    /** Saves a decoded bitmap as PNG in the temp directory and returns the file. */
    public static Path savePng(BufferedImage image, String baseName) throws IOException {
        Path target = uniqueTarget(baseName, "png");
        // ImageIO.write returns false rather than throwing when no PNG writer accepts this image.
        if (!ImageIO.write(image, "png", target.toFile())) {
            throw new IOException("Could not encode the image as PNG");
        }
        return target;
    }

    // ---------------------------------------------------------------------------------

    private static Path decodeDataUri(String uri) throws IOException {
        // The first comma ends the header. Commas inside the payload stay in the payload.
        int comma = uri.indexOf(',');
        if (comma < 0) {
            throw new IOException("Malformed image data");
        }
        String header = uri.substring("data:".length(), comma).toLowerCase(Locale.ROOT);
        String type = header.split(";")[0];
        String ext = EXTENSIONS.get(type);
        if (ext == null) {
            throw new IOException("Not an image Gecko can import (" + type + ").");
        }
        String payload = uri.substring(comma + 1);
        // The ";base64" marker may appear anywhere in the header. The MIME decoder tolerates line
        // breaks in the payload. Any other payload is percent-decoded through ISO-8859-1, one
        // byte per escape, with a plus kept as a plus rather than read as a space.
        byte[] bytes;
        try {
            bytes = header.contains(";base64")
                    ? Base64.getMimeDecoder().decode(payload)
                    : URLDecoder.decode(payload.replace("+", "%2B"), StandardCharsets.ISO_8859_1)
                            .getBytes(StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            // Truncated base64 or a broken escape, reported as IOException like every other fault.
            throw new IOException("Malformed image data");
        }
        return write("dropped-image", ext, bytes);
    }

    private static Path write(String baseName, String ext, byte[] bytes) throws IOException {
        Path target = uniqueTarget(baseName, ext);
        Files.write(target, bytes);
        return target;
    }

    /** A free file name in a per-run temp directory, removed on exit. */
    private static synchronized Path uniqueTarget(String baseName, String ext) throws IOException {
        // A temp directory removed while the app runs is replaced on the next call.
        if (tempDir == null || !Files.isDirectory(tempDir)) {
            tempDir = Files.createTempDirectory("gecko-incoming");
            tempDir.toFile().deleteOnExit();
        }
        String base = baseName == null || baseName.isBlank() ? "image" : baseName;
        Path target = tempDir.resolve(base + "." + ext);
        int n = 2;
        // If "photo.png" is taken, the next names tried are "photo-2.png", "photo-3.png" and so
        // on.
        while (Files.exists(target)) {
            target = tempDir.resolve(base + "-" + n + "." + ext);
            n++;
        }
        // Created here, under the lock, so a concurrent call with the same name takes the next one.
        Files.createFile(target);
        // deleteOnExit runs in reverse registration order. The directory was registered first, so
        // it is deleted last, after its files have gone.
        target.toFile().deleteOnExit();
        return target;
    }

    private static String pathOf(URI uri) {
        // Opaque URIs have no path, and callers get "" instead of null.
        return uri.getRawPath() == null ? "" : uri.getRawPath();
    }

    /** The URL's extension when it is a supported image type, else {@code null}. */
    private static String supportedExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot in a directory segment, as in "/v1.2/photo", is not an extension.
        if (dot < 0 || path.lastIndexOf('/') > dot) {
            return null;
        }
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        // The map values only contain "jpg", so "jpeg" is folded into it before the lookup.
        if (ext.equals("jpeg")) {
            return "jpg";
        }
        // Accepts only png, jpg, gif, bmp and webp, which are the map's values.
        return EXTENSIONS.containsValue(ext) ? ext : null;
    }

    /** A short, filesystem-safe file name derived from the URL path. */
    private static String baseName(String path) {
        // A path ending in "/" gives an empty name, which becomes "web-image" below.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as ".png" whole instead of emptying it.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        // The name is decoded first, so escapes are sanitized too. "my%20cat%3F" becomes "my
        // cat_", and any slash or colon turns into "_".
        name = URLDecoder.decode(name, StandardCharsets.UTF_8)
                .replaceAll("[^\\p{L}\\p{N}._ -]", "_")
                .strip();
        if (name.length() > 80) {
            name = name.substring(0, 80);
        }
        return name.isEmpty() ? "web-image" : name;
    }
}
