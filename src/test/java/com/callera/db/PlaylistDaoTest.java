/*
 * Exercises how PlaylistDao picks a playlist cover, as reported by listAll. A playlist with no
 * items has a null cover. One with items falls back to its first added image, with explicitCover
 * false. setCover makes an explicit choice, and removing that image reverts to the first remaining
 * image. The indexes used rely on listAll placing "A empty" before "B full".
 */
package com.callera.db;

import com.callera.db.dao.ImageDao;
import com.callera.db.dao.PlaylistDao;
import com.callera.model.Playlist;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlaylistDaoTest {

    @Test
    void coverFallsBackToFirstImageAndEmptyPlaylistsHaveNone(@TempDir Path tempDir) {
        Database database = new Database(tempDir.resolve("test.db"));
        ImageDao images = new ImageDao(database.connection());
        PlaylistDao playlists = new PlaylistDao(database.connection());

        int a = images.insert("a", "png", "a.png", 1, 1, 1, 1, null);
        int b = images.insert("b", "png", "b.png", 1, 1, 1, 2, null);

        int empty = playlists.create("A empty"); // sorts first, and has no cover
        int full = playlists.create("B full");
        // a is added before b, so a is the image the fallback should pick.
        playlists.addItem(full, a);
        playlists.addItem(full, b);

        List<Playlist> listed = playlists.listAll();
        assertNull(listed.get(0).coverImageId());
        assertEquals(a, listed.get(1).coverImageId());
        assertFalse(listed.get(1).explicitCover());

        // b is not the first image, so a cover of b here can only come from the explicit choice.
        playlists.setCover(full, b); // explicit cover overrides the fallback
        Playlist chosen = playlists.listAll().get(1);
        assertEquals(b, chosen.coverImageId());
        assertTrue(chosen.explicitCover());

        // removing the explicit cover image falls back to the first remaining image
        playlists.removeItem(full, b);
        Playlist fallback = playlists.listAll().get(1);
        assertEquals(a, fallback.coverImageId());
        assertFalse(fallback.explicitCover());

        // listed is the snapshot taken before setCover; this confirms that index 0, used for the
        // null-cover check, really is the empty playlist.
        assertEquals(empty, listed.get(0).id());
        // Closed by hand because this class has no @AfterEach.
        database.close();
    }
}
