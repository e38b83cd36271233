/*
 * Builds and shows the updater window as soon as it is constructed, then lets any thread change
 * it. The three setters post their change to the Swing event thread through invokeLater, so calls
 * from a worker thread are applied in call order. The build-info label is the shared one owned by
 * UpdaterFrameManager, so its text is set there, not here.
 */
package com.fenvetro.jnlp;

import com.fenvetro.suit.ui.UpdaterFrameManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;

/**
 * The updater window, shown on construction: a title, the step messages, the build info and a
 * Cancel button.
 */
public class LauncherFrame extends JFrame {
    private final JLabel titleLabel = new JLabel(" ");
    private final DefaultListModel<String> messages = new DefaultListModel<>();
    private final JButton cancelButton = new JButton("Cancel");

    public LauncherFrame() {
        super("Updater");
        JList<String> messageList = new JList<>(messages);
        // Cancel ends the whole JVM at once with status 0, whatever step is running.
        cancelButton.addActionListener(e -> System.exit(0));
        JPanel bottom = new JPanel(new BorderLayout());
        // A Swing component has only one parent, so this frame takes the shared label; a second
        // frame built later would take it away from this one.
        bottom.add(UpdaterFrameManager.getInstance().getBuildInfoLabel(), BorderLayout.WEST);
        bottom.add(cancelButton, BorderLayout.EAST);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(titleLabel, BorderLayout.NORTH);
        content.add(new JScrollPane(messageList), BorderLayout.CENTER);
        content.add(bottom, BorderLayout.SOUTH);
        setContentPane(content);
        // Until hideButtonsAndDenyClose runs, closing the window exits the JVM just as Cancel
        // does.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(520, 320);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * After this, neither Cancel nor the close box can stop the process; the change is queued on
     * the event thread, so it takes effect after updates already queued.
     */
    public void hideButtonsAndDenyClose() {
        SwingUtilities.invokeLater(() -> {
            cancelButton.setVisible(false);
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        });
    }

    public void setTitleLabelText(@NotNull String text) {
        SwingUtilities.invokeLater(() -> titleLabel.setText(text));
    }

    /**
     * Messages are only appended, never removed, so the list grows by one line per call.
     */
    public void addMessage(@NotNull String message) {
        SwingUtilities.invokeLater(() -> messages.addElement(message));
    }
}
