package com.callera.ui.gallery;

import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.Playlist;
import com.callera.ui.common.Dialogs;
import com.callera.ui.common.Sounds;
import com.callera.ui.tags.TagPicker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.scene.control.ChoiceDialog;

/** Shared actions over a selection of images: tags, favorites, playlists and the recycle bin. */
public final class GalleryActions {

    /**
     * This class only holds static actions.
     */
    private GalleryActions() {
    }

    /**
     * Opens the tag picker with the tags every image shares, then adds newly picked tags
     * to all images and removes shared tags that were unpicked from all images. Returns
     * whether the picker was confirmed, so callers can refresh their data.
     */
    public static boolean editTags(LibraryService library, List<ImageRecord> images) {
        if (images.isEmpty()) {
            return false;
        }
        // The intersection of all images' tags, built on fresh copies so the records' tag sets are
        // untouched. For example, {1,2,3} and {2,3,4} give {2,3}.
        Set<Integer> common = images.stream()
                .map(image -> new LinkedHashSet<>(image.tagIds()))
                .reduce((a, b) -> {
                    a.retainAll(b);
                    return a;
                })
                .orElseGet(LinkedHashSet::new);
        // The picker starts with the common tags selected. An empty result means it was cancelled.
        Optional<Set<Integer>> picked = TagPicker.pickMany(library, common);
        if (picked.isEmpty()) {
            return false;
        }
        // With common {2,3} and picked {3,5}, toAdd is {5} and toRemove is {2}. Tags that only
        // some images carry and that weren't picked stay as they are.
        Set<Integer> toAdd = new LinkedHashSet<>(picked.get());
        toAdd.removeAll(common);
        Set<Integer> toRemove = new LinkedHashSet<>(common);
        toRemove.removeAll(picked.get());
        for (ImageRecord r : images) {
            if (!toAdd.isEmpty()) {
                library.images().addTags(r.id(), toAdd);
            }
            for (int tagId : toRemove) {
                library.images().removeTag(r.id(), tagId);
            }
        }
        return true;
    }

    /**
     * Favorite if not all are favorited, otherwise unfavorite — a partial selection
     * resolves forward, so one click brings the whole group together.
     */
    public static void toggleFavorite(LibraryService library, List<ImageRecord> images) {
        // If any image isn't a favorite, all become favorites. For example, 2 of 3 favorited gives
        // all 3 favorited.
        boolean favorite = images.stream().anyMatch(image -> !image.favorite());
        for (ImageRecord r : images) {
            library.images().setFavorite(r.id(), favorite);
        }
        Sounds.play(favorite ? Sounds.Sound.FAVORITE : Sounds.Sound.UNFAVORITE);
    }

    /** Adds the images to a chosen (or newly created) playlist. Returns whether anything happened. */
    public static boolean addToPlaylist(LibraryService library, List<ImageRecord> images, Integer exceptPlaylistId) {
        if (images.isEmpty()) {
            return false;
        }
        final String newPlaylist = "New playlist…";
        List<Playlist> playlists = library.playlists().listAll().stream()
                .filter(p -> exceptPlaylistId == null || p.id() != exceptPlaylistId.intValue())
                .toList();
        List<String> choices = new ArrayList<>(playlists.stream().map(Playlist::name).toList());
        choices.add(newPlaylist);
        // The list always holds at least the new-playlist entry, so choices.get(0) exists.
        ChoiceDialog<String> dialog = new ChoiceDialog<>(choices.get(0), choices);
        dialog.setTitle("Add to playlist");
        dialog.setContentText("Playlist:");
        Dialogs.prepare(dialog);
        String choice = dialog.showAndWait().orElse(null);
        if (choice == null) {
            return false;
        }
        Integer playlistId;
        if (newPlaylist.equals(choice)) {
            // Cancelling the name prompt creates nothing.
            String name = Dialogs.prompt("New playlist", "Name", "").orElse(null);
            if (name == null) {
                return false; }
            playlistId = library.playlists().create(name);
        } else {
            // Looked up by name. With duplicate names, the first match wins.
            playlistId = playlists.stream()
                    .filter(p -> p.name().equals(choice)).
                    findFirst().map(Playlist::id).orElse(null);
        }
        if (playlistId == null) {
            return false;
        }
        for (ImageRecord r : images) {
            library.playlists().addItem(playlistId, r.id());
        }
        Sounds.play(Sounds.Sound.CONFIRM);
        return true;
    }

    /**
     * Move the images to the recycle bin (soft delete: file moved to the bin, deleted-at
     * stamped). Asks for confirmation first. Returns false if there was nothing to delete
     * or the user declined.
     */
    public static boolean deleteToRecycle(LibraryService library, List<ImageRecord> images) {
        if (images.isEmpty()) {
            return false;
        }
        // Gives "1 image" or "3 images".
        String count = images.size() + (images.size() == 1 ? " image" : " images");
        boolean confirmed = Dialogs.confirmDanger("Delete images",
                "Move " + count + " to the recycle bin?", "Delete");
        if (!confirmed) {
            return false;
        }
        for (ImageRecord r : images) {
            // Stops at the first failure. Images already moved stay in the bin, and the method
            // still reports true.
            if (!Dialogs.tryRun(() -> softDeleteToRecycle(library, r), "Could not delete an image")) {
                break;
            }
        }
        Sounds.play(Sounds.Sound.DELETE);
        return true;
    }

    /** Soft-delete: move the file into the recycle dir and stamp deleted-at. The thumbnail file stays until permanent deletion. */
    public static void softDeleteToRecycle(LibraryService library, ImageRecord r) {
        Path file = library.ref().imagePath(r.hash(), r.ext());
        Path recycled = library.ref().recyclePath(r.hash(), r.ext());
        try {
            // A missing file is skipped, and the row is still marked deleted.
            if (Files.isRegularFile(file)) {
                Files.createDirectories(recycled.getParent());
                // A recycled file with the same hash and extension is overwritten.
                Files.move(file, recycled, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException io) {
            // An IO failure is thrown before the row is stamped, so the image stays live.
            throw new UncheckedIOException(io);
        }
        library.images().softDelete(r.id(), System.currentTimeMillis());
        // Drop its cached thumbnail entry.
        library.thumbnails().evict(r.hash());
    }

    /** Inverse of soft-delete: move the file back and clear deleted-at. */
    public static void restoreFromRecycle(LibraryService library, ImageRecord r) {
        Path recycled = library.ref().recyclePath(r.hash(), r.ext());
        Path file = library.ref().imagePath(r.hash(), r.ext());
        try {
            // A missing recycled file is skipped, and the row is still restored.
            if (Files.isRegularFile(recycled)) {
                Files.createDirectories(file.getParent());
                Files.move(recycled, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException io) {
            throw new UncheckedIOException(io);
        }
        library.images().restore(r.id());
    }

    /** Permanently delete: remove the recycle file + thumbnail and drop the row. */
    public static void permanentlyDelete(LibraryService library, ImageRecord r) {
        try {
            // Missing files are not an error. Any failure here is thrown before the row is
            // dropped.
            Files.deleteIfExists(library.ref().recyclePath(r.hash(), r.ext()));
            Files.deleteIfExists(library.ref().thumbPath(r.hash()));
        } catch (IOException io) {
            throw new UncheckedIOException(io);
        }
        library.images().permanentlyDelete(r.id());
        library.thumbnails().evict(r.hash());
    }

    /** Sweep the recycle bin: permanently delete everything deleted before {@code cutoffDeletedAtMillis}. */
    public static void purgeExpired(LibraryService library, long cutoffDeletedAtMillis) {
        List<ImageRecord> deleted = library.images().listDeleted();
        for (ImageRecord r : deleted) {
            // Rows without a deleted-at time are skipped. Only rows strictly before the cutoff go.
            if (r.deletedAt() != null && r.deletedAt() < cutoffDeletedAtMillis) {
                permanentlyDelete(library, r);
            }
        }
    }
}
