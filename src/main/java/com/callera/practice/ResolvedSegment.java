package com.callera.practice;

import com.callera.model.Segment;

import java.util.List;

/**
 * One segment after resolution: its config plus the ordered image ids it will show.
 */
public record ResolvedSegment(Segment segment, List<Integer> imageIds) {
}
