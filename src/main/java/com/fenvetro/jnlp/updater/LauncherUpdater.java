/*
 * Replaces launcher.jar under the application root with launcher.jar.new when that file is
 * present, by renaming it over the old one; with no new file it only logs. Both paths log through
 * the current module's logger, so a module must be set first.
 */
package com.fenvetro.jnlp.updater;

import com.fenvetro.jnlp.platform.PlatformAppInfo;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Puts a downloaded launcher.jar.new in place of launcher.jar.
 */
public class LauncherUpdater {
    public void update() throws IOException {
        File root = PlatformAppInfo.getApplicationRoot();
        File newLauncher = new File(root, "launcher.jar.new");
        // A folder named launcher.jar.new is not a file, so it counts as up to date.
        if (!newLauncher.isFile()) {
            Logger.getInstance().out("LauncherUpdater: launcher is up to date");
            return;
        }
        // REPLACE_EXISTING lets the move overwrite launcher.jar; afterwards launcher.jar.new no
        // longer exists.
        Files.move(newLauncher.toPath(), new File(root, "launcher.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Logger.getInstance().out("LauncherUpdater: launcher updated");
    }
}
