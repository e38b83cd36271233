/*
 * Makes every thread without its own handler log uncaught exceptions with their stack trace
 * through the current module's logger, so a module must be set first.
 */
package com.fenvetro.jnlp.errorhandler;

import com.fenvetro.jnlp.utils.Logger;

public final class LauncherUncaughtExceptionHandler {
    private LauncherUncaughtExceptionHandler() {
    }

    public static void install() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) ->
                Logger.getInstance().out("Uncaught exception in thread " + thread.getName(), error));
    }
}
