package com.callera.ui.playlist;

import com.callera.model.ImageRecord;
import com.callera.model.Playlist;

import java.util.List;
import java.util.Map;

/**
 * The playlists and the cover images, gathered on the database thread and applied in one go.
 */
record Listing(List<Playlist> playlists, Map<Integer, ImageRecord> covers) {

}
