package com.callera.ui.common;

/**
 * A section that redoes its on-screen work the moment it becomes visible,
 * rather than only when its data changes.
 */
public interface Refreshable {
    /**
     * Called each time the section becomes visible, possibly many times with no change in its
     * data.
     */
    void onShown();
}
