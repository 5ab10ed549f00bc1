package com.callera.practice;

import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.model.ImageRecord;
import com.callera.model.OrderMode;
import com.callera.model.SavedView;
import com.callera.model.Segment;
import com.callera.model.SessionSpec;
import com.callera.model.SourceKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a {@link SessionSpec} into runnable work: it resolves each segment to a
 * concrete ordered list of image ids, drawing from a filter, a saved view's
 * filter, or a playlist. Random order and trimming to the segment's item count
 * are applied here. Pure aside from reading the library -- nothing is written
 * until the session runs.
 */
public class SessionBuilder {

    /** Resolves a spec against the library, in segment order. */
    public List<ResolvedSegment> resolve(SessionSpec spec, LibraryService library) {
        List<ResolvedSegment> out = new ArrayList<>();
        for (Segment segment : spec.segments()) {
            List<Integer> ids;
            if (segment.sourceKind() == SourceKind.PLAYLIST) {
                // Only RANDOM changes the order asked of a playlist; every other order mode is
                // passed as false.
                ids = library.playlists().listImageIds(
                        segment.playlistId(), segment.orderMode() == OrderMode.RANDOM);
            } else {
                Filter filter = filterOf(segment, library);
                if (filter == null) {
                    // A segment whose view is gone still gets an entry with no images, so the
                    // output keeps one ResolvedSegment per spec segment, in order.
                    ids = List.of();
                } else {
                    ids = library.images().query(filter, segment.orderMode(), segment.itemCount())
                            .stream().map(ImageRecord::id).toList();
                }
            }
            // A null item count means no cap. The filter query already receives the count, but the
            // playlist call does not, so this trim is what bounds playlist segments. subList
            // returns a view over ids, not a copy.
            if (segment.itemCount() != null && ids.size() > segment.itemCount()) {
                ids = ids.subList(0, segment.itemCount());
            }
            out.add(new ResolvedSegment(segment, ids));
        }
        return out;
    }

    /**
     * Resolves a filter-backed segment's {@link Filter}: the embedded filter for a
     * {@link SourceKind#FILTER} segment, otherwise the referenced view's stored filter,
     * looked up live so editing the view changes what the segment draws.
     * {@code null} when the segment references no view, or its view no longer exists.
     */
    public static Filter filterOf(Segment segment, LibraryService library) {
        if (segment.sourceKind() == SourceKind.FILTER) {
            return segment.filter();
        }
        if (segment.viewId() == null) {
            return null;
        }
        // Looked up on every call, so a view edited after the spec was loaded is seen on the next
        // resolve.
        return library.savedViews().get(segment.viewId()).map(SavedView::filter).orElse(null);
    }

}
