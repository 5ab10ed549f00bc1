package com.callera.ui.practice;

import com.callera.config.AppConfig;
import com.callera.config.ConfigStore;
import com.callera.library.LibraryService;
import com.callera.model.SessionSpec;
import com.callera.practice.SessionSnapshot;
import com.callera.ui.common.Refreshable;

import java.util.List;

import javafx.scene.layout.StackPane;

/**
 * The home of practice: shows the setup screen, switches to the active {@link PracticeView}
 * while a session runs, and shows the review grid when a session finishes.
 */
public class PracticeContainerView extends StackPane implements Refreshable {

    private final LibraryService library;
    private final AppConfig config;
    private final ConfigStore configStore;

    /**
     * Starts on the setup screen, so onShown only finds no child if something cleared them.
     */
    public PracticeContainerView(LibraryService library, AppConfig config, ConfigStore configStore) {
        this.library = library;
        this.config = config;
        this.configStore = configStore;
        showSetup();
    }

    @Override
    public void onShown() {
        // Show setup if nothing is showing; if the setup screen is showing, refresh its sources.
        if (getChildren().isEmpty()) {
            showSetup();
        } else if (getChildren().get(0) instanceof SessionSetupView setup) {
            setup.refreshSources();
        }
    }

    /** Start a fresh session described by {@code spec}. */
    public void startSpec(SessionSpec spec) {
        // The finish callback gets the ids of the images shown. The review keeps this spec so
        // "Practice again" can run it again.
        show(new PracticeView(library, config, configStore, spec,
                shown -> showReview(spec, shown)));
    }

    /** Resume an interrupted session from a checkpoint. */
    public void resume(SessionSnapshot snapshot) {
        // A resumed session reviews with the snapshot's spec, so "Practice again" starts that spec
        // over as a fresh session.
        show(new PracticeView(library, config, configStore, snapshot,
                shown -> showReview(snapshot.spec(), shown)));
    }

    private void show(PracticeView view) {
        // setAll keeps exactly one screen here, which is what onShown relies on when it checks the
        // child at index 0.
        getChildren().setAll(view);
        // Focus moves to the session view so key presses reach it without a click first.
        view.requestFocus();
    }

    /** Jump straight to setup with a playlist pre-selected. */
    public void showSetupWithPlaylist(int playlistId) {
        getChildren().setAll(new SessionSetupView(library, this::startSpec, playlistId));
    }

    /** Open setup prefilled with an existing preset. */
    public void showSetupForEdit(int presetId, SessionSpec spec) {
        getChildren().setAll(new SessionSetupView(library, this::startSpec, spec, presetId));
    }

    private void showReview(SessionSpec spec, List<Integer> shownImageIds) {
        // If no image was shown, or review is turned off in the config, go straight back to setup.
        if (shownImageIds.isEmpty() || config.skipSessionReview) {
            showSetup();
            return;
        }
        getChildren().setAll(new SessionReviewView(library, spec, shownImageIds,
                this::showSetup, this::startSpec));
    }

    private void showSetup() {
        getChildren().setAll(new SessionSetupView(library, this::startSpec));
    }
}
