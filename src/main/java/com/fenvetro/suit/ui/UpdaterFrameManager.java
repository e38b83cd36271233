/*
 * Keeps the single build-info label that LauncherFrame places in its bottom row, so its text can
 * be set from any thread without a reference to the frame; the setter queues the change on the
 * Swing event thread.
 */
package com.fenvetro.suit.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Owns the build-info label that the updater window shows.
 */
public final class UpdaterFrameManager {
    private static final UpdaterFrameManager INSTANCE = new UpdaterFrameManager();
    /**
     * A single space gives the empty label the height of a text line.
     */
    private final JLabel buildInfoLabel = new JLabel(" ");

    private UpdaterFrameManager() {
    }

    @NotNull
    public static UpdaterFrameManager getInstance() {
        return INSTANCE;
    }

    @NotNull
    public JLabel getBuildInfoLabel() {
        return buildInfoLabel;
    }

    public void setBuildInfoLabelText(@NotNull String text) {
        SwingUtilities.invokeLater(() -> buildInfoLabel.setText(text));
    }
}
