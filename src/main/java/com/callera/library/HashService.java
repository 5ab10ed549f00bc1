package com.callera.library;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Content hashes that name image files. SHA-256 in lowercase hex: the first four characters fan
 * out the images folder, and meta/ only accepts lowercase hex keys. Stateless, so one instance is
 * shared across threads.
 */
public class HashService {

    /** The SHA-256 of the file's bytes as 64 lowercase hex characters, read as a stream. */
    public String hashFile(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);   // every Java runtime ships SHA-256
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
