/*
 * Shows a modal error dialog about a failed Java runtime update, centred on screen; the call
 * blocks until it is dismissed.
 */
package com.fenvetro.jnlp.errorhandler;

import javax.swing.JOptionPane;

public final class ErrorMessageProvider {
    private ErrorMessageProvider() {
    }

    public static void showJreUpdateError() {
        JOptionPane.showMessageDialog(null, "The Java runtime update failed. See the log for details.",
                "Update error", JOptionPane.ERROR_MESSAGE);
    }
}
