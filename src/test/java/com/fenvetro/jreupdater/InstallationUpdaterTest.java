/*
 * Runs InstallationUpdater from the module's 2.0 jar against a laid-out installation and, once the
 * launcher reports a restart, checks the result of each step: install4j files unpacked over the
 * root, the module index promoted to 2.0, and launcher.jar replaced by launcher.jar.new.
 */
package com.fenvetro.jreupdater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstallationUpdaterTest {

    @Test
    void updatesInstallationAndRestarts(@TempDir Path dir) throws Exception {
        Path root = StandInInstallation.create(dir.resolve("app"));
        String moduleJar = StandInInstallation.moduleVersionFolder(root).resolve("jreupdater.jar").toString();
        Process process = StandInInstallation.start(root, Collections.emptyList(), moduleJar, InstallationUpdater.class);
        try {
            // The process is killed once the launcher's line appears rather than awaited, so only
            // the files on disk are checked.
            StandInInstallation.awaitLauncherLog(root);
        } finally {
            process.destroyForcibly();
        }
        assertEquals("updated by install4j files\n", Files.readString(root.resolve(".install4j/i4jparams.conf")));
        String index = Files.readString(root.resolve("modules/jreupdater/index.xml"));
        // Matches finishUpdatingJreUpdaterModule: current is set to 2.0 and no updating attribute
        // is left.
        assertTrue(index.contains("current=\"2.0\""), index);
        assertFalse(index.contains("updating"), index);
        assertEquals("launcher 2.0\n", Files.readString(root.resolve("launcher.jar")));
        assertFalse(Files.exists(root.resolve("launcher.jar.new")));
    }
}
