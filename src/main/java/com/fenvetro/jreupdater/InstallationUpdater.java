/*
 * Entry point that marks the current module, finds the directory containing the JAR with this
 * class, logs it, and passes it to the platform's updateInstallation. An IOException while
 * locating the JAR propagates out of main.
 */
package com.fenvetro.jreupdater;

import com.fenvetro.jnlp.CurrentModuleUtils;
import com.fenvetro.jnlp.platform.Platform;
import com.fenvetro.jnlp.platform.command.CommandUtils;
import com.fenvetro.jnlp.settings.UIModule;
import com.fenvetro.jnlp.utils.Logger;

import java.io.File;
import java.io.IOException;

public class InstallationUpdater {
    private InstallationUpdater() {}

    public static void main(String... args) throws IOException {
        CurrentModuleUtils.setCurrentModule(UIModule.JREUPDATER);
        // locate root directory where this class is placed
        File installationUpdaterRoot = CommandUtils.getJarFile(InstallationUpdater.class).getParentFile();
        Logger.getInstance().out("InstallationUpdater.main: root=" + installationUpdaterRoot.getAbsolutePath());
        Platform.getInstance().updateInstallation(installationUpdaterRoot);
    }
}
