/*
 * Checks two paths of this package end to end: relinkFrom must restore a record whose file
 * survives only under another name in a backup folder, matched by content in a library opened in a
 * JUnit temp folder, and download must turn base64 and percent-escaped data URIs into temp files
 * holding the exact bytes.
 */
package com.callera.library;

import com.callera.model.ImageRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryCheckTest {

    @Test
    void findsMissingFilesAndRelinksThemByContent(@TempDir Path tempDir) throws Exception {
        try (LibraryService library = new LibraryService(tempDir.resolve("lib").toString())) {
            HashService hashes = new HashService();
            Path elsewhere = Files.createDirectories(tempDir.resolve("backup/deep"));
            Path present = Files.writeString(tempDir.resolve("present.png"), "present-bytes");
            // "lost-bytes" and the decoy are both 10 bytes long, so the decoy passes the size
            // filter and is hashed, but its hash matches no record.
            Path lost = Files.writeString(elsewhere.resolve("renamed-copy.png"), "lost-bytes");
            // a decoy with the SAME SIZE but different bytes must not be picked up
            Files.writeString(elsewhere.resolve("decoy.png"), "lost-byte!");

            String presentHash = hashes.hashFile(present);
            String lostHash = hashes.hashFile(lost);
            library.images().insert(presentHash, "png", "present.png", 1, 1, Files.size(present), 1L, null);
            library.images().insert(lostHash, "png", "lost.png", 1, 1, Files.size(lost), 2L, null);
            // Only the present record gets its file at the expected path, so findMissing should
            // report the lost one alone.
            Files.createDirectories(library.ref().imagePath(presentHash, "png").getParent());
            Files.copy(present, library.ref().imagePath(presentHash, "png"));

            List<ImageRecord> missing = LibraryCheck.findMissing(library);
            Assertions.assertEquals(List.of("lost.png"), missing.stream().map(ImageRecord::originalName).toList());

            LibraryCheck.RelinkResult result = LibraryCheck.relinkFrom(library, missing,
                    tempDir.resolve("backup"));
            // One hash match is copied back, and with no record left to find, stillMissing drops
            // to zero.
            Assertions.assertEquals(1, result.restored());
            Assertions.assertEquals(0, result.stillMissing());
            Assertions.assertTrue(Files.isRegularFile(library.ref().imagePath(lostHash, "png")));
            Assertions.assertTrue(LibraryCheck.findMissing(library).isEmpty());
        }
    }

    @Test
    void dataUriImagesDecodeToAFile() throws Exception {
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String uri = "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
        Path file = IncomingImages.download(uri);
        Assertions.assertTrue(file.getFileName().toString().endsWith(".png"));
        Assertions.assertArrayEquals(bytes, Files.readAllBytes(file));

        // A percent-escaped payload keeps high bytes and plus signs as they are.
        Path escaped = IncomingImages.download("data:image/png,%89PNG+%01");
        // "%89" becomes the single byte 0x89 through ISO-8859-1, and "+" is turned into "%2B"
        // before decoding, so it stays a plus rather than becoming a space.
        Assertions.assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '+', 1},
                Files.readAllBytes(escaped));
    }
}
